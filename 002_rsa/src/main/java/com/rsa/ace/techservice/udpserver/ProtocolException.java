package com.rsa.ace.techservice.udpserver;

/**
 * A request could not be sent or its reply not be read.
 */
public class ProtocolException extends UdpServerException {
    public ProtocolException(String message) {
        super(message);
    }
}
