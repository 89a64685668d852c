package com.rsa.certj.xml;

/**
 * This exception is thrown when an XML operation of this toolkit fails: a transform
 * that is not supported, or a transformation that cannot be performed on its input.
 */
public class XMLException extends Exception {

    /**
     * Creates an XMLException with a message.
     *
     * @param message
     *        Description of the failure.
     */
    public XMLException(String message) {
        super(message);
    }
} // End of XMLException class
