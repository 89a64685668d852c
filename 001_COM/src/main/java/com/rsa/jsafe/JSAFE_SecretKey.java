package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * The key of a symmetric cipher (DES, 3DES_EDE, RC2, RC4); for the password-based ciphers its
 * data is the password.
 */
public class JSAFE_SecretKey extends JSAFE_Key {

    private String algorithm;
    private byte[] keyData;
    private int generateLength;
    private SecureRandom random;

    JSAFE_SecretKey(String algorithm) {
	this.algorithm = algorithm;
    }

    /**
     * Any algorithm that has a cipher engine has a key.
     */
    public static JSAFE_SecretKey getInstance(String algorithm, String device)
	throws JSAFE_UnimplementedException {
	JA_ParseDevice.checkJava(device);
	Object engine = (algorithm == null) ? null
	    : new JA_ParseTransformation(0).makeObject(new String[] { algorithm }, 0,
		JA_ParseTransformation.standardPrefix, null, null);
	if (!(engine instanceof JA_AlgaeBlockCipher || engine instanceof JA_AlgaeStreamCipher)) {
	    throw new JSAFE_UnimplementedException("No secret key for " + algorithm + ".");
	}
	return new JSAFE_SecretKey(JA_ParseTransformation.getClassName(algorithm));
    }

    /**
     * The parameters are the key size in bits; without them DES and 3DES_EDE take their own
     * size and the others the default of 128 bits.
     */
    public void generateInit(int[] parameters, SecureRandom random)
	throws JSAFE_InvalidParameterException {
	int bits = 128;
	if (parameters != null && parameters.length > 0) {
	    bits = parameters[0];
	} else if (algorithm.equals("DES")) {
	    bits = JA_KeySizes.DES_KEY_BITS;
	} else if (algorithm.equals("3DES_EDE")) {
	    bits = JA_KeySizes.TRIPDES_EDE_KEY_BITS;
	}
	if (bits < 8 || bits > JA_KeySizes.MAX_RC4_KEY_BITS) {
	    throw new JSAFE_InvalidParameterException("Invalid key size " + bits + ".");
	}
	generateLength = (bits + 7) / 8;
	this.random = (random == null) ? new SecureRandom() : random;
    }

    public void generate() throws JSAFE_InvalidUseException {
	if (generateLength == 0) {
	    throw new JSAFE_InvalidUseException("Call generateInit first.");
	}
	clearSensitiveData();
	keyData = new byte[generateLength];
	random.nextBytes(keyData);
    }

    /**
     * Returns a copy, or null when the key has no data.
     */
    public byte[] getSecretKeyData() {
	return (keyData == null) ? null : keyData.clone();
    }

    public void setSecretKeyData(byte[] data, int offset, int length) {
	clearSensitiveData();
	keyData = new byte[length];
	System.arraycopy(data, offset, keyData, 0, length);
    }

    /**
     * A copy, which a cipher keeps for its re-inits.
     */
    JSAFE_SecretKey copyKey() throws JSAFE_InvalidKeyException {
	if (keyData == null) {
	    throw new JSAFE_InvalidKeyException("The key has no data.");
	}
	JSAFE_SecretKey k = new JSAFE_SecretKey(algorithm);
	k.keyData = keyData.clone();
	return k;
    }

    byte[] getEncoded() throws JSAFE_InvalidUseException {
	if (keyData == null) {
	    throw new JSAFE_InvalidUseException("The key has no data.");
	}
	return getSecretKeyData();
    }

    public void clearSensitiveData() {
	if (keyData != null) {
	    java.util.Arrays.fill(keyData, (byte)0);
	}
	super.clearSensitiveData();
    }
}
