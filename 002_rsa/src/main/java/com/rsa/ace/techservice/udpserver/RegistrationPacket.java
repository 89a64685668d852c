/*
 * Builds request 0x5E, version 1, whose body is the user name alone as one UTF string.
 */
package com.rsa.ace.techservice.udpserver;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request 0x5E: locks the user name for this agent.
 */
public class RegistrationPacket extends AuthPacket {
    private String userName;

    public RegistrationPacket(String userName) throws PacketException {
        super((byte) 0x5E, (byte) 1);
        // Checked here because writeUTF would otherwise fail only later, when prepare writes the
        // body.
        if (userName == null) {
            throw new PacketException("user name is required");
        }
        this.userName = userName;
    }

    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeUTF(userName);
    }
}
