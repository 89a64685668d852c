package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.config.AgentConfigCache;
import com.rsa.authagent.authapi.config.AgentProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/*******************************************************************************************
 * the exchange settings of the default initialization file, read as they are now:
 * <pre>
 * agent.servers       the servers, comma separated, the first one first
 * agent.port          their UDP port (5500)
 * agent.retries       tries of each request (3)
 * agent.timeout       seconds to wait for a reply (5)
 * agent.aliasOptions  default alias options of the servers (0)
 * </pre>
 ******************************************************************************************/
public class AgentEnvironment {
	public static final String SERVERS_KEY = "agent.servers";
	public static final String PORT_KEY = "agent.port";
	public static final String RETRIES_KEY = "agent.retries";
	public static final String TIMEOUT_KEY = "agent.timeout";
	public static final String ALIAS_OPTIONS_KEY = "agent.aliasOptions";

	static Properties properties() {
		return AgentConfigCache.getInstance().getProperties();
	}

	static int intValue(String key, int value) {
		return Integer.parseInt(properties().getProperty(key, String.valueOf(value)).trim());
	}

	/** @return the port of the servers */
	public int getPort() {
		return intValue(PORT_KEY, 5500);
	}

	/** @return the number of tries of each request */
	public int getRetryCount() {
		return intValue(RETRIES_KEY, 3);
	}

	/** @return the seconds to wait for a reply */
	public int getTimeoutSeconds() {
		return intValue(TIMEOUT_KEY, 5);
	}

	/** @return the default alias options */
	public int getFlags() {
		return intValue(ALIAS_OPTIONS_KEY, 0);
	}

	/** @return the first configured server, null if there is none */
	public InetAddress getAddress() throws UnknownHostException {
		String servers = properties().getProperty(SERVERS_KEY, "").trim();
		if (servers.length() == 0) {
			return null;
		}
		return InetAddress.getByName(servers.split(",")[0].trim());
	}

	/** @return the modification time of the settings, in seconds */
	public long getRefreshTime() {
		return AgentProperties.defaultFileTime();
	}

	/*******************************************************************************************
	 * gives the realms of the state the default alias options
	 * @param state the realm state
	 * @return the realms
	 ******************************************************************************************/
	public RealmEntry[] buildRealms(RealmState state) {
		RealmEntry[] realms = state.getRealms();
		for (int i = 0; i < realms.length; i++) {
			if (realms[i] != null) {
				realms[i].setSettingsFlag((byte) getFlags());
			}
		}
		return realms;
	}
}
