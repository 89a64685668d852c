/*
 * Hashes the caller's key into an AES key and runs one ECB pass over whole blocks with it; init
 * must come before encrypt or decrypt, and after clear the key is gone until init runs again.
 */
package com.rsa.authagent.authapi.ciphers;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 on whole 16-byte blocks (ECB, no padding), through the JCA. The AES key is the
 * first 16 bytes of the SHA-256 digest of the key given to <code>init</code>.
 */
class AesCipher implements BlockCipher {
    private byte[] key;

    public void init(byte[] keyData) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyData);
            // Keeping 16 of the 32 digest bytes gives an AES-128 key, whatever length the given
            // key has.
            key = Arrays.copyOf(digest, 16);
            // Only the copy is needed, so the full digest is wiped.
            Arrays.fill(digest, (byte) 0);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public byte[] encrypt(byte[] data, int offset, int length) {
        return run(Cipher.ENCRYPT_MODE, data, offset, length);
    }

    public byte[] decrypt(byte[] data, int offset, int length) {
        return run(Cipher.DECRYPT_MODE, data, offset, length);
    }

    public void clear() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }

    private byte[] run(int mode, byte[] data, int offset, int length) {
        try {
            // A new Cipher is made per call, so no cipher state carries over; with NoPadding the
            // length must be a multiple of 16, or doFinal fails and surfaces as
            // IllegalStateException.
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(mode, new SecretKeySpec(key, "AES"));
            return aes.doFinal(data, offset, length);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
