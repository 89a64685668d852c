package com.rsa.authagent.authapi.ciphers;

/**
 * A block cipher: keyed once, then encrypts and decrypts whole blocks.
 */
public interface BlockCipher {
    void init(byte[] key);

    byte[] encrypt(byte[] data, int offset, int length);

    byte[] decrypt(byte[] data, int offset, int length);

    void clear();
}
