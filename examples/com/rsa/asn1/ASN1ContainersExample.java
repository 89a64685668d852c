package com.rsa.asn1;

/**
 * Encodes an INTEGER, an OBJECT IDENTIFIER named by a transformation and an
 * OCTET STRING in DER, then decodes them one byte at a time into blank copies.
 */
public class ASN1ContainersExample
{
    public static void main(String[] args) throws ASN_Exception
    {
	ASN1Container[] list = {
	    new IntegerContainer(0, true, 0, -129),
	    new OIDContainer(0, true, 0, "3DES_EDE/CBC", -1, -1),
	    new OctetStringContainer(0, true, 0, "iv-bytes".getBytes(), 0, 8)
	};
	byte[] der = ASN1.derEncode(list);
	System.out.println("DER: " + java.util.HexFormat.ofDelimiter(" ").formatHex(der));

	ASN1Container[] blank = new ASN1Container[list.length];
	for(int i = 0; i < list.length; i++) {
	    blank[i] = list[i].getBlankCopy();
	}
	ASN1Template template = ASN1.berDecodeInit(blank);
	for(int i = 0; i < der.length; i++) {
	    ASN1.berDecodeUpdate(template, der, i, 1);
	}
	ASN1.berDecodeFinal(template);
	System.out.println("INTEGER " + ((IntegerContainer)blank[0]).getValueAsInt()
			   + ", OID " + ((OIDContainer)blank[1]).transformation
			   + ", OCTET STRING \"" + new String(blank[2].data, blank[2].dataOffset,
							     blank[2].dataLen) + "\"");
    }
}
