package com.rsa.jsafe;

/**
 * Triple DES, encrypt-decrypt-encrypt with a 24-byte key.
 */
final class JA_3DES_EDE extends JA_AlgaeBlockCipher {

    JA_3DES_EDE() {
	super("3DES_EDE", "DESede");
    }
}
