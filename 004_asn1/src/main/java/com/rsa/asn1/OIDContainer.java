package com.rsa.asn1;

/**
 * This class implements the OBJECT IDENTIFIER Tag.
 * The data is represented as a <code>String</code>.
 */
public class OIDContainer extends ASN1Container {
    /**
     * The BER/DER encoded data converted to a transformation
     * string if this OID is a known algorithm.
     */
    public String transformation;

    /**
     * First parameter for the OID lookup.
     */
    private int algParam1;

    /**
     * Second parameter for the OID lookup.
     */
    private int algParam2;

    /**
     * Initialize a new OBJECT IDENTIFIER with a transformation
     * string.
     * @param special A special value that describes 
     * the optionality and any default values for this entry.
     * @param dataPresent This field should be set to 
     * <code>true</code>.
     * @param optionalTag The value of the optional tag.
     * @param transformation The transformation String.
     * @param algParam1 First parameter for the OID lookup.
     * @param algParam2 Second parameter for the OID lookup.
     */
    public OIDContainer(int special, boolean dataPresent, 
		    int optionalTag, String transformation, 
		    int algParam1, int algParam2) 
	{
	super(special, dataPresent, optionalTag, ASN1.OBJECT_ID);

	this.algParam1 = algParam1;
	this.algParam2 = algParam2;

	// Without a transformation no data is set, as in a blank copy.
	if(transformation == null) return;
		
	// With UNLISTED_OID set in special, no lookup is made and the container stays without data.
	if((special & ASN1.UNLISTED_OID) == 0) {
	    data = OIDList.getOID(transformation,
				  algParam1, algParam2);
	    dataOffset = 0;
	    dataLen = data.length;
	    // The value is read back from the encoded bytes rather than copied from the argument, so
	    // it matches what decoding would report.
	    this.transformation = OIDList.getTrans(data, dataOffset, dataLen,
						   algParam1, algParam2); 
	    state |= 0x20000;
	} 
    }
	
    /**
     * Initialize a new OBJECT IDENTIFIER. 
     * @param special A special value that describes 
     * the optionality and any default values for this entry.
     * @param dataPresent This field should be set to 
     * <code>true</code>. 
     * @param optionalTag The value of the optional tag. 
     * @param data The buffer which holds the BER/DER encoded data.
     * @param dataOffset Where the object starts within the buffer.
     * @param dataLen The length of the object.
     * @param algParam1 First parameter for the OID lookup.
     * @param algParam2 Second parameter for the OID lookup.
     */
    public OIDContainer(int special, boolean dataPresent, 
		    int optionalTag, byte[] data, int dataOffset, 
		    int dataLen, int algParam1, int algParam2)
    {
	super(special, dataPresent, optionalTag, ASN1.OBJECT_ID);
	this.data = data;
	this.dataOffset = dataOffset;
	this.dataLen = dataLen;

	this.algParam1 = algParam1;
	this.algParam2 = algParam2;
	if(data != null) {
	    if((special & ASN1.UNLISTED_OID) == 0) {
		this.transformation = 
		    OIDList.getTrans(data, dataOffset, dataLen,
				     algParam1, algParam2);
	    } 
	}
	state |= 0x20000;
    }

    int derEncode(ASN1Container[] templ, int index,
 			 byte[] dest, int destOffset) throws ASN_Exception
    {
	// Unless special skips the lookup, data can be encoded only once a transformation has been
	// resolved. berEncodeUpdate makes the same check.
	if(dataPresent) {
	    if(((special & ASN1.UNLISTED_OID) == 0) && 
	       (transformation == null)) {
		throw new ASN_Exception("No OID for this transformation.");
	    }				
	}
	return super.derEncode(templ, index, dest, destOffset);
    }

    int berEncodeUpdate(ASN1Container[] templ, int index,
			byte[] dest, int destOffset) throws ASN_Exception
    {
	if(dataPresent) {
	    if(((special & ASN1.UNLISTED_OID) == 0) &&
	       (transformation == null)) {
		throw new ASN_Exception("No OID for this transformation.");
	    }
	}
	return super.berEncodeUpdate(templ, index, dest, destOffset);
    }	

    void setEntryEmpty() 
    {
	super.setEntryEmpty();
	// Cleared so that a reused container does not report the previous OID.
	transformation = null;
    }

    int berDecodeUpdate(ASN1Template templ, int index, byte[] data, 
			int offset, int len) throws ASN_Exception
    {
	int retVal = super.berDecodeUpdate(templ, index, data, offset, len);
	
	// Uses this.data, the bytes collected by the container, not the chunk passed in. The parameter
	// shadows the field, and decoding may span several chunks.
	if(((state & 0x2000000)!= 0) &&
	   ((special & ASN1.UNLISTED_OID) == 0)) {
	    /* We have all of the data so create the transformation. */
	    transformation = OIDList.getTrans(this.data, dataOffset, 
						  dataLen,algParam1, algParam2);
		
	}
	return retVal;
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
	if(cont instanceof OIDContainer){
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
	// The blank copy passes -1 for both lookup parameters, not this container's own values.
	return new OIDContainer(special, true, optionTag, null, 0, 0,
				-1, -1);
    }

}
