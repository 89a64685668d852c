/*
 * Thrown for a missing key or password, or a rejected RSA key.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidKeyException extends JSAFE_Exception {

    public JSAFE_InvalidKeyException(String message) {
	super(message);
    }
}
