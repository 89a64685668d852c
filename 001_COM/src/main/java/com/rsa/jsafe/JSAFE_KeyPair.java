/*
 * Generates RSA key pairs through the JCA. generateInit checks and stores the modulus size, public
 * exponent and random. generate builds a JCA pair and keeps it as a JSAFE public key and a PKCS #8
 * private key, and the getters hand out copies. generate needs a prior successful generateInit.
 */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * An RSA key pair. generateInit takes {modulus bits, public exponent}.
 */
public class JSAFE_KeyPair extends JSAFE_Object {

    /**
     * Stays 0 until generateInit succeeds; generate uses 0 as its sign that no init has happened.
     */
    private int bits;
    private int exponent;
    private SecureRandom random;
    private JSAFE_PublicKey publicKey;
    private JSAFE_PrivateKey privateKey;

    JSAFE_KeyPair() {
    }

    public static JSAFE_KeyPair getInstance(String algorithm, String device)
	throws JSAFE_UnimplementedException {
	JA_ParseDevice.checkJava(device);
	if (!"RSA".equals(algorithm)) {
	    throw new JSAFE_UnimplementedException("No key pair for " + algorithm + ".");
	}
	return new JSAFE_KeyPair();
    }

    /**
     * The key pair parameters are unused: the RSA parameters come in generateParameters.
     */
    public void generateInit(Object keyPairParameters, int[] generateParameters,
			     SecureRandom random)
	throws JSAFE_InvalidParameterException {
	// Exactly two values are needed: a bit size within the JA_KeySizes bounds and an odd exponent
	// of at least 3. An exponent of 65537 passes, while 65536 is rejected as even and 1 as too
	// small.
	if (generateParameters == null || generateParameters.length != 2
	    || generateParameters[0] < JA_KeySizes.MIN_RSA_KEY_BITS
	    || generateParameters[0] > JA_KeySizes.MAX_RSA_KEY_BITS
	    || generateParameters[1] < 3 || (generateParameters[1] & 1) == 0) {
	    throw new JSAFE_InvalidParameterException(
		"RSA key pairs take {modulus bits, odd public exponent}.");
	}
	bits = generateParameters[0];
	exponent = generateParameters[1];
	// A null random becomes a new SecureRandom.
	this.random = (random == null) ? new SecureRandom() : random;
    }

    public void generate() throws JSAFE_InvalidUseException {
	if (bits == 0) {
	    throw new JSAFE_InvalidUseException("Call generateInit first.");
	}
	try {
	    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	    kpg.initialize(new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(exponent)), random);
	    KeyPair kp = kpg.generateKeyPair();
	    // The old pair is cleared only after the new one exists, so a failed generation keeps the
	    // previous keys.
	    clearSensitiveData();
	    publicKey = JSAFE_PublicKey.fromJCA((RSAPublicKey)kp.getPublic());
	    // The encoding of the JCA private key is its PKCS #8 PrivateKeyInfo, which is the form
	    // JSAFE_PrivateKey holds.
	    privateKey = new JSAFE_PrivateKey(kp.getPrivate().getEncoded());
	} catch (Exception e) {
	    // Any JCA failure, such as an unsupported size, is reported as misuse.
	    throw new JSAFE_InvalidUseException("RSA key generation failed: " + e.getMessage());
	}
    }

    /**
     * Returns a copy, so the caller may clear it.
     */
    public JSAFE_PublicKey getPublicKey() throws JSAFE_InvalidUseException {
	if (publicKey == null) {
	    throw new JSAFE_InvalidUseException("No key pair generated.");
	}
	JSAFE_PublicKey k = new JSAFE_PublicKey();
	try {
	    k.setKeyData(publicKey.getKeyData());
	} catch (JSAFE_InvalidKeyException e) {
	    throw new JSAFE_InvalidUseException(e.getMessage());
	}
	return k;
    }

    /**
     * Returns a copy, so the caller may clear it.
     */
    public JSAFE_PrivateKey getPrivateKey() throws JSAFE_InvalidUseException {
	if (privateKey == null) {
	    throw new JSAFE_InvalidUseException("No key pair generated.");
	}
	return privateKey.copyKey();
    }

    public void clearSensitiveData() {
	if (publicKey != null) {
	    publicKey.clearSensitiveData();
	    privateKey.clearSensitiveData();
	}
	super.clearSensitiveData();
    }
}
