package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.config.AgentProperties;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/*******************************************************************************************
 * the configured servers and the configuration the agent reports, from the default
 * initialization file (see {@link AgentEnvironment}), and:
 * <pre>
 * agent.configVersion  version of the configuration (1)
 * agent.service        service name (authagent)
 * agent.protocol       protocol name (udp)
 * </pre>
 ******************************************************************************************/
public class NetworkAddresses {
	public static final String CONFIG_VERSION_KEY = "agent.configVersion";
	public static final String SERVICE_KEY = "agent.service";
	public static final String PROTOCOL_KEY = "agent.protocol";

	private AgentEnvironment settings = new AgentEnvironment();

	/** @return the configured servers; one that cannot be resolved is null */
	public InetAddress[] getAddresses() {
		String[] names = AgentEnvironment.properties().getProperty(AgentEnvironment.SERVERS_KEY, "").split(",");
		InetAddress[] addresses = new InetAddress[names.length];
		for (int i = 0; i < names.length; i++) {
			if (names[i].trim().length() == 0) {
				continue;
			}
			try {
				addresses[i] = InetAddress.getByName(names[i].trim());
			} catch (UnknownHostException e) {
				AgentDebugger.trace("unknown server " + names[i]);
			}
		}
		return addresses;
	}

	/** @return the modification time of the server list, in seconds */
	public long getTimestamp() {
		return AgentProperties.defaultFileTime();
	}

	public int getConfigVersion() {
		return AgentEnvironment.intValue(CONFIG_VERSION_KEY, 1);
	}

	public int getMaxRetries() {
		return settings.getRetryCount();
	}

	public int getBaseTimeout() {
		return settings.getTimeoutSeconds();
	}

	public int getAcePort() {
		return settings.getPort();
	}

	public String getAceService() {
		return AgentEnvironment.properties().getProperty(SERVICE_KEY, "authagent");
	}

	public String getAceProtocol() {
		return AgentEnvironment.properties().getProperty(PROTOCOL_KEY, "udp");
	}
}
