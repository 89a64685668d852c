/*
 * Holds a parsed reply 25: the message text through ServerInfoPacket, plus the sequence and three
 * optional parts. Each part is null when its presence byte was zero.
 */
package com.rsa.ace.techservice.udpserver;

/**
 * Reply 25, the realm status: the server's realm list, payload and command, each optional.
 */
public class RealmStatusResponse extends ServerInfoPacket {
    /**
     * The reply's own sequence, read before the parts; the realm list carries a separate one.
     */
    private int sequence;
    private RealmListMessage realmList;
    private PayloadMessage payload;
    private RealmCommand command;

    public RealmStatusResponse(PacketHeader header, ReceivedPacket packet, String infoText, int sequence,
        RealmListMessage realmList, PayloadMessage payload, RealmCommand command) {
        super(header, packet, infoText);
        this.sequence = sequence;
        this.realmList = realmList;
        this.payload = payload;
        this.command = command;
    }

    public int getSequence() {
        return sequence;
    }

    public RealmListMessage getRealmList() {
        return realmList;
    }

    public PayloadMessage getPayloadMessage() {
        return payload;
    }

    public RealmCommand getRealmCommand() {
        return command;
    }
}
