package com.rsa.ace.techservice.udpserver;

/**
 * The payload of a realm status reply: the server's release.
 */
public class PayloadMessage {
    private byte[] data;

    public PayloadMessage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("payload");
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? " " : ".").append(data[i] & 0xFF);
        }
        return sb.toString();
    }
}
