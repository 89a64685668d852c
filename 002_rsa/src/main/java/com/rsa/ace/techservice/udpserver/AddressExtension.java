package com.rsa.ace.techservice.udpserver;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Tells the server the address of the agent; the server may answer with a command.
 */
public class AddressExtension {
    private InetAddress address;

    public AddressExtension(InetAddress address) {
        this.address = address;
    }

    public byte[] toBytes() {
        String text = address == null ? "" : address.getHostAddress();
        return ExtensionBuilder.encode(ExtensionBuilder.AGENT_ADDRESS, text.getBytes(StandardCharsets.UTF_8));
    }
}
