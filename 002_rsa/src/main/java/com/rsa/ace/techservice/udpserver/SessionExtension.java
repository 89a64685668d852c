package com.rsa.ace.techservice.udpserver;

/**
 * Asks the server for its payload (its release).
 */
public class SessionExtension {
    public byte[] toBytes() {
        return ExtensionBuilder.encode(ExtensionBuilder.SESSION, new byte[0]);
    }
}
