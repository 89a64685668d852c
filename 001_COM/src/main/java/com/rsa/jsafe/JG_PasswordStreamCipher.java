/*
 * Like the block form but for a stream engine. deriveKey turns the password key, salt and
 * iteration count held by the password standard into bytes, and every one of those bytes becomes
 * the stream cipher key; there is no IV. Encryption makes a salt if none is set, while decryption
 * needs the same salt set beforehand.
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * A password-based stream cipher ("PBE/MD5/RC4/PKCS5PBE"): the password standard turns the
 * password key, the salt and the iteration count into the cipher key.
 */
class JG_PasswordStreamCipher extends JG_StreamCipher {

    private JA_AlgaeDigest digest;
    private JA_PasswordStandard standard;

    JG_PasswordStreamCipher(JA_AlgaeDigest digest, JA_AlgaeStreamCipher engine,
			    JA_PasswordStandard standard) {
	super(engine);
	this.digest = digest;
	this.standard = standard;
    }

    /**
     * No object identifier names this layout.
     */
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
	// This always throws and overrides the stream cipher's algorithm ID encoding, so this cipher
	// cannot be named by a DER algorithm ID.
	throw new JSAFE_UnimplementedException("No algorithm ID for PBE/"
	    + getDigestAlgorithm() + "/" + getEncryptionAlgorithm() + ".");
    }

    public String getDigestAlgorithm() {
	return digest.getAlgorithm();
    }

    public String getPasswordStandard() {
	return standard.getPasswordStandard();
    }

    public int[] getPBEParameters() {
	return standard.getPBEParameters();
    }

    public void setPBEParameters(int parameterList[]) throws JSAFE_InvalidParameterException {
	standard.setPBEParameters(parameterList);
    }

    public void generateSalt(SecureRandom random) {
	// A null random becomes a new SecureRandom.
	standard.generateSalt((random == null) ? new SecureRandom() : random);
    }

    public void setSalt(byte salt[], int saltOffset, int saltLength) {
	standard.setSalt(salt, saltOffset, saltLength);
    }

    public byte[] getSalt() {
	return standard.getSalt();
    }

    public void encryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	if (getSalt() == null) {
	    generateSalt(random);
	}
	// The salt is generated before derivation because derivation reads it.
	super.encryptInit(deriveKey(key), random);
    }

    public void decryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	super.decryptInit(deriveKey(key), random);
    }

    private JSAFE_SecretKey deriveKey(JSAFE_SecretKey password)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
	byte[] pw = (password == null) ? null : password.getSecretKeyData();
	if (pw == null) {
	    throw new JSAFE_InvalidKeyException("No password.");
	}
	byte[] dk = standard.deriveKey(digest, pw);
	JSAFE_SecretKey k = new JSAFE_SecretKey(getEncryptionAlgorithm());
	// The whole derived array is key: 16 derived bytes would give a 16-byte key.
	k.setSecretKeyData(dk, 0, dk.length);
	java.util.Arrays.fill(pw, (byte)0);
	java.util.Arrays.fill(dk, (byte)0);
	return k;
    }

    public void clearSensitiveData() {
	standard.clearSensitiveData();
	super.clearSensitiveData();
    }
}
