/*
 * Wraps one realm entry and exposes its addresses, aliases, alias options, processed-request count
 * and status conditions through the ServerInfo interface. Every getter reads straight from the
 * wrapped entry and nothing is cached here, so repeated calls reread the entry. The status
 * predicates combine the entry's state bits, flag bits and priority. describeFlags and toString
 * build a multi-line text report from those same getters. The constructor rejects a null entry, so
 * no later method needs its own null check.
 */
package com.rsa.authagent.authapi;

import com.rsa.authagent.authapi.realmstat.RealmEntry;

import java.net.InetAddress;

/**
 * This class is an implementation of <code>ServerInfo</code>, for more information see
 * {@link ServerInfo} interface.
 */

public class ServerInfoImpl implements ServerInfo {
    /**
     * The only state of this view; it is set once in the constructor and never reassigned.
     */
    private RealmEntry server;

    /**
     * Instantiate the information view of one server.
     * 
     * @param server The RealmEntry object describing the state of this server.
     */
    public ServerInfoImpl(RealmEntry server) {
        // Failing at construction with NullPointerException lets every getter dereference the
        // entry without checking it.
        if (server == null) {
            throw new NullPointerException(AuthSessionFactory.A_B_C_D(""));
        }
        this.server = server;
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#getAddr()
     */
    public InetAddress getAddr() {
        return server.getAddress();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#getActiveAddr()
     */
    public InetAddress getActiveAddr() {
        return server.getActiveAddress();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#getAliases()
     */
    public InetAddress[] getAliases() {
        return server.getAliases();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#getAliasOptions()
     */
    public int getAliasOptions() {
        return server.getAliasOptions();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#getProcessedRequest()
     */
    public int getProcessedRequest() {
        return server.getProcessedRequests();
    }

    /**
     * Starts from a base text and appends one fragment for each condition that holds, in a fixed
     * order: suspended, emergency, selectable, primary, address verified. A condition that is
     * false adds nothing.
     */
    private String describeFlags() {
        String flags = AuthSessionFactory.A_B_C_D("");

        if (this.isSuspended()) {
            flags = flags + AuthSessionFactory.A_B_C_D("");
        }
        if (this.isEmergency()) {
            flags = flags + AuthSessionFactory.A_B_C_D("");
        }
        if (this.isSelectable()) {
            flags = flags + AuthSessionFactory.A_B_C_D("");
        }
        if (this.isPrimary()) {
            flags = flags + AuthSessionFactory.A_B_C_D("");
        }
        if (this.isAddressVerified()) {
            flags = flags + AuthSessionFactory.A_B_C_D("");
        }

        return flags;
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#getHostName()
     */
    public String getHostName() {
        // Derived from the configured address, not the active one; InetAddress.getHostName may
        // perform a reverse name lookup.
        return server.getAddress().getHostName();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#toString()
     */
    public String toString() {
        // Reads a system property, with a fallback value, and uses it as the terminator for each
        // report line.
        String newline = System.getProperty(AuthSessionFactory.A_B_C_D(""),
            AuthSessionFactory.A_B_C_D(""));
        StringBuffer buff = new StringBuffer(AuthSessionFactory.A_B_C_D(""));

        buff.append(AuthSessionFactory.A_B_C_D("") + this.getHostName() + newline);
        InetAddress address = this.getAddr();
        buff.append(AuthSessionFactory.A_B_C_D("") + address.getHostAddress() + newline);
        address = this.getActiveAddr();
        // The active address may be null; in that case a fixed text is printed instead of
        // dereferencing it.
        if (address != null) {
            buff.append(AuthSessionFactory.A_B_C_D("") + address.getHostAddress() + newline);
        }
        else {
            buff.append(AuthSessionFactory.A_B_C_D("") + newline);
        }
        InetAddress[] aliasAddr = this.getAliases();
        // Aliases are numbered from 1 (ii + 1), so array slot 0 prints as alias 1. A null slot
        // still prints its number with placeholder text, which keeps the positions visible. All
        // aliases share one line, which the single newline after the loop ends.
        for (int ii = 0; ii < aliasAddr.length; ii++) {
            if (aliasAddr[ii] != null) {
                buff.append(AuthSessionFactory.A_B_C_D("") + (ii + 1)
                    + AuthSessionFactory.A_B_C_D("") + aliasAddr[ii].getHostAddress());
            }
            else {
                buff.append(AuthSessionFactory.A_B_C_D("") + (ii + 1)
                    + AuthSessionFactory.A_B_C_D("") + AuthSessionFactory.A_B_C_D(""));
            }
        }
        buff.append(newline);
        buff.append(AuthSessionFactory.A_B_C_D("") + this.getAliasOptions() + newline);
        buff.append(AuthSessionFactory.A_B_C_D("") + this.describeFlags() + newline);

        return buff.toString();
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#isSuspended()
     */
    public boolean isSuspended() {
        // True when the state value 16 is set on the entry.
        return server.isStateSet((byte) 16);
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#isEmergency()
     */
    public boolean isEmergency() {
        // Emergency and selectable run the same test that state value 64 is clear, and differ only
        // by priority. Priority 1 gives emergency and priority above 1 gives selectable, so at
        // most one of them is true. Priority 3 with 64 clear gives selectable only; priority 0, or
        // 64 set, makes both false.
        return (!server.isStateSet((byte) 64) && (server.getPriority() == 1));
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#isSelectable()
     */
    public boolean isSelectable() {
        return (!server.isStateSet((byte) 64) && (server.getPriority() > 1));
    }

    /**
     * @see com.rsa.authagent.authapi.ServerInfo#isPrimary()
     */
    public boolean isPrimary() {
        // Primary and address-verified read the entry's flags rather than its state, testing flag
        // values 4 and 1 respectively.
        return server.isFlagSet((byte) 4);
    }
    
    /**
     * @see com.rsa.authagent.authapi.ServerInfo#isAddressVerified()
     */
    public boolean isAddressVerified() {
        return server.isFlagSet((byte) 1);
    }    
}
