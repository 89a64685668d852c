/*
 * Abstract base for block-cipher feedback modes: subclasses supply the mode name, IV handling,
 * block size and per-block encrypt and decrypt. The cipher engine is passed into each init and
 * block call rather than stored here. The defaults accept no instantiation parameters, need no
 * randomness and require an IV.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

public abstract class JA_FeedbackMode extends JSAFE_Object implements
		Cloneable, Serializable {

	void setInstantiationParameters(int[] parameters)
			throws JSAFE_InvalidParameterException {
		// Accepts null or a zero-length array; for example, {8} throws, because no mode built on
		// this default takes parameters.
		if (parameters == null || parameters.length == 0) {
			/* OK */
		} else {
			throw new JSAFE_InvalidParameterException(
					"Incorrect Number of Algorithm Parameters: expected none.");
		}
	}

	int[] getInstantiationParameters() {
		// Builds a new empty array on each call, consistent with setInstantiationParameters
		// accepting none.
		return new int[0];
	}

	boolean needRandom() {
		return false;
	}

	abstract String getFeedbackMode();

	boolean IVRequired() {
		// Modes without an IV, such as JA_ECB, override this to return false.
		return true;
	}

	abstract int getIVSize(int blksize);

	abstract void setIV(byte iv[], int offset, int length)
			throws JSAFE_IVException;

	abstract int getIVLength();

	abstract byte[] getIV();

	abstract int getBlockSize();

	abstract void encryptInit(JA_AlgaeBlockCipher engine, JSAFE_SecretKey key,
			SecureRandom random) throws JSAFE_InvalidKeyException;

	abstract void decryptInit(JA_AlgaeBlockCipher engine, JSAFE_SecretKey key,
			SecureRandom random) throws JSAFE_InvalidKeyException;

	abstract int encryptBlock(JA_AlgaeBlockCipher engine, byte input[],
			int inOffset, byte output[], int outOffset);

	abstract int decryptBlock(JA_AlgaeBlockCipher engine, byte input[],
			int inOffset, byte output[], int outOffset);

	/* Interface from JSAFE_Object */

	public Object clone() throws CloneNotSupportedException {
		return (super.clone());
	}

	public void clearSensitiveData() {
		super.clearSensitiveData();
	}

}
