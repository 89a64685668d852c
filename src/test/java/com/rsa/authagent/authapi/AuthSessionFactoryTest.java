/*
 * Runs AuthSessionFactory and AuthSession against three local servers on A, B and C that all read
 * one users.properties file, which tests rewrite to change the replies. The tests run in a fixed
 * @Order because they share the factory singleton, the RealmState realm list and the servers
 * array. Order 1 stops and restarts server 0, order 3 shuts the factory down, order 5 adds and
 * drops C, and order 6 stops every server. checkUntil polls the server status between checks.
 */
package com.rsa.authagent.authapi;

import static org.junit.jupiter.api.Assertions.*;

import authserver.AuthServerStandIn;
import com.rsa.ace.techservice.udpserver.PacketHeader;
import com.rsa.ace.techservice.udpserver.RealmDescriptor;
import com.rsa.ace.techservice.udpserver.RealmFlags;
import com.rsa.ace.techservice.udpserver.RealmListMessage;
import com.rsa.ace.techservice.udpserver.RealmStatusResponse;
import com.rsa.authagent.authapi.config.AgentConfigCache;
import com.rsa.authagent.authapi.realmstat.RealmEntry;
import com.rsa.authagent.authapi.realmstat.RealmManager;
import com.rsa.authagent.authapi.realmstat.RealmState;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sessions, server status, realms and fail-over against stand-in servers on 127.0.0.1 and
 * 127.0.0.2, port 5500, as agent.properties of the working folder names them (and 127.0.0.3,
 * known only from a realm list). The stand-ins' clock is an hour ahead.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuthSessionFactoryTest {
    /**
     * Read by the servers: alice.message comes back from getShell, bob.next is the code next
     * accepts, and carol.pin gives getPinData's min, max and alphanumeric. payload is the release
     * from getServerRelease, and clock=3600 is the one-hour offset seen through getAceTime.
     */
    private static final String USERS = "alice=1234\nalice.message=/bin/sh\nbob=2222\nbob.next=3333\n"
        + "carol=5555\ncarol.pin=4,8,false\npayload=6.1.0.2\nclock=3600\n";
    private static final InetAddress A = address("127.0.0.1");
    private static final InetAddress B = address("127.0.0.2");
    private static final InetAddress C = address("127.0.0.3");

    @TempDir
    static Path dir;
    static File users;
    static String factoryFile;
    static AuthServerStandIn[] servers = new AuthServerStandIn[3];

    /**
     * A static field initializer cannot throw a checked exception, so a lookup failure becomes
     * IllegalStateException.
     */
    static InetAddress address(String name) {
        try {
            return InetAddress.getByName(name);
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        users = dir.resolve("users.properties").toFile();
        // The starting realms name only A and B; C appears only when a later rewrite lists it.
        Files.writeString(users.toPath(), USERS + "realms=127.0.0.1,127.0.0.2\n");
        Path data = Files.createFile(dir.resolve("agent.dat"));
        // The factory file is one line with an empty key and the data file's path as its value;
        // every getInstance call here is given this file.
        factoryFile = Files.writeString(dir.resolve("factory.properties"), "=" + data).toString();
        servers[0] = new AuthServerStandIn(users, A, 5500).start();
        servers[1] = new AuthServerStandIn(users, B, 5500).start();
        servers[2] = new AuthServerStandIn(users, C, 5500).start();
    }

    @AfterAll
    static void stop() throws Exception {
        for (AuthServerStandIn s : servers) {
            s.stop();
        }
        AuthSessionFactory.getInstance(factoryFile).shutdown();
    }

    @Test
    @Order(1)
    void failsOverWhenTheFirstServerStops() throws Exception {
        AuthSession s = AuthSessionFactory.getInstance(factoryFile).createUserSession();
        // Server 0 stops after the session exists, so the check must be answered by B.
        servers[0].stop();
        int before = servers[1].getHandled();
        assertEquals(0, s.check("alice", "1234"));
        assertTrue(servers[1].getHandled() > before);
        // A's realm entry has state bit 32 after the failed attempt.
        assertTrue(entry(A).isStateSet((byte) 32));
        servers[0] = new AuthServerStandIn(users, A, 5500).start();
        s.close();
    }

    @Test
    @Order(2)
    void sessionsAnswerFromTheServer() throws Exception {
        AuthSession s = AuthSessionFactory.getInstance(factoryFile).createUserSession();
        assertEquals(0, s.check("alice", "1234"));
        assertEquals("/bin/sh", s.getShell());
        // Return codes as the test expects them: 0 accepted, 1 wrong passcode, 2 for bob until
        // next gets bob.next, and 5 for carol, whose pin rules follow.
        assertEquals(1, s.check("alice", "9999"));
        assertEquals(1, s.getAuthStatus());
        assertEquals(2, s.check("bob", "2222"));
        assertEquals(0, s.next("3333"));
        assertEquals(5, s.check("carol", "5555"));
        PinData rules = s.getPinData();
        assertEquals(Arrays.asList(4, 8, false),
            Arrays.asList(rules.getMinPinLength(), rules.getMaxPinLength(), rules.isAlphanumeric()));
        // A six-digit pin within the 4 to 8 numeric rules gives 6; after carol is checked again,
        // 12ab, which has letters, gives 7.
        assertEquals(6, s.pin("123456"));
        assertEquals(5, s.check("carol", "5555"));
        assertEquals(7, s.pin("12ab"));
        assertEquals(0, s.lock("alice"));
        assertEquals(0, s.clientCheck("alice", "1234", A));
        // Server time minus local time must lie within 5 s of the 3,600,000 ms offset.
        assertTrue(Math.abs(s.getAceTime() - System.currentTimeMillis() - 3600000) < 5000);
        s.close();
        assertThrows(AuthAgentException.class, () -> s.check("alice", "1234"));
        assertThrows(AuthAgentException.class, s::close);
    }

    @Test
    @Order(3)
    void shutdownGivesAFreshFactory() throws Exception {
        AuthSessionFactory old = AuthSessionFactory.getInstance(factoryFile);
        old.shutdown();
        // A missing factory file fails, and so does a factory file whose data path does not exist.
        assertThrows(AuthAgentException.class, () -> AuthSessionFactory.getInstance(dir.resolve("none").toString()));
        String noPath = Files.writeString(dir.resolve("nopath.properties"), "=" + dir.resolve("none")).toString();
        assertThrows(AuthAgentException.class, () -> AuthSessionFactory.getInstance(noPath));
        AuthSessionFactory fresh = AuthSessionFactory.getInstance(factoryFile);
        // Shutdown dropped the old instance, so getInstance builds a new one, and it still serves
        // sessions.
        assertNotSame(old, fresh);
        assertEquals(0, fresh.createUserSession().check("alice", "1234"));
    }

    @Test
    @Order(4)
    void serverStatusReportsConfigurationAndServers() throws Exception {
        ServerStatus st = AuthSessionFactory.getInstance(factoryFile).getAceServerStatus();
        assertEquals(Arrays.asList(1, 3, 1, 5500, "authagent", "udp"), Arrays.asList(st.getConfigVersion(),
            st.getMaxRetries(), st.getBaseTimeout(), st.getAcePort(), st.getAceService(), st.getAceProtocol()));
        ServerInfo[] info = st.getServerInfo();
        assertEquals(Arrays.asList(A, B), Arrays.asList(info[0].getAddr(), info[1].getAddr()));
        int processed = info[0].getProcessedRequest() + info[1].getProcessedRequest();
        // Counts requests from earlier tests on A and B, so this test relies on those having run.
        assertTrue(processed >= 10, "processed " + processed);
        assertTrue(info[0].isAddressVerified() || info[1].isAddressVerified());
        assertArrayEquals(new byte[] {6, 1, 0, 2}, st.getServerRelease());
    }

    /**
     * the added server is primary, so the scheduler's cursor is on it when it is dropped; the
     * command of the first list turns the address extension off, so later requests ask for nothing;
     * the drop reports 127.0.0.2 in the state it has, so only the drop itself rebuilds the schedule
     */
    @Test
    @Order(5)
    void realmStatusRepliesAddAndDropServers() throws Exception {
        AuthSessionFactory factory = AuthSessionFactory.getInstance(factoryFile);
        AuthSession s = factory.createUserSession();
        Files.writeString(users.toPath(), USERS.replace("6.1.0.2", "7.0.0.1")
            + "realms=127.0.0.1,127.0.0.2,127.0.0.3 1\ncommand=127.0.0.2 0 1\n");
        assertNotNull(checkUntil(factory, s, true));
        assertArrayEquals(new byte[] {7, 0, 0, 1}, factory.getAceServerStatus().getServerRelease());
        assertTrue(checkUntil(factory, s, true).isPrimary());
        int before = servers[2].getHandled();
        // servers[2] is the one on C, so its handled count shows the check went there.
        assertEquals(0, s.check("alice", "1234"));
        assertTrue(servers[2].getHandled() > before);
        // The list without C removes it, and bob's two-step exchange must still complete
        // afterwards.
        Files.writeString(users.toPath(), USERS + "realms=127.0.0.1,127.0.0.2 0 1\n");
        assertNull(checkUntil(factory, s, false));
        assertEquals(2, s.check("bob", "2222"));
        assertEquals(0, s.next("3333"));
    }

    @Test
    @Order(6)
    void noServerFailsAfterTheRetries() throws Exception {
        for (AuthServerStandIn s : servers) {
            s.stop();
        }
        AuthSessionFactory factory = AuthSessionFactory.getInstance(factoryFile);
        long start = System.currentTimeMillis();
        assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> assertThrows(AuthAgentException.class, factory::createUserSession));
        // The failure comes only after the retries, which take at least 2.9 s, within a 20 s cap.
        assertTrue(System.currentTimeMillis() - start >= 2900);
        AgentConfigCache cache = AgentConfigCache.getInstance();
        cache.reload(true); // now, so that no earlier cache write reloads the setting away
        // With deferred start the session is created without a server, and a check then returns 1
        // instead of throwing.
        cache.getProperties().setProperty("agent.deferredStart", "true");
        try {
            AuthSession s = factory.createUserSession();
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals(1, s.check("alice", "1234")));
        }
        finally {
            cache.reload(true);
        }
    }

    /** a realm list that marks a known server primary, merged into realms holding an empty slot */
    @Test
    @Order(7)
    void primaryIsMergedPastAnEmptySlot() throws Exception {
        RealmEntry a = new RealmEntry(A);
        RealmState.getInstance().setRealms(new RealmEntry[] {a, null});
        RealmDescriptor primary = new RealmDescriptor(A, new RealmFlags(RealmFlags.PRIMARY), (byte) 0);
        // The response carries a realm list holding only A with the PRIMARY flag, answering for
        // entry a.
        RealmManager.getInstance().onResponse(new RealmStatusResponse(new PacketHeader((byte) 25, (byte) 0, 0, 0),
            null, "", 0, new RealmListMessage(Integer.MAX_VALUE, new RealmDescriptor[] {primary}), null, null), a, 1);
        // The null slot is gone, so the realms hold only A, and its entry has state bit 4.
        assertArrayEquals(new RealmEntry[] {a}, RealmState.getInstance().getRealms());
        assertTrue(a.isStateSet((byte) 4));
    }

    private static RealmEntry entry(InetAddress a) {
        for (RealmEntry e : RealmState.getInstance().getRealms()) {
            if (e.getAddress().equals(a)) {
                return e;
            }
        }
        return null;
    }

    /** checks alice until the realms hold 127.0.0.3 or not, at most ten times; its info or null */
    private static ServerInfo checkUntil(AuthSessionFactory factory, AuthSession s, boolean present) throws Exception {
        for (int i = 0; i < 10; i++) {
            ServerInfo found = null;
            for (ServerInfo info : factory.getAceServerStatus().getServerInfo()) {
                found = info.getAddr().equals(C) ? info : found;
            }
            if ((found != null) == present) {
                return found;
            }
            // Each miss is followed by a successful check before the next look, so at most ten
            // checks are made.
            assertEquals(0, s.check("alice", "1234"));
        }
        fail("realms " + Arrays.toString(RealmState.getInstance().getRealms()));
        return null;
    }
}
