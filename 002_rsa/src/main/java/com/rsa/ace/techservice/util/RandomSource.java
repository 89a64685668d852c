package com.rsa.ace.techservice.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The agent's source of random bytes: a SecureRandom over the DRBG of the JCA.
 */
public class RandomSource {
    private SecureRandom source;

    private RandomSource(SecureRandom source) {
        this.source = source;
    }

    public static RandomSource getInstance() throws NoSuchAlgorithmException {
        return new RandomSource(SecureRandom.getInstance("DRBG"));
    }

    public void nextBytes(byte[] bytes) {
        source.nextBytes(bytes);
    }
}
