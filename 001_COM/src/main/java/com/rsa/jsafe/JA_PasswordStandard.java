package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * A password standard turns a password, a salt and an iteration count into key material.
 */
public abstract class JA_PasswordStandard extends JSAFE_Object
implements Cloneable, Serializable {

    /**
     * The iteration count used until setPBEParameters sets another.
     */
    static final int DEFAULT_ITERATIONS = 1000;

    private byte[] salt;
    private int iterations = DEFAULT_ITERATIONS;

    void setInstantiationParameters(int[] parameters)
	throws JSAFE_InvalidParameterException {
	if (parameters != null && parameters.length != 0) {
	    throw new JSAFE_InvalidParameterException(
		"Incorrect Number of Algorithm Parameters: expected none.");
	}
    }

    abstract String getPasswordStandard();

    abstract int getSaltSize();

    void setSalt(byte[] salt, int offset, int length) {
	this.salt = new byte[length];
	System.arraycopy(salt, offset, this.salt, 0, length);
    }

    byte[] getSalt() {
	return (salt == null) ? null : salt.clone();
    }

    void generateSalt(SecureRandom random) {
	salt = new byte[getSaltSize()];
	random.nextBytes(salt);
    }

    /**
     * The PBE parameters are the iteration count.
     */
    void setPBEParameters(int[] parameters) throws JSAFE_InvalidParameterException {
	if (parameters == null || parameters.length != 1 || parameters[0] < 1) {
	    throw new JSAFE_InvalidParameterException(
		"The PBE parameters are one iteration count of at least 1.");
	}
	iterations = parameters[0];
    }

    int[] getPBEParameters() {
	return new int[] { iterations };
    }

    /**
     * Derives the key material from the password with the salt and iteration count set here.
     */
    abstract byte[] deriveKey(JA_AlgaeDigest digest, byte[] password)
	throws JSAFE_InvalidUseException;

    int getIterations() {
	return iterations;
    }

    public void clearSensitiveData() {
	if (salt != null) {
	    java.util.Arrays.fill(salt, (byte)0);
	}
	super.clearSensitiveData();
    }
}
