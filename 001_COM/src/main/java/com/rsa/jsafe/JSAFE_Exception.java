/*
 * Base checked exception of the JSAFE API; it carries only a message.
 */
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {

    public JSAFE_Exception(String message) {
	super(message);
    }
}
