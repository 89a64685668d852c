package com.rsa.ace.techservice.udpserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.security.SecureRandom;

/**
 * A request sent by the agent; its body is written by the subclass, see {@link UdpMessage}.
 */
public abstract class AuthPacket extends UdpMessage {
    private static final SecureRandom ids = new SecureRandom();

    private MessageType messageType;
    private DatagramPacket datagram;
    private long sendTime;

    protected AuthPacket(byte type, byte version) {
        this.messageType = new MessageType(type);
        this.header = new PacketHeader(type, version, ids.nextInt(), 0);
    }

    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Writes the packet into a new datagram and stamps the send time. A resent request keeps
     * its id, so that a late reply to an earlier try still answers it.
     */
    public void prepare() throws ProtocolException {
        header = new PacketHeader(header.getType(), header.getVersion(), header.getId(),
            (int) (System.currentTimeMillis() / 1000));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            header.write(out);
            writeBody(out);
            out.flush();
        }
        catch (IOException e) {
            throw new ProtocolException(e.toString());
        }
        datagram = new DatagramPacket(bytes.toByteArray(), bytes.size());
        sendTime = System.currentTimeMillis();
    }

    public DatagramPacket getDatagram() {
        return datagram;
    }

    public long getSendTime() {
        return sendTime;
    }

    protected abstract void writeBody(DataOutputStream out) throws IOException;
}
