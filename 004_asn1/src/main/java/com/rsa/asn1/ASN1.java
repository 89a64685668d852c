package com.rsa.asn1;

/**
 * The static flags for ASN1 ASN1Containers, together with helpers for DER
 * and BER encoding and BER decoding of container arrays.  The flags are
 * divided up into bit fields for the tag, the type, the optional/default
 * modifiers, the tagging class and explicitness, and object identifier
 * handling.
 */
public class ASN1
{
  // Modifier flags.

  /**
   * TYPE: Indicates the element (or subelement of a choice) is optional.
   */
  public static final int OPTIONAL = 0x10000;

  /**
   * TYPE: Indicates the element (or subelement of a choice) has a default
   * value.
   */
  public static final int DEFAULT = 0x20000;

  /**
   * TYPE: Indicates that the element is a choice subelement in its parent
   * container.
   */
  public static final int CHOICE_ELEMENT = 0x40000;

  /**
   * TYPE: Class type used in type and tagging modifiers
   */
  static final int APPLICATION = 0x400000;

  /**
   * TYPE: Class type used in type and tagging modifiers
   */
  static final int CONTEXT_SPECIFIC = 0x800000;

  /**
   * TYPE: Class type used in type and tagging modifiers
   */
  static final int PRIVATE = 0xC00000;

  /**
   * PLICIT: Modifier for explicit tagging for ASN1 elements.
   */
  static final int EXPLICIT = 0x200000;

  /**
   * TYPE: ASN.1 context-specific implicit tagging.
   */
  public static final int CONTEXT_IMPLICIT = CONTEXT_SPECIFIC;

  /**
   * TYPE: ASN.1 context-specific explicit tagging.
   */
  public static final int CONTEXT_EXPLICIT = CONTEXT_SPECIFIC | EXPLICIT;

  /**
   * TYPE: ASN.1 application class implicit tagging.
   */
  public static final int APP_IMPLICIT = APPLICATION;

  /**
   * TYPE: ASN.1 application class explicit tagging.
   */
  public static final int APP_EXPLICIT = APPLICATION | EXPLICIT;

  /**
   * TYPE: ASN.1 private class implicit tagging.
   */
  public static final int PRIVATE_IMPLICIT = PRIVATE;

  /**
   * TYPE: ASN.1 private class explicit tagging.
   */
  public static final int PRIVATE_EXPLICIT = PRIVATE | EXPLICIT;

  /**
   * TYPE: Any type may be in the location the ANY type is used.
   */
  public final static int ANY = 0xFF00;

  /**
   * OID: Object identifier flag for identifiers that are not listed.
   */
  public final static int UNLISTED_OID = 0x1000000;

  /**
   * OID: Object identifier flag for non-standard identifiers; same value as
   * UNLISTED_OID.
   */
  public final static int NON_STANDARD_OID = 0x1000000;

  /*
   * Primitive/Constructed Flags
   */

  /**
   * TYPE: Is a constructed element.
   */
  public static final int CONSTRUCTED = 0x2000;

  /**
   * TYPE: Is a primitive element.
   */
  public static final int PRIMITIVE = 0;

  /*
   * Sequence, Sets
   * Sequence, Set: Sequence and set use the CONSTRUCTED flag.
   */

  /**
   * TYPE: Sequence type
   */
  public final static int SEQUENCE = 0x3000;

  /**
   * TYPE: Set type
   */
  public final static int SET = 0x3100;

  /*
   * Primitive flags.  These flags hold the universal tag value in the type
   * bits.
   */

  /**
   * TYPE: Boolean type
   */
  public final static int BOOLEAN = 0x100;

  /**
   * TYPE: Integer type.
   */
  public final static int INTEGER = 0x200;

  /**
   * TYPE: Enumerated type.
   */
  public final static int ENUMERATED = 0xA00;

  /**
   * TYPE: Bit string type.
   */
  public final static int BIT_STRING = 0x300;

  /**
   * TYPE: Octet string type.
   */
  public final static int OCTET_STRING = 0x400;

  /**
   * TYPE: A NULL type.
   */
  public final static int NULL_STRING = 0x500;

  /**
   * TYPE: UTF8String type.
   */
  public final static int UTF8_STRING = 0xC00;

  /**
   * TYPE: NumericString type.
   */
  public final static int NUMERIC_STRING = 0x1200;

  /**
   * TYPE: PrintableString type.
   */
  public final static int PRINT_STRING = 0x1300;

  /**
   * TYPE: TeletexString type.
   */
  public final static int TELETEX_STRING = 0x1400;

  /**
   * TYPE: IA5String type.
   */
  public final static int IA5_STRING = 0x1600;

  /**
   * TYPE: UniversalString type.
   */
  public final static int UNIVERSAL_STRING = 0x1C00;

  /**
   * TYPE: BMPString type.
   */
  public final static int BMP_STRING = 0x1E00;

  /**
   * TYPE: Object Identifier.
   */
  public final static int OBJECT_ID = 0x600;

  /**
   * TYPE: UTC Time data.
   */
  public final static int UTC_TIME = 0x1700;

  /**
   * TYPE: Generalized Time data.
   */
  public final static int GEN_TIME = 0x1800;

  // This is for internal support of encoded Containers in other Containers and
  // for blobs.

  public final static int ENCODED = 0x7F00;
  /**
   * These are raw identifier bytes, unlike the type flags, which keep the tag number in bits 8 to
   * 15. For example, SEQUENCE 0x3000 >> TYPE_SHIFT gives 0x30 = 48, and OBJECT_ID 0x600 >> 8 gives
   * 6.
   */
  public final static int SEQUENCE_TAG = 48;
  public final static int OBJECT_ID_TAG = 6;
  public final static int NULL_TAG = 5;

  /**
   * TAG: No tag value.
   */
  public final static int NO_TAG = 0;

  /**
   * LENGTH: Flag for indefinite length encoding.
   */
  final static int INDEFINITE_LENGTH = 0x4000000;

  /**
   * MASKS: These defines mask out the various bit fields of an element's
   * flags.
   */
  final static int TAG_MASK = 0xff;
  /**
   * Shifting the masked type bits right by TYPE_SHIFT gives the universal tag number, so INTEGER
   * 0x200 gives 2. ANY, CHOICE and ENCODED also sit in this field.
   */
  final static int TYPE_MASK = 0xff00;
  /**
   * Covers OPTIONAL, DEFAULT and CHOICE_ELEMENT, which are 0x10000, 0x20000 and 0x40000.
   */
  final static int OPT_MASK = 0xf0000;
  /**
   * Covers EXPLICIT (0x200000) and the class bits (0x400000 to 0xC00000). INDEFINITE_LENGTH at
   * 0x4000000 lies outside every mask, so it never collides with another field.
   */
  final static int PLICIT_MASK = 0xE00000;
  /**
   * Holds UNLISTED_OID, which is the same bit as NON_STANDARD_OID.
   */
  final static int OID_MASK = 0x3000000;

  final static int TYPE_SHIFT = 8;//Shift for the type bits
  /**
   * Shifting the class bits right by 16 gives the identifier-byte class bits. For example,
   * CONTEXT_SPECIFIC 0x800000 gives 0x80, PRIVATE gives 0xC0, and EXPLICIT gives 0x20, the
   * constructed bit.
   */
  final static int PLICIT_SHIFT = 16;


  final static int END = 0;
  final static int CHOICE = 0x3F00;

  /**
   * Equals ENCODED 0x7F00 >> TYPE_SHIFT.
   */
  final static int ENCODE_TAG = 0x7f;

  // Constructed forms of the string tags.

  final static int CON_OCTET_TAG = 0x24;
  /**
   * Each constructed tag is the universal tag with the 0x20 constructed bit set. For example,
   * OCTET_STRING 0x04 | 0x20 = 0x24, and BIT_STRING 0x03 | 0x20 = 0x23.
   */
  final static int CON_BIT_TAG = 0x23;

  /**
   * The same rule holds here: UTF8 0x0C | 0x20 = 0x2C, and BMP 0x1E | 0x20 = 0x3E.
   */
  final static int CON_UTF8_TAG = 0x2C;
  final static int CON_PRINT_TAG = 0x33;
  final static int CON_TELETEX_TAG = 0x34;
  final static int CON_IA5_TAG = 0x36;
  final static int CON_UNIVERSAL_TAG = 0x3C;
  final static int CON_BMP_TAG = 0x3E;

  public final static int NO_SPECIAL = 0x00000000;


  /**
	 * DER-encodes the containers and returns a byte array sized to the
	 * encoded data.
	 * 
	 * @param blocks - the blocks to encode.
	 * @return - a byte array containing encoded data.
	 * @throws ASN_Exception in the event that an exception is thrown.
	 */
	public static byte[] derEncode(ASN1Container[] blocks) throws ASN_Exception 
	{
		ASN1Template template;
		byte[] data;
		int i;
		
		template = new ASN1Template(blocks);
		// derEncodeInit has to run before derEncode on the same template. Its result sizes the
		// output buffer.
		data = new byte[template.derEncodeInit()];
		i = template.derEncode(data, 0);
		// derEncode returns the number of bytes written. If that is fewer than the size from
		// derEncodeInit, the result is copied into an array of exactly that length, so callers
		// never see trailing unused bytes.
		if(i == data.length)
			return data;
		else
		{			
			byte[] tmp = new byte[i];			
			System.arraycopy(data, 0, tmp, 0, i);
			data = null;			
			return tmp;
		}

	}

	
	/**
	 *  Encodes an ASN.1 structure into a buffer that is provided. 
	 *  
	 * @param blocks - elements to encode.
	 * @param buf - buffer allocated to hold encoded data.
	 * @param offset - offset from beginning of array to start storing data.
	 * @return The value returned by the template's DER encoding.
	 * @throws ASN_Exception In the event that an exception occurs during the 
	 * encoding process.
	 * 
	 */
	public static int derEncode(ASN1Container[] blocks, byte[] buf, 
																	int offset) 
		throws ASN_Exception 
	{
		ASN1Template template;
		
		template = new ASN1Template(blocks);
		// The init step is still needed before encoding, even though its size is not used here.
		// buf must already have that many bytes free from offset onward.
		template.derEncodeInit();
		return template.derEncode(buf, offset);
	}

	/**
	* BER encoding initializer for ASN.1 data.
	* @param blocks the elements to be encoded.
	* @return The template to pass to successive BER encoding calls.
	* @throws ASN_Exception thrown if an exception occurs during the encoding process. 
	*/
	public static ASN1Template berEncodeInit(ASN1Container[] blocks)
		throws ASN_Exception
		{
    ASN1Template template = new ASN1Template(blocks);
		// The returned template carries encoder state across berEncodeUpdate and berEncodeFinal.
		// Each call must reuse the same template, in that order.
		template.berEncodeInit();
		return template;
		}
	
	/**
	 * BER encoding at given offset.
	 * 
	 * @param template - the object returned by berEncodeInit.
	 * @param buffer - provided output buffer.
	 * @param offset - offset into the buffer.
	 * @return The value returned by the template's BER encoding update.
	 * @throws ASN_Exception thrown if an exception occurs during the encoding process. 
	 */
	public static int berEncodeUpdate(ASN1Template template, byte[] buffer, 
												int offset) throws ASN_Exception
	{
		return template.berEncodeUpdate(buffer, offset);		
	}

	/**
	 * Finish BER encoding.
	 * @param template - the object returned by berEncodeInit.
	 * @param buffer - the output buffer needed to receive the final data.
	 * @param offset - the offset into buffer to start storing data.
	 * @return The value returned by the template's BER encoding final step.
	 * @throws ASN_Exception thrown if an exception occurs during the encoding process. 
	 */
	public static int berEncodeFinal(ASN1Template template, byte[] buffer, 
																int offset) 
		throws ASN_Exception
	{
		return template.berEncodeFinal(buffer, offset);
	}

	/**
	 * BER decodes in one call with all data present.  The data from offset
	 * to the end of the array is treated as one entire block of received
	 * data.
	 * 
	 * @param data - the data to decode.
	 * @param offset - the offset into the data to start decoding at.
	 * @param structDef - the struct def the data is going into.
	 * @return The value returned by the decode update.
	 * @throws ASN_Exception
	 */ 
	public static int 
	berDecode(byte[] data, int offset, 
						ASN1Container[] structDef)
	throws ASN_Exception
	{
		int newOffset;
		ASN1Template template = new ASN1Template(structDef);
		template.berDecodeInit();
		// Everything from offset to the end of the array is handed over as one block. For example,
		// with a 100-byte array and offset 10, the length passed is 90.
		newOffset = 
			template.berDecodeUpdate(data, offset, data.length - offset);
		// Final runs after the single update. The offset reported by the update is what is
		// returned.
		template.berDecodeFinal();
		
		return newOffset;
    }
	
	/**
	 * Starts BER decoding in multiple calls.
	 *  @param structDef - the struct def the data is going into.
	 * 
	 * @return The template to pass to successive berDecodeUpdate calls.
	 * @throws ASN_Exception thrown if an exception occurs during the decoding process. 
	 */
	public static ASN1Template
	berDecodeInit(ASN1Container[] structDef)
	throws ASN_Exception
	{
		ASN1Template template = new ASN1Template(structDef);
		// The template returned here holds partial decode state. It must be passed to every
		// berDecodeUpdate call and then to berDecodeFinal.
		template.berDecodeInit();		
		return template;
	}
	
	/**
	 * BERDecode at given offset and length.
	 * 
	 * @param template - the object returned by berDecodeInit.
	 * @param data - the data to decode.
	 * @param offset - the offset into the data to start decoding at.
	 * @param length - the number of bytes to decode.
	 * @return The value returned by the template's decode update.
	 * @throws ASN_Exception thrown if an exception occurs during the decoding process. 
	 */
	 
	public static int 
	berDecodeUpdate(ASN1Template template,
						  byte[] data, int offset, int length)
	throws ASN_Exception
	{
    return template.berDecodeUpdate(data, offset, length);
	}

	/**
	 * Finish decoding after multi-block decoding.
	 *  @param template - the object returned by berDecodeInit.
	 * @throws ASN_Exception thrown if an exception occurs during the decoding process. 
	 */
	public static void
	berDecodeFinal(ASN1Template template)
	throws ASN_Exception
	{
		template.berDecodeFinal();
	}
}
