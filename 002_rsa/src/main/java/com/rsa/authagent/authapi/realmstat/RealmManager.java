package com.rsa.authagent.authapi.realmstat;

import com.rsa.ace.techservice.udpserver.ExtendableRequest;
import com.rsa.ace.techservice.udpserver.ExtensionBuilder;
import com.rsa.ace.techservice.udpserver.ProtocolException;
import com.rsa.ace.techservice.udpserver.PayloadMessage;
import com.rsa.ace.techservice.udpserver.RealmDescriptor;
import com.rsa.ace.techservice.udpserver.RealmListMessage;
import com.rsa.ace.techservice.udpserver.RealmCommand;
import com.rsa.ace.techservice.udpserver.ServerResponse;
import com.rsa.ace.techservice.udpserver.TransportException;
import com.rsa.ace.techservice.udpserver.UdpMessage;
import com.rsa.ace.techservice.udpserver.RealmStatusResponse;
import com.rsa.ace.techservice.udpserver.AddressExtension;
import com.rsa.ace.techservice.udpserver.AgentInfoExtension;
import com.rsa.ace.techservice.udpserver.SessionExtension;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.authmsg.UdpAuthTransport;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.util.Random;

/********************************************************************************************
 * <B>RealmManager</B><br>
 * controls the host list used to contact the authentication servers
 *******************************************************************************************/
public class RealmManager {
	/** singleton object */
	private static RealmManager manager = null;

	/** state is wrapper for relevant class details */
	private static RealmState state = null;
	/** realms is a weighted array used to pick the realm from the state information */
	private static RealmScheduler realms = null;
	/** timestamp of the last refresh */
	private static long lastRefresh = 0;
	/** event count that requests a rebuild after the first threshold was reached */
	private static final int MAX_EVENTS = 1000;
	/** initial event count that requests a rebuild */
	private static final int MIN_EVENTS = 5;
	/** current realm object */
	private RealmEntry entry;
	/** index of current realm */
	private int index;
	/**  last realm object */
	private RealmEntry last;
	/** indicates the next refresh will be a full rebuild of the array */
	private static boolean rebuild = true;
	/** number of status responses since the last refresh */
	private static int eventCount = 0;
	/** event count that requests a rebuild */
	private static int eventSize = MIN_EVENTS;
	private static long expires = 0;
	/** earliest time of the next scheduled refresh */
	private static long nextUpdate = 0;
	/** random generator of the refresh delay */
	private static Random quiet = null;
	/** adds the agent info extension to new requests */
	private static boolean includeRealms;
	/** adds the session extension to new requests */
	private static boolean includePayload;
	/** adds the address extension to new requests */
	private static boolean includeAddress;
	/** highest realm list sequence seen */
	private static int sequence;

	/** age of the current realm's timestamp beyond which it is used again */
	private static final long BLACKOUT = 5 * 60 * 1000L;
	/** base delay before the next scheduled refresh */
	private static final long QUIET = 5000L;
	/** number of refreshes, scales the refresh delay up to a limit */
	private static int tuneCount = 0;

	/*******************************************************************************************
	 * constructor initializes the singleton's state model
	 ******************************************************************************************/
	public RealmManager() {
		if (RealmManager.state == null) {
			RealmManager.state = RealmState.getInstance();
			RealmManager.includeRealms = true;
			RealmManager.includePayload = true;
			RealmManager.includeAddress = true;
			RealmManager.sequence = 0;
			this.last = null;
		}
		refreshRealms(true);
	}

	/******************************************************************************************
	 * re-evaluates the distribution properties of the weighted array
	 * 
	 * @param signal
	 *            forces the refresh before the next scheduled update
	 *****************************************************************************************/
	private synchronized void refreshRealms(boolean signal) {
		RealmManager.lastRefresh = System.currentTimeMillis();
		if (!signal && (RealmManager.lastRefresh < RealmManager.nextUpdate)) {
			return;
		}
		this.index = 0;
		this.entry = RealmManager.state.getRealm(this.index);

		RealmScheduler list = new RealmScheduler(RealmManager.state.getRealms());
		if (RealmManager.state.getPort() != 0) {
			list.refreshWeights(RealmManager.nextUpdate == 0);
		} else {
			list.rebalance(RealmManager.nextUpdate == 0);
		}

		RealmManager.realms = list;
		this.last = null;
		RealmManager.eventCount = 0;
		RealmManager.rebuild = false;
		RealmManager.quiet = new Random();
		RealmManager.nextUpdate = RealmManager.lastRefresh + (RealmManager.quiet.nextInt((int) RealmManager.QUIET) + RealmManager.QUIET);
		RealmManager.nextUpdate = RealmManager.lastRefresh + QUIET * tuneCount++ + RealmManager.quiet.nextInt((int) RealmManager.QUIET);
		if (tuneCount > 10) {
			tuneCount = 10;
		}
		RealmManager.state.saveRealms();
	}

	/*******************************************************************************************
	 * returns the singleton object, creating it on first use
	 * 
	 * @return the singleton object
	 ******************************************************************************************/
	public synchronized static RealmManager getInstance() {
		if (RealmManager.manager == null) {
			RealmManager.manager = new RealmManager();
		}
		return RealmManager.manager;
	}

	private boolean mergeRealm(RealmListMessage wrapper) {
		if (wrapper.getSequence() <= RealmManager.sequence) {
			return false;
		}
		RealmManager.sequence = wrapper.getSequence();
		RealmDescriptor[] news = wrapper.getDescriptors();
		RealmEntry[] refs = RealmManager.state.getRealms();
		boolean act = false;
		boolean[] seenRefs = new boolean[refs.length];
		boolean[] seenNews = new boolean[news.length];
		int used = 0;
		int numNews = news.length;
		for (int i = 0; i < news.length; i++) {
			seenNews[i] = false;
			if (news[i] == null || news[i].getAddress().hashCode() == 0) {
				numNews--;
				continue;
			}

			for (int j = 0; j < refs.length; j++) { // a known realm
				if (i == 0) {
					seenRefs[j] = false;
				}
				if (refs[j] == null) {
					continue;
				}
				if (refs[j].getAddress().hashCode() != news[i].getAddress().hashCode()) {
					continue;
				}
				refs[j].addState((byte) 1);
				if (news[i].getFlags().isPrimary()) {
					for (int k = 0; k < refs.length; k++) {
						if (refs[k] != null) {
							refs[k].clearState((byte) 4);
						}
					}
					refs[j].addState((byte) 4);
				}
				if (!seenRefs[j]) {
					seenRefs[j] = true;
					used++;
				}
				if (!seenNews[i]) {
					seenNews[i] = true;
					numNews--;
				}
				act |= !refs[j].matchesState(news[i].getState());
				refs[j].applyDescriptor(news[i]);
				break;
			}
		}
		act |= used < refs.length; // a dropped realm moves the scheduler's indexes

		RealmEntry[] merge = new RealmEntry[used + numNews];
		used = 0;
		for (int j = 0; j < refs.length; j++) { // keeps the listed known realms
			if (seenRefs[j] && refs[j].isValid()) {
				merge[used++] = refs[j];
			}
		}

		for (int i = 0; i < news.length; i++) { // adds the listed realms not known yet
			if (news[i] == null || news[i].getAddress().hashCode() == 0 || seenNews[i]) {
				continue;
			}

			merge[used] = new RealmEntry(news[i].getAddress());
			if (news[i].getState() == 2) {
				merge[used].setFlag((byte) 64);
			}
			if (news[i].getFlags().isPrimary()) {
				for (int k = 0; k < refs.length; k++) {
					if (refs[k] != null) {
						refs[k].clearState((byte) 4);
					}
				}
				merge[used].addState((byte) 5);
			} else {
				merge[used].addState((byte) 1);
			}
			merge[used].setSettingsFlag(RealmManager.state.getSettingsFlag());
			merge[used].applyDescriptor(news[i]);
			used++;
			act = true;
		}

		if (used < merge.length) {
			RealmEntry[] fix = new RealmEntry[used];
			for (int i = 0; i < used; i++) {
				fix[i] = merge[i];
			}
			RealmManager.state.setRealms(fix);
		} else {
			RealmManager.state.setRealms(merge);
		}
		return act;
	}

	private boolean siteApply(RealmCommand command, RealmEntry current) {
		boolean act = false;

		if (command.getFlags().isUpdate()) {
			if (current.isFlagSet((byte) 64) ||
					current.isFlagSet((byte) 1) ||
					current.isFlagSet((byte) 2) ||
					!current.isFlagSet((byte) 16)) {
				return act;
			}

			current.addState((byte) 32);
			current.addState((byte) 1);

			if (command.getFlags().isPrimary()) {
				for (RealmEntry[] states = RealmManager.state.getRealms();
						states.length > 0;) {
					for (int i = 0; i < states.length; i++) {
						states[i].clearState((byte) 4);
					}
					break;
				}
				current.addState((byte) 37);
			}

			if (current.getAddress().equals(command.getAddress())) {
				return act;
			}
		}

		RealmEntry[] update = RealmManager.state.getRealms();
		for (int i = 0; i < update.length; i++) {
			if (command.getAddress().hashCode() != update[i].getAddress().hashCode()) {
				continue;
			}
			act = !update[i].matchesState(command.getState());
		}
		return act;
	}

	private boolean payloadApply(PayloadMessage info) {
		boolean act = false;

		AgentDebugger.trace(info.toString());
		RealmManager.state.setPayload(info.getData());

		return act;
	}

	/*******************************************************************************************
	 * method chooses the current server and sends through it, moving on to the
	 * next realm on failure
	 * 
	 * @param session
	 *            the transport used to send
	 * @throws ProtocolException
	 *             is returned when no realms can be connected
	 ******************************************************************************************/
	private synchronized void sendWithRetry(UdpAuthTransport session) throws ProtocolException {
		selectRealm(session);
		int count = 0;
		RealmEntry[] all;
		while (this.entry.getStatus() != 0 ||
				System.currentTimeMillis() - this.entry.getTimestamp() > BLACKOUT) {
			try {
				this.entry.send(session);
				break;
			} catch (TransportException ex) {
				this.entry.markFailure();
				AgentDebugger.traceNormal(AuthSessionFactory.decodeString("") + ex); //$NON-NLS-1$
			} catch (ProtocolException ex) {
				all = RealmManager.state.getRealms();
				if ((count++) > all.length) {
					throw ex;
				}
				this.entry.markFailure();
				AgentDebugger.traceNormal(AuthSessionFactory.decodeString("") + ex); //$NON-NLS-1$
			}
			RealmEntry prev = this.entry;
			selectNextRealm(session);
			if (prev.getAddress() == this.entry.getAddress()) {
				break;
			}
		}
	}

	/*******************************************************************************************
	 * select the current expected active realm
	 * 
	 * @param session
	 *            the transport used to send
	 *****************************************************************************************/
	private synchronized void selectRealm(UdpAuthTransport session) throws ProtocolException {
		int i = RealmManager.realms.currentIndex();
		if (i < 0) {
			refreshRealms(true);
			i = RealmManager.realms.currentIndex();
		}
		if (i < 0) {
			throw new ProtocolException(AuthSessionFactory.decodeString("") + realms.toString()); //$NON-NLS-1$
		}
		this.index = i;
		this.entry = RealmManager.state.getRealm(this.index);
	}

	/*******************************************************************************************
	 * select the next expected active realm
	 * 
	 * @param session
	 *            the transport used to send
	 *****************************************************************************************/
	private synchronized void selectNextRealm(UdpAuthTransport session) throws ProtocolException {
		final int i = RealmManager.realms.nextIndex();
		if (i < 0) {
			selectRealm(session);
			return;
		}
		this.index = i;
		this.entry = RealmManager.state.getRealm(this.index);
	}

	/*******************************************************************************************
	 * manages the state of the request based on the outbound request
	 * 
	 * @param sent
	 *            message to be sent from the agent
	 * @param session
	 *            the transport used to send
	 * @throws ProtocolException
	 *             when a suitable realm cannot be found
	 * @return the current realm object
	 ******************************************************************************************/
	public synchronized RealmEntry handleRequest(UdpMessage sent, UdpAuthTransport session) throws ProtocolException {
		switch (sent.getHeader().getType()) {
		case 92:
			sendWithRetry(session);
			this.last = this.entry;

			final ExtensionBuilder ex = ((ExtendableRequest) sent).getExtensions();
			if (RealmManager.includeAddress) {
				ex.add(new AddressExtension(this.entry.getAgentAddress()).toBytes());
			}
			if (RealmManager.includePayload) {
				ex.add(new SessionExtension().toBytes());
			}
			if (RealmManager.includeRealms) {
				ex.add(new AgentInfoExtension().toBytes());
			}
			this.entry.setRequestCount(this.entry.getRequestCount() + 1);
			break;

		case 103:
			if (this.last == null) {
				sendWithRetry(session);
			} else {
				selectNextRealm(session);
			}
			break;
		}
		return this.entry;
	}

	/*******************************************************************************************
	 * releases the current realm and marks it failed
	 ******************************************************************************************/
	private void releaseCurrentRealm() {
		this.entry.setState((byte) 32);
		this.entry.markFailure();
	}

	/*******************************************************************************************
	 * manages the state of a realm after a request
	 * 
	 * @param fatal
	 *            when false, the realm is marked failed and the realms are refreshed
	 * @param badRealm
	 *            is the realm that was used
	 ******************************************************************************************/
	public void onRealmResult(boolean fatal, RealmEntry badRealm) {
		AgentDebugger.trace(AuthSessionFactory.decodeString("") + badRealm); //$NON-NLS-1$
		if (!fatal) {
			badRealm.markFailure();
			refreshRealms(true); 
		}
	}

	/*******************************************************************************************
	 * manages the state of the current realm as defined by the server response
	 * 
	 * @param r
	 *            is the response of the server
	 * @param current
	 *            is the realm used to make the request
	 * @param elapsed
	 *            is the request latency
	 ******************************************************************************************/
	private void recordRealmResponse(ServerResponse r, RealmEntry current, long elapsed) {
		try {
			current.setSourceAddress(r.getPacket().getAddress());
		} catch (TransportException ex) {
			AgentDebugger.trace(AuthSessionFactory.decodeString("") + ex); //$NON-NLS-1$
		}

		current.setLatency(elapsed);
		AgentDebugger.traceFlow(AuthSessionFactory.decodeString("") + current.getAddress() + // $NON-NLS-1$
				AuthSessionFactory.decodeString("") + current.getLatency()); //$NON-NLS-1$
		current.setResponseTime(System.currentTimeMillis());
		current.clearErrors();
		current.clearRetries();
		current.clearState((byte) 32);
	}

	/*******************************************************************************************
	 * manages the state of the realms as defined by a realm status response
	 * 
	 * @param metrics
	 *            status response from the server
	 * @param current
	 *            is the realm used to make the request
	 ******************************************************************************************/
	private void processRealmStatus(RealmStatusResponse metrics, RealmEntry current) {
		RealmManager.eventCount++;
		if (RealmManager.eventCount >= RealmManager.eventSize) {
			RealmManager.eventSize = RealmManager.MAX_EVENTS;
			RealmManager.rebuild = true;
		}

		if (metrics.getRealmList() != null) {
			RealmManager.includeRealms = false;
			RealmManager.rebuild |= mergeRealm(metrics.getRealmList());
		}
		if (metrics.getPayloadMessage() != null) {
			RealmManager.includePayload = false;
			RealmManager.includeRealms = true;
			RealmManager.rebuild |= payloadApply(metrics.getPayloadMessage());
		}
		if (metrics.getRealmCommand() != null) {
			RealmManager.includeAddress = false;
			RealmManager.rebuild |= siteApply(metrics.getRealmCommand(), current);
		}

		if (metrics.getSequence() > RealmManager.sequence) {
			RealmManager.includePayload = true;
		}
		refreshRealms(RealmManager.rebuild);
	}

	/*******************************************************************************************
	 * manages the state of the current realm based on the response status
	 * 
	 * @param response
	 *            to check against
	 * @param entry
	 *            is the realm used to make the request
	 * @param elapsed
	 *            is the realm request sent-receive delta
	 ******************************************************************************************/
	public synchronized void onResponse(ServerResponse response, RealmEntry entry, long elapsed) {
		recordRealmResponse(response, entry, elapsed);
		switch (response.getMessageType()) {
		case 25:
			processRealmStatus((RealmStatusResponse) response, entry);
			break;
		}

	}
}
