package com.rsa.ace.techservice.udpserver;

/**
 * Base of every datagram of the authentication protocol.
 * <p>
 * Wire format (big-endian; a string is a <code>DataOutput.writeUTF</code> string: an unsigned
 * 16-bit length, then modified UTF-8; an address is a string in dotted form). Each datagram
 * holds at most 508 bytes:
 * <pre>
 * header   byte type      request type, or the result code of a reply
 *          byte version   1 plain packets, 2 extended packets
 *          int  id        request id; a reply echoes the id of the request it answers
 *          int  time      sender's clock in seconds since 1970
 *
 * requests
 *   0x5C user+passcode          user, agent name, passcode, extensions
 *   0x5D user+passcode+address  user, agent name, passcode, client address, extensions
 *                               extensions: byte count, then per extension
 *                               byte kind (1 agent address, 2 session, 3 agent info),
 *                               byte length, length bytes (kind 1: the address string)
 *   0x5E lock                   user
 *   103  follow-up              byte kind (1 next code, 2 new PIN), user, passcode,
 *                               code or PIN, int id of the reply it answers
 *   (the initial packet is a 0x5C with empty user and passcode)
 *
 * replies (the type is the result code)
 *   0    accept                 message
 *   5    new PIN required       byte minimum length, byte maximum length, byte alphanumeric (0/1)
 *   25   realm status           message, int sequence,
 *                               byte 1 + realm list (int sequence, byte count, per realm:
 *                               address, byte flags, byte state) or byte 0,
 *                               byte 1 + payload (byte length, bytes) or byte 0,
 *                               byte 1 + command (address, byte flags, byte state) or byte 0
 *                               realm flags: 1 primary, 2 update
 *   other codes (1 deny, 2 next code, 4, 6 PIN accepted, 7 PIN rejected, 10, 26, 27): no body
 * </pre>
 * A server answers each accepted 0x5C/0x5D request with a realm status reply that carries its
 * sequence, and the realm list only when asked for agent info, the payload only when asked for the
 * session, the command only when given the agent address.
 */
public abstract class UdpMessage {
    protected PacketHeader header;

    public PacketHeader getHeader() {
        return header;
    }
}
