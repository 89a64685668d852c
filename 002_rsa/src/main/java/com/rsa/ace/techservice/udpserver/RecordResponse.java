package com.rsa.ace.techservice.udpserver;

/**
 * Reply 5: a new PIN is required, with the PIN record.
 */
public class RecordResponse extends UdpResponse {
    private AuthRecord record;

    public RecordResponse(PacketHeader header, ReceivedPacket packet, AuthRecord record) {
        super(header, packet);
        this.record = record;
    }

    public AuthRecord getRecord() {
        return record;
    }
}
