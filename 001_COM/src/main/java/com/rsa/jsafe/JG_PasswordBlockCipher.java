/*
 * Wraps a block cipher so that its key and IV come from a password. encryptInit and decryptInit
 * pass the password key through deriveKey, which asks the password standard for derived bytes,
 * sets the last block as the IV and hands the rest to the block cipher as its key. The salt and
 * iteration count live in the password standard; setSalt, generateSalt, setPBEParameters or
 * setAlgorithmBER set them, and getDERParameters writes them back out. Encryption makes a salt
 * when none is set but decryption does not, so the salt used for encryption must be set before
 * decryptInit.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.IntegerContainer;
import java.security.SecureRandom;

/**
 * A password-based block cipher ("PBE/MD5/DES/CBC/PKCS5PBE"): the password standard turns the
 * password key, the salt and the iteration count into the cipher key (the first bytes) and the
 * IV (the last block). The input is padded as PKCS #5 says.
 */
class JG_PasswordBlockCipher extends JG_BlockCipher {

    private JA_AlgaeDigest digest;
    private JA_PasswordStandard standard;

    JG_PasswordBlockCipher(JA_AlgaeDigest digest, JA_AlgaeBlockCipher engine,
			   JA_FeedbackMode mode, JA_PasswordStandard standard) {
	super(engine, mode, new JA_PKCS5Padding());
	this.digest = digest;
	this.standard = standard;
    }

    String getAlgIDName() {
	// Puts the digest name in front of the block cipher's ID name, giving "PBE/MD5/" followed by
	// whatever the superclass returns.
	return "PBE/" + getDigestAlgorithm() + "/" + super.getAlgIDName();
    }

    /**
     * PBEParameter ::= SEQUENCE { salt OCTET STRING, iterationCount INTEGER }
     */
    byte[] getDERParameters() throws Exception {
	byte[] salt = getSalt();
	if (salt == null) {
	    throw new JSAFE_UnimplementedException("No salt set.");
	}
	// The iteration count is the first entry of getPBEParameters; any further entries are not
	// written.
	return JA_AlgID.derEncode(new ASN1Container[] {
	    JA_AlgID.octets(salt),
	    new IntegerContainer(0, true, 0, getPBEParameters()[0]) }, true);
    }

    void setAlgorithmBER(byte ber_AlgID[], int ber_AlgIDOffset) throws JSAFE_UnimplementedException {
	int[] p = new int[1];
	try {
	    // berDecodeAlgID leaves in p[0] the offset from which the parameters are then decoded.
	    JA_AlgID.berDecodeAlgID(ber_AlgID, ber_AlgIDOffset, p);
	    ASN1Container salt = JA_AlgID.octets(null);
	    IntegerContainer count = new IntegerContainer(0, true, 0, null, 0, 0, true);
	    JA_AlgID.berDecode(ber_AlgID, p[0], new ASN1Container[] { salt, count }, true);
	    byte[] s = JA_AlgID.getOctets(salt);
	    setSalt(s, 0, s.length);
	    setPBEParameters(new int[] { count.getValueAsInt() });
	} catch (Exception e) {
	    // Every exception raised while decoding becomes this one exception, so callers cannot tell
	    // a bad salt from a bad count.
	    throw new JSAFE_UnimplementedException("Could not read the PBE parameters.");
	}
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
	// With no random given, a new SecureRandom is made.
	standard.generateSalt((random == null) ? new SecureRandom() : random);
    }

    public void setSalt(byte salt[], int saltOffset, int saltLength) {
	standard.setSalt(salt, saltOffset, saltLength);
    }

    public byte[] getSalt() {
	return standard.getSalt();
    }

    /**
     * Without a salt, encryption makes one from random (or a new SecureRandom).
     */
    public void encryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	if (getSalt() == null) {
	    generateSalt(random);
	}
	// The salt must exist before derivation because derivation reads it; the derived key, not the
	// password, goes to the block cipher.
	super.encryptInit(deriveKey(key), random);
    }

    public void decryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	super.decryptInit(deriveKey(key), random);
    }

    private JSAFE_SecretKey deriveKey(JSAFE_SecretKey password)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	byte[] pw = (password == null) ? null : password.getSecretKeyData();
	if (pw == null) {
	    throw new JSAFE_InvalidKeyException("No password.");
	}
	byte[] dk = standard.deriveKey(digest, pw);
	int bs = getBlockSize();
	try {
	    // The derived bytes must hold at least one key byte beyond the IV; with an 8-byte block, 8
	    // derived bytes would leave an empty key.
	    if (dk.length <= bs) {
		throw new JSAFE_InvalidKeyException("The digest is too short for this cipher.");
	    }
	    // Worked example: if deriveKey returns 16 bytes and the block size is 8, bytes 8 to 15
	    // become the IV and bytes 0 to 7 the key. The IV is set here, before super.encryptInit or
	    // super.decryptInit runs.
	    setIV(dk, dk.length - bs, bs);
	    JSAFE_SecretKey k = new JSAFE_SecretKey(getEncryptionAlgorithm());
	    k.setSecretKeyData(dk, 0, dk.length - bs);
	    return k;
	} finally {
	    // This runs on success and on every exception thrown in the try, so the password and
	    // derived bytes are zeroed either way.
	    java.util.Arrays.fill(pw, (byte)0);
	    java.util.Arrays.fill(dk, (byte)0);
	}
    }

    public void clearSensitiveData() {
	// The password standard is cleared first, then the block cipher state.
	standard.clearSensitiveData();
	super.clearSensitiveData();
    }
}
