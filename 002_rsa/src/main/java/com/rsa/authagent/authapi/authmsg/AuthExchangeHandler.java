package com.rsa.authagent.authapi.authmsg;

import com.rsa.ace.techservice.udpserver.AcceptResponse;
import com.rsa.ace.techservice.udpserver.AddressedHandshakePacket;
import com.rsa.ace.techservice.udpserver.AddressedRequestPacket;
import com.rsa.ace.techservice.udpserver.AuthPacket;
import com.rsa.ace.techservice.udpserver.AuthRecord;
import com.rsa.ace.techservice.udpserver.ChallengePacket;
import com.rsa.ace.techservice.udpserver.HandshakePacket;
import com.rsa.ace.techservice.udpserver.InitialPacket;
import com.rsa.ace.techservice.udpserver.PacketException;
import com.rsa.ace.techservice.udpserver.PlainHandshakePacket;
import com.rsa.ace.techservice.udpserver.ProtocolException;
import com.rsa.ace.techservice.udpserver.RecordResponse;
import com.rsa.ace.techservice.udpserver.RegistrationPacket;
import com.rsa.ace.techservice.udpserver.ResponsePacket;
import com.rsa.ace.techservice.udpserver.ServerInfoPacket;
import com.rsa.ace.techservice.udpserver.SessionRequestPacket;
import com.rsa.ace.techservice.udpserver.SessionResponsePacket;
import com.rsa.ace.techservice.udpserver.UdpResponse;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.logger.AgentLogger;
import com.rsa.authagent.authapi.realmstat.RealmStatProvider;

import java.net.InetAddress;

// Runs the authentication exchange with the server:
// builds the request packets, sends them through the
// transport, and turns the server's result codes into
// the status codes returned to the caller.
public class AuthExchangeHandler {
    private UdpAuthTransport transport;

    // values supplied by the caller. user name, passcode
    // and client address are reused when a request is
    // resent with the alternate packet types.
    private String userName = null;
    private String passcode = null;
    private String nextCode = null;
    private String newPin = null;
    private String serverMessage = null;
    private InetAddress clientAddress = null;

    // the first request of the exchange and the
    // request that answers the server's reply.
    private AuthPacket currentRequest = null;
    private AuthPacket followUpRequest = null;

    // the most recent server response.
    private UdpResponse lastResponse = null;
    private UdpResponse spareResponse = null;

    // when true the handler sends HandshakePacket,
    // AddressedHandshakePacket, ChallengePacket and
    // ResponsePacket instead of the plain packet types.
    // set when the server answers with code 26 and
    // cleared again if the resent request fails.
    private boolean useExtendedProtocol = false;

    // message type code of the most recently sent
    // request; decides which request is resent after
    // result code 26.
    private byte currentRequestType = 0;

    // result fields.
    private AuthRecord authResult;


    public AuthExchangeHandler(UdpAuthTransport transport) {
        this.transport = transport;
    }


    // sends an InitialPacket to the server and fails if
    // the exchange ends in failure.
    public void startAuth()
        throws AuthAgentException {
        userName = AuthSessionFactory.decodeString("");
        try {
            currentRequest = new InitialPacket();
            int exchangeResult = runExchange(currentRequest);
            if (exchangeResult == 1)
                throw new AuthAgentException(
                    AuthSessionFactory.decodeString(""));
        } catch (PacketException ex) {
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
            throw new AuthAgentException(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
        }
    }


    // sends the user name and passcode, using
    // HandshakePacket or PlainHandshakePacket depending
    // on useExtendedProtocol.
    public int authenticateWithPasscode(
        String userName,
        String passcode)
        throws AuthAgentException {
        this.userName = userName;
        this.passcode = passcode;
        try {
            if (useExtendedProtocol) {
                currentRequest = new HandshakePacket(
                    userName,
                    AuthSessionFactory.decodeString(""),
                    passcode);
            } else {
                currentRequest =
                    new PlainHandshakePacket(
                        userName,
                        AuthSessionFactory.decodeString(""),
                        passcode);
            }
            return runExchange(currentRequest);
        } catch (Exception ex) {
            String errorDetail =
                AuthSessionFactory.decodeString("")
                    + ex.toString();
            AgentDebugger.trace(errorDetail);
            throw new AuthAgentException(errorDetail);
        }
    }


    // sends the user name and passcode together with
    // the client's address.
    public int authenticateFromAddress(
        String userName,
        String passcode,
        InetAddress clientAddress)
        throws AuthAgentException {
        this.userName = userName;
        this.passcode = passcode;
        this.clientAddress = clientAddress;
        try {
            if (useExtendedProtocol) {
                currentRequest = new AddressedHandshakePacket(
                    userName,
                    AuthSessionFactory.decodeString(""),
                    passcode,
                    clientAddress);
            } else {
                currentRequest =
                    new AddressedRequestPacket(
                        userName,
                        AuthSessionFactory.decodeString(""),
                        passcode,
                        clientAddress);
            }
            return runExchange(currentRequest);
        } catch (Exception ex) {
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
            throw new AuthAgentException(ex.toString());
        }
    }


    // sends a RegistrationPacket carrying only the
    // user name.
    public int authenticateUser(String userName)
        throws AuthAgentException {
        this.userName = userName;
        try {
            currentRequest =
                new RegistrationPacket(userName);
            return runExchange(currentRequest);
        } catch (PacketException ex) {
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
            throw new AuthAgentException(ex.toString());
        }
    }


    // answers the server's last reply with the next
    // token code.
    public int submitNextCode(String nextCode)
        throws AuthAgentException {
        this.nextCode = nextCode;
        try {
            if (useExtendedProtocol) {
                followUpRequest = new ChallengePacket(
                    nextCode,
                    (HandshakePacket) currentRequest,
                    lastResponse);
            } else {
                followUpRequest =
                    new SessionRequestPacket(
                        nextCode,
                        (PlainHandshakePacket)
                            currentRequest,
                        lastResponse);
            }
            return runExchange(followUpRequest);
        } catch (PacketException ex) {
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
            throw new AuthAgentException(ex.toString());
        }
    }


    // answers the server's last reply with the new PIN.
    public int submitNewPin(String newPin)
        throws AuthAgentException {
        this.newPin = newPin;
        try {
            if (useExtendedProtocol) {
                followUpRequest = new ResponsePacket(
                    newPin,
                    (HandshakePacket) currentRequest,
                    lastResponse);
            } else {
                followUpRequest =
                    new SessionResponsePacket(
                        newPin,
                        (PlainHandshakePacket)
                            currentRequest,
                        lastResponse);
            }
            return runExchange(followUpRequest);
        } catch (PacketException ex) {
            AgentDebugger.trace(
                AuthSessionFactory.decodeString("")
                    + ex.toString());
            throw new AuthAgentException(ex.toString());
        }
    }


    // sends the request and translates the result. if the
    // server answers with code 26, the request is resent
    // with the alternate packet types.
    private int runExchange(AuthPacket initialRequest) {
        int status = 1;
        currentRequestType = initialRequest.getMessageType().getCode();
        status = sendAndReceive(initialRequest);
        if (status == 26) {
            try {
                if (currentRequestType == 0x5C) {
                    useExtendedProtocol = true;
                    status = authenticateWithPasscode(
                        this.userName, passcode);
                } else if (currentRequestType == 0x5D) {
                    useExtendedProtocol = true;
                    status = authenticateFromAddress(
                        this.userName, passcode,
                        clientAddress);
                }
                if (status == 1)
                    useExtendedProtocol = false;
            } catch (Exception ex) {
                AgentDebugger.trace(
                    AuthSessionFactory.decodeString("")
                        + ex.toString());
                status = 1;
            }
        }
        AgentDebugger.traceFlow(
            AuthSessionFactory.decodeString("")
                + status);
        return translateResult(status);
    }


    // sends the packet and waits for a reply, trying up to
    // the configured number of times. the reply is kept and,
    // depending on its code, its message or record is
    // stored. returns 1 if no reply arrives.
    private int sendAndReceive(AuthPacket pkt) {
        int result = 1;
        int numTries =
            RealmStatProvider.getInstance(null)
                .getRealmState().getSettings().getRetryCount();
        for (int i = 0; i < numTries; i++) {
            try {
                transport.sendRequest(pkt);
            } catch (ProtocolException ex) {
                String errStr =
                    AuthSessionFactory.decodeString("")
                        + ex.toString();
                AgentDebugger.trace(errStr);
                AgentLogger.error(errStr);
                continue;
            }
            try {
                lastResponse = transport.receiveResponse();
                result = lastResponse.getResultCode();
                break;
            } catch (ProtocolException ex) {
                AgentDebugger.trace(
                    AuthSessionFactory.decodeString("")
                        + ex.toString());
            }
        }
        switch (result) {
            case 0:
                serverMessage =
                    ((AcceptResponse) lastResponse)
                        .getMessage();
                break;
            case 5:
                authResult =
                    ((RecordResponse) lastResponse)
                        .getRecord();
                break;
            case 25:
                serverMessage =
                    ((ServerInfoPacket) lastResponse)
                        .getInfoText();
                break;
            default:
                break;
        }
        return result;
    }


    // maps the server's result code onto the status
    // returned to callers, logging failures.
    private int translateResult(int resultCode) {
        int status = 1;
        switch (resultCode) {
            case 0:
            case 25:
                status = 0;
                AgentDebugger.traceFlow(
                    AuthSessionFactory.decodeString(""));
                break;
            case 2:
                AgentDebugger.traceFlow(
                    AuthSessionFactory.decodeString(""));
                status = 2;
                break;
            case 4:
                AgentDebugger.trace(
                    AuthSessionFactory.decodeString(""));
                AgentLogger.warn(
                    AuthSessionFactory.decodeString("")
                        + userName
                        + AuthSessionFactory.decodeString(""));
                status = 4;
                break;
            case 5:
                AgentDebugger.traceFlow(
                    AuthSessionFactory.decodeString(""));
                status = 5;
                break;
            case 6:
                AgentDebugger.traceFlow(
                    AuthSessionFactory.decodeString(""));
                status = 6;
                break;
            case 7:
                AgentDebugger.trace(
                    AuthSessionFactory.decodeString(""));
                AgentLogger.warn(
                    AuthSessionFactory.decodeString("")
                        + userName
                        + AuthSessionFactory.decodeString(""));
                status = 7;
                break;
            case 10:
                status = 0;
                break;
            case 27:
                status = 0;
                break;
            default:
                AgentDebugger.trace(
                    AuthSessionFactory.decodeString(""));
                AgentLogger.warn(
                    AuthSessionFactory.decodeString("")
                        + userName
                        + AuthSessionFactory.decodeString(""));
                status = 1;
                break;
        }
        return status;
    }


    // returns the server's last message string (if any).
    public String getServerMessage() {
        return serverMessage;
    }


    // returns the record taken from a reply with code 5.
    public AuthRecord getAuthResult() {
        return authResult;
    }

}
