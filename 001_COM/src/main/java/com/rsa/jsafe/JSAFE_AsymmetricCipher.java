/*
 * Adapts PKCS #1 v1.5 RSA to the JSAFE call pattern by buffering. init builds a JCA
 * "RSA/ECB/PKCS1Padding" Cipher and records the key, random and direction. Updates append to a
 * byte buffer, and the final call runs the whole buffer through the JCA cipher in one doFinal. The
 * buffer is emptied after each final and each init, and the state check in every public call ties
 * updates and finals to the direction chosen at init.
 */
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.SecureRandom;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

/**
 * RSA encryption: "RSA/PKCS1Block02Pad" is PKCS #1 v1.5 block type 2. The input is gathered by
 * the updates and encrypted or decrypted by the final call.
 */
public class JSAFE_AsymmetricCipher extends JSAFE_Object {

    private static final int NONE = 0, ENCRYPT = 1, DECRYPT = 2;

    /**
     * This field is transient, so it is not part of the serialized form.
     */
    private transient Cipher cipher;
    private Key key;
    private SecureRandom random;
    private int state = NONE;
    private ByteArrayOutputStream input = new ByteArrayOutputStream();

    JSAFE_AsymmetricCipher() {
    }

    public static JSAFE_AsymmetricCipher getInstance(String transformation, String device)
	throws JSAFE_UnimplementedException {
	JA_ParseDevice.checkJava(device);
	// Only this exact transformation string is accepted; null is rejected too.
	if (!"RSA/PKCS1Block02Pad".equals(transformation)) {
	    throw new JSAFE_UnimplementedException("Cannot instantiate " + transformation);
	}
	return new JSAFE_AsymmetricCipher();
    }

    public void encryptInit(JSAFE_PublicKey publicKey, SecureRandom random)
	throws JSAFE_InvalidKeyException {
	init(ENCRYPT, publicKey.toJCA(), random);
    }

    public void decryptInit(JSAFE_PrivateKey privateKey)
	throws JSAFE_InvalidKeyException {
	init(DECRYPT, privateKey.toJCA(), null);
    }

    private void init(int state, Key key, SecureRandom random)
	throws JSAFE_InvalidKeyException {
	try {
	    // A new JCA cipher is made on every init and every reInit.
	    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    // Without a random, the JCA cipher uses its own default source for the encryption padding.
	    if (random == null) {
		cipher.init((state == ENCRYPT) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
	    } else {
		cipher.init((state == ENCRYPT) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key,
			    random);
	    }
	} catch (Exception e) {
	    throw new JSAFE_InvalidKeyException("Invalid RSA key: " + e.getMessage());
	}
	this.key = key;
	this.random = random;
	this.state = state;
	// Any input buffered before an init or reInit is dropped.
	reset();
    }

    private void reset() {
	byte[] old = input.toByteArray();
	java.util.Arrays.fill(old, (byte)0);
	input.reset();
    }

    private void check(int expected) throws JSAFE_InvalidUseException {
	if (state != expected) {
	    throw new JSAFE_InvalidUseException("The cipher is not initialized for this.");
	}
    }

    public void encryptReInit() throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
	check(ENCRYPT);
	// Rebuilds the cipher from the key and random kept from the last init.
	init(ENCRYPT, key, random);
    }

    public void decryptReInit() throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
	check(DECRYPT);
	init(DECRYPT, key, random);
    }

    /**
     * The input is kept until encryptFinal; nothing is output yet.
     */
    public byte[] encryptUpdate(byte data[], int offset, int len)
	throws JSAFE_InvalidUseException {
	check(ENCRYPT);
	// The length is not checked against the key here, so input that is too long only fails at the
	// final call. For a 1024-bit key, PKCS #1 v1.5 encryption allows at most 117 bytes, which is
	// 128 minus 11 bytes of padding.
	input.write(data, offset, len);
	return new byte[0];
    }

    public byte[] encryptFinal() throws JSAFE_InvalidUseException, JSAFE_InputException {
	check(ENCRYPT);
	return doFinal();
    }

    public int decryptUpdate(byte data[], int offset, int len, byte output[], int outOffset)
	throws JSAFE_InvalidUseException {
	check(DECRYPT);
	input.write(data, offset, len);
	return 0;
    }

    /**
     * Writes the plaintext at outOffset and returns its length.
     */
    public int decryptFinal(byte output[], int outOffset)
	throws JSAFE_InvalidUseException, JSAFE_InputException {
	check(DECRYPT);
	byte[] plain = doFinal();
	// output must have room for plain.length bytes starting at outOffset; otherwise arraycopy
	// throws after the buffered input has already been consumed.
	System.arraycopy(plain, 0, output, outOffset, plain.length);
	java.util.Arrays.fill(plain, (byte)0);
	return plain.length;
    }

    private byte[] doFinal() throws JSAFE_InputException {
	byte[] in = input.toByteArray();
	try {
	    // After doFinal the JCA cipher returns to its initialised state, so more updates and
	    // another final may follow without a reInit.
	    return cipher.doFinal(in);
	} catch (BadPaddingException e) {
	    // A wrong key or corrupted ciphertext shows up here as a padding failure.
	    throw new JSAFE_InputException("Decryption failed: bad block type 2 padding.");
	} catch (Exception e) {
	    throw new JSAFE_InputException("RSA failed: " + e.getMessage());
	} finally {
	    java.util.Arrays.fill(in, (byte)0);
	    // The buffer is emptied even when the RSA operation fails, so a retry needs the input
	    // supplied again.
	    reset();
	}
    }

    public void clearSensitiveData() {
	reset();
	cipher = null;
	key = null;
	// After this, updates, finals and reInit throw until a new encryptInit or decryptInit.
	state = NONE;
	super.clearSensitiveData();
    }
}
