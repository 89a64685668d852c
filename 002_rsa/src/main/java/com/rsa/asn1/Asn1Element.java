package com.rsa.asn1;

/**
 * One element of an ASN.1 template. An Asn1Template holds a flat array of these, in which each
 * container is followed by its nested elements and closed by an Asn1ContainerEnd (kind -1).
 * Encoding is DER; decoding reads definite and indefinite lengths, whole (decode) or in pieces
 * (decodeStreaming).
 * <p>
 * flags: 0x10000 optional, 0x20000 default (either lets the element be absent), 0x4000000 an
 * indefinite length is allowed. kind is the universal tag shifted left by 8 (INTEGER 0x200,
 * SEQUENCE 0x3000); its 0x2000 bit makes the element a container.
 * <p>
 * state: 0x20000 value set, 0x2000000 done or OFF (passed over), 0x1000000 part-way (header read,
 * content or nested elements pending), 0x40000 may be absent in this decode (decodeRemaining),
 * 0x10000 reset.
 */
public abstract class Asn1Element
{

    int flags, type, kind, state;
    boolean isContainer;

    /**
     * Whether the element is present in the encoding; an absent one is left to encodeNull.
     */
    boolean hasContent;

    /**
     * The content octets are data[offset] to data[offset + contentLength - 1]; ownsData says that
     * data was allocated here rather than handed in.
     */
    byte[] data;
    int offset, contentLength;
    boolean ownsData;

    /**
     * While decoding: the content octets still expected (-1 indefinite), and the input octets
     * available to decodeStream from its offset.
     */
    int length = -1, remaining;

    /**
     * Creates an Asn1Element object.
     *
     * @param flags the flags
     * @param hasContent whether the element is present when encoding
     * @param type the optional tag (5 with the optional flag: an absent INTEGER is written as NULL)
     * @param kind the universal tag shifted left by 8, or -1 for the end of a container
     */
    protected Asn1Element(int flags, boolean hasContent, int type, int kind)
    {
        this.flags = flags;
        this.hasContent = hasContent;
        this.type = type;
        this.kind = kind;
        isContainer = kind > 0 && (kind & 0x2000) != 0;
    }

    /**
     * Takes len content octets of in from offset, as they stand. While the element is part-way
     * the octets are appended to those it holds; otherwise they replace them, copied with alloc or
     * more (further octets follow, so in is not kept), else referenced. Without more the value is
     * set.
     */
    public void decode(byte[] in, int offset, int len, boolean alloc, boolean more) throws Asn1Exception
    {
        byte[] d = in;
        int o = offset;
        if ((state & 0x1000000) != 0 && data != null)
        {
            d = new byte[contentLength + len];
            System.arraycopy(data, this.offset, d, 0, contentLength);
            System.arraycopy(in, offset, d, contentLength, len);
            len += contentLength;
            o = 0;
        }
        else if (alloc || more)
        {
            d = new byte[len];
            System.arraycopy(in, offset, d, 0, len);
            o = 0;
        }
        if (ownsData)
        {
            releaseData();
        }
        data = d;
        this.offset = o;
        contentLength = len;
        ownsData = d != in;
        if (!more)
        {
            state |= 0x20000;
        }
    }

    /**
     * Gets the number of octets this element takes in DER, header included.
     */
    int encodedLength(Asn1Element[] pr, int index) throws Asn1Exception
    {
        if (!hasContent || (!isContainer && (state & 0x20000) == 0))
        {
            return encodeNull(false, null, 0);
        }
        return headerLength(contentLength) + contentLength;
    }

    /**
     * Writes this element in DER: the header, then the content octets of a plain element (a
     * container writes its nested elements itself).
     *
     * @return the number of octets written
     */
    int encodeElements(Asn1Element[] pr, int index, byte[] out, int start) throws Asn1Exception
    {
        if (!hasContent || (!isContainer && (state & 0x20000) == 0))
        {
            return encodeNull(true, out, start);
        }
        // a container counts its nested elements into contentLength here
        encodedLength(pr, index);
        int s = start;
        out[start++] = (byte) (kind >> 8);
        // a length above 127 takes 0x80 plus its count of octets, then the octets
        int n = headerLength(contentLength) - 2;
        if (n > 0)
        {
            out[start++] = (byte) (0x80 | n);
        }
        for (int i = n > 0 ? n - 1 : 0; i >= 0; i--)
        {
            out[start++] = (byte) (contentLength >>> (8 * i));
        }
        if (!isContainer)
        {
            System.arraycopy(data, offset, out, start, contentLength);
            start += contentLength;
        }
        return start - s;
    }

    /**
     * Encodes an element without content: an optional one takes no octets, any other is written
     * with a zero length.
     *
     * @return the number of octets it takes
     */
    protected int encodeNull(boolean doEncode, byte[] out, int ptr) throws Asn1Exception
    {
        if ((flags & 0xF0000) != 0)
        {
            return 0;
        }
        if (doEncode)
        {
            out[ptr] = (byte) (kind >> 8);
            out[ptr + 1] = 0;
        }
        return 2;
    }

    /**
     * Decodes this element, and the elements nested in it, from the whole input. An element that
     * may be absent and finds no octets or another tag is marked absent. An element whose octets
     * are not all in the input is left unfinished and nothing is read.
     *
     * @return the number of octets decoded
     */
    int decodeOptional(Asn1Element[] pr, int index, byte[] in, int offset) throws Asn1Exception
    {
        if (offset >= in.length || (in[offset] & 0xFF) != (kind >> 8))
        {
            if ((flags & 0xF0000) != 0 || (state & 0x40000) != 0)
            {
                resetTemplate(new Asn1Template(pr), index);
                return 0;
            }
            if (offset >= in.length)
            {
                return 0;
            }
            throw new Asn1Exception("Invalid encoding: unexpected tag.");
        }
        int h = header(in, offset, in.length);
        int len = length;
        if (h == 0 || (len >= 0 && offset + h + len > in.length))
        {
            return 0;
        }
        hasContent = true;
        if (!isContainer)
        {
            clear();
            decode(in, offset + h, len, false, false);
            state |= 0x2000000;
            return h + len;
        }
        // nested elements see the input end where this container ends
        byte[] part = len < 0 ? in : java.util.Arrays.copyOf(in, offset + h + len);
        state |= 0x1000000;
        int n = decodeElements(pr, index, part, offset + h);
        if (len >= 0 && ((state & 0x1000000) != 0 || n != len))
        {
            throw new Asn1Exception("Invalid encoding: container and data length do not match.");
        }
        if (len < 0)
        {
            int e = offset + h + n;
            if ((state & 0x1000000) != 0 || e + 2 > in.length || in[e] != 0 || in[e + 1] != 0)
            {
                throw new Asn1Exception("Invalid encoding: not enough data or containers.");
            }
            n += 2;
        }
        state = 0x2000000;
        return h + n;
    }

    /**
     * Decodes the nested elements of a container; a plain element has none.
     */
    protected int decodeElements(Asn1Element[] pr, int index, byte[] in, int offset) throws Asn1Exception
    {
        return 0;
    }

    /**
     * Decodes this element from b[offset] up to the position end, which may hold only part of it:
     * header octets gather in the template's buffer, and the element stays part-way (0x1000000)
     * until its content is complete.
     *
     * @return the number of octets taken
     */
    int decodeStreaming(Asn1Template tmpl, int index, byte[] b, int offset, int end) throws Asn1Exception
    {
        int s = offset;
        if ((state & 0x1000000) == 0)
        {
            int h = 0;
            while (h == 0 && offset < end)
            {
                if (tmpl.bufferPos == 0 && (b[offset] & 0xFF) != (kind >> 8))
                {
                    if ((flags & 0xF0000) == 0 && (state & 0x40000) == 0)
                    {
                        throw new Asn1Exception("Invalid encoding: unexpected tag.");
                    }
                    resetTemplate(tmpl, index);
                    return 0;
                }
                tmpl.buffer[tmpl.bufferPos++] = b[offset++];
                h = header(tmpl.buffer, 0, tmpl.bufferPos);
            }
            if (h == 0)
            {
                return offset - s;
            }
            tmpl.bufferPos = 0;
            if (!isContainer)
            {
                clear();
            }
            hasContent = true;
            state |= 0x1000000;
        }
        remaining = end - offset;
        return offset - s + decodeStream(tmpl, index, b, offset);
    }

    /**
     * Takes the content octets of a plain element that are at hand; the element is done once
     * length octets have come.
     */
    protected int decodeStream(Asn1Template tmpl, int index, byte[] b, int offset) throws Asn1Exception
    {
        int n = remaining < length ? remaining : length;
        // every piece is copied, since the caller may reuse b
        decode(b, offset, n, false, true);
        length -= n;
        remaining -= n;
        if (length == 0)
        {
            state = (state & ~0x1000000) | 0x2000000 | 0x20000;
        }
        return n;
    }

    /**
     * Reads the end-of-contents octets (00 00) that close an element of indefinite length; they
     * may come in pieces and gather in the template's buffer. The element is done once both are
     * read and part-way while one is missing; other octets leave it neither.
     *
     * @return the number of octets taken
     */
    int decodeRemaining(Asn1Template tmpl, byte[] b, int offset, int remaining) throws Asn1Exception
    {
        int n = 0;
        state &= ~0x1000000;
        while (tmpl.bufferPos < 2 && n < remaining)
        {
            tmpl.buffer[tmpl.bufferPos++] = b[offset + n++];
        }
        for (int i = 0; i < tmpl.bufferPos; i++)
        {
            if (tmpl.buffer[i] != 0)
            {
                return n;
            }
        }
        if (tmpl.bufferPos < 2)
        {
            state |= 0x1000000;
            return n;
        }
        tmpl.bufferPos = 0;
        state = 0x2000000;
        return n;
    }

    /**
     * Marks this element absent from the input: it is cleared (a default one keeps its value) and
     * set OFF. Only an element that may be absent can be.
     */
    protected void resetTemplate(Asn1Template tmpl, int index) throws Asn1Exception
    {
        if ((flags & 0xF0000) == 0 && (state & 0x40000) == 0)
        {
            throw new Asn1Exception("Invalid encoding: not enough data or containers.");
        }
        if ((flags & 0x20000) == 0)
        {
            clear();
        }
        hasContent = false;
        state = 0x2000000;
    }

    /**
     * Clears the value and the decoding state, ready for a new decode.
     */
    void resetElements(Asn1Element[] pr, int index)
    {
        clear();
        resetState();
        state |= 0x10000;
    }

    void resetState()
    {
        state = 0;
        remaining = 0;
    }

    /**
     * Clears the decoding progress before a streaming decode; the value stays until replaced.
     */
    void clearState()
    {
        state &= ~(0x2000000 | 0x1000000 | 0x40000);
        remaining = 0;
    }

    /**
     * Drops the value.
     */
    void clear()
    {
        if (ownsData)
        {
            releaseData();
        }
        data = null;
        offset = 0;
        contentLength = 0;
        state &= ~0x20000;
    }

    /**
     * Wipes and lets go of the content octets allocated here.
     */
    void releaseData()
    {
        if (data != null)
        {
            java.util.Arrays.fill(data, (byte) 0);
        }
        data = null;
        ownsData = false;
    }

    /**
     * @return true when the element is done or OFF
     */
    boolean isFinished()
    {
        return (state & 0x2000000) != 0;
    }

    /**
     * Reads the length octets of the header at b[off] (the tag is one octet) into length.
     *
     * @return the size of the header, or 0 if it does not lie whole before end
     */
    int header(byte[] b, int off, int end) throws Asn1Exception
    {
        if (end - off < 2)
        {
            return 0;
        }
        int n = b[off + 1] & 0xFF;
        if (n == 0x80 && (flags & 0x4000000) == 0)
        {
            throw new Asn1Exception("Invalid encoding: indefinite length not allowed.");
        }
        if (n <= 0x80)
        {
            length = n == 0x80 ? -1 : n;
            return 2;
        }
        n &= 0x7F;
        if (n > 4)
        {
            throw new Asn1Exception("Invalid encoding: length too long.");
        }
        if (end - off < 2 + n)
        {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < n; i++)
        {
            len = len << 8 | (b[off + 2 + i] & 0xFF);
        }
        if (len < 0)
        {
            throw new Asn1Exception("Invalid encoding: length too long.");
        }
        length = len;
        return 2 + n;
    }

    /**
     * @return the size in DER of a header for len content octets
     */
    static int headerLength(int len)
    {
        int n = 2;
        for (int l = len; len > 0x7F && l != 0; l >>>= 8)
        {
            n++;
        }
        return n;
    }

}
