package com.rsa.asn1;

/**
 * Walks a list of ASN1Containers, encoding them one after another or
 * decoding into them, and holds the state of a decode given in chunks:
 * the current container and the bytes of its element read so far.
 */
public class ASN1Template
{
    /** The containers, in the order of their elements. */
    ASN1Container[] containers;

    /** The container being decoded. */
    int index;

    /** The bytes of the element being decoded, bufLen of them. */
    byte[] buf = new byte[64];
    int bufLen;

    /**
     * @param containers The containers to encode or decode into.
     */
    public ASN1Template(ASN1Container[] containers)
    {
	this.containers = containers;
    }

    /**
     * Returns the number of bytes the DER encoding takes.
     */
    public int derEncodeInit() throws ASN_Exception
    {
	return derEncode(null, 0);
    }

    /**
     * DER encodes the containers into dest from offset.
     * @return The number of bytes written (counted only when dest is null).
     * @exception ASN_Exception If a value is missing.
     */
    public int derEncode(byte[] dest, int offset) throws ASN_Exception
    {
	int start = offset;
	for(int i = 0; i < containers.length; i++) {
	    offset += containers[i].derEncode(containers, i, dest, offset);
	}
	return offset - start;
    }

    /**
     * Starts BER encoding.
     * @return The number of bytes the BER encoding takes.
     */
    public int berEncodeInit() throws ASN_Exception
    {
	return berEncodeUpdate(null, 0);
    }

    /**
     * BER encodes all of the containers into dest from offset.
     * @return The number of bytes written; with a null dest, the number
     * that would be written, to size the buffer.
     * @exception ASN_Exception If a value is missing.
     */
    public int berEncodeUpdate(byte[] dest, int offset) throws ASN_Exception
    {
	int start = offset;
	for(int i = 0; i < containers.length; i++) {
	    offset += containers[i].berEncodeUpdate(containers, i, dest, offset);
	}
	return offset - start;
    }

    /**
     * Finishes BER encoding.  berEncodeUpdate has written every element,
     * so nothing is left to write.
     * @return 0, the number of bytes written.
     */
    public int berEncodeFinal(byte[] dest, int offset) throws ASN_Exception
    {
	return 0;
    }

    /**
     * Starts decoding: every container is emptied, to be filled from its
     * element.
     */
    public void berDecodeInit() throws ASN_Exception
    {
	index = 0;
	bufLen = 0;
	for(int i = 0; i < containers.length; i++) {
	    containers[i].setEntryEmpty();
	    containers[i].state &= ~0x2000000;
	}
    }

    /**
     * Decodes len bytes from offset of data, which may be any part of the
     * encoding, continuing where the previous call stopped.
     * @return The offset after the bytes used: offset + len while more
     * elements are expected, else the end of the last element.
     * @exception ASN_Exception If the data is malformed.
     */
    public int berDecodeUpdate(byte[] data, int offset, int len)
	throws ASN_Exception
    {
	if(data == null || offset < 0 || len < 0 ||
	   offset > data.length - len) {
	    throw new ASN_Exception("Invalid input range.");
	}
	int end = offset + len;
	while(index < containers.length && offset < end) {
	    ASN1Container c = containers[index];
	    offset = c.berDecodeUpdate(this, index, data, offset, end - offset);
	    if((c.state & 0x2000000) == 0) {
		break;
	    }
	    index++;
	}
	return offset;
    }

    /**
     * Finishes decoding.  The containers not reached are absent, which only
     * OPTIONAL and DEFAULT ones may be.
     * @exception ASN_Exception If the data ended inside an element or
     * before a required one.
     */
    public void berDecodeFinal() throws ASN_Exception
    {
	for(; index < containers.length; index++) {
	    ASN1Container c = containers[index];
	    if((c.state & 0x1000000) != 0) {
		throw new ASN_Exception("Data ended inside element " + index + ".");
	    }
	    if((c.special & ASN1.OPT_MASK) == 0) {
		throw new ASN_Exception("Data ended before element " + index + ".");
	    }
	    c.setAbsent();
	}
    }

    /**
     * Adds len bytes from offset of data to the element being read.
     * @return The number of those bytes the element takes once it is
     * whole (then buf holds it in bufLen bytes), or -1 when it needs more.
     */
    int collect(byte[] data, int offset, int len) throws ASN_Exception
    {
	if(bufLen + len > buf.length) {
	    byte[] b = new byte[Math.max(2 * buf.length, bufLen + len)];
	    System.arraycopy(buf, 0, b, 0, bufLen);
	    java.util.Arrays.fill(buf, (byte)0);
	    buf = b;
	}
	System.arraycopy(data, offset, buf, bufLen, len);
	int before = bufLen;
	int end = ASN1Container.tlvEnd(buf, 0, bufLen + len);
	if(end < 0) {
	    bufLen += len;
	    return -1;
	}
	bufLen = end;
	return end - before;
    }
}
