/*
 * Holds an RSA private key as PKCS #8 bytes and parses them with the JCA KeyFactory only when
 * toJCA is called. decode uses that same parse to reject bytes that are not an RSA key.
 */
package com.rsa.jsafe;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An RSA private key, held as its PKCS #8 PrivateKeyInfo.
 */
public class JSAFE_PrivateKey extends JSAFE_Key {

    private byte[] encoded;

    JSAFE_PrivateKey(byte[] encoded) {
	// The array is kept as given, not copied, so clearSensitiveData also zeroes the caller's
	// array.
	this.encoded = encoded;
    }

    PrivateKey toJCA() throws JSAFE_InvalidKeyException {
	if (encoded == null) {
	    throw new JSAFE_InvalidKeyException("The key has no data.");
	}
	try {
	    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
	} catch (Exception e) {
	    throw new JSAFE_InvalidKeyException("Invalid RSA private key.");
	}
    }

    static JSAFE_PrivateKey decode(byte[] encoded) throws JSAFE_InvalidUseException {
	JSAFE_PrivateKey k = new JSAFE_PrivateKey(encoded);
	try {
	    // The key is parsed only to check it; the parsed result is discarded.
	    k.toJCA();
	} catch (JSAFE_InvalidKeyException e) {
	    throw new JSAFE_InvalidUseException("Not an RSA private key.");
	}
	return k;
    }

    byte[] getEncoded() throws JSAFE_InvalidUseException {
	if (encoded == null) {
	    throw new JSAFE_InvalidUseException("The key has no data.");
	}
	// Returns a clone, so clearing the returned bytes leaves this key intact.
	return encoded.clone();
    }

    JSAFE_PrivateKey copyKey() {
	return new JSAFE_PrivateKey((encoded == null) ? null : encoded.clone());
    }

    public void clearSensitiveData() {
	if (encoded != null) {
	    java.util.Arrays.fill(encoded, (byte)0);
	}
	super.clearSensitiveData();
    }
}
