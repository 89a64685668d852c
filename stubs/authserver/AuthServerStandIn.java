package authserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * STAND-IN for the authentication server (a host that no machine here has) that the
 * authentication agent API of 002_rsa talks to. A UDP server on a loopback address that speaks
 * the wire format written down in <code>com.rsa.ace.techservice.udpserver.UdpMessage</code> and
 * answers every request from the users file it is given, read again whenever it changes:
 * <pre>
 * alice=1234                 user alice, passcode 1234: accepted
 * alice.message=/bin/sh      the message sent with the acceptance
 * bob=2222
 * bob.next=3333              next-code mode: the passcode asks for the next code 3333
 * carol=5555
 * carol.pin=4,8,false        new-PIN mode: PIN rules minimum, maximum length, alphanumeric
 * realms=127.0.0.1,127.0.0.2 1 0  realm list of the realm-status replies, each realm: address
 *                            [flags [state]] (flags 1 primary, 2 update; 0 when left out)
 * payload=6.1.0.2            payload (release) of the realm-status replies
 * command=127.0.0.2 0 0      command of the realm-status replies: address, flags, state
 * clock=3600                 seconds added to the time this server sends (0 when left out)
 * </pre>
 * The sequence of the realm-status replies goes up at each read of the file, counted across the
 * stand-ins of one process. Each accepted request of type 0x5C or 0x5D gets a realm-status reply (25)
 * that carries the sequence, and the realm list, payload and command only where the request asked for them.
 * Several can run at once on different loopback addresses or ports; the state is only the file.
 * <p>
 * Start: <code>mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=authserver.AuthServerStandIn
 * -Dexec.args="users-file [address [port]]"</code> (default 127.0.0.1 5500).
 */
public class AuthServerStandIn implements Runnable {
    private static int reads = 0;

    private File usersFile;
    private DatagramSocket socket;
    private Thread thread;
    private Properties users = new Properties();
    private long loadedModified = -1;
    private long loadedLength = -1;
    private int sequence = 0;
    private int handled = 0;

    public AuthServerStandIn(File usersFile, InetAddress address, int port) throws IOException {
        this.usersFile = usersFile;
        this.socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 5500;
        AuthServerStandIn server = new AuthServerStandIn(new File(args[0]), address, port);
        System.out.println("authentication server stand-in on " + address.getHostAddress() + ":" + port);
        server.run();
    }

    /** serves in a daemon thread */
    public AuthServerStandIn start() {
        thread = new Thread(this, "auth-server-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** closes the socket and waits for the serving thread, so that the port is free */
    public void stop() throws InterruptedException {
        socket.close();
        if (thread != null) {
            thread.join();
        }
    }

    /** @return the number of requests answered */
    public synchronized int getHandled() {
        return handled;
    }

    public void run() {
        byte[] buffer = new byte[508];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(in);
                byte[] reply = answer(new DataInputStream(new ByteArrayInputStream(buffer, 0, in.getLength())));
                socket.send(new DatagramPacket(reply, reply.length, in.getAddress(), in.getPort()));
            }
            catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("stand-in: " + e);
                }
            }
        }
    }

    private synchronized byte[] answer(DataInputStream in) throws IOException {
        reload();
        handled++;
        int type = in.readUnsignedByte();
        byte version = in.readByte();
        int id = in.readInt();
        in.readInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (type == 0x5C || type == 0x5D) {
            String user = in.readUTF();
            in.readUTF();
            String passcode = in.readUTF();
            if (type == 0x5D) {
                in.readUTF();
            }
            boolean[] asked = new boolean[4];
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                int kind = in.readUnsignedByte();
                in.skipBytes(in.readUnsignedByte());
                if (kind < asked.length) {
                    asked[kind] = true;
                }
            }
            int code = user.length() == 0 && passcode.length() == 0 ? 0 : check(user, passcode);
            header(out, code == 0 ? 25 : code, version, id);
            if (code == 0) {
                out.writeUTF(users.getProperty(user + ".message", ""));
                realmStatus(out, asked);
            }
            else if (code == 5) {
                String[] rules = users.getProperty(user + ".pin").split(",");
                out.writeByte(Integer.parseInt(rules[0].trim()));
                out.writeByte(Integer.parseInt(rules[1].trim()));
                out.writeByte(Boolean.valueOf(rules[2].trim()).booleanValue() ? 1 : 0);
            }
        }
        else if (type == 0x5E) {
            String user = in.readUTF();
            boolean known = users.getProperty(user) != null;
            header(out, known ? 0 : 1, version, id);
            if (known) {
                out.writeUTF("locked " + user);
            }
        }
        else if (type == 103) {
            int kind = in.readUnsignedByte();
            String user = in.readUTF();
            String passcode = in.readUTF();
            String value = in.readUTF();
            int code = check(user, passcode);
            if (kind == 1 && code == 2) {
                boolean right = value.equals(users.getProperty(user + ".next"));
                header(out, right ? 0 : 1, version, id);
                if (right) {
                    out.writeUTF(users.getProperty(user + ".message", ""));
                }
            }
            else if (kind == 2 && code == 5) {
                header(out, keepsRules(value, users.getProperty(user + ".pin").split(",")) ? 6 : 7, version, id);
            }
            else {
                header(out, 1, version, id);
            }
        }
        else {
            header(out, 1, version, id);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** @return 1 deny, 2 next code, 5 new PIN or 0 accept for the user's passcode */
    private int check(String user, String passcode) {
        if (!passcode.equals(users.getProperty(user))) {
            return 1;
        }
        if (users.getProperty(user + ".next") != null) {
            return 2;
        }
        if (users.getProperty(user + ".pin") != null) {
            return 5;
        }
        return 0;
    }

    private static boolean keepsRules(String pin, String[] rules) {
        if (pin.length() < Integer.parseInt(rules[0].trim()) || pin.length() > Integer.parseInt(rules[1].trim())) {
            return false;
        }
        boolean alphanumeric = Boolean.valueOf(rules[2].trim()).booleanValue();
        for (int i = 0; i < pin.length(); i++) {
            char c = pin.charAt(i);
            if (!(Character.isDigit(c) || (alphanumeric && Character.isLetter(c)))) {
                return false;
            }
        }
        return true;
    }

    private void realmStatus(DataOutputStream out, boolean[] asked) throws IOException {
        out.writeInt(sequence);
        String realms = users.getProperty("realms");
        out.writeByte(asked[3] && realms != null ? 1 : 0);
        if (asked[3] && realms != null) {
            String[] names = realms.split(",");
            out.writeInt(sequence);
            out.writeByte(names.length);
            for (int i = 0; i < names.length; i++) {
                String[] parts = (names[i].trim() + " 0 0").split("\\s+");
                out.writeUTF(parts[0]);
                out.writeByte(Integer.parseInt(parts[1]));
                out.writeByte(Integer.parseInt(parts[2]));
            }
        }
        String payload = users.getProperty("payload");
        out.writeByte(asked[2] && payload != null ? 1 : 0);
        if (asked[2] && payload != null) {
            String[] parts = payload.split("\\.");
            out.writeByte(parts.length);
            for (int i = 0; i < parts.length; i++) {
                out.writeByte(Integer.parseInt(parts[i].trim()));
            }
        }
        String command = users.getProperty("command");
        out.writeByte(asked[1] && command != null ? 1 : 0);
        if (asked[1] && command != null) {
            String[] parts = command.trim().split("\\s+");
            out.writeUTF(parts[0]);
            out.writeByte(Integer.parseInt(parts[1]));
            out.writeByte(Integer.parseInt(parts[2]));
        }
    }

    private void header(DataOutputStream out, int type, byte version, int id) throws IOException {
        out.writeByte(type);
        out.writeByte(version);
        out.writeInt(id);
        out.writeInt((int) (System.currentTimeMillis() / 1000) + Integer.parseInt(users.getProperty("clock", "0").trim()));
    }

    private void reload() throws IOException {
        if (usersFile.lastModified() == loadedModified && usersFile.length() == loadedLength) {
            return;
        }
        Properties fresh = new Properties();
        InputStream in = new FileInputStream(usersFile);
        try {
            fresh.load(in);
        }
        finally {
            in.close();
        }
        users = fresh;
        loadedModified = usersFile.lastModified();
        loadedLength = usersFile.length();
        synchronized (AuthServerStandIn.class) {
            sequence = ++reads;
        }
    }
}
