/*
 * Checked JSAFE exception whose only content is the message passed in.
 */
package com.rsa.jsafe;

public class JSAFE_PaddingException extends JSAFE_Exception {

    public JSAFE_PaddingException(String message) {
	super(message);
    }
}
