package com.rsa.authagent.authapi;

/**
 * The configuration of the agent and the state of the servers it knows.
 */
public interface ServerStatus {
    int getConfigVersion();

    int getMaxRetries();

    int getBaseTimeout();

    int getAcePort();

    String getAceService();

    String getAceProtocol();

    int getDefAliasOptions();

    ServerInfo[] getServerInfo();

    byte[] getServerRelease();

    String toString();
}
