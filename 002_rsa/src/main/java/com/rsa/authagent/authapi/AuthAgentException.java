package com.rsa.authagent.authapi;

/**
 * Thrown when the agent cannot start or a session cannot go on.
 */
public class AuthAgentException extends Exception {
    public AuthAgentException(String message) {
        super(message);
    }
}
