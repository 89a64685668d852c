/*
 * Holds the four header fields and writes or reads them as ten big-endian bytes in a fixed order:
 * type, version, id, time. write and read must keep the same order so that a header written by one
 * side reads back unchanged.
 */
package com.rsa.ace.techservice.udpserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The header that starts every datagram, see {@link UdpMessage}.
 */
public class PacketHeader {
    private byte type;
    private byte version;
    private int id;
    /**
     * Seconds since 1970; AuthPacket.prepare stamps it, and ResponseParser passes a reply's value
     * to the config cache.
     */
    private int time;

    public PacketHeader(byte type, byte version, int id, int time) {
        this.type = type;
        this.version = version;
        this.id = id;
        this.time = time;
    }

    public byte getType() {
        return type;
    }

    public byte getVersion() {
        return version;
    }

    public int getId() {
        return id;
    }

    public int getTime() {
        return time;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(type);
        out.writeByte(version);
        out.writeInt(id);
        out.writeInt(time);
    }

    static PacketHeader read(DataInputStream in) throws IOException {
        return new PacketHeader(in.readByte(), in.readByte(), in.readInt(), in.readInt());
    }
}
