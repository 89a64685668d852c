/*
 * Holds one parsed realm list entry: the address resolved from its string, the flags byte wrapped
 * in RealmFlags, and the raw state byte. RealmCommand reuses this shape.
 */
package com.rsa.ace.techservice.udpserver;

import java.net.InetAddress;

/**
 * One server of a realm list: its address, flags and state.
 */
public class RealmDescriptor {
    private InetAddress address;
    private RealmFlags flags;
    private byte state;

    public RealmDescriptor(InetAddress address, RealmFlags flags, byte state) {
        this.address = address;
        this.flags = flags;
        this.state = state;
    }

    public InetAddress getAddress() {
        return address;
    }

    public RealmFlags getFlags() {
        return flags;
    }

    public byte getState() {
        return state;
    }
}
