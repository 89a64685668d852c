package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;

/**
 * Reads and writes AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER,
 * parameters ANY OPTIONAL }. The OID is the one OIDList keeps for the transformation name
 * ("DES/CBC"); the containers of com.rsa.asn1 encode and decode the elements, and the SEQUENCE
 * around them is written and read here.
 */
final class JA_AlgID {

    private static final byte[] NULL = { ASN1.NULL_TAG, 0x00 };

    private JA_AlgID() {
    }

    /**
     * The DER AlgorithmIdentifier of name; params is the DER of the parameters, null for NULL.
     */
    static byte[] derEncodeAlgID(String name, byte[] params) throws ASN_Exception {
	byte[] oid = ASN1.derEncode(new ASN1Container[] {
	    new OIDContainer(0, true, 0, name, -1, -1) });
	return sequence(oid, (params == null) ? NULL : params);
    }

    /**
     * DER encodes the containers, inside a SEQUENCE when asked.
     */
    static byte[] derEncode(ASN1Container[] elements, boolean inSequence)
	throws ASN_Exception {
	byte[] der = ASN1.derEncode(elements);
	return inSequence ? sequence(der, new byte[0]) : der;
    }

    static OctetStringContainer octets(byte[] data) {
	return new OctetStringContainer(0, true, 0, data, 0, (data == null) ? 0 : data.length);
    }

    static byte[] getOctets(ASN1Container octets) {
	byte[] b = new byte[octets.dataLen];
	System.arraycopy(octets.data, octets.dataOffset, b, 0, b.length);
	return b;
    }

    static byte[] sequence(byte[] a, byte[] b) {
	int len = a.length + b.length;
	int lenBytes = 0;
	for (int l = len; l > 0; l >>>= 8) {
	    lenBytes++;
	}
	int h = (len < 128) ? 2 : 2 + lenBytes;
	byte[] s = new byte[h + len];
	s[0] = ASN1.SEQUENCE_TAG;
	if (len < 128) {
	    s[1] = (byte)len;
	} else {
	    s[1] = (byte)(0x80 | lenBytes);
	    for (int i = 0; i < lenBytes; i++) {
		s[2 + i] = (byte)(len >>> (8 * (lenBytes - 1 - i)));
	    }
	}
	System.arraycopy(a, 0, s, h, a.length);
	System.arraycopy(b, 0, s, h + a.length, b.length);
	return s;
    }

    /**
     * Reads the AlgorithmIdentifier at offset and returns the transformation it names. When
     * paramOffset is given, paramOffset[0] gets the offset of the parameters, or -1 when there
     * are none or they are NULL.
     */
    static String berDecodeAlgID(byte[] ber, int offset, int[] paramOffset)
	throws ASN_Exception, JSAFE_Exception {
	int end = findNextOffset(ber, offset);
	int p = contentStart(ber, offset, ASN1.SEQUENCE_TAG);
	OIDContainer oid = new OIDContainer(0, true, 0, null, 0, 0, -1, -1);
	p = ASN1.berDecode(ber, p, new ASN1Container[] { oid });
	if (oid.transformation == null) {
	    throw new JSAFE_UnimplementedException("Unknown algorithm ID.");
	}
	if (paramOffset != null) {
	    boolean none = p >= end || ber[p] == 0 || ber[p] == ASN1.NULL_TAG;
	    paramOffset[0] = none ? -1 : p;
	}
	String t = oid.transformation;
	if (t.startsWith("PBE/")) {
	    return t + "/PKCS5PBE";
	}
	return (t.indexOf('/') < 0) ? t : t + "/PKCS5Padding";
    }

    /**
     * Decodes the elements at offset into the containers, which lie inside a SEQUENCE when
     * asked, and returns the offset after them.
     */
    static int berDecode(byte[] ber, int offset, ASN1Container[] elements,
			 boolean inSequence) throws ASN_Exception {
	if (inSequence) {
	    offset = contentStart(ber, offset, ASN1.SEQUENCE_TAG);
	}
	return ASN1.berDecode(ber, offset, elements);
    }

    /**
     * The offset just past the AlgorithmIdentifier at offset.
     */
    static int findNextOffset(byte[] ber, int offset) throws ASN_Exception, JSAFE_Exception {
	if (ber == null || offset < 0 || offset >= ber.length || ber[offset] != ASN1.SEQUENCE_TAG) {
	    throw new JSAFE_InputException("Not an algorithm ID.");
	}
	return skip(ber, offset);
    }

    /**
     * The offset just past the BER element (definite or indefinite length) at offset.
     */
    static int skip(byte[] ber, int offset) throws ASN_Exception {
	try {
	    int p = contentStart(ber, offset, -1);
	    int l = ber[offset + 1] & 0xff;
	    if (l != 0x80) {
		int len = (l < 0x80) ? l : 0;
		for (int i = offset + 2; i < p; i++) {
		    len = (len << 8) | (ber[i] & 0xff);
		}
		if (len < 0 || p + len > ber.length) {
		    throw new ASN_Exception("BER element overruns the data.");
		}
		return p + len;
	    }
	    while (ber[p] != 0 || ber[p + 1] != 0) {
		p = skip(ber, p);
	    }
	    return p + 2;
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new ASN_Exception("BER data ends too soon.");
	}
    }

    /**
     * The offset of the contents of the element at offset, which must have the given tag
     * unless tag is -1.
     */
    static int contentStart(byte[] ber, int offset, int tag) throws ASN_Exception {
	if (ber == null || offset < 0 || offset + 2 > ber.length
	    || (tag != -1 && (ber[offset] & 0xff) != tag)) {
	    throw new ASN_Exception("Not the expected BER element.");
	}
	int l = ber[offset + 1] & 0xff;
	if (l > 0x84) {
	    throw new ASN_Exception("BER length too long.");
	}
	return offset + 2 + ((l > 0x80) ? l & 0x7f : 0);
    }
}
