package com.rsa.ace.techservice.udpserver;

import java.net.InetAddress;

/**
 * The command of a realm status reply: the server it is about, its flags and state.
 */
public class RealmCommand extends RealmDescriptor {
    public RealmCommand(InetAddress address, RealmFlags flags, byte state) {
        super(address, flags, state);
    }
}
