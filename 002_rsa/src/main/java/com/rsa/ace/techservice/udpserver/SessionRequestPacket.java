/*
 * Builds follow-up 103. It repeats the user name and passcode of the original request, followed by
 * a code or new PIN and the id of the reply it answers.
 */
package com.rsa.ace.techservice.udpserver;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Follow-up 103 that answers the server's reply with the next token code.
 */
public class SessionRequestPacket extends AuthPacket {
    private byte kind;
    private String value;
    private PlainHandshakePacket request;
    private int replyId;

    public SessionRequestPacket(String nextCode, PlainHandshakePacket request, UdpResponse reply)
        throws PacketException {
        this((byte) 1, nextCode, request, reply);
    }

    protected SessionRequestPacket(byte kind, String value, PlainHandshakePacket request, UdpResponse reply)
        throws PacketException {
        // Copies the version from the request, so a follow-up to a version 2 request is version 2.
        // A null request falls back to 1 so that the check below can throw PacketException.
        super((byte) 103, request == null ? (byte) 1 : request.getHeader().getVersion());
        if (value == null || request == null || reply == null) {
            throw new PacketException("no exchange to answer");
        }
        this.kind = kind;
        this.value = value;
        this.request = request;
        this.replyId = reply.getHeader().getId();
    }

    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeByte(kind);
        out.writeUTF(request.getUserName());
        out.writeUTF(request.getPasscode());
        out.writeUTF(value);
        out.writeInt(replyId);
    }
}
