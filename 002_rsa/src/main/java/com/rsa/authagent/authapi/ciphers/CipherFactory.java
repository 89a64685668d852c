package com.rsa.authagent.authapi.ciphers;

/**
 * Makes the block ciphers of the agent by number.
 */
public class CipherFactory {
    /**
     * @return the cipher of that number, or null if there is none
     */
    public static BlockCipher getCipher(int type) {
        if (type == 10) {
            return new AesCipher();
        }
        return null;
    }
}
