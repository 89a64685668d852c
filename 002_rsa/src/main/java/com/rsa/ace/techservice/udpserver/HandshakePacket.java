/*
 * Fixes the version at 2 for request 0x5C. The protected constructor lets a subclass choose type
 * 0x5D and pass a client address, which only that type writes.
 */
package com.rsa.ace.techservice.udpserver;

import java.net.InetAddress;

/**
 * The extended form (version 2) of request 0x5C.
 */
public class HandshakePacket extends PlainHandshakePacket {
    public HandshakePacket(String userName, String agentName, String passcode) throws PacketException {
        super((byte) 0x5C, (byte) 2, userName, agentName, passcode, null);
    }

    protected HandshakePacket(byte type, String userName, String agentName, String passcode,
        InetAddress clientAddress) throws PacketException {
        super(type, (byte) 2, userName, agentName, passcode, clientAddress);
    }
}
