/*
 * Checks that lists of ASN1Container values leave ASN1's DER and BER encoders as exact bytes and
 * come back through its decoders unchanged. Most decoding runs twice through decode: once in a
 * single berDecode call, and once a byte at a time through berDecodeInit, berDecodeUpdate and
 * berDecodeFinal. Both paths must therefore fill the same containers. Values are read back from
 * blank copies, so they come from the input and not from the prototypes, and fails requires both
 * paths to throw ASN_Exception.
 */
package com.rsa.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class ASN1ContainerTest
{
    static byte[] hex(String s)
    {
	return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    static byte[] octets(ASN1Container c)
    {
	return Arrays.copyOfRange(c.data, c.dataOffset, c.dataOffset + c.dataLen);
    }

    /** Decodes into blank copies of proto, whole (chunk 0) or in chunks. */
    static ASN1Container[] decode(ASN1Container[] proto, byte[] in, int chunk)
	throws ASN_Exception
    {
	ASN1Container[] d = new ASN1Container[proto.length];
	for(int i = 0; i < d.length; i++) {
	    d[i] = proto[i].getBlankCopy();
	}
	if(chunk == 0) {
	    assertEquals(in.length, ASN1.berDecode(in, 0, d));
	    return d;
	}
	ASN1Template t = ASN1.berDecodeInit(d);
	int off = 0;
	for(int i = 0; i < in.length; i += chunk) {
	    // Each call gets the next min(chunk, remaining) bytes and returns an offset into in, so
	    // after the last piece it must equal in.length, which is checked once final has run.
	    off = ASN1.berDecodeUpdate(t, in, i, Math.min(chunk, in.length - i));
	}
	ASN1.berDecodeFinal(t);
	assertEquals(in.length, off);
	return d;
    }

    @Test
    void derEncodesByHandAndDecodesWholeAndByteByByte() throws Exception
    {
	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	cal.clear();
	// clear() leaves no field from the current time, so the set fields and the 600 ms make up the
	// whole instant.
	cal.set(2024, 0, 2, 3, 4, 5);
	cal.set(Calendar.MILLISECOND, 600);
	Date time = cal.getTime();
	byte[] big = hex("80 00 00 00 00 00 00 00");
	byte[] longOctets = new byte[300];
	for(int i = 0; i < longOctets.length; i++) longOctets[i] = (byte)i;
	// -129 is FF 7F in two's complement and zero is a single 00 octet. A last argument of true
	// keeps big non-negative, so a 00 goes in front of its top bit. False makes 01 00 00 00 00
	// negative, which gives FF 00 00 00 00.
	ASN1Container[] list = {
	    new IntegerContainer(0, true, 0, -129),
	    new IntegerContainer(0, true, 0, 0),
	    new IntegerContainer(0, true, 0, big, 0, big.length, true),
	    new IntegerContainer(0, true, 0, hex("01 00 00 00 00"), 0, 5, false),
	    new OctetStringContainer(0, true, 0, new byte[0], 0, 0),
	    new OctetStringContainer(0, true, 0, longOctets, 0, 300),
	    new OIDContainer(0, true, 0, "RC4", -1, -1),
	    new GenTimeContainer(0, true, 0, time)
	};
	byte[] der = ASN1.derEncode(list);
	// Ends with the header of the 300-byte string, whose length takes the long form 82 01 2C: two
	// octets for 0x012C.
	String head = "02 02 FF 7F  02 01 00  02 09 00 80 00 00 00 00 00 00 00"
	    + "  02 05 FF 00 00 00 00  04 00  04 82 01 2C";
	// GeneralizedTime tag 18 holds 0x11 = 17 characters: fourteen digits, .6 for the 600 ms, and
	// Z.
	String tail = "06 08 2A 86 48 86 F7 0D 03 04"
	    + "  18 11 32 30 32 34 30 31 30 32 30 33 30 34 30 35 2E 36 5A";
	byte[] expect = new byte[der.length];
	System.arraycopy(hex(head), 0, expect, 0, hex(head).length);
	System.arraycopy(longOctets, 0, expect, hex(head).length, 300);
	System.arraycopy(hex(tail), 0, expect, hex(head).length + 300, hex(tail).length);
	assertArrayEquals(expect, der);
	byte[] buf = new byte[der.length + 3];
	assertEquals(der.length, ASN1.derEncode(list, buf, 3));
	assertArrayEquals(der, Arrays.copyOfRange(buf, 3, buf.length));

	for(int chunk : new int[] {0, 1}) {
	    ASN1Container[] d = decode(list, der, chunk);
	    assertEquals(-129, ((IntegerContainer)d[0]).getValueAsInt());
	    assertEquals(0, ((IntegerContainer)d[1]).getValueAsInt());
	    assertArrayEquals(hex("00 80 00 00 00 00 00 00 00"), octets(d[2]));
	    assertArrayEquals(hex("FF 00 00 00 00"), octets(d[3]));
	    assertEquals(0, d[4].dataLen);
	    assertArrayEquals(longOctets, octets(d[5]));
	    assertEquals("RC4", ((OIDContainer)d[6]).transformation);
	    assertEquals(time, ((GenTimeContainer)d[7]).theTime);
	}
    }

    @Test
    void genTimeWithSeveralFractionDigitsAndZIsUtc() throws Exception
    {
	byte[] in = hex("18 12 " + HexFormat.of().formatHex("20240102030405.67Z".getBytes("US-ASCII")));
	TimeZone zone = TimeZone.getDefault();
	// A default zone other than GMT shows that the trailing Z is read as UTC whatever the zone is;
	// finally puts the old zone back.
	TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
	try {
	    for(int chunk : new int[] {0, 1}) {
		ASN1Container[] d = decode(new ASN1Container[] {new GenTimeContainer(0, true, 0, null)}, in, chunk);
		// tenths are kept
		assertEquals(Instant.parse("2024-01-02T03:04:05.600Z"), ((GenTimeContainer)d[0]).theTime.toInstant());
	    }
	} finally {
	    TimeZone.setDefault(zone);
	}
    }

    @Test
    void berEncodesOctetStringsIndefiniteAndDecodesBack() throws Exception
    {
	ASN1Container[] list = {
	    new OctetStringContainer(0, true, 0, "abc".getBytes(), 0, 3),
	    new OIDContainer(0, true, 0, "DES/CBC", 0, 0)
	};
	ASN1Template t = ASN1.berEncodeInit(list);
	// With a null output the call returns the size it needs, and that size is used for the buffer
	// of the second call.
	byte[] ber = new byte[ASN1.berEncodeUpdate(t, null, 0)];
	assertEquals(ber.length, ASN1.berEncodeUpdate(t, ber, 0));
	assertEquals(0, ASN1.berEncodeFinal(t, ber, ber.length));
	// The octet string comes out constructed (24) with indefinite length 80, one primitive segment
	// 04 03 and end-of-contents 00 00; the OID stays definite.
	assertArrayEquals(hex("24 80 04 03 61 62 63 00 00  06 05 2B 0E 03 02 07"), ber);
	ASN1Container[] d = decode(list, ber, 1);
	assertArrayEquals("abc".getBytes(), octets(d[0]));
	assertEquals("DES/CBC", ((OIDContainer)d[1]).transformation);
    }

    @Test
    void decodesSegmentedOctetStringsAndStopsAfterTheList() throws Exception
    {
	// Indefinite, holding a primitive segment and a definite constructed one.
	byte[] in = hex("24 80 04 02 01 02 24 04 04 02 03 04 00 00  02 01 07  FF");
	ASN1Container[] list = {
	    new OctetStringContainer(0, true, 0, null, 0, 0),
	    new IntegerContainer(0, true, 0, 0)
	};
	// A manual loop is used because decode requires the whole input to be taken, and here the
	// trailing FF must be left.
	ASN1Container[] d = new ASN1Container[list.length];
	for(int i = 0; i < d.length; i++) d[i] = list[i].getBlankCopy();
	ASN1Template t = ASN1.berDecodeInit(d);
	int off = 0;
	// Goes on only while every byte fed so far was taken; when the offset falls behind the next
	// index the decoder has stopped, which the FF causes.
	for(int i = 0; off == i && i < in.length; i++) {
	    off = ASN1.berDecodeUpdate(t, in, i, 1);
	}
	ASN1.berDecodeFinal(t);
	assertEquals(in.length - 1, off);
	assertArrayEquals(hex("01 02 03 04"), octets(d[0]));
	assertEquals(7, ((IntegerContainer)d[1]).getValueAsInt());
	assertEquals(in.length - 1, ASN1.berDecode(in, 0, list));
    }

    @Test
    void taggedOptionalAndNullFormElements() throws Exception
    {
	// Traced against the expected bytes: the absent OPTIONAL with 5 as third argument writes 05
	// 00, while the one with 0 writes nothing. Explicit [0] wraps 02 01 02 in A0 03, the absent
	// DEFAULT writes nothing, and implicit [1] turns tag 04 into 81.
	ASN1Container[] list = {
	    new IntegerContainer(ASN1.OPTIONAL, false, 5, 9),
	    new IntegerContainer(ASN1.CONTEXT_EXPLICIT, true, 0, 2),
	    new IntegerContainer(ASN1.DEFAULT | ASN1.CONTEXT_IMPLICIT, false, 2, 3),
	    new OctetStringContainer(ASN1.CONTEXT_IMPLICIT, true, 1, "x".getBytes(), 0, 1),
	    new IntegerContainer(ASN1.OPTIONAL, false, 0, 4)
	};
	byte[] der = ASN1.derEncode(list);
	assertArrayEquals(hex("05 00  A0 03 02 01 02  81 01 78"), der);
	for(int chunk : new int[] {0, 1}) {
	    ASN1Container[] d = decode(list, der, chunk);
	    assertFalse(d[0].dataPresent);
	    assertEquals(2, ((IntegerContainer)d[1]).getValueAsInt());
	    assertFalse(d[2].dataPresent);
	    assertArrayEquals("x".getBytes(), octets(d[3]));
	    assertFalse(d[4].dataPresent);
	}
	// The value in place of the NULL form, and a segmented implicit string.
	ASN1Container[] d = decode(list, hex("02 01 09  A0 03 02 01 02  82 01 03  A1 80 04 01 78 00 00  02 01 04"), 1);
	assertEquals(9, ((IntegerContainer)d[0]).getValueAsInt());
	assertEquals(3, ((IntegerContainer)d[2]).getValueAsInt());
	assertArrayEquals("x".getBytes(), octets(d[3]));
	assertEquals(4, ((IntegerContainer)d[4]).getValueAsInt());
    }

    static void fails(ASN1Container[] list, String in)
    {
	assertThrows(ASN_Exception.class, () -> decode(list, hex(in), 1));
	assertThrows(ASN_Exception.class, () -> decode(list, hex(in), 0));
    }

    @Test
    void errorPathsThrow()
    {
	IntegerContainer i = new IntegerContainer(0, true, 0, 1);
	OctetStringContainer o = new OctetStringContainer(0, true, 0, null, 0, 0);
	ASN1Container[] ints = {i, i};
	assertThrows(ASN_Exception.class, () -> ASN1.derEncode(new ASN1Container[] {i.getBlankCopy()}));
	assertThrows(ASN_Exception.class,
		     () -> ASN1.derEncode(new ASN1Container[] {new OIDContainer(0, true, 0, "NO/SUCH", 0, 0)}));
	fails(ints, "02 01 01 02 01");          // short
	fails(ints, "02 01 01");                // second element missing
	fails(ints, "02 01 01 04 01 01");       // wrong tag
	fails(ints, "02 85 01 00 00 00 00 01"); // length octets too long
	fails(ints, "02 80 01 00 00");          // indefinite primitive
	fails(ints, "02 00 02 01 01");          // empty INTEGER
	fails(new ASN1Container[] {o}, "24 80 02 01 01 00 00");   // bad segment
	fails(new ASN1Container[] {o}, "24 03 04 02 01");         // segment overruns
	fails(new ASN1Container[] {new IntegerContainer(ASN1.OPTIONAL, false, 5, 0), i}, "05 01 00 02 01 01");
	// The positive five-octet value is above the int range.
	assertThrows(ASN_Exception.class,
		     () -> new IntegerContainer(0, true, 0, hex("01 00 00 00 00"), 0, 5, true).getValueAsInt());
    }

    @Test
    void oidListMapsTheJsafeNames()
    {
	String[] names = {"DES/CBC", "3DES_EDE/CBC", "RC2/CBC", "RC4", "PBE/MD5/DES/CBC"};
	String[] oids = {"2B 0E 03 02 07", "2A 86 48 86 F7 0D 03 07", "2A 86 48 86 F7 0D 03 02",
	    "2A 86 48 86 F7 0D 03 04", "2A 86 48 86 F7 0D 01 05 03"};
	for(int i = 0; i < names.length; i++) {
	    assertArrayEquals(hex(oids[i]), OIDList.getOID(names[i], -1, -1));
	    // Reading starts at offset 1, past a leading 00, so the offset argument is honoured.
	    assertEquals(names[i], OIDList.getTrans(hex("00 " + oids[i]), 1, hex(oids[i]).length, -1, -1));
	}
	assertNull(OIDList.getTrans(hex("2B 0E 03 02 08"), 0, 5, -1, -1));
    }
}
