/*
 * Thrown when an RSA final call fails, for example on bad padding.
 */
package com.rsa.jsafe;

public class JSAFE_InputException extends JSAFE_Exception {

    public JSAFE_InputException(String message) {
	super(message);
    }
}
