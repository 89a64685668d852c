package com.rsa.ace.techservice.udpserver;

/**
 * The extended form of the next-code follow-up; it takes the version of its request.
 */
public class ChallengePacket extends SessionRequestPacket {
    public ChallengePacket(String nextCode, HandshakePacket request, UdpResponse reply) throws PacketException {
        super((byte) 1, nextCode, request, reply);
    }
}
