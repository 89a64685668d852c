package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.ServerStatusImpl;
import com.rsa.authagent.authapi.config.AgentConfigCache;
import com.rsa.authagent.authapi.config.AgentProperties;

/*******************************************************************************************
 * provider of a service to get the realms used in the system,
 * is global with one instance
 ******************************************************************************************/
public class RealmStatProvider {

	private static RealmStatProvider instance = null;

	private RealmState realmState = null;
	private AgentConfigCache sessionConfig = null;
	private long createdAt = 0;
	private AgentProperties properties = null;


	/*******************************************************************************************
	 * returns the singleton object for the auth api properties
	 * @param authAPIProperties to use
	 * @return provider for the auth api
	 ******************************************************************************************/
	public synchronized static RealmStatProvider getInstance(AgentProperties authAPIProperties) {
		if (instance == null) {
			instance = new RealmStatProvider(authAPIProperties);
		}
		return instance;
	}

	/*******************************************************************************************
	 * returns the state for the api
	 * @return current realms state
	 ******************************************************************************************/
	public RealmState getRealmState() {
		return realmState;
	}


	/*******************************************************************************************
	 * returns the agent configuration cache
	 * @return current agent configuration cache
	 ******************************************************************************************/
	public AgentConfigCache getSessionConfig() {
		return sessionConfig;
	}

	/*******************************************************************************************
	 * returns a snapshot of the realm data to the caller
	 * @return snapshot of the current realm state
	 ******************************************************************************************/
	public ServerStatusImpl newSnapshot() {
		return new ServerStatusImpl(realmState);
	}


	/*******************************************************************************************
	 * private constructor for the provider
	 * @param authAPIProperties to use
	 ******************************************************************************************/
	private RealmStatProvider(AgentProperties authAPIProperties) {
		this.properties = authAPIProperties;
		this.createdAt = System.currentTimeMillis();
		this.realmState = RealmState.getInstance();
		this.sessionConfig = AgentConfigCache.getInstance();
	}
}
