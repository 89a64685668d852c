/*
 * Builds a version 2 request of type 0x5D, so the inherited writeBody also writes the client
 * address after the passcode.
 */
package com.rsa.ace.techservice.udpserver;

import java.net.InetAddress;

/**
 * The extended form (version 2) of request 0x5D.
 */
public class AddressedHandshakePacket extends HandshakePacket {
    public AddressedHandshakePacket(String userName, String agentName, String passcode, InetAddress clientAddress)
        throws PacketException {
        super((byte) 0x5D, userName, agentName, passcode, clientAddress);
    }
}
