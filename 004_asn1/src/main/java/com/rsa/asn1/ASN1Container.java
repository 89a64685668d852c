package com.rsa.asn1;

/**
 * The base of the ASN.1 containers.  A container holds one element of a
 * structure: its flags (<code>special</code>, see ASN1), the tag used with
 * the tagging class bits, and the contents octets of its value in
 * <code>data</code> from <code>dataOffset</code> for <code>dataLen</code>
 * bytes.  ASN1Template walks a list of containers, encoding or decoding
 * them one after another.
 * <p>
 * The state bits: 0x20000 the value is set, 0x1000000 decoding is part-way
 * through this element, 0x2000000 decoding of this element is done.
 * <p>
 * Identifiers: with no class bits in special the universal tag of the
 * type is used (containerType >> 8).  With a class (ASN1.CONTEXT_IMPLICIT
 * and the others) the tag is optionTag (0 to 30): implicit replaces the
 * universal identifier, explicit wraps the universal element in a
 * constructed one.  A container whose special holds the indefinite length
 * bit (0x4000000, which every OCTET STRING carries) is BER encoded in the
 * constructed, indefinite length form, and accepts the constructed
 * (segmented) forms when decoding; DER is always definite and primitive.
 */
public abstract class ASN1Container
{
    /** The flags of ASN1: modifiers, tagging, OID handling. */
    protected int special;

    /**
     * true when the element is there.  After decoding, false tells that an
     * OPTIONAL or DEFAULT element was absent.
     */
    public boolean dataPresent;

    /** The tag number used with the tagging class bits of special. */
    protected int optionTag;

    /** The type flag of ASN1, such as ASN1.INTEGER. */
    protected int containerType;

    /** The buffer holding the contents octets of the value. */
    public byte[] data;

    /** Where the contents octets start in data. */
    public int dataOffset;

    /** The number of contents octets. */
    public int dataLen;

    /** The state bits, see above. */
    protected int state;

    /** true when data is a buffer this container made, and may clear. */
    protected boolean createBuffer;

    /**
     * @param special The flags of ASN1 for this element.
     * @param dataPresent Whether the element is present.
     * @param optionalTag The tag used with the tagging class bits.
     * @param containerType The type flag, such as ASN1.INTEGER.
     */
    protected ASN1Container(int special, boolean dataPresent,
			    int optionalTag, int containerType)
    {
	this.special = special;
	this.dataPresent = dataPresent;
	this.optionTag = optionalTag;
	this.containerType = containerType;
    }

    /**
     * Check whether the type of this container and cont are the same.
     */
    public abstract boolean sameType(ASN1Container cont);

    /**
     * Gets a blank version of this container entry to decode into.
     */
    public abstract ASN1Container getBlankCopy();

    /**
     * Zeroes the buffer this container holds its value in.
     */
    protected void clearSensitiveData()
    {
	if(data != null) {
	    java.util.Arrays.fill(data, (byte)0);
	}
    }

    /**
     * Sets this container to an entry without a value.
     */
    void setEntryEmpty()
    {
	if(createBuffer) {
	    clearSensitiveData();
	}
	data = null;
	dataOffset = 0;
	dataLen = 0;
	createBuffer = false;
	state &= ~(0x20000 | 0x1000000);
    }

    /**
     * Add more data to this container, appended to the value it holds.
     * This method is called when decoding BER data that has been
     * segmented, meaning that this element spans at least 2 chunks of data.
     * @param newData The new data buffer.
     * @param dataStart The offset to start using at in the buffer.
     * @param dataLength The length of this data.
     * @param handleZero Used by IntegerContainer, not here.
     * @param isFinal Is this the last chunk?  Then the value is set;
     * before it the container is part-way.
     * @exception ASN_Exception If the range lies outside newData.
     */
    public void addData(byte newData[], int dataStart, int dataLength,
			boolean handleZero, boolean isFinal)
	throws ASN_Exception
    {
	if(dataLength < 0 || (dataLength > 0 && (newData == null ||
	   dataStart < 0 || dataStart > newData.length - dataLength))) {
	    throw new ASN_Exception("Invalid data range.");
	}
	int oldLen = (data == null) ? 0 : dataLen;
	byte[] buf = new byte[oldLen + dataLength];
	if(oldLen > 0) {
	    System.arraycopy(data, dataOffset, buf, 0, oldLen);
	}
	if(dataLength > 0) {
	    System.arraycopy(newData, dataStart, buf, oldLen, dataLength);
	}
	if(createBuffer) {
	    clearSensitiveData();
	}
	data = buf;
	dataOffset = 0;
	dataLen = buf.length;
	createBuffer = true;
	if(isFinal) {
	    state = (state & ~0x1000000) | 0x20000;
	} else {
	    state |= 0x1000000;
	}
    }

    /**
     * Handles an element that has no value: returns the number of bytes
     * its absent form takes, writing them at offset when encode is true.
     * Here the absent form is empty, allowed only for OPTIONAL, DEFAULT
     * and choice elements.  When decoding, a non-empty absent form is
     * consumed where the element would stand.
     */
    protected int dataNotPresent(boolean encode, byte[] dest, int offset)
	throws ASN_Exception
    {
	if((special & ASN1.OPT_MASK) != 0) {
	    return 0;
	}
	throw new ASN_Exception("No value for a required element.");
    }

    /**
     * DER encodes this element at destOffset of dest, or only counts its
     * bytes when dest is null.
     * @param templ The list being encoded.
     * @param index The index of this container in templ.
     * @return The number of bytes.
     */
    int derEncode(ASN1Container[] templ, int index,
		  byte[] dest, int destOffset) throws ASN_Exception
    {
	return encode(false, dest, destOffset);
    }

    /**
     * BER encodes this element, as derEncode but in the indefinite length
     * form where special asks for it.
     */
    int berEncodeUpdate(ASN1Container[] templ, int index,
			byte[] dest, int destOffset) throws ASN_Exception
    {
	return encode((special & ASN1.INDEFINITE_LENGTH) != 0, dest, destOffset);
    }

    private int encode(boolean indefinite, byte[] dest, int offset)
	throws ASN_Exception
    {
	if(!dataPresent || (state & 0x20000) == 0) {
	    return dataNotPresent(dest != null, dest, offset);
	}
	int id = containerType >> ASN1.TYPE_SHIFT;
	if((special & 0xC00000) != 0) {
	    if(!explicit()) {
		id = tagId();
	    } else {
		int n = header(dest, offset, tagId() | 0x20,
			       tlv(id, indefinite, null, 0));
		return n + tlv(id, indefinite, dest, offset + n);
	    }
	}
	return tlv(id, indefinite, dest, offset);
    }

    /**
     * Writes the value as one element with identifier id: primitive and
     * definite, or constructed and indefinite holding the contents as one
     * segment (none when empty) and the end-of-contents octets.
     */
    private int tlv(int id, boolean indefinite, byte[] dest, int offset)
    {
	if(!indefinite) {
	    int n = header(dest, offset, id, dataLen);
	    if(dest != null) {
		System.arraycopy(data, dataOffset, dest, offset + n, dataLen);
	    }
	    return n + dataLen;
	}
	int n = header(dest, offset, id | 0x20, -1);
	if(dataLen > 0) {
	    n += tlv(containerType >> ASN1.TYPE_SHIFT, false, dest, offset + n);
	}
	if(dest != null) {
	    dest[offset + n] = 0;
	    dest[offset + n + 1] = 0;
	}
	return n + 2;
    }

    /**
     * Writes an identifier octet and the shortest length octets (0x80 for
     * a negative len, the indefinite form); counts only when dest is null.
     */
    private static int header(byte[] dest, int offset, int id, int len)
    {
	int lenBytes = 0;
	for(int l = len; l > 0; l >>>= 8) {
	    lenBytes++;
	}
	if(dest != null) {
	    dest[offset] = (byte)id;
	    if(len < 0) {
		dest[offset + 1] = (byte)0x80;
	    } else if(len < 128) {
		dest[offset + 1] = (byte)len;
	    } else {
		dest[offset + 1] = (byte)(0x80 | lenBytes);
		for(int i = 0; i < lenBytes; i++) {
		    dest[offset + 2 + i] =
			(byte)(len >>> (8 * (lenBytes - 1 - i)));
		}
	    }
	}
	return (len < 128) ? 2 : 2 + lenBytes;
    }

    private boolean explicit()
    {
	return (special & 0xC00000) != 0 && (special & ASN1.EXPLICIT) != 0;
    }

    /** The identifier octet of the tag: class bits and optionTag. */
    private int tagId() throws ASN_Exception
    {
	if(optionTag < 0 || optionTag > 30) {
	    throw new ASN_Exception("Tag " + optionTag + " out of range.");
	}
	return ((special & 0xC00000) >> ASN1.PLICIT_SHIFT) | optionTag;
    }

    /**
     * Whether id is the identifier of this element itself (not the
     * explicit wrapper): primitive, or constructed where special allows.
     */
    private boolean isOwnId(int id) throws ASN_Exception
    {
	int own = ((special & 0xC00000) != 0 && !explicit()) ? tagId()
	    : (containerType >> ASN1.TYPE_SHIFT);
	return id == own ||
	    ((special & ASN1.INDEFINITE_LENGTH) != 0 && id == (own | 0x20));
    }

    /** Whether the element in the input starts with identifier id. */
    private boolean startsWith(int id) throws ASN_Exception
    {
	return explicit() ? id == (tagId() | 0x20) : isOwnId(id);
    }

    /**
     * Decodes this element from len bytes at offset of in, which may be a
     * part of it only; the template keeps the bytes until the element is
     * whole.  An OPTIONAL or DEFAULT element whose identifier is not next
     * is absent: it takes no bytes, or its absent form (dataNotPresent).
     * @param templ The template holding the decode state.
     * @param index The index of this container in the template.
     * @return The offset after the bytes used; the state holds 0x2000000
     * once this element is done.
     */
    int berDecodeUpdate(ASN1Template templ, int index, byte[] in,
			int offset, int len) throws ASN_Exception
    {
	if(len <= 0) {
	    return offset;
	}
	if((state & 0x1000000) == 0) {
	    if(!startsWith(in[offset] & 0xFF)) {
		if((special & ASN1.OPT_MASK) == 0) {
		    throw new ASN_Exception("Unexpected tag " + (in[offset] & 0xFF)
					    + " for element " + index + ".");
		}
		byte[] form = absentForm();
		if(form.length == 0 || form[0] != in[offset]) {
		    setAbsent();
		    return offset;
		}
	    }
	    setEntryEmpty();
	    state |= 0x1000000;
	    templ.bufLen = 0;
	}
	int used = templ.collect(in, offset, len);
	if(used < 0) {
	    return offset + len;
	}
	byte[] b = templ.buf;
	int end = templ.bufLen;
	templ.bufLen = 0;
	if(!startsWith(b[0] & 0xFF)) {
	    if(!java.util.Arrays.equals(absentForm(),
					java.util.Arrays.copyOf(b, end))) {
		throw new ASN_Exception("Unexpected element " + index + ".");
	    }
	    setAbsent();
	    return offset + used;
	}
	int p = 0;
	if(explicit()) {
	    p = contentStart(b, 0);
	    int innerEnd = (b[1] == (byte)0x80) ? end - 2 : end;
	    if(p >= innerEnd || !isOwnId(b[p] & 0xFF) ||
	       tlvEnd(b, p, innerEnd) != innerEnd) {
		throw new ASN_Exception("Bad explicit tagging, element "
					+ index + ".");
	    }
	}
	addContents(b, p, end);
	addData(b, 0, 0, false, true);
	if(containerType == ASN1.INTEGER && dataLen == 0) {
	    throw new ASN_Exception("INTEGER not allowed to have length 0.");
	}
	dataPresent = true;
	state |= 0x2000000;
	return offset + used;
    }

    private byte[] absentForm() throws ASN_Exception
    {
	byte[] form = new byte[dataNotPresent(false, null, 0)];
	dataNotPresent(true, form, 0);
	return form;
    }

    /** Marks this element absent and done. */
    void setAbsent()
    {
	setEntryEmpty();
	dataPresent = false;
	state |= 0x2000000;
    }

    /**
     * Adds the contents of the element at p to the value, walking the
     * segments of a constructed string.
     * @return The offset after the element.
     */
    private int addContents(byte[] b, int p, int limit) throws ASN_Exception
    {
	int e = tlvEnd(b, p, limit);
	if(e < 0) {
	    throw new ASN_Exception("Element overruns its container.");
	}
	int s = contentStart(b, p);
	if((b[p] & 0x20) == 0) {
	    addData(b, s, e - s, false, false);
	    return e;
	}
	int c = (b[p + 1] == (byte)0x80) ? e - 2 : e;
	while(s < c) {
	    if((b[s] & 0xDF) != (containerType >> ASN1.TYPE_SHIFT)) {
		throw new ASN_Exception("Bad segment in a constructed string.");
	    }
	    s = addContents(b, s, c);
	}
	return e;
    }

    private static int contentStart(byte[] b, int p)
    {
	int l = b[p + 1] & 0xFF;
	return p + 2 + (l > 0x80 ? l & 0x7F : 0);
    }

    /**
     * Finds the end of the element that starts at p, looking no further
     * than end.
     * @return The offset after the element, or -1 when more bytes are
     * needed.
     * @exception ASN_Exception If the identifier or length is malformed.
     */
    static int tlvEnd(byte[] b, int p, int end) throws ASN_Exception
    {
	if(end - p < 2) {
	    return -1;
	}
	int id = b[p] & 0xFF;
	if((id & 0x1F) == 0x1F) {
	    throw new ASN_Exception("High tag numbers are not supported.");
	}
	int l = b[p + 1] & 0xFF;
	p += 2;
	if(l == 0x80) {
	    if((id & 0x20) == 0) {
		throw new ASN_Exception("Indefinite length on a primitive.");
	    }
	    while(true) {
		if(end - p < 2) {
		    return -1;
		}
		if(b[p] == 0 && b[p + 1] == 0) {
		    return p + 2;
		}
		p = tlvEnd(b, p, end);
		if(p < 0) {
		    return -1;
		}
	    }
	}
	int len = l;
	if(l > 0x80) {
	    int n = l & 0x7F;
	    if(n > 4) {
		throw new ASN_Exception("Length too long.");
	    }
	    if(end - p < n) {
		return -1;
	    }
	    for(len = 0; n > 0; n--) {
		len = (len << 8) | (b[p++] & 0xFF);
	    }
	    if(len < 0) {
		throw new ASN_Exception("Length too long.");
	    }
	}
	return (end - p < len) ? -1 : p + len;
    }
}
