/*
 * Turns a received datagram into a reply object. It reads the header, checks that the id matches
 * the request, records the server's clock, and then reads the body that the result code selects.
 * Codes 0, 5 and 25 get their own reply classes; any other code gets a plain UdpResponse, and its
 * remaining bytes are left unread. Every read failure, including a short datagram, becomes a
 * ProtocolException.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.config.AgentConfigCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Reads a server's reply, see {@link UdpMessage} for the format.
 */
public class ResponseParser {

    /**
     * Parses the reply to the given request and takes the server's clock from it.
     *
     * @throws ProtocolException if the reply is malformed or answers another request
     */
    public UdpResponse parse(ReceivedPacket packet, AuthPacket request) throws ProtocolException {
        // Bounds the stream to the datagram's length, so a short body hits end of stream instead
        // of reading leftover buffer bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
        try {
            PacketHeader header = PacketHeader.read(in);
            if (request == null || header.getId() != request.getHeader().getId()) {
                throw new ProtocolException("reply to another request: " + header.getId());
            }
            // Runs only after the id check, so a reply to another request never changes the clock.
            AgentConfigCache.getInstance().setServerTimeSeconds(header.getTime());
            // Masks the type to 0..255 so that a byte above 127 does not become negative.
            switch (header.getType() & 0xFF) {
                case 0:
                    return new AcceptResponse(header, packet, in.readUTF());
                case 5:
                    return new RecordResponse(header, packet, new AuthRecord(in.readUnsignedByte(),
                        in.readUnsignedByte(), in.readByte() != 0));
                case 25:
                    String text = in.readUTF();
                    int sequence = in.readInt();
                    RealmListMessage list = null;
                    // Each optional part starts with a presence byte: any nonzero value means
                    // present, and zero leaves the part null.
                    if (in.readByte() != 0) {
                        int listSequence = in.readInt();
                        RealmDescriptor[] realms = new RealmDescriptor[in.readUnsignedByte()];
                        for (int i = 0; i < realms.length; i++) {
                            // If the address string cannot be resolved, getByName throws
                            // UnknownHostException, an IOException, which ends as a
                            // ProtocolException.
                            realms[i] = new RealmDescriptor(InetAddress.getByName(in.readUTF()),
                                new RealmFlags(in.readByte()), in.readByte());
                        }
                        list = new RealmListMessage(listSequence, realms);
                    }
                    PayloadMessage payload = null;
                    if (in.readByte() != 0) {
                        byte[] data = new byte[in.readUnsignedByte()];
                        in.readFully(data);
                        payload = new PayloadMessage(data);
                    }
                    RealmCommand command = null;
                    if (in.readByte() != 0) {
                        command = new RealmCommand(InetAddress.getByName(in.readUTF()), new RealmFlags(in.readByte()),
                            in.readByte());
                    }
                    return new RealmStatusResponse(header, packet, text, sequence, list, payload, command);
                default:
                    return new UdpResponse(header, packet);
            }
        }
        catch (IOException e) {
            throw new ProtocolException("malformed reply: " + e);
        }
    }
}
