/*
 * Carries the user name, agent name, passcode and optional client address of a login request, and
 * writes them as the body after the header. The type given to the constructor decides the body:
 * only type 0x5D adds the address. Extensions added through getExtensions before prepare are
 * written last.
 */
package com.rsa.ace.techservice.udpserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Request 0x5C: user name and passcode, see {@link UdpMessage}.
 */
public class PlainHandshakePacket extends AuthPacket implements ExtendableRequest {
    private String userName;
    private String agentName;
    private String passcode;
    private InetAddress clientAddress;
    private ExtensionBuilder extensions = new ExtensionBuilder();

    public PlainHandshakePacket(String userName, String agentName, String passcode) throws PacketException {
        this((byte) 0x5C, (byte) 1, userName, agentName, passcode, null);
    }

    protected PlainHandshakePacket(byte type, byte version, String userName, String agentName, String passcode,
        InetAddress clientAddress) throws PacketException {
        super(type, version);
        this.userName = userName;
        this.agentName = agentName;
        this.passcode = passcode;
        this.clientAddress = clientAddress;
    }

    public String getUserName() {
        return userName;
    }

    public String getPasscode() {
        return passcode;
    }

    public ExtensionBuilder getExtensions() {
        return extensions;
    }

    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeUTF(userName);
        out.writeUTF(agentName);
        out.writeUTF(passcode);
        // Tests the header type rather than the address, so a 0x5D without an address still writes
        // the field, as an empty string.
        if (getHeader().getType() == 0x5D) {
            out.writeUTF(clientAddress == null ? "" : clientAddress.getHostAddress());
        }
        extensions.write(out);
    }
}
