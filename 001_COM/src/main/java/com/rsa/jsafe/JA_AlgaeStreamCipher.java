/*
 * Adapts a JDK stream cipher, looked up by its JDK name with no mode or padding, to the engine
 * calls. encryptInit or decryptInit picks the direction, and update then transforms bytes one for
 * one, keeping the keystream position across calls.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stream cipher engine over the JDK's cipher of the same algorithm.
 */
public abstract class JA_AlgaeStreamCipher extends JSAFE_Object
implements Cloneable, Serializable {

    private String algorithm;
    private String jceName;
    private transient Cipher cipher;

    JA_AlgaeStreamCipher(String algorithm, String jceName) {
	this.algorithm = algorithm;
	this.jceName = jceName;
    }

    void setInstantiationParameters(int[] parameters)
	throws JSAFE_InvalidParameterException {
	if (parameters != null && parameters.length != 0) {
	    throw new JSAFE_InvalidParameterException(
		"Incorrect Number of Algorithm Parameters: expected none.");
	}
    }

    int[] getInstantiationParameters() {
	return new int[0];
    }

    String getAlgorithm() {
	return algorithm;
    }

    void encryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidKeyException {
	// The SecureRandom is not used by this engine.
	init(Cipher.ENCRYPT_MODE, key);
    }

    void decryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidKeyException {
	init(Cipher.DECRYPT_MODE, key);
    }

    private void init(int opmode, JSAFE_SecretKey key)
	throws JSAFE_InvalidKeyException {
	byte[] data = (key == null) ? null : key.getSecretKeyData();
	if (data == null || data.length == 0) {
	    throw new JSAFE_InvalidKeyException("No key data for " + algorithm + ".");
	}
	try {
	    cipher = Cipher.getInstance(jceName);
	    // No parameter spec is given, since stream engines take no instantiation parameters.
	    cipher.init(opmode, new SecretKeySpec(data, jceName));
	} catch (Exception e) {
	    throw new JSAFE_InvalidKeyException("Invalid " + algorithm + " key: " + e.getMessage());
	} finally {
	    // Zeroed on success and on failure.
	    java.util.Arrays.fill(data, (byte)0);
	}
    }

    /**
     * Encrypts or decrypts len bytes; the output is as long as the input.
     */
    int update(byte input[], int inOffset, int len, byte output[], int outOffset) {
	try {
	    // The JDK cipher keeps its state between calls, so successive updates continue the same
	    // stream; before init, the null cipher ends as IllegalStateException.
	    return cipher.update(input, inOffset, len, output, outOffset);
	} catch (Exception e) {
	    throw new IllegalStateException(algorithm + ": " + e.getMessage());
	}
    }

    public void clearSensitiveData() {
	cipher = null;
	super.clearSensitiveData();
    }
}
