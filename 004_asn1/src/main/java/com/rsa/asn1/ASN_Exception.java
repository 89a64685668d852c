package com.rsa.asn1;

/**
 * Thrown when ASN1Containers cannot be encoded or decoded, for example
 * when a required value is missing or the input is malformed or short.
 */
public class ASN_Exception extends Exception
{
    /**
     * @param message What went wrong.
     */
    public ASN_Exception(String message)
    {
	super(message);
    }
}
