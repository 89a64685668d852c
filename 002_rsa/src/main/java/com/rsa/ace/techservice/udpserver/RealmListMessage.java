package com.rsa.ace.techservice.udpserver;

/**
 * The realm list of a realm status reply and its sequence number.
 */
public class RealmListMessage {
    private int sequence;
    private RealmDescriptor[] descriptors;

    public RealmListMessage(int sequence, RealmDescriptor[] descriptors) {
        this.sequence = sequence;
        this.descriptors = descriptors;
    }

    public int getSequence() {
        return sequence;
    }

    public RealmDescriptor[] getDescriptors() {
        return descriptors;
    }
}
