package com.rsa.ace.techservice.udpserver;

/**
 * Reply 25 as the authentication sees it: accepted, with the server's message.
 */
public class ServerInfoPacket extends UdpResponse {
    private String infoText;

    public ServerInfoPacket(PacketHeader header, ReceivedPacket packet, String infoText) {
        super(header, packet);
        this.infoText = infoText;
    }

    public String getInfoText() {
        return infoText;
    }
}
