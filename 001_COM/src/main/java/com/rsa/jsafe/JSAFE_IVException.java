/*
 * Checked exception named by the cipher init, reInit and update signatures.
 */
package com.rsa.jsafe;

public class JSAFE_IVException extends JSAFE_Exception {

    public JSAFE_IVException(String message) {
	super(message);
    }
}
