/*
 * Sends authentication packets over one UDP socket and parses the replies. The constructor binds
 * the socket to the session's configured local address on a port the system picks. sendRequest
 * asks RealmManager for a realm, then sendPacketTo addresses the datagram and records it as the
 * pending request. receiveResponse must follow a send: it uses the pending request to choose its
 * timeout, parse the reply and compute the round trip, then reports the outcome to RealmManager.
 * Each method is synchronized on its own, so a send and its receive are still two separate locked
 * calls.
 */
package com.rsa.authagent.authapi.authmsg;

import com.rsa.ace.techservice.udpserver.AuthPacket;
import com.rsa.ace.techservice.udpserver.InitialPacket;
import com.rsa.ace.techservice.udpserver.ProtocolException;
import com.rsa.ace.techservice.udpserver.ReceivedPacket;
import com.rsa.ace.techservice.udpserver.ResponseParser;
import com.rsa.ace.techservice.udpserver.UdpResponse;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.realmstat.RealmEntry;
import com.rsa.authagent.authapi.realmstat.RealmManager;
import com.rsa.authagent.authapi.realmstat.RealmStatProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

// Owns the UDP socket used to send authentication
// packets to a server and to read and parse the
// replies.
public class UdpAuthTransport {
    /**
     * Set by sendPacketTo and read by receiveResponse for the timeout choice, the parse and the
     * send time; it stays null until the first send.
     */
    private AuthPacket pendingRequest;
    private UdpResponse lastResponse;
    /**
     * Realm used for the latest send; receiveResponse reports success or timeout against it.
     */
    private RealmEntry currentRealm;
    private RealmStatProvider realmStatus;
    private RealmManager realmManager;
    /**
     * Read once here, so a later change to the port setting does not reach this transport.
     */
    private int serverPort;
    private InetAddress[] serverAddresses;
    private InetAddress selectedServer;
    private DatagramSocket socket;
    private int localPort;
    private InetSocketAddress localEndpoint;


    public UdpAuthTransport(
        RealmStatProvider realmStatus) throws ProtocolException {
        try {
            this.realmStatus = realmStatus;
            this.serverPort =
                realmStatus.getRealmState()
                    .getSettings().getPort();
            this.realmManager =
                RealmManager.getInstance();
            // Passing null creates an unbound socket, so the bind below can use the configured
            // local address instead of a default one.
            this.socket = new DatagramSocket(null);
            // Port 0 lets the system choose a free port.
            this.localEndpoint =
                new InetSocketAddress(
                    realmStatus.getSessionConfig()
                        .getLocalAddress(),
                    0);
            this.socket.bind(localEndpoint);
            // Read after binding, so it holds the real port the system chose rather than 0.
            this.localPort = socket.getLocalPort();
            AgentDebugger.traceFlow(
                AuthSessionFactory.decodeString("")
                    + this.socket.getLocalAddress()
                        .toString()
                    + AuthSessionFactory.decodeString(
                        "")
                    + this.socket.getLocalPort());
        } catch (Exception ex) {
            // Any failure after the socket was created closes it before the exception is rethrown,
            // so a half-built transport keeps no port open.
            if (this.socket != null)
                this.socket.close();
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.getMessage());
            throw new ProtocolException(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
        }
    }


    // asks RealmManager for the server to use and sends
    // the request there. throws if no server address is
    // available.
    public synchronized void sendRequest(
        AuthPacket request) throws ProtocolException {
        if (request == null)
            throw new ProtocolException(
                AuthSessionFactory.decodeString(""));
        // The request and this transport are both handed over; the returned realm decides the
        // destination.
        currentRealm =
            realmManager.handleRequest(
                request, this);
        // A missing realm or a realm without an address ends the call before anything is sent.
        if (currentRealm == null
            || currentRealm.getAddress() == null)
            throw new ProtocolException(
                AuthSessionFactory.decodeString(""));
        sendPacketTo(
            request, currentRealm,
            currentRealm.getAddress());
    }


    // sends the request to the given address on the
    // configured server port and remembers it for the
    // following receiveResponse() call.
    public synchronized void sendPacketTo(
        AuthPacket request, RealmEntry realm,
        InetAddress destAddr)
        throws ProtocolException {
        if (request == null)
            throw new ProtocolException(
                AuthSessionFactory.decodeString(""));
        // Recorded before sending, so even a failed send replaces the request that the next
        // receiveResponse parses against.
        this.pendingRequest = request;
        this.currentRealm = realm;
        // prepare runs before the datagram is fetched, so the bytes sent reflect it.
        request.prepare();
        DatagramPacket datagram =
            request.getDatagram();
        datagram.setAddress(destAddr);
        // The destination port is always the configured server port, whichever realm supplied the
        // address.
        datagram.setPort(serverPort);
        try {
            AgentDebugger.traceFlow(
                AgentDebugger.formatHex(
                    datagram.getData(),
                    AuthSessionFactory.decodeString(
                        "")
                        + datagram.getData().length
                        + AuthSessionFactory.decodeString(
                            "")
                        + datagram.getAddress()
                            .getHostAddress()
                        + AuthSessionFactory.decodeString(
                            "")));
            socket.send(datagram);
        } catch (Exception ex) {
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.getMessage());
            throw new ProtocolException(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
        }
    }


    // waits for a reply to the pending request, parses it
    // and reports the round trip to RealmManager. a timeout
    // is reported as a failed attempt for the current realm.
    //
    // the parsed UdpResponse is stored in
    // lastResponse and returned.
    public synchronized UdpResponse receiveResponse()
        throws ProtocolException {
        // The socket fills at most 508 bytes; any extra bytes in a longer datagram are discarded,
        // and getLength reports at most 508.
        byte[] buffer = new byte[508];
        DatagramPacket inPacket =
            new DatagramPacket(
                buffer, buffer.length);
        try {
            // an InitialPacket waits one second; other
            // requests use the configured timeout.
            if (pendingRequest instanceof InitialPacket)
                socket.setSoTimeout(1000);
            else
                socket.setSoTimeout(
                    realmStatus
                        .getRealmState()
                        .getSettings().getTimeoutSeconds() * 1000);
            socket.receive(inPacket);
            AgentDebugger.traceFlow(
                AgentDebugger.formatHex(
                    inPacket
                        .getData(),
                    AuthSessionFactory.decodeString(
                        "")
                        + inPacket
                            .getLength()
                        + AuthSessionFactory.decodeString(
                            "")
                        + inPacket
                            .getAddress()
                            .getHostAddress()
                        + AuthSessionFactory.decodeString(
                            "")));
            // Only getLength bytes are handed on, so stale bytes past the reply in the buffer are
            // ignored.
            ReceivedPacket receivedPacket =
                new ReceivedPacket(
                    inPacket.getData(),
                    inPacket.getLength(),
                    inPacket.getAddress(),
                    inPacket.getPort());
            ResponseParser parser =
                new ResponseParser();
            lastResponse =
                parser.parse(
                    receivedPacket,
                    pendingRequest);
            // Round trip is the current time minus the request's send time in milliseconds, e.g.
            // 1200 minus 1000 gives 200.
            realmManager.onResponse(
                lastResponse, currentRealm,
                System.currentTimeMillis()
                    - pendingRequest.getSendTime());
        } catch (SocketTimeoutException ex) {
            // Only a timeout is reported to RealmManager as a failed attempt; parse and other
            // errors are rethrown without a realm report.
            realmManager.onRealmResult(
                false, currentRealm);
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.getMessage());
            throw new ProtocolException(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
        } catch (Exception ex) {
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.getMessage());
            throw new ProtocolException(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
        }
        return lastResponse;
    }


    // disconnects and closes the UDP socket.
    public void close() {
        // Both steps check state first, so calling close more than once does nothing extra.
        if (socket.isConnected())
            socket.disconnect();
        if (!socket.isClosed())
            socket.close();
    }

}
