/*
 * Runs one authentication session over a UDP transport and an exchange handler, both built from
 * the shared RealmStatProvider. The constructor creates the transport first and then the handler.
 * It starts the exchange right away unless the session configuration asks for a deferred start.
 * Each public operation first calls ensureOpen, then delegates to the handler; operations that
 * authenticate store the returned code in authStatus, which getAuthStatus reports. close closes
 * the transport and clears every field, after which every method throws AuthAgentException.
 */
package com.rsa.authagent.authapi;

import com.rsa.ace.techservice.udpserver.UdpServerException;
import com.rsa.ace.techservice.udpserver.AuthRecord;
import com.rsa.authagent.authapi.authmsg.AuthExchangeHandler;
import com.rsa.authagent.authapi.authmsg.UdpAuthTransport;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.realmstat.RealmStatProvider;

import java.net.InetAddress;

/**
 * This class is an implementation of <code>AuthSession</code>, for more information see 
 * {@link AuthSession} interface.
 */

public class SessionHandle implements AuthSession {
    /**
     * Together with realmStatus and context, this field defines whether the session is open;
     * ensureOpen requires all three to be non-null.
     */
    private AuthExchangeHandler engine = null;
    private PinData pinData;
    private RealmStatProvider realmStatus = null;
    private UdpAuthTransport context = null;
    private String shell;
    /**
     * Starts at 1 and returns to 1 on close. check, clientCheck, lock, next and pin each overwrite
     * it.
     */
    private int authStatus = 1;

    /**
     * @see com.rsa.authagent.authapi.AuthSession#check(String, String)
     */
    public int check(String userName, String passcode) throws AuthAgentException {
        this.ensureOpen();
        // If the handler throws, the assignment does not happen, so authStatus keeps the previous
        // result.
        authStatus = engine.authenticateWithPasscode(userName, passcode);
        return authStatus;
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#clientCheck(String, String, InetAddress)
     */
    public int clientCheck(String userName, String passcode, InetAddress clientAddress) throws AuthAgentException {
        this.ensureOpen();
        authStatus = engine.authenticateFromAddress(userName, passcode, clientAddress);
        return authStatus;
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#close()
     */
    public void close() throws AuthAgentException {
        // A second close throws, because the first one nulled the fields that ensureOpen checks.
        this.ensureOpen();
        // The transport is closed before any field is cleared. If this call throws, the fields
        // stay set and the session remains open.
        context.close();
        engine = null;
        pinData = null;
        realmStatus = null;
        context = null;
        shell = null;
        authStatus = 1;
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#getAceTime()
     */
    public long getAceTime() throws AuthAgentException {
        this.ensureOpen();
        // Read from the session configuration rather than the handler, so it does not depend on
        // any prior authentication step.
        return realmStatus.getSessionConfig().getAdjustedTimeMillis();
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#getAuthStatus()
     */
    public int getAuthStatus() throws AuthAgentException {
        this.ensureOpen();
        return authStatus;
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#getShell()
     */
    public String getShell() throws AuthAgentException {
        this.ensureOpen();
        return engine.getServerMessage();
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#getPinData()
     */
    public PinData getPinData() throws AuthAgentException {
        this.ensureOpen();

        // A result record exists only after the exchange has produced one; without it the call
        // fails. Each successful call builds a new PinDataImpl and replaces the stored one.
        AuthRecord record = engine.getAuthResult();
        if (record == null) {
            throw new AuthAgentException(AuthSessionFactory.A_B_C_D(""));
        }

        pinData = new PinDataImpl(record);
        return pinData;
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#lock(String)
     */
    public int lock(String username) throws AuthAgentException {
        this.ensureOpen();
        try {
            authStatus = engine.authenticateUser(username);
        }
        catch (AuthAgentException e) {
            // When strict locking is configured, the failure reaches the caller. Otherwise it is
            // traced and the status is set to 0, so the caller gets 0 instead of an exception.
            if (realmStatus.getSessionConfig().isLockStrict()) {
                throw e;
            }

            AgentDebugger.trace(AuthSessionFactory.A_B_C_D(""));
            authStatus = 0;
        }

        return authStatus;
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#next(String)
     */
    public int next(String nextCode) throws AuthAgentException {
        this.ensureOpen();
        authStatus = engine.submitNextCode(nextCode);
        return authStatus;
    }

    /**
     * @see com.rsa.authagent.authapi.AuthSession#pin(String)
     */
    public int pin(String newPin) throws AuthAgentException {
        this.ensureOpen();
        authStatus = engine.submitNewPin(newPin);
        return authStatus;
    }

    /**
     * Sessions are normally created by the session factory, using its
     * <code>createUserSession</code> method.
     */
    protected SessionHandle(RealmStatProvider realmStatus) throws AuthAgentException {

        this.realmStatus = realmStatus;

        try {
            context = new UdpAuthTransport(realmStatus);
            engine = new AuthExchangeHandler(context);
            // With deferred start configured, the handler is created but startAuth is not called
            // here.
            if (!realmStatus.getSessionConfig().isDeferredStart()) {
                engine.startAuth();
            }
        }
        catch (UdpServerException e) {
            AgentDebugger.trace(
                AuthSessionFactory.A_B_C_D("") + e.getMessage());
            // Transport errors reach callers only as AuthAgentException, carrying the original
            // exception's text.
            throw new AuthAgentException(e.toString());
        }
        catch (AuthAgentException e) {
            // A failure from handler creation or startAuth closes the transport opened above
            // before the exception is rethrown.
            context.close();
            throw e;
        }
    }

    protected void ensureOpen() throws AuthAgentException {
        // Any one of these being null counts as closed. After close, all three are null.
        if (engine == null || realmStatus == null || context == null) {
            throw new AuthAgentException(AuthSessionFactory.A_B_C_D(""));
        }
    }
}
