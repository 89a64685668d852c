/*
 * Implements ECB as a feedback mode with no IV, so each block goes straight to the block cipher
 * engine and every init and block call simply delegates to the JA_AlgaeBlockCipher passed in. The
 * block size starts at 8 and can be replaced through setBlockSize. The IV queries report a length
 * of 0 and a null IV, and setIV ignores its input.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

final class JA_ECB extends JA_FeedbackMode implements Cloneable, Serializable {

    private int blockSize;

    JA_ECB() {
		blockSize = 8;
    }

    /**
     * Throws before the block size is set if any parameters are given, since the superclass check
     * accepts only null or an empty array.
     */
    JA_ECB(int[] parameters) throws JSAFE_InvalidParameterException {
	setInstantiationParameters(parameters);
	blockSize = 8;
    }
	
    public int getBlockSize() {
	return blockSize;
    }

    public String getFeedbackMode() {
	return "ECB";
    }

    /**
     * Returns 0 whatever block size is passed, because ECB uses no IV.
     */
    public int getIVSize(int blksize) {
	return 0;
    }

    void setBlockSize(int blockSize) {
    	this.blockSize = blockSize;
    }

    /**
     * Deliberately does nothing: any IV supplied is discarded, which matches getIV returning null.
     */
    public void setIV(byte iv[],
			 int offset,
			 int iv_length) {
    }

    public int getIVLength() {
	return 0;
    }

    public byte[] getIV() {
	return null;
    }

    /**
     * Overrides the base default of true so that callers do not demand an IV for ECB.
     */
    public boolean IVRequired() {
	return false;
    }

    void encryptInit(JA_AlgaeBlockCipher engine,
			JSAFE_SecretKey key,
			SecureRandom random)
	throws JSAFE_InvalidKeyException {
	engine.encryptInit(key, random);
    }

    void decryptInit(JA_AlgaeBlockCipher engine,
			JSAFE_SecretKey key,
			SecureRandom random)
	throws JSAFE_InvalidKeyException {
	engine.decryptInit(key, random);
    }

    int encryptBlock(JA_AlgaeBlockCipher engine,
		     byte input[], int inOffset,
		     byte output[], int outOffset) {
	// The count returned is whatever the engine reports; no chaining state is kept between blocks.
	return engine.encryptBlock(input, inOffset, output, outOffset);
    }

    int decryptBlock(JA_AlgaeBlockCipher engine,
		     byte input[], int inOffset,
		     byte output[], int outOffset) {
	return engine.decryptBlock(input, inOffset, output, outOffset);
    }


    /* Interface from JSAFE_Object */

    public void clearSensitiveData() { super.clearSensitiveData(); }
    protected void finalize() { clearSensitiveData(); }
}
