/*
 * Checks the PKCS#11 device builder: how it builds a DES/CBC/PKCS5Padding cipher from a device
 * list, how it opens and closes sessions from a session spec, and, in a child JVM, how it behaves
 * when the native library cannot be loaded. ALGORITHMS and INTERFACES are parallel arrays naming
 * each piece and the interface it must implement.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.*;

import com.rsa.pkcs11.JP_PKCS11Session;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The PKCS#11 device with the stand-in library jsafePKCS11 on java.library.path (set by the
 * pom), and, in a second JVM, without it.
 */
class JSAFE_DeviceBuilderPKCS11Test {

    private static final String[] ALGORITHMS = { "DES", "CBC", "PKCS5Padding" };
    private static final String[] INTERFACES = { "com.rsa.jsafe.JA_AlgaeBlockCipher",
	"com.rsa.jsafe.JA_FeedbackMode", "com.rsa.jsafe.JA_SymmetricPaddingScheme" };

    @Test
    void pkcs11JavaCipherIsBuiltOnTheJavaDevice() throws Exception {
	JSAFE_SymmetricCipher cipher =
	    JSAFE_SymmetricCipher.getInstance("DES/CBC/PKCS5Padding", "PKCS11/Java");
	// The cipher must be built by its device; PKCS11 has no DES, so the Java device builds it.
	assertEquals("Java", cipher.getDevice());
	assertArrayEquals(new String[] { "Java", "Java", "Java" }, cipher.getDeviceList());
    }

    @Test
    void builderFallsBackToJavaObjectsUnlessFirst() {
	JSAFE_DeviceBuilderPKCS11 builder = new JSAFE_DeviceBuilderPKCS11();
	// "PKCS11/Java" is split into the device names in order, and one builder slot is passed per
	// device.
	String[] devices = JA_ParseDevice.parseDevice("PKCS11/Java");
	Object[] objects = builder.buildObjects(ALGORITHMS, null, 0, new boolean[3], INTERFACES,
	    null, devices, new JSAFE_DeviceBuilder[2]);
	// With PKCS11 first and Java after it, every piece comes out as a Java object.
	assertTrue(objects[0] instanceof JA_DES);
	assertTrue(objects[1] instanceof JA_CBC);
	assertTrue(objects[2] instanceof JA_PKCS5Padding);

	// Even with PKCS11 alone the pieces are Java objects, and the builder's device list records
	// Java for each one.
	objects = builder.buildObjects(ALGORITHMS, null, 0, new boolean[3], INTERFACES, null,
	    JA_ParseDevice.parseDevice("PKCS11"), new JSAFE_DeviceBuilder[1]);
	assertTrue(objects[0] instanceof JA_DES);
	assertArrayEquals(new String[] { "Java", "Java", "Java" }, builder.getDeviceList());

	// Setting the first flag makes the build give null instead of objects.
	assertNull(builder.buildObjects(ALGORITHMS, null, 0, new boolean[] { true, false, false },
	    INTERFACES, null, devices, new JSAFE_DeviceBuilder[2]));
	// An algorithm name no device knows gives null, not an exception.
	assertNull(builder.buildObjects(new String[] { "NoSuchCipher" }, null, 0, new boolean[1],
	    null, null, devices, new JSAFE_DeviceBuilder[2]));
    }

    @Test
    void sessionKeepsTokenLabelAndHandlesUntilClosed() throws Exception {
	JSAFE_DeviceBuilderPKCS11 builder = new JSAFE_DeviceBuilderPKCS11();
	// The spec holds a library path, a token label and a pass phrase.
	JSAFE_PKCS11SessionSpec spec = new JSAFE_PKCS11SessionSpec("/opt/token/pkcs11.so",
	    "test token", "1234".getBytes("UTF-8"));
	JSAFE_Session first = builder.buildSessionObject(spec);
	// The session wipes the pass phrase it was handed; the spec still opens a second one.
	JSAFE_Session second = builder.buildSessionObject(spec);
	assertEquals("test token", first.getElement("tokenLabel"));
	assertEquals("test token", second.getElement("tokenLabel"));
	byte[] handle = (byte[])first.getElement("sessionHandle");
	assertNotNull(handle);
	// Each session gets its own handle, while the function table is the same for both.
	assertFalse(Arrays.equals(handle, (byte[])second.getElement("sessionHandle")));
	assertArrayEquals((byte[])first.getElement("cryptokiFunctions"),
	    (byte[])second.getElement("cryptokiFunctions"));
	// The PIN cannot be read back from a session.
	assertNull(first.getElement("userPIN"));

	first.closeSession();
	// Closing drops the native session and the session's elements.
	assertNull(((JP_PKCS11Session)first).getNativeSession());
	assertNull(first.getElement("tokenLabel"));
	// A second close of the same session must not throw, and closing one session leaves the other
	// open.
	first.closeSession();
	assertEquals("test token", second.getElement("tokenLabel"));
	second.closeSession();

	// A spec of another type, or null, opens no session.
	assertNull(builder.buildSessionObject(new JSAFE_SessionSpec() { }));
	assertNull(builder.buildSessionObject(null));
    }

    @Test
    void withoutLibraryTheNextDeviceBuildsAndNoSessionOpens() throws Exception {
	// The child JVM gets this class path but not this JVM's java.library.path setting, so the
	// library is not found there; PKCS11DeviceExample prints what it built.
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
	    System.getProperty("java.class.path"), PKCS11DeviceExample.class.getName())
	    .redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
	// The exit code must be 0, with the child's output as the failure message.
	assertEquals(0, p.waitFor(), out);
	assertTrue(out.contains("device Java [Java, Java, Java]: eight by eight"), out);
	assertTrue(out.contains("no session"), out);
    }
}
