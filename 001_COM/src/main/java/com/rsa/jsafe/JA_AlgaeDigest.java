/*
 * Wraps a JDK MessageDigest looked up by the algorithm name and created lazily on first use, so a
 * deserialized engine gets a new one. digestInit, digestUpdate and digestFinal map to reset,
 * update and digest.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest engine over the JDK's digest of the same algorithm.
 */
public abstract class JA_AlgaeDigest extends JSAFE_Object
implements Cloneable, Serializable {

    private String algorithm;
    private transient MessageDigest md;

    JA_AlgaeDigest(String algorithm) {
	this.algorithm = algorithm;
    }

    void setInstantiationParameters(int[] parameters)
	throws JSAFE_InvalidParameterException {
	if (parameters != null && parameters.length != 0) {
	    throw new JSAFE_InvalidParameterException(
		"Incorrect Number of Algorithm Parameters: expected none.");
	}
    }

    String getAlgorithm() {
	return algorithm;
    }

    private MessageDigest md() {
	if (md == null) {
	    try {
		md = MessageDigest.getInstance(algorithm);
	    } catch (NoSuchAlgorithmException e) {
		// An unknown name shows up only here, at first use, as an unchecked exception.
		throw new IllegalStateException(e.getMessage());
	    }
	}
	return md;
    }

    int getDigestSize() {
	return md().getDigestLength();
    }

    void digestInit() {
	md().reset();
    }

    void digestUpdate(byte input[], int offset, int len) {
	md().update(input, offset, len);
    }

    int digestFinal(byte output[], int offset) {
	// digest() also resets the JDK digest; output needs room for getDigestSize bytes from offset.
	byte[] d = md().digest();
	System.arraycopy(d, 0, output, offset, d.length);
	return d.length;
    }
}
