package com.rsa.authagent.authapi;

import java.net.InetAddress;

/**
 * One user's authentication against the servers, created by
 * {@link AuthSessionFactory#createUserSession()}. The methods that authenticate return the
 * status: 0 accepted, 1 denied, 2 next code required, 5 new PIN required, 6 PIN accepted,
 * 7 PIN rejected. After <code>close()</code> every method throws AuthAgentException.
 */
public interface AuthSession {
    int check(String userName, String passcode) throws AuthAgentException;

    int clientCheck(String userName, String passcode, InetAddress clientAddress) throws AuthAgentException;

    int next(String nextCode) throws AuthAgentException;

    int pin(String newPin) throws AuthAgentException;

    int lock(String userName) throws AuthAgentException;

    PinData getPinData() throws AuthAgentException;

    String getShell() throws AuthAgentException;

    long getAceTime() throws AuthAgentException;

    int getAuthStatus() throws AuthAgentException;

    void close() throws AuthAgentException;
}
