package com.rsa.ace.techservice.udpserver;

/**
 * The extended form of the new-PIN follow-up; it takes the version of its request.
 */
public class ResponsePacket extends SessionRequestPacket {
    public ResponsePacket(String newPin, HandshakePacket request, UdpResponse reply) throws PacketException {
        super((byte) 2, newPin, request, reply);
    }
}
