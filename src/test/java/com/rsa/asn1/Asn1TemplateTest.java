/*
 * Checks that Asn1Template encodes and decodes a flat array of Asn1Element values, where each
 * Asn1Sequence opens a level that the next unmatched Asn1ContainerEnd closes. Encoding sizes a
 * buffer with encodedLength before calling encode. Decoding writes into the very elements passed
 * in, which value reads back by index. Whole input goes through decode or decodeRemaining, pieces
 * through resetBuffer, repeated decodeStreaming and then complete; reset empties the elements
 * again.
 */
package com.rsa.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class Asn1TemplateTest
{
    static final HexFormat HEX = HexFormat.of();

    static AsnInteger integer(int flags, int v)
    {
        return new AsnInteger(flags, true, 0, v);
    }

    static Asn1Sequence seq()
    {
        return new Asn1Sequence(0, true, 0);
    }

    /** SEQUENCE { INTEGER 1, SEQUENCE { INTEGER -129 }, INTEGER 128 } */
    static Asn1Element[] nested(int a, int b, int c)
    {
        // Indices 1, 3 and 5 hold a, b and c; 2 and 4 are the inner sequence and its end.
        return new Asn1Element[] { seq(), integer(0, a), seq(), integer(0, b), new Asn1ContainerEnd(),
            integer(0, c), new Asn1ContainerEnd() };
    }

    /**
     * Outer length 0d = 13: 3 for INTEGER 1, 6 for the inner sequence holding FF 7F, and 4 for
     * 128, which needs a 00 octet in front of 80.
     */
    static final String NESTED = "300d02010130040202ff7f02020080";
    /**
     * Each sequence has length 80 and ends with its own 00 00, 19 bytes in all.
     */
    static final String INDEFINITE = "308002010130800202ff7f0000020200800000";

    static byte[] encode(Asn1Template t) throws Asn1Exception
    {
        byte[] out = new byte[t.encodedLength()];
        assertEquals(out.length, t.encode(out, 0));
        return out;
    }

    static int value(Asn1Element[] e, int i) throws Asn1Exception
    {
        return ((AsnInteger) e[i]).intValue();
    }

    @Test
    void encodesAndDecodesTwoIntegers() throws Asn1Exception
    {
        Asn1Template t = new Asn1Template(new Asn1Element[] { seq(), integer(0, 5), integer(0, 300),
            new Asn1ContainerEnd() });
        // 9 = 2 for the sequence header, 3 for 5, and 4 for 300 = 0x012C.
        assertEquals(9, t.encodedLength());
        assertEquals("30070201050202012c", HEX.formatHex(encode(t)));

        Asn1Element[] e = { seq(), integer(0, 0), integer(0, 0), new Asn1ContainerEnd() };
        Asn1Template d = new Asn1Template(e);
        assertEquals(9, d.decode(HEX.parseHex("30070201050202012c"), 0));
        assertTrue(d.isDone());
        assertEquals(5, value(e, 1));
        assertEquals(300, value(e, 2));
    }

    @Test
    void encodesAndDecodesNestedSequence() throws Asn1Exception
    {
        assertEquals(NESTED, HEX.formatHex(encode(new Asn1Template(nested(1, -129, 128)))));
        // definite lengths (followed by another element), then indefinite ones closed by 00 00
        for (String hex : new String[] { NESTED + "0201ff", INDEFINITE })
        {
            Asn1Element[] e = nested(0, 0, 0);
            Asn1Template d = new Asn1Template(e);
            // == is a reference check that tells the constant from the concatenated string; in the
            // concatenated case the trailing 0201ff is not taken, which leaves 15.
            assertEquals(hex == INDEFINITE ? 19 : 15, d.decode(HEX.parseHex(hex), 0));
            assertEquals(1, value(e, 1));
            assertEquals(-129, value(e, 3));
            assertEquals(128, value(e, 5));
        }
    }

    @Test
    void longLengthsTakeSeveralOctets() throws Asn1Exception
    {
        byte[] big = new byte[300];
        big[0] = 1;
        // The first octet 1 has its top bit clear, so no 00 is added: 300 content bytes behind tag
        // 02 and long length 82 01 2c, 304 bytes in all.
        Asn1Template t = new Asn1Template(new Asn1Element[] { new AsnInteger(0, true, 0, big, 0, 300, true) });
        byte[] out = encode(t);
        assertEquals(304, out.length);
        assertEquals("0282012c01", HEX.formatHex(out, 0, 5));
        AsnInteger back = integer(0, 0);
        assertEquals(304, new Asn1Template(new Asn1Element[] { back }).decode(out, 0));
        assertEquals(300, back.contentLength);
    }

    @Test
    void decodePassesOverContainersMarkedOff() throws Asn1Exception
    {
        // a nested SEQUENCE marked OFF: the INTEGER behind it is still decoded
        Asn1Element[] e = { seq(), seq(), integer(0, 0), new Asn1ContainerEnd(), integer(0, 0), new Asn1ContainerEnd() };
        Asn1Template t = new Asn1Template(e);
        // Index 1 is the inner sequence; the input 30 03 02 01 07 holds no inner sequence, so its
        // one INTEGER lands in index 4.
        t.skipElement(1);
        assertEquals(5, t.decode(HEX.parseHex("3003020107"), 0));
        assertTrue(t.isDone());
        assertEquals(7, value(e, 4));

        // an absent optional SEQUENCE, then an INTEGER cut short: the next decode goes on with it
        Asn1Element[] r = { integer(0, 0), new Asn1Sequence(0x10000, true, 0), integer(0, 0), new Asn1ContainerEnd(),
            integer(0, 0) };
        Asn1Template d = new Asn1Template(r);
        // Only 02 01 05 is taken. The next tag is 02, not a sequence, so the optional sequence at
        // index 1 is absent, and 02 01 without content is left for the next call.
        assertEquals(3, d.decode(HEX.parseHex("0201050201"), 0));
        assertEquals(3, d.decode(HEX.parseHex("020107"), 0));
        assertTrue(d.isDone());
        assertEquals(7, value(r, 4));
    }

    @Test
    void zeroMagnitudeTakenAsNegativeIsZero() throws Asn1Exception
    {
        // Offset 1 and length 2 pick two zero octets; with false as the sign the value is still 0
        // and encodes as one 00 octet.
        AsnInteger z = new AsnInteger(0, true, 0, new byte[] { 7, 0, 0 }, 1, 2, false);
        assertEquals(0, z.intValue());
        assertEquals("020100", HEX.formatHex(encode(new Asn1Template(new Asn1Element[] { z }))));
    }

    @Test
    void streamsInSmallPieces() throws Asn1Exception
    {
        for (String hex : new String[] { NESTED, INDEFINITE })
        {
            for (int piece = 1; piece <= 4; piece++)
            {
                byte[] in = HEX.parseHex(hex);
                Asn1Element[] e = nested(0, 0, 0);
                Asn1Template t = new Asn1Template(e);
                t.resetBuffer();
                int taken = 0;
                // Pieces of 1 to 4 bytes split headers and lengths at every place. Unlike
                // berDecodeUpdate, each call returns the count taken from its own piece, so the
                // counts are summed.
                for (int i = 0; i < in.length; i += piece)
                {
                    taken += t.decodeStreaming(in, i, Math.min(piece, in.length - i));
                }
                t.complete();
                assertEquals(in.length, taken);
                assertTrue(t.isDone());
                assertEquals(-129, value(e, 3));
                assertEquals(128, value(e, 5));
            }
        }
    }

    @Test
    void streamKeepsEarlierElementsAndCompleteMarksTrailingOptionalAbsent() throws Asn1Exception
    {
        // 0x10000 makes the third INTEGER optional; its 9 is only a starting value.
        Asn1Element[] e = { integer(0, 0), integer(0, 0), integer(0x10000, 9) };
        Asn1Template t = new Asn1Template(e);
        t.resetBuffer();
        assertEquals(3, t.decodeStreaming(HEX.parseHex("020105"), 0, 3));
        assertEquals(3, t.decodeStreaming(HEX.parseHex("020107"), 0, 3));
        // Not done after two INTEGERs, since the optional third could still arrive.
        assertFalse(t.isDone());
        t.complete();
        assertTrue(t.isDone());
        assertEquals(5, value(e, 0));
        // The third INTEGER, marked absent by complete, is left out, so only the two decoded
        // values are written.
        assertEquals("020105020107", HEX.formatHex(encode(t)));
    }

    @Test
    void decodeRemainingFillsPresentAndAbsent() throws Asn1Exception
    {
        Asn1Element[] e = { seq(), integer(0, 0), integer(0, 0), new Asn1ContainerEnd() };
        Asn1Template t = new Asn1Template(e);
        assertEquals(8, t.decodeRemaining(HEX.parseHex("3006020105020107"), 0));
        assertTrue(t.isDone());
        assertEquals(7, value(e, 2));

        t.reset();
        // the sequence ends after one INTEGER: the octets behind it are not taken for the second
        assertEquals(5, t.decodeRemaining(HEX.parseHex("3003020105020107"), 0));
        assertTrue(t.isDone());
        assertEquals(5, value(e, 1));
        assertFalse(e[2].hasContent);
    }

    @Test
    void resetClears() throws Asn1Exception
    {
        Asn1Element[] e = nested(0, 0, 0);
        Asn1Template t = new Asn1Template(e);
        t.decode(HEX.parseHex(NESTED), 0);
        t.reset();
        assertFalse(t.isDone());
        // After reset the elements hold no content, so encodedLength fails on the first empty
        // INTEGER.
        Asn1Exception x = assertThrows(Asn1Exception.class, t::encodedLength);
        assertEquals("INTEGER not allowed to have length 0.", x.getMessage());
        assertEquals(15, t.decode(HEX.parseHex(NESTED), 0));
        assertEquals(-129, value(e, 3));
    }

    static String streamError(Asn1Element[] e, String hex)
    {
        Asn1Template t = new Asn1Template(e);
        t.resetBuffer();
        byte[] in = HEX.parseHex(hex);
        return assertThrows(Asn1Exception.class, () -> {
            t.decodeStreaming(in, 0, in.length);
            t.complete();
        }).getMessage();
    }

    @Test
    void wrongInputIsRefused() throws Asn1Exception
    {
        Asn1Element[] two = { seq(), integer(0, 0), integer(0, 0), new Asn1ContainerEnd() };
        Asn1Element[] one = { seq(), integer(0, 0), new Asn1ContainerEnd() };
        // an INTEGER running past its SEQUENCE
        assertEquals("Invalid encoding: SEQUENCE and data length do not match.", streamError(one, "3002020105"));
        // content left over, a missing INTEGER, a stream cut short
        assertEquals("Invalid encoding: not enough data or containers.", streamError(one, "300402010500"));
        assertEquals("Invalid encoding: not enough data or containers.", streamError(two, "3003020105"));
        assertEquals("Invalid encoding: not enough data or containers.", streamError(two, "30060201050201"));
        // Tag 31 is a SET, not the SEQUENCE the template expects.
        assertEquals("Invalid encoding: unexpected tag.", streamError(two, "3103020105"));
        Asn1Template whole = new Asn1Template(one);
        whole.reset();
        // The whole decode reports the same input with a different message from the streaming
        // path.
        assertEquals("Invalid encoding: container and data length do not match.",
            assertThrows(Asn1Exception.class, () -> whole.decode(HEX.parseHex("3002020105"), 0)).getMessage());

        // too little data for a whole decode: nothing is taken and the template is not done
        Asn1Template t = new Asn1Template(two);
        t.reset();
        assertEquals(0, t.decode(HEX.parseHex("30060201050201"), 0));
        assertFalse(t.isDone());
        // Five octets with the top bit clear give 2^32, above the int range.
        AsnInteger big = new AsnInteger(0, true, 0, new byte[] { 1, 0, 0, 0, 0 }, 0, 5, true);
        assertThrows(Asn1Exception.class, big::intValue);
    }
}
