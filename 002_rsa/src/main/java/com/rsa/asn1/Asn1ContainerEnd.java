package com.rsa.asn1;

/**
 * Closes a container in an Asn1Element array: each container is followed by its nested elements
 * and then by one of these (kind -1).
 */
public class Asn1ContainerEnd extends Asn1Element
{

    /**
     * Creates the element that ends a container.
     */
    public Asn1ContainerEnd()
    {
        super(0, true, 0, -1);
    }

}
