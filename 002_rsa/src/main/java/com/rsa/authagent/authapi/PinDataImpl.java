package com.rsa.authagent.authapi;

import com.rsa.ace.techservice.udpserver.AuthRecord;

/**
 * The PIN rules taken from the server's PIN record.
 */
public class PinDataImpl implements PinData {
    private int minPinLength;
    private int maxPinLength;
    private boolean alphanumeric;

    public PinDataImpl(AuthRecord record) {
        this.minPinLength = record.getMinPinLength();
        this.maxPinLength = record.getMaxPinLength();
        this.alphanumeric = record.isAlphanumeric();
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
