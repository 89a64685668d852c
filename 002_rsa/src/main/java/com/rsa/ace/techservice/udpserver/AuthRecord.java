/*
 * Holds the PIN length range and character rule that ResponseParser reads from a reply 5; both
 * lengths come from unsigned bytes, so they lie in 0 to 255.
 */
package com.rsa.ace.techservice.udpserver;

/**
 * The PIN rules sent with reply 5 (new PIN required).
 */
public class AuthRecord {
    private int minPinLength;
    private int maxPinLength;
    private boolean alphanumeric;

    public AuthRecord(int minPinLength, int maxPinLength, boolean alphanumeric) {
        this.minPinLength = minPinLength;
        this.maxPinLength = maxPinLength;
        this.alphanumeric = alphanumeric;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }

    public boolean isAlphanumeric() {
        return alphanumeric;
    }
}
