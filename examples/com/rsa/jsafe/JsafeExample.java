/*
 * Encrypts a short message with a generated DES key and a random IV, and joins the update and
 * final outputs into one ciphertext. It then builds the decrypting cipher from the encrypting
 * cipher's DER algorithm ID, so the mode and IV reach decryption through that ID and are not set
 * by hand.
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * Encrypts a message with DES/CBC/PKCS5Padding on the Java device, prints the ciphertext and
 * the cipher's DER algorithm ID, and decrypts it with a cipher made from that algorithm ID.
 */
public class JsafeExample {

    public static void main(String[] args) throws Exception {
	SecureRandom random = new SecureRandom();
	JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance("DES/CBC/PKCS5Padding", "Java");
	JSAFE_SecretKey key = enc.getBlankKey();
	key.generateInit(null, random);
	key.generate();
	enc.encryptInit(key, random);
	byte[] message = "Hello, JSAFE".getBytes("UTF-8");
	byte[] a = enc.encryptUpdate(message, 0, message.length);
	byte[] b = enc.encryptFinal();
	// encryptUpdate may hold back a partial block, so the padded last block from encryptFinal is
	// appended after it.
	byte[] ciphertext = new byte[a.length + b.length];
	System.arraycopy(a, 0, ciphertext, 0, a.length);
	System.arraycopy(b, 0, ciphertext, a.length, b.length);
	byte[] algID = enc.getDERAlgorithmID();
	System.out.println("ciphertext:   " + hex(ciphertext));
	System.out.println("algorithm ID: " + hex(algID));

	JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance(algID, 0, "Java");
	dec.decryptInit(key);
	a = dec.decryptUpdate(ciphertext, 0, ciphertext.length);
	b = dec.decryptFinal();
	System.out.println(dec.getEncryptionAlgorithm() + "/" + dec.getFeedbackMode() + "/"
	    + dec.getPaddingScheme() + " decrypts: " + new String(a, "UTF-8") + new String(b, "UTF-8"));
    }

    private static String hex(byte[] data) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < data.length; i++) {
	    // OR-ing 0x100 forces three hex digits, and substring(1) drops the first, leaving two with
	    // any leading zero; 0x0f becomes 10f, then 0f.
	    sb.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
	}
	return sb.toString();
    }
}
