/*
 * Cipher block chaining over a block engine. setIV stores the IV; encryptInit or decryptInit
 * initializes the engine and copies the IV into the running chain value; each block call then
 * updates that chain. The stored IV is kept, so a new init restarts from the same IV.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Cipher block chaining: each block is XORed with the previous ciphertext block (the IV for the
 * first) before it is encrypted.
 */
final class JA_CBC extends JA_FeedbackMode implements Cloneable, Serializable {

    /**
     * Stays 8 until init reads the engine's block size, so setIV checks the IV against 8 before
     * the first init.
     */
    private int blockSize = 8;
    private byte[] iv;
    private byte[] chain;
    private byte[] work;

    JA_CBC() {
    }

    String getFeedbackMode() {
	return "CBC";
    }

    int getIVSize(int blksize) {
	return blksize;
    }

    void setIV(byte iv[], int offset, int length) throws JSAFE_IVException {
	if (iv == null || length != blockSize) {
	    throw new JSAFE_IVException("The CBC IV must be " + blockSize + " bytes.");
	}
	this.iv = new byte[length];
	System.arraycopy(iv, offset, this.iv, 0, length);
    }

    int getIVLength() {
	return (iv == null) ? 0 : iv.length;
    }

    byte[] getIV() {
	return (iv == null) ? null : iv.clone();
    }

    int getBlockSize() {
	return blockSize;
    }

    void encryptInit(JA_AlgaeBlockCipher engine, JSAFE_SecretKey key,
		     SecureRandom random) throws JSAFE_InvalidKeyException {
	engine.encryptInit(key, random);
	start(engine);
    }

    void decryptInit(JA_AlgaeBlockCipher engine, JSAFE_SecretKey key,
		     SecureRandom random) throws JSAFE_InvalidKeyException {
	engine.decryptInit(key, random);
	start(engine);
    }

    private void start(JA_AlgaeBlockCipher engine) {
	blockSize = engine.getBlockSize();
	// setIV must come first; the chain starts as a copy, so the stored IV stays unchanged for a
	// later re-init.
	chain = iv.clone();
	work = new byte[blockSize];
    }

    int encryptBlock(JA_AlgaeBlockCipher engine, byte input[], int inOffset,
		     byte output[], int outOffset) {
	for (int i = 0; i < blockSize; i++) {
	    work[i] = (byte)(input[inOffset + i] ^ chain[i]);
	}
	// The engine writes the ciphertext straight into chain, which is both this block's output and
	// the value XORed into the next block.
	engine.encryptBlock(work, 0, chain, 0);
	System.arraycopy(chain, 0, output, outOffset, blockSize);
	return blockSize;
    }

    int decryptBlock(JA_AlgaeBlockCipher engine, byte input[], int inOffset,
		     byte output[], int outOffset) {
	engine.decryptBlock(input, inOffset, work, 0);
	for (int i = 0; i < blockSize; i++) {
	    // The ciphertext byte is read before the output byte is written, so decrypting in place
	    // (same array and offset) still chains on the ciphertext.
	    byte c = input[inOffset + i];
	    output[outOffset + i] = (byte)(work[i] ^ chain[i]);
	    chain[i] = c;
	}
	return blockSize;
    }

    public void clearSensitiveData() {
	if (chain != null) {
	    java.util.Arrays.fill(chain, (byte)0);
	    java.util.Arrays.fill(work, (byte)0);
	}
	super.clearSensitiveData();
    }
}
