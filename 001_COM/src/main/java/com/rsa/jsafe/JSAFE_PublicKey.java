/*
 * Holds an RSA public key as two unsigned big-endian byte arrays and converts it to and from the
 * JCA RSAPublicKey form. The JCA key factory validates the key and produces or reads its X.509
 * encoding. getInstance with setKeyData, or decode and fromJCA, give a key its data. toJCA and
 * getEncoded need that data to be set first.
 */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA public key. Its key data is {modulus, publicExponent}, unsigned big-endian.
 */
public class JSAFE_PublicKey extends JSAFE_Key {

    /**
     * Index 0 is the modulus and index 1 the public exponent; the field is null until data is set.
     */
    private byte[][] keyData;

    JSAFE_PublicKey() {
    }

    public static JSAFE_PublicKey getInstance(String algorithm, String device)
	throws JSAFE_UnimplementedException {
	JA_ParseDevice.checkJava(device);
	if (!"RSA".equals(algorithm)) {
	    throw new JSAFE_UnimplementedException("No public key for " + algorithm + ".");
	}
	return new JSAFE_PublicKey();
    }

    /**
     * Returns a copy.
     */
    public byte[][] getKeyData() {
	return (keyData == null) ? null : copy(keyData);
    }

    public void setKeyData(byte[][] data) throws JSAFE_InvalidKeyException {
	if (data == null || data.length != 2 || data[0] == null || data[1] == null) {
	    throw new JSAFE_InvalidKeyException("RSA public key data is {modulus, exponent}.");
	}
	// Clears the old arrays before they are replaced.
	clearSensitiveData();
	keyData = copy(data);
    }

    RSAPublicKey toJCA() throws JSAFE_InvalidKeyException {
	if (keyData == null) {
	    throw new JSAFE_InvalidKeyException("The key has no data.");
	}
	try {
	    // The signum 1 reads each array as a positive magnitude, so a leading byte 0xFF gives 255,
	    // not -1.
	    return (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(
		new RSAPublicKeySpec(new BigInteger(1, keyData[0]), new BigInteger(1, keyData[1])));
	} catch (Exception e) {
	    // Any factory failure, whether a missing RSA algorithm or a rejected spec, becomes this
	    // one exception with a fixed message.
	    throw new JSAFE_InvalidKeyException("Invalid RSA public key.");
	}
    }

    static JSAFE_PublicKey fromJCA(RSAPublicKey key) {
	JSAFE_PublicKey k = new JSAFE_PublicKey();
	// fromJCA writes the field directly and does not go through setKeyData's checks.
	k.keyData = new byte[][] { unsigned(key.getModulus()), unsigned(key.getPublicExponent()) };
	return k;
    }

    byte[] getEncoded() throws JSAFE_InvalidUseException {
	try {
	    return toJCA().getEncoded();
	} catch (JSAFE_InvalidKeyException e) {
	    throw new JSAFE_InvalidUseException(e.getMessage());
	}
    }

    static JSAFE_PublicKey decode(byte[] encoded) throws JSAFE_InvalidUseException {
	try {
	    return fromJCA((RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(
		new X509EncodedKeySpec(encoded)));
	} catch (Exception e) {
	    throw new JSAFE_InvalidUseException("Not an RSA public key.");
	}
    }

    public void clearSensitiveData() {
	clear(keyData);
	super.clearSensitiveData();
    }
}
