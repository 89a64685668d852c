/*
 * Round-trips symmetric ciphers built by the Java device and compares them with the JDK's Cipher:
 * plain block and stream layouts, password-based layouts, key wrapping, and the errors for names,
 * padding, input sizes and IVs that cannot be handled. The helpers feed data in pieces of a chosen
 * size, so buffering across updates is tested. Each test checks both directions and, where the
 * layout allows, rebuilding the cipher from its algorithm ID.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.*;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JSAFE_SymmetricCipherTest {

    /**
     * 35 bytes is not a multiple of the 8-byte DES and RC2 block, so padding adds 5 bytes and
     * block ciphertexts are 40 bytes, while RC4 output stays at 35.
     */
    static final byte[] DATA = "Data of 35 bytes, not a block size.".getBytes();
    static final SecureRandom RANDOM = new SecureRandom();

    static byte[] concat(byte[] a, byte[] b) {
	byte[] r = new byte[a.length + b.length];
	System.arraycopy(a, 0, r, 0, a.length);
	System.arraycopy(b, 0, r, a.length, b.length);
	return r;
    }

    /**
     * Feeds in as chunks of piece bytes, the last one shorter; for 35 bytes and piece 3 that is
     * eleven 3-byte chunks and one of 2. Each update's output is appended, then the final output.
     */
    static byte[] encrypt(JSAFE_SymmetricCipher c, byte[] in, int piece) throws Exception {
	byte[] out = new byte[0];
	for (int i = 0; i < in.length; i += piece) {
	    out = concat(out, c.encryptUpdate(in, i, Math.min(piece, in.length - i)));
	}
	return concat(out, c.encryptFinal());
    }

    static byte[] decrypt(JSAFE_SymmetricCipher c, byte[] in, int piece) throws Exception {
	byte[] out = new byte[0];
	for (int i = 0; i < in.length; i += piece) {
	    out = concat(out, c.decryptUpdate(in, i, Math.min(piece, in.length - i)));
	}
	return concat(out, c.decryptFinal());
    }

    /**
     * A bits value of 0 passes null, so the key takes its default size.
     */
    static JSAFE_SecretKey newKey(JSAFE_SymmetricCipher c, int bits) throws Exception {
	JSAFE_SecretKey key = c.getBlankKey();
	key.generateInit(bits == 0 ? null : new int[] { bits }, RANDOM);
	key.generate();
	return key;
    }

    /** For each layout: the JDK's cipher agrees, pieces and re-init, BER round trip. */
    @ParameterizedTest
    @CsvSource({
	"DES/CBC/PKCS5Padding, 0, DES/CBC/PKCS5Padding",
	"DES/ECB/PKCS5Padding, 0, DES/ECB/PKCS5Padding",
	"3DES_EDE/CBC/PKCS5Padding, 0, DESede/CBC/PKCS5Padding",
	"RC2-40/CBC/PKCS5Padding, 128, RC2/CBC/PKCS5Padding",
	"RC4, 128, ARCFOUR" })
    void encryptsAsTheJdkAndBack(String transformation, int bits, String jdk)
	throws Exception {
	// Each row gives the layout, the key bits (0 for the default) and the JDK transformation; for
	// RC2-40 a 128-bit key is made and the JDK is told of 40 effective bits below.
	JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance(transformation, "Java");
	assertEquals("Java", enc.getDevice());
	for (String d : enc.getDeviceList()) {
	    assertEquals("Java", d);
	}
	JSAFE_SecretKey key = newKey(enc, bits);
	// generateIV is called for every layout; for layouts with no IV, getIV later returns null.
	enc.generateIV(RANDOM);
	enc.encryptInit(key);
	byte[] whole = encrypt(enc, DATA, DATA.length);

	byte[] iv = enc.getIV();
	// The JDK key algorithm is the part before the first slash, or the whole name:
	// DESede/CBC/PKCS5Padding gives DESede, and ARCFOUR stays ARCFOUR.
	String alg = jdk.substring(0, jdk.indexOf('/') < 0 ? jdk.length() : jdk.indexOf('/'));
	AlgorithmParameterSpec spec = jdk.startsWith("RC2") ? new RC2ParameterSpec(40, iv)
	    : (iv == null) ? null : new IvParameterSpec(iv);
	Cipher j = Cipher.getInstance(jdk);
	j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getSecretKeyData(), alg), spec);
	assertArrayEquals(j.doFinal(DATA), whole);

	// Re-init keeps the key and IV, so the same ciphertext must come out when the data is fed 3
	// bytes at a time.
	enc.encryptReInit();
	assertArrayEquals(whole, encrypt(enc, DATA, 3));

	JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance(transformation, "Java");
	// Decryption needs the encryptor's IV, and layouts without one skip this step.
	if (iv != null) {
	    dec.setIV(iv, 0, iv.length);
	}
	dec.decryptInit(key);
	assertArrayEquals(DATA, decrypt(dec, whole, 5));
	// First 5-byte pieces that split blocks, then after decryptReInit the whole ciphertext as one
	// piece.
	dec.decryptReInit();
	assertArrayEquals(DATA, decrypt(dec, whole, whole.length));

	// The algorithm ID, placed after other bytes, gives back the same cipher.
	byte[] der = enc.getDERAlgorithmID();
	// Three leading zeros and two trailing bytes surround the ID; getNextBEROffset must step over
	// exactly the DER encoding, from 3 to 3 + der.length, and ignore the trailing bytes.
	byte[] ber = concat(concat(new byte[3], der), new byte[] { 1, 2 });
	assertEquals(3 + der.length, JSAFE_SymmetricCipher.getNextBEROffset(ber, 3));
	JSAFE_SymmetricCipher back = JSAFE_SymmetricCipher.getInstance(ber, 3, "Java");
	assertEquals(enc.getEncryptionAlgorithm(), back.getEncryptionAlgorithm());
	assertArrayEquals(enc.getAlgorithmParameters(), back.getAlgorithmParameters());
	// The IV is carried in the algorithm ID, so the rebuilt cipher needs no setIV before
	// decrypting.
	assertArrayEquals(iv, back.getIV());
	back.decryptInit(key);
	assertArrayEquals(DATA, decrypt(back, whole, 7));
    }

    @Test
    void refusesWhatItCannotBuild() {
	// In turn: an unknown mode, a layout missing its padding, parts in the wrong order,
	// non-numeric RC2 bits and an unknown device.
	for (String[] t : new String[][] { { "DES/XYZ/PKCS5Padding", "Java" },
		{ "DES/CBC", "Java" }, { "CBC/DES/PKCS5Padding", "Java" },
		{ "RC2-x/CBC/PKCS5Padding", "Java" }, { "DES/CBC/PKCS5Padding", "Nowhere" } }) {
	    assertThrows(JSAFE_UnimplementedException.class,
			 () -> JSAFE_SymmetricCipher.getInstance(t[0], t[1]));
	}
	// An algorithm ID the Java device cannot map to a cipher is refused in the same way.
	assertThrows(JSAFE_UnimplementedException.class,
		     () -> JSAFE_SymmetricCipher.getInstance(new byte[] { 0x30, 3, 6, 1, 0 }, 0, "Java"));
    }

    @Test
    void badPaddingAndShortInputAreRefused() throws Exception {
	JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance("DES/ECB/PKCS5Padding", "Java");
	JSAFE_SecretKey key = newKey(dec, 0);
	Cipher j = Cipher.getInstance("DES/ECB/NoPadding");
	j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getSecretKeyData(), "DES"));
	// Encrypting without padding yields a block whose last byte, 0, is not a valid PKCS #5 pad
	// length (1 to 8), so decryption fails on the padding.
	byte[] badPad = j.doFinal(new byte[] { 1, 2, 3, 4, 5, 6, 7, 0 });
	dec.decryptInit(key);
	assertThrows(JSAFE_PaddingException.class, () -> decrypt(dec, badPad, 8));
	dec.decryptReInit();
	// Five bytes is not a whole block, which is an input error rather than a padding one.
	assertThrows(JSAFE_InputException.class, () -> decrypt(dec, java.util.Arrays.copyOf(badPad, 5), 2));
	JSAFE_SymmetricCipher cbc = JSAFE_SymmetricCipher.getInstance("DES/CBC/PKCS5Padding", "Java");
	// CBC with no IV set cannot start, and a 5-byte IV is the wrong size for DES's 8-byte block.
	assertThrows(JSAFE_IVException.class, () -> cbc.decryptInit(key));
	assertThrows(JSAFE_IVException.class, () -> cbc.setIV(new byte[5], 0, 5));
	// encryptReInit before any encryptInit is refused.
	assertThrows(JSAFE_InvalidUseException.class, () -> cbc.encryptReInit());
    }

    /** The 5-element layout is PKCS #5 pbeWithMD5AndDES-CBC, as the JDK makes it. */
    @Test
    void passwordBlockCipherAgreesWithTheJdk() throws Exception {
	byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
	JSAFE_SymmetricCipher enc =
	    JSAFE_SymmetricCipher.getInstance("PBE/MD5/DES/CBC/PKCS5PBE", "Java");
	JSAFE_SecretKey password = enc.getBlankKey();
	password.setSecretKeyData("secret".getBytes(), 0, 6);
	// The 8-byte salt and the 50 iterations must match the PBEParameterSpec given to the JDK
	// below.
	enc.setSalt(salt, 0, salt.length);
	enc.setPBEParameters(new int[] { 50 });
	enc.encryptInit(password);
	byte[] ct = encrypt(enc, DATA, 4);

	Cipher j = Cipher.getInstance("PBEWithMD5AndDES");
	j.init(Cipher.ENCRYPT_MODE,
	       SecretKeyFactory.getInstance("PBEWithMD5AndDES")
		   .generateSecret(new PBEKeySpec("secret".toCharArray())),
	       new PBEParameterSpec(salt, 50));
	assertArrayEquals(j.doFinal(DATA), ct);

	// The cipher rebuilt from the algorithm ID must recover both the salt and the iteration count.
	JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance(enc.getDERAlgorithmID(), 0, "Java");
	assertArrayEquals(salt, dec.getSalt());
	assertArrayEquals(new int[] { 50 }, dec.getPBEParameters());
	dec.decryptInit(password);
	assertArrayEquals(DATA, decrypt(dec, ct, 9));

	// A password differing only in case either fails on padding or decrypts to other bytes; both
	// outcomes pass as long as DATA is not recovered.
	password.setSecretKeyData("Secret".getBytes(), 0, 6);
	dec.decryptInit(password);
	byte[] wrong;
	try {
	    wrong = decrypt(dec, ct, ct.length);
	} catch (JSAFE_PaddingException e) {
	    wrong = null;
	}
	assertFalse(java.util.Arrays.equals(DATA, wrong));
    }

    /** The 4-element layout keys RC4 from the password. */
    @Test
    void passwordStreamCipherNeedsTheRightPassword() throws Exception {
	JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance("PBE/MD5/RC4/PKCS5PBE", "Java");
	assertEquals("MD5", enc.getDigestAlgorithm());
	JSAFE_SecretKey password = enc.getBlankKey();
	password.setSecretKeyData("pass".getBytes(), 0, 4);
	enc.setPBEParameters(new int[] { 7 });
	// No salt was set, so encryptInit with a random source makes one, and the decryptor must be
	// handed it.
	enc.encryptInit(password, RANDOM);
	byte[] ct = encrypt(enc, DATA, 6);

	JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance("PBE/MD5/RC4/PKCS5PBE", "Java");
	byte[] salt = enc.getSalt();
	dec.setSalt(salt, 0, salt.length);
	dec.setPBEParameters(new int[] { 7 });
	dec.decryptInit(password);
	assertArrayEquals(DATA, decrypt(dec, ct, ct.length));
	password.setSecretKeyData("Pass".getBytes(), 0, 4);
	dec.decryptInit(password);
	// RC4 has no padding to check, so a wrong password just gives other bytes.
	assertFalse(java.util.Arrays.equals(DATA, decrypt(dec, ct, ct.length)));
	// An iteration count of 0 is refused.
	assertThrows(JSAFE_InvalidParameterException.class, () -> dec.setPBEParameters(new int[] { 0 }));
    }

    /** Secret, private and public keys wrap and unwrap, plain and BER. */
    @Test
    void wrapsAndUnwrapsKeys() throws Exception {
	JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance("3DES_EDE/CBC/PKCS5Padding", "Java");
	JSAFE_SecretKey kek = newKey(enc, 0);
	// With no IV set, encryptInit with RANDOM makes one, which dec then copies as 8 bytes.
	enc.encryptInit(kek, RANDOM);
	JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance("3DES_EDE/CBC/PKCS5Padding", "Java");
	dec.setIV(enc.getIV(), 0, 8);
	dec.decryptInit(kek);

	JSAFE_SecretKey secret = JSAFE_SecretKey.getInstance("RC2", "Java");
	// An 80-bit RC2 key is wrapped below.
	secret.generateInit(new int[] { 80 }, RANDOM);
	secret.generate();
	JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance("RSA", "Java");
	pair.generateInit(null, new int[] { 512, 65537 }, RANDOM);
	pair.generate();
	// Each key type is wrapped and unwrapped once as plain data and once with ber set to true.
	for (boolean ber : new boolean[] { false, true }) {
	    byte[] w = enc.wrapSecretKey(secret, ber);
	    assertArrayEquals(secret.getSecretKeyData(),
		dec.unwrapSecretKey(w, 0, w.length, ber, "RC2").getSecretKeyData());

	    w = enc.wrapPublicKey(pair.getPublicKey(), ber);
	    byte[][] pub = dec.unwrapPublicKey(w, 0, w.length, ber).getKeyData();
	    assertArrayEquals(pair.getPublicKey().getKeyData()[0], pub[0]);
	    assertArrayEquals(pair.getPublicKey().getKeyData()[1], pub[1]);

	    w = enc.wrapPrivateKey(pair.getPrivateKey(), ber);
	    JSAFE_PrivateKey priv = dec.unwrapPrivateKey(w, 0, w.length, ber);
	    assertArrayEquals(pair.getPrivateKey().getEncoded(), priv.getEncoded());
	}
	byte[] w = enc.wrapSecretKey(secret, false);
	// Flipping the last byte breaks the padding of the wrapped data, and unwrapping it as a
	// private key is refused.
	w[w.length - 1] ^= 1;
	assertThrows(JSAFE_InvalidUseException.class,
		     () -> dec.unwrapPrivateKey(w, 0, w.length, false));
	JSAFE_SymmetricCipher pbe = JSAFE_SymmetricCipher.getInstance("PBE/MD5/RC4/PKCS5PBE", "Java");
	pbe.encryptInit(kek, RANDOM);
	// A password-based cipher refuses to wrap keys.
	assertThrows(JSAFE_InvalidUseException.class, () -> pbe.wrapSecretKey(secret, true));
    }
}
