/*
 * Thrown when a call comes in the wrong state, such as an update before init.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends JSAFE_Exception {

    public JSAFE_InvalidUseException(String message) {
	super(message);
    }
}
