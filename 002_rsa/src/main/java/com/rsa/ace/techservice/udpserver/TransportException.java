package com.rsa.ace.techservice.udpserver;

/**
 * No address or datagram to send through or read from.
 */
public class TransportException extends ProtocolException {
    public TransportException(String message) {
        super(message);
    }
}
