/*
 * Serves the PIN rules by asking the AuthRecord on each call, so the answers follow that record as
 * it stands; a null record fails at the first getter.
 */
package com.rsa.authagent.authapi;

import com.rsa.ace.techservice.udpserver.AuthRecord;

/**
 * The PIN rules taken from the server's PIN record.
 */
public class PinDataImpl implements PinData {
    private AuthRecord record;

    public PinDataImpl(AuthRecord record) {
        this.record = record;
    }

    public int getMinPinLength() {
        return record.getMinPinLength();
    }

    public int getMaxPinLength() {
        return record.getMaxPinLength();
    }

    public boolean isAlphanumeric() {
        return record.isAlphanumeric();
    }
}
