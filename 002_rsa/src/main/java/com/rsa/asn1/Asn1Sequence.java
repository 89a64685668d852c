package com.rsa.asn1;

/**
 * ASN.1 SEQUENCE element.
 */

public class Asn1Sequence extends Asn1Element
{
    
    /**
     * Creates an ASN1Sequence object.
     *
     * @param flags the flags
     * @param hasContent whether the element is present when encoding
     * @param type the type
     */
    public Asn1Sequence(int flags, boolean hasContent, int type)
    {
        super(flags, hasContent, type, 0x3000);
        this.flags |= 0x4000000;
        state |= 0x20000;
    }

    
    /**
     * Gets the content length encoding this sequence and all the elements within
     *
     * @param pr the template
     * @param index the position in the template
     * @return the number of octets in this sequence
     */
    int encodedLength(Asn1Element[] pr, int index) throws Asn1Exception
    {
        // contentLength is reset first so that a sequence without content reports zero. The sum is
        // complete in contentLength before the super call.
        contentLength = 0;
        
        // index is pointing to the container, so find the first thing inside
        if (this.hasContent)
        {
            // A nested container is counted whole, then the index jumps to its end marker.
            for (int i = index + 1; pr[i].kind != -1; i++)
            {
                contentLength += pr[i].encodedLength(pr, i);
                if (pr[i].isContainer)
                {
                    // move index to the end of the container
                    i = Asn1Template.findEndIndex(pr, i);
                }
            }
        }
        
        return super.encodedLength(pr, index);
    }
    
    
    /**
     * Resets state for this object and elements contained within.
     *
     * @param pr the elements for this object (and nested objects)
     * @param index index the index of this object to start with
     */
    void resetElements(Asn1Element[] pr, int index)
    {
        this.resetState();
        // -1 is the length value that decodeStream treats as indefinite.
        length = -1;
        // iterate through all the elements and call reset
        for (int i = index + 1; pr[i].kind != -1; i++)
        {
            pr[i].resetElements(pr, i);
            if (pr[i].isContainer)
            {
                //position this right before it increments again
                i = Asn1Template.findEndIndex(pr, i);
            }
        }
        
        state |= 0x10000;
    }
    
    
    /**
     * Attempts to encode this Asn1Element and all elements contained within
     *
     * @param pr the Asn1Element template
     * @param index the index of this object in the Asn1Element array
     * @param out the buffer to place the contents of this object
     * @param start the position in the buffer to start with
     * @return the number of bytes written
     */
    int encodeElements(Asn1Element[] pr, int index, byte[] out, int start) throws Asn1Exception
    {
        int s = start;
        start += super.encodeElements(pr, index, out, start);
        
        // Without content only what super wrote is counted, and no nested element is written.
        if (!this.hasContent)
        {
            return (start - s);
        }
        
        // loop through all the elements and call encode
        for (int i = index + 1; pr[i].kind != -1; i++)
        {
            start += pr[i].encodeElements(pr, i, out, start);
            if (pr[i].isContainer)
            {
                i = Asn1Template.findEndIndex(pr, i);
            }
        }
        
        return (start - s);
    }

    
    /**
     * Calls the decode methods for elements within this sequence
     *
     * @return the number of bytes decoded
     * @param pr the root template
     * @param index this Asn1Elements index in the pr array
     * @param in the buffer to decode from
     * @param offset the position in the buffer
     */
    protected int decodeElements(Asn1Element[] pr, int index, byte[] in, int offset) throws Asn1Exception
    {
        int start = offset;
        // Step from the sequence to its first nested element.
        index++;
        
        while (pr[index].kind != -1)
        {
            if ((pr[index].state & 0x2000000) != 0)
            {
                // an element marked OFF is passed over, a container with everything nested in it
                if (pr[index].isContainer)
                {
                    index = Asn1Template.findEndIndex(pr, index);
                }
                index++;
                continue;
            }
            
            int ret = pr[index].decodeOptional(pr, index, in, offset);
            offset += ret;
            
            // move template index to the end of the container
            if ((pr[index].state & 0x2000000) != 0)
            {
                if (pr[index].isContainer)
                {
                    index = Asn1Template.findEndIndex(pr, index);
                }
                index++;
                continue;
            }
            // A child that is still not OFF needs more input, so the walk stops and this sequence
            // stays unfinished.
            break;
        }
        
        // we have looped through all the elements
        if (pr[index].kind == -1)
        {
            // 0x40000 replaces every other state bit once all children are done.
            state = 0x40000;
        }
        
        return (offset - start);
    }

    /** Streams the decoding of the elements within this sequence, continuing
     *  with an unfinished element on the next call.
     */
    protected int decodeStream(Asn1Template tmpl, int index, byte[] b, int offset)
         throws Asn1Exception
    {
        int seqIndex = index;
        int start = offset;
        
        // goto elements from sequence
        index++;
        // The loop goes on while children remain and either input is left within an unexhausted
        // length or the template holds buffered octets. A length of 0 ends it even if children
        // remain.
        while (tmpl.templates[index].kind != -1 && ((remaining > 0 && this.length != 0) || (tmpl.bufferPos != 0)))
        {
            
            /** save the position AFTER the container
             *  so we know which element comes next
             */
            int next = index;
            if (tmpl.templates[next].isContainer)
            {
                next = Asn1Template.findEndIndex(tmpl.templates, next);
            }
            next++;
            
            // elements marked off are skipped
            if ((tmpl.templates[index].state & 0x2000000) != 0)
            {
                
                // reset the index to the element after the container
                index = next;
                
                continue;
            }
            // The end argument is a position (offset + remaining), not a count.
            int ret = tmpl.templates[index].decodeStreaming(tmpl, index, b, offset, offset + remaining);
            offset += ret;
            remaining -= ret;
                    
            /**
             * If this objects length is indefinite
             * (-1) then don't do anything.
             * If the length of this object is definite
             * then set the length remaining equal to
             * the length remaining minus the number
             * of bytes that were decoded on this
             * recursive call to decode Stream.
             * If that value is negative, then there
             * was an error (more octets were decoded
             * than there were octets remaining).
            */
            if (this.length >= 0)
            {
                length = length - ret;
                if (length < 0)
                {
                    throw new Asn1Exception("Invalid encoding: SEQUENCE and "
                    + "data length do not match.");
                }
            }
            
            // the element is not finished yet, so stop here
            if ((tmpl.templates[index].state & 0x2000000) == 0)
            {
                // 0x1000000 marks this sequence as mid-decode, and the same child is resumed on
                // the next call.
                state |= 0x1000000;
                return (offset - start);
            }
            index = next;
        }

        
        // the end of this object was reached
        if (tmpl.templates[index].kind == -1)
        {
            // A definite length used up exactly at the end marker completes the sequence.
            if (this.length == 0)
            {
                state = 0x2000000;
                return (offset - start);
            }
            /**
             * If this object's length is still positive,
             * there were not enough bytes for the
             * length of this object.
             */
            if (this.length > 0)
            {
                throw new Asn1Exception("Invalid encoding: not enough data or containers.");
            }
            
            /**
             * The object is indefinite, so decode the rest
             * of the data up to the end of contents.
             */
            int tmp = decodeRemaining(tmpl, b, offset, remaining);
            if ((state & 0x1000000) != 0)
            {
                return ((offset + tmp) - start);
            }
            else if ((state & 0x2000000) != 0)
            {
                return ((offset + tmp) - start);
            }
            throw new Asn1Exception("Invalid encoding: not enough data or containers.");
        }
        
        // The definite length ran out before the end marker, so the children not reached are
        // absent; each unfinished one except end markers is reset.
        if (this.length == 0)
        {
            // all content is decoded: reset the unfinished elements within
            int end = Asn1Template.findEndIndex(tmpl.templates, seqIndex);
            for (int i = seqIndex + 1; i <= end; i++)
            {
                if (!tmpl.templates[i].isFinished() && tmpl.templates[i].kind != -1)
                {
                    tmpl.templates[i].resetTemplate(tmpl, i);
                }
            }
            state = 0x2000000;
            return (offset - start);
        }
        
        // Input ran out while the length is unresolved, so the sequence stays pending for the next
        // call.
        state |= 0x1000000;
        return (offset - start);
    }
    
    
    /**
     * Does the work of the reset() function and the calls
     * to reset() for those elements contained in the aggregate
     */
    protected void resetTemplate(Asn1Template tmpl, int index) throws Asn1Exception
    {
        super.resetTemplate(tmpl, index);
        int end = Asn1Template.findEndIndex(tmpl.templates, index);
        // Every element between this sequence and its end marker is marked OFF.
        for (index++; index < end; index++)
        {
            tmpl.skipElement(index);
        }
    }
    
    
    public boolean isCompatible(Asn1Element element)
    {
        if (element instanceof  Asn1Sequence)
        {
            return true;
        }
        return false;
    }
    
  
    public Asn1Element copy()
    {
        // The copy has the same flags and type but no decoded content.
        return new Asn1Sequence(flags, true, type);
    }
    
}
