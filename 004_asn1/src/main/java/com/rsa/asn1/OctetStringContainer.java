package com.rsa.asn1;

/**
 * This class implements the OCTET STRING Tag.
 * The data is represented by a <code>byte[]</code>.
 */
public class OctetStringContainer extends ASN1Container
{

    /** 
     * Initializes a new OCTET STRING with a byte array.
     * @param special A special value that describes the optionality 
     * and any default values for this entry.
     * @param dataPresent This field should be set to 
     * <code>true</code>.
     * @param optionalTag The value of the optional tag.
     * @param data The buffer which holds the BER/DER encoded data.
     * @param dataOffset Where the object starts within the buffer.
     * @param dataLen The length of the object.
     */
    public OctetStringContainer(int special, boolean dataPresent, 
				int optionalTag, byte[] data, 
				int dataOffset, int dataLen) 
    {
	super(special, dataPresent, optionalTag, ASN1.OCTET_STRING);

	// The bit is ORed in after super, so every OCTET STRING carries it whatever special the caller
	// passes, and getBlankCopy passes it on.
	this.special |= ASN1.INDEFINITE_LENGTH;
	// dataLen is kept even when data is null.
	this.dataLen = dataLen;
	if(data == null) return;
	this.data = data;
	this.dataOffset = dataOffset;
	state |= 0x20000;
    }

    protected OctetStringContainer(int special, boolean dataPresent, 
				int optionalTag, byte[] data, 
				int dataOffset, int dataLen, int containerType) 
    {
	super(special, dataPresent, optionalTag, containerType);

	// The same rule applies to subclasses with their own containerType.
	this.special |= ASN1.INDEFINITE_LENGTH;
	this.dataLen = dataLen;
	if(data == null) return;
	this.data = data;
	this.dataOffset = dataOffset;
	state |= 0x20000;
    }

    /**
     * Check whether the type of this container and cont
     * are the same.
     * @param cont the container to check
     * @return true if the types are the same
     *    false otherwise.
     */
    public boolean sameType(ASN1Container cont)
    {
	// Subclass instances match too.
	if(cont instanceof OctetStringContainer){
	    return true;
	}else{
	    return false;
	}
    }

    /**
     * Gets a blank version of this container entry, should
     * be the same type.
     */
    public ASN1Container getBlankCopy()
    {
	// The blank copy has no data, ready for decoding into.
	return new OctetStringContainer(special, true, optionTag, 
					null, 0, 0);
    }


}
