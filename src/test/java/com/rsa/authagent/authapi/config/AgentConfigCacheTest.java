/*
 * Checks that AgentConfigCache stores the node secret in the data file without its plain bytes
 * appearing anywhere in it, and that a fresh instance reads it back. It also checks that a folder
 * given as data path logs SEVERE while the secret stays cached. cacheAt points the repository
 * paths at a given data path, then clears the singleton's private instance field by reflection so
 * getInstance builds anew. reset also runs after each test.
 */
package com.rsa.authagent.authapi.config;

import static org.junit.jupiter.api.Assertions.*;

import com.rsa.authagent.authapi.datarepository.RepositoryPaths;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node secret, kept encrypted in the data repository that the factory file names.
 */
class AgentConfigCacheTest {
    private static final byte[] SECRET = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    @TempDir
    Path dir;

    /** a new cache over the data path of a factory file naming the path (the cache is a singleton) */
    private AgentConfigCache cacheAt(Path data) throws Exception {
        // Built from a factory file naming the data path; the object itself is not kept.
        new RepositoryPaths(new AgentProperties(Files.writeString(dir.resolve("factory.properties"), "=" + data)
            .toString()));
        reset();
        return AgentConfigCache.getInstance();
    }

    @AfterEach
    void reset() throws Exception {
        Field f = AgentConfigCache.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    void secretIsWrittenEncryptedAndReadBack() throws Exception {
        Path data = Files.createFile(dir.resolve("agent.dat"));
        AgentConfigCache cache = cacheAt(data);
        cache.setSecret(SECRET);
        byte[] stored = Files.readAllBytes(data);
        assertEquals(512, stored.length);
        // Every 16-byte window of the 512 stored bytes is compared, so the secret appears at no
        // offset.
        for (int i = 0; i + SECRET.length <= stored.length; i++) {
            assertFalse(java.util.Arrays.equals(SECRET, java.util.Arrays.copyOfRange(stored, i, i + 16)));
        }
        // A fresh instance must get the secret from the file.
        reset();
        assertArrayEquals(SECRET, AgentConfigCache.getInstance().getSecret());
    }

    @Test
    void folderRefusesTheWriteAndKeepsTheSecretCached() throws Exception {
        // The data path is the folder itself, so the write fails.
        AgentConfigCache cache = cacheAt(dir);
        Vector<LogRecord> records = new Vector<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                records.add(r);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The handler collects log records from the code under test through this parent logger
        // name; it is removed in finally.
        Logger log = Logger.getLogger("com.rsa.authagent");
        log.addHandler(h);
        try {
            cache.setSecret(SECRET);
        }
        finally {
            log.removeHandler(h);
        }
        assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE), records.toString());
        assertArrayEquals(SECRET, cache.getSecret());
    }
}
