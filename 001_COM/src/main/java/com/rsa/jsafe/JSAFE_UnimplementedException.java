/*
 * Signals that a requested algorithm or key type is not available.
 */
package com.rsa.jsafe;

public class JSAFE_UnimplementedException extends JSAFE_Exception {

    public JSAFE_UnimplementedException(String message) {
	super(message);
    }
}
