/*
 * Adapts a JDK block cipher to the engine calls the feedback modes make. init builds a Cipher for
 * the JDK name in ECB without padding, and each encryptBlock or decryptBlock pushes exactly one
 * block through it. Chaining, IV and padding are kept by the mode and padding objects, not here.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher engine: it encrypts and decrypts one block at a time, as the feedback modes
 * drive it. The work is done by the JDK's cipher of the same algorithm in ECB without padding.
 */
public abstract class JA_AlgaeBlockCipher extends JSAFE_Object
implements Cloneable, Serializable {

    private String algorithm;
    private String jceName;
    /**
     * Built by init and dropped by clearSensitiveData; being transient, a deserialized engine has
     * none until it is initialized again.
     */
    private transient Cipher cipher;

    JA_AlgaeBlockCipher(String algorithm, String jceName) {
	this.algorithm = algorithm;
	this.jceName = jceName;
    }

    /**
     * Engines without parameters take none.
     */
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

    int getBlockSize() {
	// Fixed at 8 bytes for every engine built on this class; the CBC mode and the block buffer of
	// JG_BlockCipher take their size from it.
	return 8;
    }

    /**
     * The JDK parameters for the engine, or null.
     */
    AlgorithmParameterSpec getParameterSpec() {
	return null;
    }

    void encryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidKeyException {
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
	    cipher = Cipher.getInstance(jceName + "/ECB/NoPadding");
	    // Engines without parameters pass a null spec; RC2 supplies its effective key bits here.
	    cipher.init(opmode, new SecretKeySpec(data, jceName), getParameterSpec());
	} catch (Exception e) {
	    throw new JSAFE_InvalidKeyException("Invalid " + algorithm + " key: " + e.getMessage());
	} finally {
	    // The key bytes are zeroed whether the JDK accepted the key or not.
	    java.util.Arrays.fill(data, (byte)0);
	}
    }

    int encryptBlock(byte input[], int inOffset, byte output[], int outOffset) {
	return crypt(input, inOffset, output, outOffset);
    }

    int decryptBlock(byte input[], int inOffset, byte output[], int outOffset) {
	// Same call as encryptBlock: the direction is the one chosen at init, so a mode must call the
	// method that matches how it initialized the engine.
	return crypt(input, inOffset, output, outOffset);
    }

    private int crypt(byte input[], int inOffset, byte output[], int outOffset) {
	try {
	    // Before init or after clearSensitiveData the cipher is null; the resulting
	    // NullPointerException is caught and surfaces as IllegalStateException.
	    return cipher.update(input, inOffset, getBlockSize(), output, outOffset);
	} catch (Exception e) {
	    throw new IllegalStateException(algorithm + ": " + e.getMessage());
	}
    }

    public void clearSensitiveData() {
	cipher = null;
	super.clearSensitiveData();
    }
}
