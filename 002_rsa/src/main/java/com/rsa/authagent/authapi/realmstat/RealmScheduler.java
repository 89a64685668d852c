package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;

/****************************************************************************************
 * <p>
 * <strong>RealmScheduler</strong>
 * </p>
 * is realm weighted list generator based on the realm latency
 ***************************************************************************************/
public class RealmScheduler {
	static final byte STATE_IDLE = 0;
	static final byte STATE_ACTIVE = 1;
	static final byte STATE_PENDING = 2;
	static final byte STATE_DONE = 3;
	static final byte STATE_WAITING = 4;
	static final byte STATE_FAILED = 5;
	static final byte STATE_RETRY = 6;
	static final byte STATE_LOCKED = 7;
	static final byte STATE_EXPIRED = 8;
	static final byte STATE_STALE = 9;
	static final byte STATE_CLOSED = 10;

	/**
	 * This is list of the realms with a weight of one.
	 */
	private ByteTracker singleTracker = null;
	/**
	 * This is list of the realms with a weight above one, used to
	 * distribute the load.
	 */
	private ByteTracker weightedTracker = null;
	/** realms entry used for realm state */
	private RealmEntry[] realms = null;

	public RealmScheduler(RealmEntry[] refs) {
		this.singleTracker = new ByteTracker(refs.length);
		this.weightedTracker = new ByteTracker(refs.length);
		this.realms = refs;
	}

	/***********************************************************************************
	 * evaluate the realms, re-evaluate states and re-evaluate the array
	 * 
	 * @param fast
	 *            resets the weighted list when set
	 **********************************************************************************/
	public void refreshWeights(boolean fast) {
		updateRealms(fast, true);
	}

	/***********************************************************************************
	 * evaluate the realms, re-evaluate states and re-evaluate the array
	 * 
	 * @param fast
	 *            resets the weighted list when set
	 * @param evaluate
	 *            skips the disabled realms, which are taken on a second pass
	 *            when no realm was found
	 **********************************************************************************/
	private void updateRealms(boolean fast, boolean evaluate) {
		for (int i = 0; i < this.realms.length; i++) {
			if (this.realms[i].isDisabled() && evaluate) {
				continue;
			}
			final byte b = this.realms[i].computeWeight();
			this.realms[i].setWeight(b);

			if (b > 1) {
				this.weightedTracker.add(b, i);
			} else if (b == 1) {
				this.singleTracker.add((byte) 8, i);
			}
		}

		if (this.weightedTracker.isEmpty()
				&& this.singleTracker.isEmpty()) {
			if (evaluate) {
				AgentDebugger.trace(AuthSessionFactory.decodeString("") + this.weightedTracker.toString()); //$NON-NLS-1$
				updateRealms(false, false);
				return;
			} else {
				AgentDebugger.trace(AuthSessionFactory.decodeString("") + this.weightedTracker.toString()); //$NON-NLS-1$
				return;
			}
		}

		if (!this.weightedTracker.isEmpty()) {
			AgentDebugger.trace(AuthSessionFactory.decodeString("") + this.weightedTracker.toString()); //$NON-NLS-1$
			if (fast) {
				this.weightedTracker.reset();
			}
		}
		if (!this.singleTracker.isEmpty()) {
			AgentDebugger.trace(AuthSessionFactory.decodeString("") + this.singleTracker.toString()); //$NON-NLS-1$
		}
	}

	/***********************************************************************************
	 * weights the realms inversely to their latency
	 * 
	 * @param fast
	 *            resets the weighted list when set
	 **********************************************************************************/
	public void rebalance(boolean fast) {
		long range = 300;
		boolean redo = false;
		while (this.weightedTracker.isEmpty()) {
			for (int i = 0; i < this.realms.length; i++) {
				if (this.realms[i].isDisabled() && !redo) {
					continue;
				}
				this.weightedTracker.add((byte) 10, i);
				if (this.realms[i].isStateSet((byte) 0x80)) {
					range = 1;
					continue;
				}

				final long l = this.realms[i].getLatency();
				if (l > 0 && l < range) {
					range = l;
				}
			}
			if (redo) {
				break;
			}
			redo = true;
		}

		for (int i = 0; i < this.weightedTracker.size(); i++) {
			final int k = this.weightedTracker.indexAt(i);
			long w = 10;

			if (this.realms[k].getLatency() > 0) {
				w = (range * 10) / this.realms[k].getLatency();
			}
			if (w < 1) {
				w = 1;
			}
			this.weightedTracker.setWeight((int) w, k);
			this.realms[k].setWeight((byte) w);
		}

		if (!this.weightedTracker.isEmpty() && fast) {
			this.weightedTracker.reset();
		}
		AgentDebugger.trace(AuthSessionFactory.decodeString("") + this.weightedTracker.toString()); //$NON-NLS-1$
		AgentDebugger.trace(AuthSessionFactory.decodeString("") + this.singleTracker.toString()); //$NON-NLS-1$
	}

	/***********************************************************************************
	 * returns the current index in context
	 * 
	 * @return index for the current array list, -1 when no realm is available
	 **********************************************************************************/
	public int currentIndex() {
		int i = -1;
		if (!this.weightedTracker.isEmpty()) {
			i = this.weightedTracker.first();
		} else if (!this.singleTracker.isEmpty()) {
			i = this.singleTracker.first();
		} else {
			AgentDebugger.trace(AuthSessionFactory.decodeString("") + toString()); //$NON-NLS-1$
		}
		return i;
	}

	/***********************************************************************************
	 * returns the next index in context
	 * 
	 * @return index for the next array list
	 **********************************************************************************/
	public int nextIndex() {
		int i = -1;
		if (!this.weightedTracker.isEmpty()) {
			i = this.weightedTracker.next();
		} else if (!this.singleTracker.isEmpty()) {
			i = this.singleTracker.next();
		} else {
			i = currentIndex();
		}
		return i;
	}

	/***********************************************************************************
	 * returns the current statistical properties of the realm scheduler set
	 * 
	 * @return printable metrics about the realm scheduler
	 **********************************************************************************/
	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer(2048);
		buffer.append(AuthSessionFactory.decodeString("") + this.weightedTracker.toString()); //$NON-NLS-1$
		buffer.append(AuthSessionFactory.decodeString("") + this.singleTracker.toString()); //$NON-NLS-1$
		return buffer.toString();
	}

}
