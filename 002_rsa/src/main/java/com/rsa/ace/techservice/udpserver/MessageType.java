package com.rsa.ace.techservice.udpserver;

/**
 * The type code of a request.
 */
public class MessageType {
    private final byte code;

    public MessageType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
