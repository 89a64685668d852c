package com.rsa.ace.techservice.udpserver;

/**
 * Reply 0: the request is accepted, with the server's message.
 */
public class AcceptResponse extends UdpResponse {
    private String message;

    public AcceptResponse(PacketHeader header, ReceivedPacket packet, String message) {
        super(header, packet);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
