package com.ralnoro.net.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* A secure channel cipher: exchanges keys with a partner, then encrypts
* outgoing packets and decrypts incoming ones.
*/
public interface CipherInterface {

   public void keyExchange(InputStream in, OutputStream out) throws IOException, CryptoException;

   public int getCipherTextLength(int len);

   public int getMaxPlainTextLength(int size);

   public int encrypt(byte[] inBuf, int bufferOffset, int numBytes, OutputStream output)
                                                         throws IOException, CryptoException;

   public int decrypt(InputStream input, int bytesToRead, byte[] outBuf, int bufferOffset)
                                                         throws IOException, CryptoException;

   public void close() throws CryptoException;
}
