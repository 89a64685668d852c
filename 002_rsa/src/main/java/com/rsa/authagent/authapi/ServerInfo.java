package com.rsa.authagent.authapi;

import java.net.InetAddress;

/**
 * The state of one server.
 */
public interface ServerInfo {
    /**
     * Declares read-only getters for one server's addresses, aliases, request count and status
     * flags; it keeps no state of its own.
     */
    InetAddress getAddr();

    InetAddress getActiveAddr();

    InetAddress[] getAliases();

    int getAliasOptions();

    int getProcessedRequest();

    String getHostName();

    String toString();

    boolean isSuspended();

    boolean isEmergency();

    boolean isSelectable();

    boolean isPrimary();

    boolean isAddressVerified();
}
