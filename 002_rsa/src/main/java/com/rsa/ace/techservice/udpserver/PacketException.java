package com.rsa.ace.techservice.udpserver;

/**
 * A packet could not be built from the values given.
 */
public class PacketException extends UdpServerException {
    public PacketException(String message) {
        super(message);
    }
}
