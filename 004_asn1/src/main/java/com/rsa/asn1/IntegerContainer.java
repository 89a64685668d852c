package com.rsa.asn1;

/**
 * This class implements the INTEGER Tag.  
 * Integers can be represented as integers or arbitrary length values.
 * Additional methods are available to return this INTEGER value as an int.
 */
public class IntegerContainer extends ASN1Container
{

    /** 
     * Constructor given an int.
     * @param special A special value that describes the optionality 
     * and any default values for this entry.
     * @param dataPresent This field should be set to 
     * <code>true</code>. 
     * @param optionalTag The value of the optional tag.
     * @param val The int representation of the value.
     */
    public IntegerContainer(int special, boolean dataPresent, 
			    int optionalTag, int val)
    {
	// convertInt stores four bytes and then setData trims them to the shortest two's complement
	// form.
	super(special, dataPresent, optionalTag, ASN1.INTEGER);
	convertInt(val);
    }

    /**
     * Constructor given an <code>byte[]</code>. 
     * @param special A special value that describes the optionality 
     * and any default values for this entry.
     * @param dataPresent This field should be set to 
     * <code>true</code>. 
     * @param optionalTag The value of the optional tag. 
     * @param data The buffer which holds the BER/DER encoded data.
     * @param dataOffset Where data starts within the buffer.
     * @param dataLen The length of data.
     * @param positive Does the data represent a positive integer?
     */
    public IntegerContainer(int special, boolean dataPresent, 
			    int optionalTag, byte[] data, int dataOffset, 
			    int dataLen, boolean positive)
    {
	super(special, dataPresent, optionalTag, ASN1.INTEGER);

	// dataLen is kept even when data is null, as in a blank copy.
	this.dataLen = dataLen;
	if(data == null) return;

	this.data = data;
	this.dataOffset = dataOffset;
	// When positive, leading zeros are stripped and a zero byte is added if the high bit is set.
	// Otherwise a magnitude is turned into two's complement, unless the first byte is already
	// negative.
	setData(positive);
	state |= 0x20000;
    }

    protected IntegerContainer(int special, boolean dataPresent, 
			    int optionalTag, int val, int containerType)
    {
	super(special, dataPresent, optionalTag, containerType);
	convertInt(val);
    }

    /**
     * Returns the value of the Integer as a Java <code>int</code>. 
     * Calling this method when the data field is greater than 4
     * bytes long will result in an exception being thrown.
     * @return The value of the Integer as a Java int.
     * @exception ASN_Exception If the data length
     * is greater than 4 bytes.
     */
    public int getValueAsInt() throws ASN_Exception
    {
	// This is checked after trimming. 2^31 is held as 00 80 00 00 00 and is rejected, while -2^31
	// fits in 80 00 00 00.
	if(dataLen > 4) {
	    throw new ASN_Exception("Cannot represent integer in 32 bits.");
	}

	/* start with the sign extension of the first byte */
	int retVal = data[dataOffset] < 0 ? -1 : 0;
	int offset = dataOffset;

	for(int i = 0; i < dataLen; i++, offset++){
	    // With fewer than 4 bytes, the sign fill stays in the high bits, so the single byte 80
	    // gives -128. With 4 bytes it is shifted out.
	    retVal = (retVal << 8) | (data[offset] & 0xFF);
	}
	
	return retVal;
    }
    
    /**
     * Add more data to this container.
     * This method is called when decoding BER data that has been
     * segmented, meaning that this element spans at least 2 chunks of data.
     * @param newData The new data buffer.
     * @param dataStart The offset to start using at in the buffer.
     * @param dataLength The length of this data.
     * @param handleZero Should the leading zero byte be handled
     * (i.e. check the high bit, discard the leading zero if there)?
     * @param isFinal Is this the last chunk in the segmented data?
     * @exception ASN_Exception If there is an error.
     */
    public void addData(byte newData[], int dataStart, int dataLength, 
			boolean handleZero, boolean isFinal) throws ASN_Exception
    {
	super.addData(newData, dataStart, dataLength, handleZero, isFinal);

	// This overload always treats the value as positive. Without handleZero the bytes stay as
	// appended.
	if(!handleZero) return;
	setData(true);
    }

    /**
     * Add more data to this container, handling the data as a positive
     * or negative number.
     * @param newData The new data buffer.
     * @param dataStart The offset to start using at in the buffer.
     * @param dataLength The length of this data.
     * @param positive Does the data represent a positive integer?
     * @param handleZero Should the leading bytes be handled?
     * @param isFinal Is this the last chunk in the segmented data?
     * @exception ASN_Exception If there is an error.
     */
    public void addData(byte newData[], int dataStart, int dataLength, 
			boolean positive, boolean handleZero, boolean isFinal) 
	throws ASN_Exception
    {
	super.addData(newData, dataStart, dataLength, handleZero, isFinal);

	if(!handleZero) return;
	setData(positive);
    }


    /**
     * A utility function for setting data in this container.
     * @param intValue the int value
     */
    protected void convertInt(int intValue)
    {
	data = new byte[4];

	// Big-endian two's complement, so a negative int already has a negative first byte.
	data[0] = (byte)(intValue >>> 24 & 0xFF);
	data[1] = (byte)(intValue >>> 16 & 0xFF);
	data[2] = (byte)(intValue >>> 8 & 0xFF);
	data[3] = (byte)(intValue & 0xFF);

	dataOffset = 0;
	dataLen = 4;
	// Marks the buffer as allocated here, so setData clears it before replacing it.
	createBuffer = true;
	// For example, 128 ends as 00 80 and -1 ends as FF.
	setData(intValue >= 0);
	state |= 0x20000;
    }


    protected int dataNotPresent(boolean encode, byte[] dest, int offset) 
	throws ASN_Exception
    {
	// With this flag and the NULL tag as optional tag, an absent value is written as the two
	// bytes 05 00, an ASN.1 NULL. The length 2 is returned even when encode is false, so callers
	// can size the output first.
	if(((special & ASN1.OPTIONAL) != 0) && (optionTag == ASN1.NULL_TAG)) {
	    if(encode) {
		dest[offset] = ASN1.NULL_TAG;
		dest[offset+1] = 0x00;     // Set NULL length to 0.
	    }
	    return 2;	    
	}

	// Any of these bits lets the INTEGER be left out with no bytes. Otherwise an empty INTEGER is
	// an error.
	if((special & ASN1.OPT_MASK) != 0) {
	    return 0;
	}

	throw new ASN_Exception("INTEGER not allowed to have length 0.");

    }

    /**
     * Handles the data if the integer is a positive or negative number.
     * @param isPositive is the number positive (2's Complement)
     */
    void setData(boolean isPositive)
    {
	byte retData[];
	int carry;
	int i;

	if(isPositive) {
	    /* Drop leading zero bytes that are not needed, but keep
	     * one where the following byte has its high bit set.
	     */
	    for(i = dataOffset + dataLen;
		dataOffset < i - 1;) {

		// At least one byte is always kept: 00 00 00 05 becomes 05, and 00 00 becomes 00.
		if((data[dataOffset] != 0) || 
		   (data[dataOffset+1] < 0)) {
		    break;
		}
		dataLen--;
		dataOffset++;
	    }

	    /* Check to make sure that if the high bit is set for the data
	       that we need to add a leading zero byte so that it will 
	       not be interpreted as a negative number.
	    */
	    if(data[dataOffset] < 0) {
		retData = new byte[dataLen+1];
		System.arraycopy(data,dataOffset,retData,1,dataLen);
		if(createBuffer) {
		    // The old buffer is cleared only when this container allocated it.
		    clearSensitiveData();
		}
		data = retData;
		dataOffset = 0;
		dataLen++;
		createBuffer = true;
	    } 

	} else {
	    /* Negative. */
	    if(data[dataOffset] >= 0) {
		/* The data holds the magnitude, convert to 2s complement. */
		/* invert all bits, then add 1 */
		retData = new byte[dataLen];
		// carry is the +1 and stays 1 while result bytes come out zero. dataOffset
		// walks back from the last byte. For example, magnitude 01 00 gives FE FF plus 1 = FF 00,
		// which is -256.
		for(carry = 1,
			dataOffset += dataLen-1,
			i = dataLen - 1;
		    i >= 0;
		    i--,
			dataOffset--){

		    retData[i] = (byte)((~data[dataOffset]) + carry);

		    if(retData[i] != 0){
			carry = 0;
		    }
		}

		// A carry left over means every byte was zero. dataOffset stopped one before the start,
		// and the increment brings it back to a zero byte.
		if(carry == 1) {
		    /* The value was zero, keep a single zero byte. */
		    dataOffset++;
		    dataLen = 1;
		    for(i = 0; i < retData.length; i++){
			retData[i] = 0;
		    }
		    return;
		}
   
		if(createBuffer) {
		    clearSensitiveData();
		}
		data = retData;
		// Reset because the loop moved dataOffset to before the start.
		dataOffset = 0;
		createBuffer = true;
	    }
		
	    /* Drop leading 0xff bytes that are not needed, but only
	       where the following byte has its high bit set. That is:
	       (11111111 11111000) should be (11111000)
	    */
	    for(i = dataOffset + dataLen - 1;
		dataOffset < i;) {

		if((data[dataOffset] != (byte)0xFF) ||
		   (data[dataOffset+1] >= 0)) {
		    break;
		}
		// At least one byte is kept here too, so FF FF becomes FF.
		dataLen--;
		dataOffset++;
	    }
	}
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
	if(cont instanceof IntegerContainer){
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
	// The blank copy has no data and length 0.
	return new IntegerContainer(special, true, optionTag,
				    null, 0, 0, true);
    }


}
