package com.rsa.jsafe;

import java.io.Serializable;

/**
 * A secret, public or private key.
 */
public abstract class JSAFE_Key extends JSAFE_Object implements Cloneable, Serializable {

    /**
     * The key as the bytes a symmetric cipher wraps: the key data of a secret key, the X.509
     * SubjectPublicKeyInfo of a public key, the PKCS #8 PrivateKeyInfo of a private key.
     */
    abstract byte[] getEncoded() throws JSAFE_InvalidUseException;

    static void clear(byte[][] data) {
	if (data != null) {
	    for (int i = 0; i < data.length; i++) {
		if (data[i] != null) {
		    java.util.Arrays.fill(data[i], (byte)0);
		}
	    }
	}
    }

    static byte[][] copy(byte[][] data) {
	byte[][] c = new byte[data.length][];
	for (int i = 0; i < data.length; i++) {
	    c[i] = data[i].clone();
	}
	return c;
    }

    /**
     * The unsigned big-endian bytes of a positive number.
     */
    static byte[] unsigned(java.math.BigInteger n) {
	byte[] b = n.toByteArray();
	if (b.length > 1 && b[0] == 0) {
	    byte[] t = new byte[b.length - 1];
	    System.arraycopy(b, 1, t, 0, t.length);
	    java.util.Arrays.fill(b, (byte)0);
	    b = t;
	}
	return b;
    }
}
