package com.rsa.ace.techservice.udpserver;

/**
 * The first request of a session: a 0x5C with empty user name and passcode.
 */
public class InitialPacket extends PlainHandshakePacket {
    public InitialPacket() throws PacketException {
        super("", "", "");
    }
}
