package com.rsa.ace.techservice.udpserver;

/**
 * Asks the server for its realm list.
 */
public class AgentInfoExtension {
    public byte[] toBytes() {
        return ExtensionBuilder.encode(ExtensionBuilder.AGENT_INFO, new byte[0]);
    }
}
