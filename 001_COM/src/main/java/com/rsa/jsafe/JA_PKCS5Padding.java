/*
 * Supplies the pad, unpad and length calls that JG_BlockCipher makes in encryptFinal, decryptFinal
 * and getOutputBufferSize.
 */
package com.rsa.jsafe;

/**
 * PKCS #5 padding: n bytes of value n, 1 to a whole block, always added.
 */
final class JA_PKCS5Padding extends JA_SymmetricPaddingScheme {

    JA_PKCS5Padding() {
    }

    String getPaddingScheme() {
	return "PKCS5Padding";
    }

    /**
     * Always adds at least one byte: 13 bytes in 8-byte blocks give 16, and 16 give 24.
     */
    int getPaddedLength(int inputLen, int blockSize) {
	return (inputLen / blockSize + 1) * blockSize;
    }

    void pad(byte block[], int dataLen, int blockSize) {
	// With dataLen 5 and blockSize 8, n is 3 and bytes 5 to 7 become 3.
	int n = blockSize - dataLen;
	for (int i = dataLen; i < blockSize; i++) {
	    block[i] = (byte)n;
	}
    }

    int unpad(byte block[], int blockSize) throws JSAFE_PaddingException {
	// The last byte gives the count, which must be 1 to blockSize, and every counted byte must
	// equal it; a block ending 03 03 03 returns 5.
	int n = block[blockSize - 1] & 0xff;
	if (n < 1 || n > blockSize) {
	    throw new JSAFE_PaddingException("Invalid padding.");
	}
	for (int i = blockSize - n; i < blockSize; i++) {
	    if ((block[i] & 0xff) != n) {
		throw new JSAFE_PaddingException("Invalid padding.");
	    }
	}
	return blockSize - n;
    }
}
