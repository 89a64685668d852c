package com.rsa.ace.techservice.udpserver;

/**
 * Base of the errors of the authentication wire protocol.
 */
public class UdpServerException extends Exception {
    public UdpServerException(String message) {
        super(message);
    }
}
