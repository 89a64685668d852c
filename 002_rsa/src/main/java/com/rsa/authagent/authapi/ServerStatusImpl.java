/*
 * Presents a realm state as a ServerStatus. The constructor asks the state to save its realms and
 * then keeps a reference to it. Each getter then reads network settings, the settings flag, the
 * payload bytes or the realm list from that state without caching anything. getServerInfo wraps
 * every realm entry in a new ServerInfoImpl. toString combines all the getters and each server's
 * own toString into one report.
 */
package com.rsa.authagent.authapi;

import com.rsa.authagent.authapi.realmstat.RealmEntry;
import com.rsa.authagent.authapi.realmstat.RealmState;

/**
 * This class is an implementation of <code>ServerStatus</code>, for more information see
 * {@link ServerStatus} interface.
 */

public class ServerStatusImpl implements ServerStatus {
    /**
     * Non-null for the whole life of the object, because the constructor rejects null.
     */
    private RealmState realmState;

    /**
     * Instantiate a server state, given its realm state object.
     * 
     * @param realmState The RealmState object that describes the state of all servers
     * in the SDI
     */
    public ServerStatusImpl(RealmState realmState) {
        if (realmState == null) {
            throw new NullPointerException(AuthSessionFactory.A_B_C_D(""));
        }

        // Runs once per status object, before the reference is stored. An exception from it aborts
        // construction, so no status object is returned.
        realmState.saveRealms();
        this.realmState = realmState;

    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getConfigVersion()
     */
    public int getConfigVersion() {
        // The network settings getters fetch getNetworkAddresses() again on each call and read one
        // field from it.
        return realmState.getNetworkAddresses().getConfigVersion();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getMaxRetries()
     */
    public int getMaxRetries() {
        return realmState.getNetworkAddresses().getMaxRetries();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getBaseTimeout()
     */
    public int getBaseTimeout() {
        return realmState.getNetworkAddresses().getBaseTimeout();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getAcePort()
     */
    public int getAcePort() {
        return realmState.getNetworkAddresses().getAcePort();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getAceService()
     */
    public String getAceService() {
        return realmState.getNetworkAddresses().getAceService();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getAceProtocol()
     */
    public String getAceProtocol() {
        return realmState.getNetworkAddresses().getAceProtocol();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getDefAliasOptions()
     */
    public int getDefAliasOptions() {
        // Default alias options come from the realm state's settings flag, not from any single
        // server entry.
        return realmState.getSettingsFlag();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getServerInfo()
     */
    public ServerInfo[] getServerInfo() {
        // Each call builds a new array and new wrappers. An empty realm list gives an empty array.
        // A null entry makes the ServerInfoImpl constructor throw NullPointerException.
        RealmEntry[] serverList = realmState.getRealms();
        ServerInfo[] retArray = new ServerInfo[serverList.length];

        for (int ii = 0; ii < serverList.length; ii++) {
            retArray[ii] = new ServerInfoImpl(serverList[ii]);
        }

        return retArray;
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#getServerRelease()
     */
    public byte[] getServerRelease() {
        // Never returns null: with no payload, a new array of four zero bytes is returned;
        // otherwise the state's own array is returned as is.
        byte[] buf = realmState.getPayload();
        if (buf == null) {
            buf = new byte[4];
        }
        return buf;
    }

    /**
     * @see com.rsa.authagent.authapi.ServerStatus#toString()
     */
    public String toString() {
        String newline = System.getProperty(AuthSessionFactory.A_B_C_D(""),
            AuthSessionFactory.A_B_C_D(""));
        StringBuffer buff = new StringBuffer(AuthSessionFactory.A_B_C_D("") + newline);

        try {
            buff.append(AuthSessionFactory.A_B_C_D("") + getConfigVersion() + newline);
            buff.append(AuthSessionFactory.A_B_C_D("") + getMaxRetries() + newline);
            buff.append(AuthSessionFactory.A_B_C_D("") + getBaseTimeout() + newline);
            buff.append(AuthSessionFactory.A_B_C_D("") + getAcePort() + newline);
            buff.append(AuthSessionFactory.A_B_C_D("") + getAceService() + newline);
            byte[] release = getServerRelease();
            buff.append(AuthSessionFactory.A_B_C_D(""));
            // Bytes print as signed decimal numbers, with a separator between items but none after
            // the last. For example, {5, 1, 0, 0} prints as 5, separator, 1, separator, 0,
            // separator, 0. A byte above 127 prints as a negative number.
            for (int ii = 0; ii < release.length; ii++) {
                buff.append(release[ii]);
                if (ii < (release.length - 1)) buff.append(AuthSessionFactory
                    .A_B_C_D(""));
            }
            buff.append(newline);
            buff.append(AuthSessionFactory.A_B_C_D("") + getAceProtocol() + newline);
            buff.append(AuthSessionFactory.A_B_C_D("") + getDefAliasOptions() + newline);
            ServerInfo[] serverInfo = getServerInfo();
            buff.append(AuthSessionFactory.A_B_C_D("") + serverInfo.length + newline);
            buff.append(AuthSessionFactory.A_B_C_D("") + newline);
            // Servers are numbered from 1, and each number is followed by that server's own
            // multi-line toString output.
            for (int ii = 0; ii < serverInfo.length; ii++) {
                buff.append(AuthSessionFactory.A_B_C_D("") + (ii + 1)
                    + AuthSessionFactory.A_B_C_D("") + newline);
                buff.append(serverInfo[ii].toString());
            }
            buff.append(AuthSessionFactory.A_B_C_D("") + newline);
        }
        catch (Exception e) {
            // Any exception while building the report ends it early. The text gathered so far is
            // returned together with the exception text, so toString does not pass getter failures
            // to the caller.
            buff.append(AuthSessionFactory.A_B_C_D("") + e.toString()
                + AuthSessionFactory.A_B_C_D("") + newline);
        }

        return buff.toString();
    }
}
