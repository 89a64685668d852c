package com.rsa.ace.techservice.udpserver;

/**
 * Follow-up 103 that answers the server's reply with a new PIN.
 */
public class SessionResponsePacket extends SessionRequestPacket {
    public SessionResponsePacket(String newPin, PlainHandshakePacket request, UdpResponse reply)
        throws PacketException {
        super((byte) 2, newPin, request, reply);
    }
}
