/*
 * Holds the buffer, valid length and sender address of a received datagram. ResponseParser reads
 * only the first length bytes of data, so the buffer may be longer.
 */
package com.rsa.ace.techservice.udpserver;

import java.net.InetAddress;

/**
 * A datagram received from a server.
 */
public class ReceivedPacket {
    private byte[] data;
    private int length;
    private InetAddress address;

    public ReceivedPacket(byte[] data, int length, InetAddress address, int port) {
        this.data = data;
        this.length = length;
        this.address = address;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public InetAddress getAddress() {
        return address;
    }
}
