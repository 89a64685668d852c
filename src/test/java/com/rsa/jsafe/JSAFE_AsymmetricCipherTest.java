/*
 * Checks the Java device's RSA pieces against the JDK: key pair generation, PKCS #1 block type 2
 * encryption in both directions, key copies and clearing, and MD5 digests. Results are compared
 * byte for byte with javax.crypto and java.security.MessageDigest.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;

class JSAFE_AsymmetricCipherTest {

    /** An RSA pair of 512 bits, PKCS #1 block type 2 both ways against the JDK. */
    @Test
    void rsaAgreesWithTheJdk() throws Exception {
	int bits = 512;
	JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance("RSA", "Java");
	// The int array gives the modulus size in bits and the public exponent; getKeyData then
	// returns modulus then exponent, so a 512-bit modulus is 64 bytes.
	pair.generateInit(null, new int[] { bits, 65537 }, new SecureRandom());
	pair.generate();
	byte[][] pub = pair.getPublicKey().getKeyData();
	assertEquals(bits / 8, pub[0].length);
	assertEquals(BigInteger.valueOf(65537), new BigInteger(1, pub[1]));

	JSAFE_AsymmetricCipher rsa = JSAFE_AsymmetricCipher.getInstance("RSA/PKCS1Block02Pad", "Java");
	JSAFE_PublicKey partner = JSAFE_PublicKey.getInstance("RSA", "Java");
	partner.setKeyData(pub);
	byte[] secret = "session key".getBytes();
	rsa.encryptInit(partner, new SecureRandom());
	// Input is buffered: this update returns no bytes, and the whole ciphertext, one 64-byte
	// block, comes from encryptFinal.
	assertEquals(0, rsa.encryptUpdate(secret, 0, 4).length);
	rsa.encryptUpdate(secret, 4, secret.length - 4);
	byte[] ct = rsa.encryptFinal();
	assertEquals(bits / 8, ct.length);
	Cipher j = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	j.init(Cipher.DECRYPT_MODE, pair.getPrivateKey().toJCA());
	assertArrayEquals(secret, j.doFinal(ct));

	j.init(Cipher.ENCRYPT_MODE, partner.toJCA());
	byte[] jct = j.doFinal(secret);
	JSAFE_PrivateKey priv = pair.getPrivateKey();
	rsa.decryptInit(priv);
	// Clearing the key after decryptInit must not disturb decryption, which still recovers the
	// secret below.
	priv.clearSensitiveData();
	byte[] out = new byte[20];
	// Output is written from index 2; n sums the byte counts of both updates and the final call,
	// which together must be the 11 bytes of the secret.
	int n = rsa.decryptUpdate(jct, 0, 10, out, 2);
	n += rsa.decryptUpdate(jct, 10, jct.length - 10, out, 2 + n);
	n += rsa.decryptFinal(out, 2 + n);
	assertEquals(secret.length, n);
	assertArrayEquals(secret, java.util.Arrays.copyOfRange(out, 2, 2 + n));
	// decryptReInit reuses the key given to decryptInit, so no key is passed again.
	rsa.decryptReInit();
	rsa.decryptUpdate(jct, 0, jct.length, out, 0);
	assertEquals(secret.length, rsa.decryptFinal(out, 0));
	// The object was last set up for decryption, so encryptReInit is refused.
	assertThrows(JSAFE_InvalidUseException.class, () -> rsa.encryptReInit());
	// Flipping one bit of the ciphertext breaks the padding, which is reported from decryptFinal.
	jct[jct.length - 1] ^= 1;
	rsa.decryptReInit();
	rsa.decryptUpdate(jct, 0, jct.length, out, 0);
	assertThrows(JSAFE_InputException.class, () -> rsa.decryptFinal(out, 0));
    }

    @Test
    void keysHandOutCopies() throws Exception {
	JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance("RSA", "Java");
	pair.generateInit(null, new int[] { 512, 65537 }, null);
	pair.generate();
	JSAFE_PublicKey pub = pair.getPublicKey();
	byte[] modulus = pub.getKeyData()[0].clone();
	// Changing the returned array must not change the key, and clearing the handed-out keys must
	// not change what the pair returns next.
	pub.getKeyData()[0][0] = 0;
	pub.clearSensitiveData();
	pair.getPrivateKey().clearSensitiveData();
	assertArrayEquals(modulus, pair.getPublicKey().getKeyData()[0]);
	pair.getPrivateKey().toJCA();
	// An exponent of 4 is refused.
	assertThrows(JSAFE_InvalidParameterException.class,
		     () -> pair.generateInit(null, new int[] { 512, 4 }, null));
	assertThrows(JSAFE_UnimplementedException.class,
		     () -> JSAFE_AsymmetricCipher.getInstance("RSA/OAEP", "Java"));
    }

    @Test
    void md5AgreesWithTheJdk() throws Exception {
	JSAFE_MessageDigest md = JSAFE_MessageDigest.getInstance("MD5", "Java");
	byte[] data = "phase 2".getBytes();
	byte[] out = new byte[md.getDigestSize() + 1];
	md.digestInit();
	md.digestUpdate(data, 0, 3);
	md.digestUpdate(data, 3, data.length - 3);
	// The digest is written from offset 1 of a 17-byte buffer, and its length, 16, is returned.
	assertEquals(16, md.digestFinal(out, 1));
	assertArrayEquals(MessageDigest.getInstance("MD5").digest(data),
			  java.util.Arrays.copyOfRange(out, 1, 17));
	// DES is not a digest, so no digest object is built.
	assertThrows(JSAFE_UnimplementedException.class,
		     () -> JSAFE_MessageDigest.getInstance("DES", "Java"));
    }
}
