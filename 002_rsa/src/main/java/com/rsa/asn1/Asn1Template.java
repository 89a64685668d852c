package com.rsa.asn1;

/**
 * The main purpose of the methods in this class is to iterate through
 * a Asn1Element[] object.
 */

public class Asn1Template
{
    
    /**
     * This is a flat array in which each container is followed by its nested elements and closed
     * by an element whose kind is -1. Containers may nest.
     */
    Asn1Element[] templates;
    int count, position, bufferPos;
    /**
     * This holds partial octets between streaming calls, and bufferPos is its fill level;
     * Asn1Sequence keeps decoding while bufferPos is nonzero.
     */
    byte[] buffer;
    private boolean complete;
    
    /**
     * Create a new Asn1Template object
     *
     * @param e the Asn1Element array
     */
    public Asn1Template(Asn1Element[] e)
    {
        count = e.length;
        templates = e;
    }
    
    /**
     * Gets the encoded length
     *
     * @return the encoded length
     */
    public int encodedLength() throws Asn1Exception
    {
        complete = false;
        
        int contentLength = 0;
        for (int i = 0; i < count; i++)
        {
            // A container's length already includes its nested elements, so the index jumps to its
            // end marker and the loop increment steps past it.
            contentLength += templates[i].encodedLength(templates, i);
            // i is at the beginning of the container - go to end.
            if (templates[i].isContainer)
            {
                i = findEndIndex(templates, i);
            }
            
        }
        return contentLength;
    }
    
    /**
     * Encodes the elements held in this template
     * 
     * @param out the bytes to encode into
     * @param start start position in the byte array
     * @return the number of bytes written
     * @exception Asn1Exception thrown on null or empty output
     */
    public int encode(byte[] out, int start) throws Asn1Exception
    {
        if (out == null)
        {
            throw new Asn1Exception("Passed in byte array in null in ASN1Template.");
        }
        
        if (out.length == 0)
        {
            throw new Asn1Exception("Passed in byte array in null in ASN1Template.");
        }
        
        int s = start;
        
        for (int i = 0; i < count; i++)
        {
            
            // encodeElements returns the number of octets written, so start advances and the next
            // element follows directly.
            start = start + templates[i].encodeElements(templates, i, out, start);
            
            // i is at the beginning of the container - go to end.
            if (templates[i].isContainer)
            {
                i = findEndIndex(templates, i);
            }
            
        }
        
        complete = true;
        return (start - s);
    }
    
    /**
     * Resets all the state for the elements within this template.
     */
    public void reset()
    {
        complete = false;
        for (int i = 0; i < count; i++)
        {
            templates[i].resetElements(templates, i);
            
            // i is at the beginning of the container - go to end.
            if (templates[i].isContainer)
            {
                i = findEndIndex(templates, i);
            }
        }
    }
    
    /**
     * Decodes the given contents
     *
     * @param in the bytes to decode from
     * @param start the start of the bytes
     * @return the number of bytes decoded
     */
    public int decode(byte[] in, int start) throws Asn1Exception
    {
        int offset = start;
        int s = start;
        
        /** Elements marked OFF are ignored. After decoding an element we go on
         *  only if it is now marked OFF; otherwise we stop there.
         */
        int index = 0;
        for (index = 0; index < count; index++)
        {
            // Elements with the OFF bit 0x2000000 are passed over without decoding.
            if ((templates[index].state & 0x2000000) == 0)
            {
                
                int ret = templates[index].decodeOptional(templates, index, in, offset);
                offset += ret;
                
                // An element that is still not OFF needs more input, so decoding stops there and
                // complete stays false.
                if ((templates[index].state & 0x2000000) != 0)
                {
                    if (templates[index].isContainer)
                    {
                        index = findEndIndex(templates, index);
                    }
                    continue;
                }
                break;
            }
            // a container marked OFF is passed over with everything nested in it
            else if (templates[index].isContainer)
            {
                index = findEndIndex(templates, index);
            }
        }
        
        // we have looped through the entire array 
        if (index >= count)
        {
            complete = true;
        }
        
        return (offset - s);
    }
    
    
    /** Marks every element that is not OFF for optional decoding, then
     *  decodes all elements that are not marked OFF.
     */
    public int decodeRemaining(byte[] in, int start) throws Asn1Exception
    {
        int offset = start;
        int s = start;
        
        for (int z = 0; z < count; z++)
        {
            // Before any decoding, 0x40000 is set on every element that is not OFF.
            if((templates[z].state & 0x2000000) == 0)
            {
                templates[z].state |= 0x40000;
            }
        }
            
            // elements marked OFF are skipped
            int index = 0;
            // Nothing stops this loop early, so complete is always set when the method returns
            // normally.
            for (index = 0; index < count; index++)
            {
                if ((templates[index].state & 0x2000000) == 0)
                {
                    
                    int ret = templates[index].decodeOptional(templates, index, in, offset);
                    offset += ret;
                    
                    if (templates[index].isContainer)
                    {
                        index = findEndIndex(templates, index);
                    }
                    continue;
                }
                
            }
        
        // we have looped through the entire array 
        if (index >= count)
        {
            complete = true;
        }
        
        return (offset - s);
    }
    
    
    /**
     * Resets the buffers in a streaming decode.
     */
    public void resetBuffer()
    {
        complete = false;
        
        for (int i = 0; i < count; i++)
        {
            templates[i].clearState();
        }
        
        // This starts a fresh 10-octet buffer, and any octets buffered by an earlier decode are
        // dropped.
        buffer = new byte[10];
        bufferPos = 0;
    }
    
    /**
     * Decodes the given internal contents
     *
     * @param inBuf the buffer to decode from
     * @param start the start of the bytes
     * @param len the number of bytes available from start
     * @return the number of bytes decoded
     */
    public int decodeStreaming(byte[] inBuf, int start, int len) throws Asn1Exception
    {
            
        int offset = start;
        int s = start;
        
        /** Elements marked OFF are skipped. After decoding an element we go on
         *  only if it is now marked OFF; otherwise we stop there.
         */
        int i = 0;
        for (i = 0; i < count; i++)
        {
            if((templates[i].state & 0x2000000) != 0)
            {
                /** Skip this element and anything nested in it to get
                 *  the next sequential element.
                 */
                i = templates[i].isContainer ? findEndIndex(templates, i) + 1 : i + 1;
                // subtract 1 because the for loop will add one.
                i--;
                continue;
            }
            // The last argument is the end position (offset + len), not a count; len then shrinks
            // by what was consumed.
            int ret = templates[i].decodeStreaming(this, i, inBuf, offset, len + offset);
            offset += ret;
            len -= ret;
            
            // An element that is still not OFF is waiting for more input, so the walk stops and
            // resumes at it next call.
            if ((templates[i].state & 0x2000000) != 0)
            {
                if (templates[i].isContainer)
                {
                    i = findEndIndex(templates, i);
                }
                continue;
            }
            break;
        }
        
        if (i >= count)
        {
            complete = true;
        }
        
        return (offset - s);
    }
    
    /**
    *  Finishes a streaming decode of the elements in the array.
    */
    public void complete() throws Asn1Exception
    {
        
        if (complete)
        {
            return;
        }
        
        // Buffered octets are discarded, not decoded, when a decode is forced to finish.
        bufferPos = 0;
        
        int i = 0;
        for (i = 0; i < count; i++)
        {
        
            // findEnd returns a container's end-marker index, so the loop resumes after the whole
            // container.
            i = findEnd(i);

            if (templates[i].isContainer)
            {
                i = findEndIndex(templates, i);
            }
        }
        
        complete = true;
    }
    
    /** Calls itself recursively for nested containers. Takes an index in the templates array
     *  and returns the index of the container's end if it is a container, else the index passed in.
     *  Assumes that nested containers are well-formed.
     */
    int findEnd(int index) throws Asn1Exception
    {
        int end = index;
        if (templates[index].isContainer)
        {
            end = findEndIndex(templates, index);
        }
        // a finished element needs nothing more
        else if (templates[index].isFinished())
        {
            // A finished plain element is left as it is.
            return end;
        }
        
        // an unfinished single element gets reset
        if (index == end)
        {
            // An unfinished plain element is reset rather than left partly decoded.
            templates[index].resetTemplate(this, index);
            return end;
        }
        
        /** If the element is a container, handle all its nested items
         */
        for (int i = index + 1; i < end; i++)
        {
            // findEnd returns a nested container's end index, so the increment moves past that
            // container.
            i = findEnd(i);
        }
        
        // The assignment replaces every other state bit, so the container is left only OFF.
        templates[index].state = 0x2000000;
        return end;
    }
    
    
    
    /**
     * Checks if the streaming decode is done.
     *
     * @return true on done, or false if not finished
     */
    public boolean isDone()
    {
        return complete;
    }
    
    /**
     * This function assumes that 'j' is at an element
     * that isContainer, and looks for the end of the container.
     *
     * @param p the element array
     * @param j the index of the container
     * @return the index of the end of the element
     */
    static int findEndIndex(Asn1Element[] p, int j)
    {
        // This counts depth: each container opens a level and each kind -1 marker closes one. For
        // [SEQ, A, SEQ, B, END, END] and j = 0 the count goes 1, 2, 1, 0, and 5 is returned.
        int index = j;
        int count = 1;
        
        while (count > 0 && index < p.length)
        {
            index++;
            if (p[index].isContainer)
            {
                count++;
            }
            
            if (p[index].kind == -1)
            {
                count--;
            }
        }
        return index;
    }

    /** Clears the element at ptr, marks it OFF along with anything nested in it,
     *  and returns the index of the element that follows it.
     */
    int skipElement(int ptr)
    {
        // For [SEQ, A, SEQ, B, END, END], skipElement(2) marks 2 and 3 OFF and returns 5. End
        // markers are stepped over but not cleared.
        templates[ptr].clear();
        templates[ptr].hasContent = false;
        templates[ptr].state = 0x2000000;
        
        if (templates[ptr].isContainer)
        {
            ptr ++;
            while (templates[ptr].kind != -1)
            {
                ptr = skipElement(ptr);
            }
        }
        ptr ++;
               
        return ptr;
    }

}
