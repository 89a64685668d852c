package com.rsa.authagent.authapi;

/**
 * The server's rules for a new PIN.
 */
public interface PinData {
    int getMinPinLength();

    int getMaxPinLength();

    boolean isAlphanumeric();
}
