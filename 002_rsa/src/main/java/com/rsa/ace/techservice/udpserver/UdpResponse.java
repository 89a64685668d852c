package com.rsa.ace.techservice.udpserver;

/**
 * A reply to an authentication request; its type is the result code.
 */
public class UdpResponse extends ServerResponse {
    public UdpResponse(PacketHeader header, ReceivedPacket packet) {
        super(header, packet);
    }

    public int getResultCode() {
        return getMessageType();
    }
}
