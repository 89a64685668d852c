package com.rsa.jsafe;

import java.io.Serializable;

/**
 * Pads the last block of a block cipher's input and removes the padding after decryption.
 */
public abstract class JA_SymmetricPaddingScheme extends JSAFE_Object
implements Cloneable, Serializable {

    void setInstantiationParameters(int[] parameters)
	throws JSAFE_InvalidParameterException {
	if (parameters != null && parameters.length != 0) {
	    throw new JSAFE_InvalidParameterException(
		"Incorrect Number of Algorithm Parameters: expected none.");
	}
    }

    abstract String getPaddingScheme();

    /**
     * The length of the padded input.
     */
    abstract int getPaddedLength(int inputLen, int blockSize);

    /**
     * Fills block from dataLen up to the end of the block.
     */
    abstract void pad(byte block[], int dataLen, int blockSize);

    /**
     * Returns how many bytes of the decrypted last block are data.
     */
    abstract int unpad(byte block[], int blockSize) throws JSAFE_PaddingException;
}
