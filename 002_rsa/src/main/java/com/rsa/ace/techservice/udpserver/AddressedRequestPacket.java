package com.rsa.ace.techservice.udpserver;

import java.net.InetAddress;

/**
 * Request 0x5D: user name, passcode and the client's address.
 */
public class AddressedRequestPacket extends PlainHandshakePacket {
    public AddressedRequestPacket(String userName, String agentName, String passcode, InetAddress clientAddress)
        throws PacketException {
        super((byte) 0x5D, (byte) 1, userName, agentName, passcode, clientAddress);
    }
}
