package com.rsa.asn1;

/**
 * Thrown when an ASN.1 template cannot be encoded or decoded.
 */
public class Asn1Exception extends Exception
{

    /**
     * Creates an Asn1Exception object.
     *
     * @param message the reason
     */
    public Asn1Exception(String message)
    {
        super(message);
    }

}
