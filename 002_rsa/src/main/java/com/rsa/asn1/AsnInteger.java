/*
 * Holds an ASN.1 INTEGER as a slice (data, offset, contentLength) of a byte array in minimal
 * big-endian two's complement form. Values arrive from an int through setValue, from caller bytes
 * through the array constructor, or from decode and decodeTagged. These paths run normalize, which
 * trims redundant leading octets and adds a sign octet or converts a magnitude; decoding does so
 * only when alloc is set. intValue reads the slice back into an int.
 */
package com.rsa.asn1;

public class AsnInteger extends Asn1Element
{

    public AsnInteger(int flags, boolean hasContent, int type, int val)
    {
        super(flags, hasContent, type, 0x200);
        setValue(val);
    }


    public AsnInteger(int flags, boolean hasContent, int type, byte[] contents, int offset, int conLen,
                      boolean positive)
    {
        super(flags, hasContent, type, 0x200);
        this.contentLength = conLen;
        
        // A null array leaves data unset and bit 0x20000 clear while contentLength keeps conLen;
        // copy uses this path to build an empty element.
        if (contents == null)
            return;
        data = contents;
        this.offset = offset;
        normalize(positive);
        state |= 0x20000;
    }
    
    
    protected AsnInteger(int flags, boolean hasContent, int type, int val, int kind)
    {
        super(flags, hasContent, type, kind);
        setValue(val);
    }
    
    
    public int intValue() throws Asn1Exception
    {
        if (contentLength > 4)
        {
            throw new Asn1Exception("Cannot represent integer in 32 bits.");
        }
        // Starting from 0 or -1 by the sign of the first octet sign-extends the result: octets 00
        // 80 give 0, 0, then 128, and the single octet FF gives -1.
        int val = data[offset] >= 0 ? 0 : -1;
        for (int i = 0, j = offset; i < contentLength; i++, j++)
        {
            val = val << 8 | (data[j] & 0xFF);
        }
        return val;
    }

    
    public void decode(byte[] in, int offset, int len, boolean alloc, boolean more) throws Asn1Exception
    {
        super.decode(in, offset, len, alloc, more);
        
        // Only newly allocated content is normalized, and always as positive; decodeTagged lets
        // the caller choose the sign.
        if (alloc)
        {
            normalize(true);
        }
    }
    
    
    public void decodeTagged(byte[] in, int offset, int len, boolean positive, boolean alloc, boolean more)
         throws Asn1Exception 
    {
        super.decode(in, offset, len, alloc, more);
        
        if (alloc)
        {
            normalize(positive);
        }
    }
    
    
    protected void setValue(int val)
    {
        // The int is written big-endian and then trimmed by normalize, so 1 becomes 01, 128
        // becomes 00 80 and -1 becomes FF.
        data = new byte[4];
        data[0] = (byte) ((val >>> 24) & 0xFF);
        data[1] = (byte) ((val >>> 16) & 0xFF);
        data[2] = (byte) ((val >>> 8) & 0xFF);
        data[3] = (byte) (val & 0xFF);
        offset = 0;
        contentLength = 4;
        ownsData = true;
        normalize(val >= 0);
        state |= 0x20000;
    }
    
    
    protected int encodeNull(boolean doEncode, byte[] out, int ptr) throws Asn1Exception
    {
        // With flag 0x10000 and type 5 the octets 5 and 0 are emitted; otherwise zero length
        // throws unless a flag bit in 0xF0000 is set, and nothing is written.
        if ((flags & 0x10000) != 0 && type == 5)
        {
            if(doEncode)
            {
                out[ptr] = 5;
                out[ptr + 1] = 0;
            }
            return 2;
        }
        else if ((flags & 0xF0000) == 0)
        {
            throw new Asn1Exception("INTEGER not allowed to have length 0.");
        }
        return 0;
    }
    
    
    void normalize(boolean positiveNumber)
    {
        if (positiveNumber)
        {
            int start = offset;
            int end = start + (contentLength - 1); // beginning of last element
            // loop from beginning of content to end of content - 1
            // ie. last octet
            for (int i = start; i < end; i++)
            {
                // A zero octet is dropped only while the next octet's high bit is clear, so the
                // sign stays positive; stopping before the last octet keeps at least one.
                if (data[i] != 0 || data[i + 1] < 0)
                {
                    break;
                }
                offset++;
                contentLength--;
            }
            
            // A first octet with its high bit set would read as negative, so the content is copied
            // behind a 00 prefix: 80 becomes 00 80.
            if (data[offset] >= 0)
                return;
            
            byte[] newData = new byte[contentLength + 1];
            
            System.arraycopy(data, offset, newData, 1, contentLength);
            
            if (ownsData)
                releaseData();
            
            data = newData;
            offset = 0;
            contentLength++;
            ownsData = true;
        }
        else // negative number
        {
            int carry = 1;
            
            // A first octet with its high bit clear is taken as a magnitude and replaced by its
            // two's complement, from the last octet with a carry: 01 becomes FF.
            if (data[offset] >= 0)
            {
                // take the two's complement of the magnitude
                byte[] newData = new byte[contentLength];
                int i;
                for (i = contentLength - 1, offset += contentLength - 1; i >= 0; i--, offset--)
                {
                    newData[i] = (byte) (~(data[offset]) + carry);
                    if (newData[i] != 0)
                        carry = 0;
                }
                
                // all octets of the magnitude were zero
                if (carry == 1)
                {
                    // A carry surviving every octet means the magnitude was zero, so the result is
                    // the single octet 00.
                    contentLength = 1;
                    for (i = 0; i < newData.length; i++)
                    {
                        newData[i] = 0;
                    }
                }
                
                if (ownsData)
                    releaseData();
                data = newData;
                offset = 0;
                ownsData = true;
            }
            
            // drop redundant leading 0xFF octets
            int end = offset + (contentLength - 1);
            // Leading FF octets are dropped while the next octet keeps its high bit set: FF FF 80
            // becomes 80, still -128.
            for (int i = offset; i < end; i++)
            {
                if (data[i] != -1 || data[i + 1] >= 0)
                {
                    break;
                }
                offset++;
                contentLength--;
            }
        }
    }
    
    
    public boolean isCompatible(Asn1Element element)
    {
        if (element instanceof  AsnInteger)
        {
            return true;
        }
        return false;
    }

    
    public Asn1Element copy()
    {
        return new AsnInteger(flags, true, type, null, 0, 0, true);
    }

}
