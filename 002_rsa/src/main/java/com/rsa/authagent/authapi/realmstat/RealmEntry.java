package com.rsa.authagent.authapi.realmstat;

import com.rsa.ace.techservice.udpserver.ProtocolException;
import com.rsa.ace.techservice.udpserver.RealmDescriptor;
import com.rsa.ace.techservice.udpserver.TransportException;
import com.rsa.authagent.authapi.authmsg.UdpAuthTransport;
import com.rsa.authagent.authapi.config.AgentConfigCache;

import java.io.Serializable;
import java.net.InetAddress;

/*******************************************************************************************
 * <b>RealmEntry</b> is one server: its address, the state bits and flags that the realm
 * manager sets, its weight, latency and counts.
 * <p>
 * State bits: 1 listed by a server, 4 primary, 16 suspended, 32 failed (set by a failure,
 * cleared by a reply; left out of the scheduling for RETRY_TIME after it), 64 not selectable,
 * 0x80 preferred. Flags: 1 address verified (the server answered from its own address),
 * 4 primary, 64 disabled by its server.
 ******************************************************************************************/
public class RealmEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	/** time after its failure beyond which a failed server is scheduled again, as RealmManager's BLACKOUT */
	static final long RETRY_TIME = 5 * 60 * 1000L;

	private InetAddress address;
	private InetAddress activeAddress;
	private InetAddress[] aliases = new InetAddress[0];
	private byte type;
	private byte priority = RealmState.DEFAULT_PRIORITY;
	private byte weight = 10;
	private byte state;
	private byte flags;
	private byte settingsFlag;
	private byte status = RealmScheduler.STATE_IDLE;
	private long latency;
	private long timestamp;
	private int failures;
	private int requestCount;
	private int processedRequests;

	public RealmEntry(InetAddress address) {
		this.address = address;
	}

	public InetAddress getAddress() {
		return address;
	}

	/** @return the address the server last answered from */
	public InetAddress getActiveAddress() {
		return activeAddress;
	}

	public InetAddress[] getAliases() {
		return aliases;
	}

	public int getAliasOptions() {
		return settingsFlag;
	}

	public void setSettingsFlag(byte settingsFlag) {
		this.settingsFlag = settingsFlag;
	}

	/** @return the address of this agent */
	public InetAddress getAgentAddress() {
		return AgentConfigCache.getInstance().getLocalAddress();
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getPriority() {
		return priority;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public void setWeight(byte weight) {
		this.weight = weight;
	}

	/** @return 0 when suspended, else the priority, two more for the primary */
	public byte computeWeight() {
		if (isStateSet((byte) 16)) {
			return 0;
		}
		return (byte) (priority + (isStateSet((byte) 4) ? 2 : 0));
	}

	public void addState(byte bits) {
		state |= bits;
	}

	public void clearState(byte bits) {
		state &= ~bits;
	}

	public void setState(byte bits) {
		state = bits;
	}

	public boolean isStateSet(byte bits) {
		return (state & bits) != 0;
	}

	/** @return true when the state bits of this entry are the reported state */
	public boolean matchesState(byte reported) {
		return state == reported;
	}

	public void setFlag(byte bits) {
		flags |= bits;
	}

	public boolean isFlagSet(byte bits) {
		return (flags & bits) != 0;
	}

	/** takes the primary flag a server reported */
	public void applyDescriptor(RealmDescriptor descriptor) {
		if (descriptor.getFlags().isPrimary()) {
			setFlag((byte) 4);
		}
	}

	/** @return true when suspended, or failed less than RETRY_TIME ago */
	public boolean isDisabled() {
		return isStateSet((byte) 16)
			|| (isStateSet((byte) 32) && System.currentTimeMillis() - timestamp <= RETRY_TIME);
	}

	public boolean isValid() {
		return address != null;
	}

	/*******************************************************************************************
	 * takes this server for the next request of the transport
	 * @param session the transport that sends
	 * @throws ProtocolException (a TransportException) when the server has no address
	 ******************************************************************************************/
	public void send(UdpAuthTransport session) throws ProtocolException {
		if (address == null) {
			throw new TransportException("no server address");
		}
		status = RealmScheduler.STATE_ACTIVE;
		timestamp = System.currentTimeMillis();
	}

	public byte getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/** counts a failure and marks the server failed */
	public void markFailure() {
		failures++;
		addState((byte) 32);
		status = RealmScheduler.STATE_FAILED;
		timestamp = System.currentTimeMillis();
	}

	public void clearErrors() {
		failures = 0;
	}

	public void clearRetries() {
		status = RealmScheduler.STATE_IDLE;
	}

	public long getLatency() {
		return latency;
	}

	public void setLatency(long latency) {
		this.latency = latency;
	}

	/** records a reply received at that time */
	public void setResponseTime(long time) {
		timestamp = time;
		processedRequests++;
	}

	public int getProcessedRequests() {
		return processedRequests;
	}

	/** records the address a reply came from; the own address verifies the server */
	public void setSourceAddress(InetAddress source) {
		activeAddress = source;
		if (source != null && source.equals(address)) {
			setFlag((byte) 1);
		}
	}

	public int getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	@Override
	public String toString() {
		return "realm " + address + " type " + type + " state " + state + " flags " + flags + " weight " + weight
			+ " latency " + latency + " failures " + failures + " requests " + requestCount;
	}
}
