/*
 * Keeps one encoded extension per kind, identified by its first byte. It writes them as a count
 * byte followed by each extension's bytes, in the order in which their kinds were first added.
 */
package com.rsa.ace.techservice.udpserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Collects the extensions of a request; an extension replaces an earlier one of its kind.
 */
public class ExtensionBuilder {
    public static final byte AGENT_ADDRESS = 1;
    public static final byte SESSION = 2;
    public static final byte AGENT_INFO = 3;

    private Vector extensions = new Vector();

    public void add(byte[] extension) {
        for (int i = 0; i < extensions.size(); i++) {
            if (((byte[]) extensions.elementAt(i))[0] == extension[0]) {
                extensions.setElementAt(extension, i);
                return;
            }
        }
        extensions.addElement(extension);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(extensions.size());
        for (int i = 0; i < extensions.size(); i++) {
            out.write((byte[]) extensions.elementAt(i));
        }
    }

    /**
     * Lays out kind, length and data, with the length in one byte; data of 3 bytes gives {kind, 3,
     * d0, d1, d2}.
     */
    static byte[] encode(byte kind, byte[] data) {
        byte[] bytes = new byte[data.length + 2];
        bytes[0] = kind;
        bytes[1] = (byte) data.length;
        System.arraycopy(data, 0, bytes, 2, data.length);
        return bytes;
    }
}
