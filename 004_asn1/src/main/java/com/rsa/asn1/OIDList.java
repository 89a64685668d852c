package com.rsa.asn1;

/**
 * Maps the transformation names of the JSAFE library to the contents
 * octets of their object identifiers and back.  The names are matched
 * without regard to case:
 * <pre>
 *   DES/CBC           1.3.14.3.2.7
 *   DES/ECB           1.3.14.3.2.6
 *   3DES_EDE/CBC      1.2.840.113549.3.7
 *   RC2/CBC           1.2.840.113549.3.2
 *   RC4               1.2.840.113549.3.4
 *   PBE/MD5/DES/CBC   1.2.840.113549.1.5.3  (PKCS #5 pbeWithMD5AndDES-CBC)
 * </pre>
 * The two lookup parameters would pick among identifiers that share one
 * name; every name here has one identifier, so they do not change the
 * answer, and -1 (as a blank OIDContainer passes) is always fine.
 */
public class OIDList
{
    private static final String[] names = {
	"DES/CBC", "3DES_EDE/CBC", "RC2/CBC", "RC4", "PBE/MD5/DES/CBC", "DES/ECB"
    };

    private static final String[] oids = {
	"1.3.14.3.2.7", "1.2.840.113549.3.7", "1.2.840.113549.3.2",
	"1.2.840.113549.3.4", "1.2.840.113549.1.5.3", "1.3.14.3.2.6"
    };

    /**
     * Returns the contents octets (no tag or length) of the object
     * identifier of a transformation.
     * @param transformation The transformation name, such as "DES/CBC".
     * @param algParam1 First parameter for the OID lookup.
     * @param algParam2 Second parameter for the OID lookup.
     * @return The OID octets, or an empty array when the name is not
     * listed (the OIDContainer then finds no transformation and refuses to
     * encode).
     */
    public static byte[] getOID(String transformation, int algParam1,
				int algParam2)
    {
	for(int i = 0; i < names.length; i++) {
	    if(names[i].equalsIgnoreCase(transformation)) {
		return encode(oids[i]);
	    }
	}
	return new byte[0];
    }

    /**
     * Returns the transformation name of an object identifier.
     * @param data The buffer holding the OID contents octets.
     * @param offset Where they start.
     * @param len How many there are.
     * @param algParam1 First parameter for the OID lookup.
     * @param algParam2 Second parameter for the OID lookup.
     * @return The transformation name, or null when the OID is not listed.
     */
    public static String getTrans(byte[] data, int offset, int len,
				  int algParam1, int algParam2)
    {
	if(data == null || len <= 0) return null;
	for(int i = 0; i < oids.length; i++) {
	    byte[] oid = encode(oids[i]);
	    if(oid.length != len) continue;
	    int j = 0;
	    while(j < len && oid[j] == data[offset + j]) j++;
	    if(j == len) return names[i];
	}
	return null;
    }

    /**
     * Encodes a dotted OID as contents octets: 40 * first + second, then
     * each arc in base 128, high bit set on all but its last byte.
     */
    private static byte[] encode(String dotted)
    {
	String[] arcs = dotted.split("\\.");
	byte[] out = new byte[arcs.length * 5];
	int n = 0;
	for(int i = 1; i < arcs.length; i++) {
	    long arc = Long.parseLong(arcs[i]);
	    if(i == 1) arc += 40 * Long.parseLong(arcs[0]);
	    int k = 0;
	    while((arc >>> (7 * (k + 1))) != 0) k++;
	    for(; k >= 0; k--) {
		out[n++] = (byte)(((arc >>> (7 * k)) & 0x7F) | (k > 0 ? 0x80 : 0));
	    }
	}
	byte[] ret = new byte[n];
	System.arraycopy(out, 0, ret, 0, n);
	return ret;
    }
}
