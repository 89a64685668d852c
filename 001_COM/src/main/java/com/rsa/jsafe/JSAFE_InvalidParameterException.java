/*
 * Thrown when parameters are rejected, such as bad RSA generation values.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends JSAFE_Exception {

    public JSAFE_InvalidParameterException(String message) {
	super(message);
    }
}
