package com.rsa.ace.techservice.udpserver;

/**
 * The flags of a realm in a realm status reply.
 */
public class RealmFlags {
    public static final byte PRIMARY = 1;
    public static final byte UPDATE = 2;

    private byte bits;

    public RealmFlags(byte bits) {
        this.bits = bits;
    }

    public boolean isPrimary() {
        return (bits & PRIMARY) != 0;
    }

    public boolean isUpdate() {
        return (bits & UPDATE) != 0;
    }
}
