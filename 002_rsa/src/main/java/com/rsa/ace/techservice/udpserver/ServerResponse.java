/*
 * Pairs a reply header with the datagram it came from. getMessageType gives the header type as 0
 * to 255, and getPacket throws TransportException when no datagram was given.
 */
package com.rsa.ace.techservice.udpserver;

/**
 * A reply of a server, read from a received datagram.
 */
public class ServerResponse extends UdpMessage {
    private ReceivedPacket packet;

    public ServerResponse(PacketHeader header, ReceivedPacket packet) {
        this.header = header;
        this.packet = packet;
    }

    public ReceivedPacket getPacket() throws TransportException {
        if (packet == null) {
            throw new TransportException("no datagram");
        }
        return packet;
    }

    public int getMessageType() {
        return header.getType() & 0xFF;
    }
}
