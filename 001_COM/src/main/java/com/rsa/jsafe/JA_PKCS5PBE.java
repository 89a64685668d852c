package com.rsa.jsafe;

/**
 * PKCS #5 (v1.5) password-based key derivation: T1 = H(password || salt), Ti = H(Ti-1); the
 * key material is Tc for c iterations. A block cipher takes its key from the first bytes and
 * its IV from the last block; a stream cipher takes it all as key.
 */
final class JA_PKCS5PBE extends JA_PasswordStandard {

    JA_PKCS5PBE() {
    }

    String getPasswordStandard() {
	return "PKCS5PBE";
    }

    int getSaltSize() {
	return 8;
    }

    byte[] deriveKey(JA_AlgaeDigest digest, byte[] password)
	throws JSAFE_InvalidUseException {
	byte[] salt = getSalt();
	if (salt == null) {
	    throw new JSAFE_InvalidUseException("No salt set.");
	}
	byte[] t = new byte[digest.getDigestSize()];
	digest.digestInit();
	digest.digestUpdate(password, 0, password.length);
	digest.digestUpdate(salt, 0, salt.length);
	digest.digestFinal(t, 0);
	for (int i = 1; i < getIterations(); i++) {
	    digest.digestInit();
	    digest.digestUpdate(t, 0, t.length);
	    digest.digestFinal(t, 0);
	}
	return t;
    }
}
