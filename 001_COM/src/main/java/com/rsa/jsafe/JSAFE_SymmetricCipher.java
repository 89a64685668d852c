/*
 * Builds symmetric ciphers from a transformation string or a BER algorithm ID, and defines the
 * encrypt, decrypt and key-wrap calls that subclasses implement. The public string getInstance
 * splits the device string, loads each entry as a device builder in turn, and hands the first that
 * loads to the private getInstance. That method picks interface and strictness tables by element
 * count and builds the component objects. It then passes each its parsed parameters and wraps them
 * in a stream, block, password-stream or password-block cipher. The array-returning update and
 * final methods size a buffer with getOutputBufferSize, call the abstract offset form, then trim
 * and zero that buffer.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/*-- JSAFE_SymmetricCipher ----------------------------------------------*/

public abstract class JSAFE_SymmetricCipher extends JSAFE_Object
implements Cloneable, Serializable
{

// Fields

private String theDevice;
/**
 * Set from the device builder when a cipher is made by the string getInstance; getDeviceList hands
 * out copies of it.
 */
private String theDeviceList[];

/**
 * Each strictness table is passed to buildObjects together with the interface table of the same
 * length: one flag per component. Both stream tables have 1 entry, both block tables 3, both
 * password-stream tables 3 and both password-block tables 4.
 */
private static boolean strictStream[] = { true };
private static boolean strictBlock[] = { true, false, false };
private static boolean strictPassBlock[] = { true, true, false, false };
private static boolean strictPassStream[] = { true, true, false };

/**
 * Order matters: the block branch of getInstance casts obj[0], obj[1] and obj[2] to cipher,
 * feedback mode and padding scheme in this order.
 */
private static String interfaceBlock[] = {
  "com.rsa.jsafe.JA_AlgaeBlockCipher",
  "com.rsa.jsafe.JA_FeedbackMode",
  "com.rsa.jsafe.JA_SymmetricPaddingScheme"
};

private static String interfaceStream[] = {
  "com.rsa.jsafe.JA_AlgaeStreamCipher"
};

/**
 * Matches a 5-element transformation after its first element is dropped: digest, block cipher,
 * feedback mode, password standard.
 */
private static String interfacePassBlock[] = {
  "com.rsa.jsafe.JA_AlgaeDigest",
  "com.rsa.jsafe.JA_AlgaeBlockCipher",
  "com.rsa.jsafe.JA_FeedbackMode",
  "com.rsa.jsafe.JA_PasswordStandard"
};

/**
 * Matches a 4-element transformation after its first element is dropped: digest, stream cipher,
 * password standard.
 */
private static String interfacePassStream[] = {
  "com.rsa.jsafe.JA_AlgaeDigest",
  "com.rsa.jsafe.JA_AlgaeStreamCipher",
  "com.rsa.jsafe.JA_PasswordStandard"
};

// Class methods

public static JSAFE_SymmetricCipher getInstance
  (byte ber_AlgID[], int ber_AlgIDOffset, String device)
throws
  JSAFE_UnimplementedException,
  JSAFE_InvalidParameterException,
  JSAFE_IVException
{
  // The BER algorithm ID is first decoded to a transformation string; either decode exception is
  // reported as JSAFE_UnimplementedException.
  String transformation = null;
  try {
    transformation = JA_AlgID.berDecodeAlgID
      (ber_AlgID, ber_AlgIDOffset, null);
  } catch (com.rsa.asn1.ASN_Exception e) {
    throw new JSAFE_UnimplementedException("Could not read BER data.");
  } catch (JSAFE_Exception e) {
    throw new JSAFE_UnimplementedException("Could not read BER data.");
  }

  // The cipher is built by name first, and only then given the BER bytes, so setAlgorithmBER runs
  // on a concrete subclass. The base setAlgorithmBER always throws, so any subclass that does not
  // override it fails at this point.
  JSAFE_SymmetricCipher sc = JSAFE_SymmetricCipher.getInstance
    (transformation, device);
  sc.setAlgorithmBER(ber_AlgID, ber_AlgIDOffset);

  return (sc);
}

public static int getNextBEROffset(byte ber_AlgID[], int ber_AlgIDOffset)
throws
  JSAFE_UnimplementedException
{
  // The -1 is only a placeholder: a decode failure throws instead of returning it.
  int ret = -1;
  try {
    ret = JA_AlgID.findNextOffset(ber_AlgID, ber_AlgIDOffset);
  } catch (com.rsa.asn1.ASN_Exception e) {
    throw new JSAFE_UnimplementedException("Could not read BER data.");
  } catch (JSAFE_Exception e) {
    throw new JSAFE_UnimplementedException("Could not read BER data.");
  }
  return ret;
}

void setAlgorithmBER(byte ber_AlgID[], int ber_AlgIDOffset)
throws
  JSAFE_UnimplementedException,
  JSAFE_IVException
{
  // Default for ciphers that cannot take settings from a BER algorithm ID; subclasses that can
  // override this.
  throw new JSAFE_UnimplementedException
    ("Cannot instantiate, unknown BER algorithm ID.");
}

public static JSAFE_SymmetricCipher getInstance
  (String transformation, String device)
throws
  JSAFE_UnimplementedException,
  JSAFE_InvalidParameterException
{
  // A null device is rejected before any parsing.
  if (device == null) {
    throw new JSAFE_UnimplementedException
      ("Cannot instantiate, no device given.");
  }

  String dv[] = JA_ParseDevice.parseDevice(device);
  // Devices are tried in the order parseDevice returns them. Any Exception or Error while loading
  // the builder class or building the cipher is swallowed, so the loop moves on to the next
  // device.
  for (int i = 0; i < dv.length; i++) {
    try {
      JSAFE_DeviceBuilder builder = (JSAFE_DeviceBuilder)
        (Class.forName(dv[i]).newInstance());
      JSAFE_SymmetricCipher ret =
        getInstance(transformation, dv, builder);
      // The device name and list are recorded only here, after a successful build.
      ret.theDevice = builder.getDevice();
      ret.theDeviceList = builder.getDeviceList();
      return ret;
    } catch (Exception e) {
    } catch (Error e) {
    }
  }

  // Reached only when every device failed, or the parsed device list was empty.
  throw new JSAFE_UnimplementedException
    ("A JSAFE_SymmetricCipher object of " + transformation +
     " is not available on any of the devices. (" + device + ")");
}

private static JSAFE_SymmetricCipher getInstance
  (String transformation, String dv[], JSAFE_DeviceBuilder builder)
throws
  JSAFE_UnimplementedException
{
  if (transformation == null) {
    throw new JSAFE_UnimplementedException
      ("Cannot instantiate, no transformation given.");
  }

  // Parse list, and retrieve the correct clients.
  String elements[] = JA_ParseList.parseElements(transformation);
  String classlist[] =
    JA_ParseTransformation.getClassList(elements, JA_ParseTransformation.standardPrefix);

  // Attempt to get instance.
  boolean strict[];
  String iface[];
  // The element count chooses the cipher family: 1 is a stream cipher, 3 a block cipher with
  // feedback mode and padding, 4 a password-based stream cipher and 5 a password-based block
  // cipher. Any other count is rejected.
  if (elements.length == 1) {
    strict = strictStream;
    iface = interfaceStream;
  }
  else if (elements.length == 3) {
    strict = strictBlock;
    iface = interfaceBlock;
  }
  else if (elements.length == 4) {
    strict = strictPassStream;
    iface = interfacePassStream;
    // For password based transformations, the first element is
    // dropped before the objects are built.
    String newElements[] = new String[3];
    String newClasslist[] = new String[3];
    for (int i = 0; i < 3; i++) {
      newElements[i] = elements[i+1];
      newClasslist[i] = classlist[i+1];
    }
    elements = newElements;
    classlist = newClasslist;
  }
  else if (elements.length == 5) {
    strict = strictPassBlock;
    iface = interfacePassBlock;
    // For password based transformations, the first element is
    // dropped before the objects are built.
    String newElements[] = new String[4];
    String newClasslist[] = new String[4];
    for (int i = 0; i < 4; i++) {
      newElements[i] = elements[i+1];
      newClasslist[i] = classlist[i+1];
    }
    elements = newElements;
    classlist = newClasslist;
  }
  else {
    throw new JSAFE_UnimplementedException
      ("Cannot instantiate " + transformation);
  }

  try {
    // A fresh builder array as long as the device list is passed with the element names,
    // strictness flags and interface names.
    Object obj[] = builder.buildObjects
      (elements, null, 0, strict, iface, null, dv, new JSAFE_DeviceBuilder[dv.length]);

    // Get instance parameters.
    int iParams[] = null;
    
    JSAFE_SymmetricCipher cipher = null;

    if (obj.length == 1) {
      // If the builder already produced a complete cipher, it is returned as is, without
      // parameters or a stream wrapper.
      if (obj[0] instanceof JSAFE_SymmetricCipher) {
	return (JSAFE_SymmetricCipher)(obj[0]);
      }
      iParams = JA_ParseTransformation.getParameterList(elements[0]);
      ((JA_AlgaeStreamCipher)(obj[0])).setInstantiationParameters(iParams);
      cipher =
        new JG_StreamCipher((JA_AlgaeStreamCipher)(obj[0]));
    }
    else if (obj.length == 3) {
      // Three objects come from either a block transformation or a password-stream transformation.
      // The type of the first object tells them apart; anything other than a block cipher is
      // treated as the digest of the password-stream case.
      if (obj[0] instanceof JA_AlgaeBlockCipher) {
	iParams = JA_ParseTransformation.getParameterList(elements[0]);
	((JA_AlgaeBlockCipher)(
	  obj[0])).setInstantiationParameters(iParams);
	iParams = JA_ParseTransformation.getParameterList(elements[1]);
	((JA_FeedbackMode)(
	  obj[1])).setInstantiationParameters(iParams);
	iParams = JA_ParseTransformation.getParameterList(elements[2]);
	((JA_SymmetricPaddingScheme)(
	  obj[2])).setInstantiationParameters(iParams);
	cipher = new JG_BlockCipher(
	  (JA_AlgaeBlockCipher)obj[0],
	  (JA_FeedbackMode)obj[1],
	  (JA_SymmetricPaddingScheme)obj[2]);
      }
      else {
	iParams = JA_ParseTransformation.getParameterList(elements[0]);
	((JA_AlgaeDigest)(
	  obj[0])).setInstantiationParameters(iParams);
	iParams = JA_ParseTransformation.getParameterList(elements[1]);
	((JA_AlgaeStreamCipher)(
	  obj[1])).setInstantiationParameters(iParams);
	iParams = JA_ParseTransformation.getParameterList(elements[2]);
	((JA_PasswordStandard)(
	  obj[2])).setInstantiationParameters(iParams);
	cipher = new JG_PasswordStreamCipher(
	  (JA_AlgaeDigest)obj[0],
	  (JA_AlgaeStreamCipher)obj[1],
	  (JA_PasswordStandard)obj[2]);
      }
    }
    else {
      // Only the password-block case is left here, with digest, block cipher, feedback mode and
      // password standard in obj[0] to obj[3].
      iParams = JA_ParseTransformation.getParameterList(elements[0]);
      ((JA_AlgaeDigest)(
	obj[0])).setInstantiationParameters(iParams);
      iParams = JA_ParseTransformation.getParameterList(elements[1]);
      ((JA_AlgaeBlockCipher)(
	obj[1])).setInstantiationParameters(iParams);
      iParams = JA_ParseTransformation.getParameterList(elements[2]);
      ((JA_FeedbackMode)(
	obj[2])).setInstantiationParameters(iParams);
      iParams = JA_ParseTransformation.getParameterList(elements[3]);
      ((JA_PasswordStandard)(
	obj[3])).setInstantiationParameters(iParams);
      cipher = new JG_PasswordBlockCipher(
	(JA_AlgaeDigest)obj[0],
	(JA_AlgaeBlockCipher)obj[1],
	(JA_FeedbackMode)obj[2],
	(JA_PasswordStandard)obj[3]);
    }

    // Any exception in this block, including a ClassCastException from an object of the wrong
    // type, is swallowed and becomes the "Cannot instantiate" exception below.
    return cipher;
  } catch (Exception e) {
  }
  throw new JSAFE_UnimplementedException
    ("Cannot instantiate " + transformation);
}

public abstract byte[] getDERAlgorithmID()
throws
  JSAFE_UnimplementedException;

public String getDevice()
{
  return theDevice;
}

public String[] getDeviceList()
{
  // Returns a fresh copy, so callers cannot change the stored list.
  String s[] = new String[theDeviceList.length];
  for (int i = 0; i < theDeviceList.length; i++) {
    s[i] = theDeviceList[i];
  }
  return s;
}

public abstract String getEncryptionAlgorithm();

/**
 * Defaults for ciphers that lack a feedback mode, padding, digest or password standard return
 * null; subclasses that have them override these.
 */
public String getFeedbackMode()
{
  return null;
}
public String getPaddingScheme()
{
  return null;
}
public String getDigestAlgorithm()
{
  return null;
}
public String getPasswordStandard()
{
  return null;
}
public int getBlockSize()
{
  // A block size of 1 is the default for ciphers without a block structure.
  return 1;
}

public JSAFE_SecretKey getBlankKey()
{
  String algorithm = getEncryptionAlgorithm();
  String device = getDevice();

  JSAFE_SecretKey key;
  try {
    // The key is made for the same algorithm and device string as the cipher. Any JSAFE_Exception
    // gives a null result rather than an exception.
    key = JSAFE_SecretKey.getInstance(algorithm, device);
  } catch (JSAFE_Exception e) {
    key = null;
  }
  return key;
}

public abstract int[] getAlgorithmParameters();

public abstract void setAlgorithmParameters(int parameterList[])
throws
  JSAFE_InvalidParameterException;

public int[] getFeedbackParameters()
{
  // Components that are absent report an empty parameter list, not null.
  return new int[0];
}

public int[] getPaddingParameters()
{
  return new int[0];
}

public int[] getPBEParameters()
{
  return new int[0];
}

/**
 * The password, IV and salt methods default to doing nothing or returning null; subclasses that
 * support them override.
 */
public void setPBEParameters(int parameterList[])
throws
  JSAFE_InvalidParameterException
{
}

public void generateIV(SecureRandom random)
throws
  JSAFE_IVException,
  JSAFE_InvalidUseException
{
}

public void setIV(byte iv[], int ivOffset, int ivLength)
throws
  JSAFE_IVException
{
}

public byte[] getIV()
{
  return null;
}

public void generateSalt(SecureRandom random)
throws
  JSAFE_InvalidUseException
{
}

public void setSalt(byte salt[], int saltOffset, int saltLength)
{
}

public byte[] getSalt()
{
  return null;
}

public abstract int getOutputBufferSize(int input_len);

public void encryptInit(JSAFE_SecretKey key)
throws
  JSAFE_InvalidUseException,
  JSAFE_InvalidKeyException,
  JSAFE_IVException
{
  // Delegates with a null random source.
  encryptInit(key, null);
}

public abstract void encryptInit(JSAFE_SecretKey key, SecureRandom random)
throws
  JSAFE_InvalidUseException,
  JSAFE_InvalidKeyException,
  JSAFE_IVException;

public abstract void encryptReInit()
throws
  JSAFE_InvalidUseException,
  JSAFE_IVException;

public abstract int encryptUpdate
  (byte input[], int inputOffset, int input_len,
   byte output[], int outputOffset)
throws
  JSAFE_InvalidUseException,
  JSAFE_IVException;

public byte[] encryptUpdate (byte input[], int inputOffset, int input_len)
throws
  JSAFE_InvalidUseException,
  JSAFE_IVException
{
  byte ret[];
  // Even with no input, the offset form is still called with null output, so its own checks still
  // run; the result is always an empty array.
  if (input_len <= 0) {
    encryptUpdate(input, inputOffset, input_len, null, 0);
    ret = new byte[0];
  } else {
    // Example: getOutputBufferSize(20) gives 32 and the update writes 16 bytes. The first 16 are
    // copied into a new 16-byte result, and all 32 bytes of the work buffer are zeroed.
    int size = getOutputBufferSize(input_len);
    if (size == 0) {
      encryptUpdate(input, inputOffset, input_len, null, 0);
      ret = new byte[0];
    } else {
      byte buf[] = new byte[size];
      int len = encryptUpdate(input, inputOffset, input_len, buf, 0);
      if (len == 0) {
        ret = new byte[0];
      } else  if (len < buf.length) {
	ret = new byte[len];
        int ii = 0;
        for (ii = 0; ii < len; ii++) {
	  ret[ii] = buf[ii];
          buf[ii] = 0;
        }
	// The tail beyond len is cleared too, so no cipher output is left in the discarded buffer.
	for (; ii < buf.length; ii++) {
	  buf[ii] = 0;
	}
      } else {
	// When the whole buffer is used it is returned directly, with no copy and no zeroing.
	ret = buf;
      }
    }
  }
  return ret;
}

public byte[] wrapPrivateKey(JSAFE_PrivateKey privateKey, boolean berEncode)
throws
  JSAFE_InvalidUseException
{
  return wrapKey(privateKey, berEncode);
}

public byte[] wrapPublicKey(JSAFE_PublicKey publicKey, boolean berEncode)
throws
  JSAFE_InvalidUseException
{
  return wrapKey(publicKey, berEncode);
}

public byte[] wrapSecretKey(JSAFE_SecretKey secretKey, boolean berEncode)
throws
  JSAFE_InvalidUseException
{
  return wrapKey(secretKey, berEncode);
}

private byte[] wrapKey(JSAFE_Key key, boolean berEncode)
throws
  JSAFE_InvalidUseException
{
  byte ber_AlgID[] = null;
  int ber_AlgIDOffset = 0;
  int ber_AlgIDLength = 0;

  // With BER encoding the DER algorithm ID is needed. A null ID or an unimplemented
  // getDERAlgorithmID both give JSAFE_InvalidUseException, and the key is not wrapped.
  if (berEncode) {
    try {
      ber_AlgID = getDERAlgorithmID();
      if (ber_AlgID == null) {
	throw new JSAFE_InvalidUseException
	  ("Cannot wrap the given key into a BER.");
      }
      ber_AlgIDLength = ber_AlgID.length;
    } catch (JSAFE_UnimplementedException e) {
      throw new JSAFE_InvalidUseException
	("Cannot wrap the given key into a BER.");
    }
  }

  // Without BER encoding, a null ID with offset and length 0 is passed on.
  return wrapKeyObject(key, berEncode, ber_AlgID, ber_AlgIDOffset, ber_AlgIDLength);
}

protected abstract byte[] wrapKeyObject
  (JSAFE_Key key, boolean berEncode, byte ber_AlgID[], int ber_AlgIDOffset, int ber_AlgIDLength)
throws
  JSAFE_InvalidUseException;

public byte[] encryptFinal()
throws
  JSAFE_InvalidUseException,
  JSAFE_InputException,
  JSAFE_IVException,
  JSAFE_PaddingException
{
  byte ret[];
  // A size for zero new input covers whatever the cipher still holds. Trimming and zeroing then
  // follow the same steps as encryptUpdate.
  int size = getOutputBufferSize(0);
  if (size == 0) {
    encryptFinal(null, 0);
    ret = new byte[0];
  } else {
    byte buf[] = new byte[size];
    int len = encryptFinal(buf, 0);
    if (len == 0) {
      ret = new byte[0];
    } else  if (len < buf.length) {
      ret = new byte[len];
      int ii = 0;
      for (ii = 0; ii < len; ii++) {
	ret[ii] = buf[ii];
	buf[ii] = 0;
      }
      for (; ii< buf.length; ii++) {
	buf[ii] = 0;
      }
    } else {
      ret = buf;
    }
  }
  return ret;
}

public abstract int encryptFinal(byte output[], int outputOffset)
throws
  JSAFE_InvalidUseException,
  JSAFE_InputException,
  JSAFE_IVException,
  JSAFE_PaddingException;

public void decryptInit(JSAFE_SecretKey key)
throws
  JSAFE_InvalidUseException,
  JSAFE_InvalidKeyException,
  JSAFE_IVException
{
  // Delegates with a null random source.
  decryptInit(key, null);
}

public abstract void decryptInit(JSAFE_SecretKey key, SecureRandom random)
throws
  JSAFE_InvalidUseException,
  JSAFE_InvalidKeyException,
  JSAFE_IVException;

public abstract void decryptReInit()
throws
  JSAFE_InvalidUseException,
  JSAFE_IVException;

public abstract int decryptUpdate
  (byte input[], int inputOffset, int input_len,
   byte output[], int outputOffset)
throws
  JSAFE_InvalidUseException,
  JSAFE_IVException;

public byte[] decryptUpdate (byte input[], int inputOffset, int input_len)
throws
  JSAFE_InvalidUseException,
  JSAFE_IVException
{
  byte ret[];
  // Mirrors the array-returning encryptUpdate: the offset form is called with null output when
  // there is no input or no output space.
  if (input_len <= 0) {
    decryptUpdate(input, inputOffset, input_len, null, 0);
    ret = new byte[0];
  } else {
    int size = getOutputBufferSize(input_len);
    if (size == 0) {
      decryptUpdate(input, inputOffset, input_len, null, 0);
      ret = new byte[0];
    } else {
      byte buf[] = new byte[size];
      int len = decryptUpdate(input, inputOffset, input_len, buf, 0);
      if (len == 0) {
        ret = new byte[0];
      } else if (len < buf.length) {
	ret = new byte[len];
        int ii = 0;
        for (ii = 0; ii < len; ii++) {
	  ret[ii] = buf[ii];
          buf[ii] = 0;
        }
	for (; ii < buf.length; ii++) {
	  buf[ii] = 0;
	}
      } else {
	ret = buf;
      }
    }
  }
  return ret;
}

public byte[] decryptFinal()
throws
  JSAFE_InvalidUseException,
  JSAFE_InputException,
  JSAFE_IVException,
  JSAFE_PaddingException
{
  byte ret[];
  // Same sizing, trimming and zeroing as encryptFinal, applied to decryption.
  int size = getOutputBufferSize(0);
  if (size == 0) {
    decryptFinal(null, 0);
    ret = new byte[0];
  } else {
    byte buf[] = new byte[size];
    int len = decryptFinal(buf, 0);
    if (len == 0) {
      ret = new byte[0];
    } else if (len < buf.length) {
      ret = new byte[len];
      int ii = 0;
      for (ii = 0; ii < len; ii++) {
	ret[ii] = buf[ii];
	buf[ii] = 0;
      }
      for (; ii < buf.length; ii++) {
	buf[ii] = 0;
      }
    } else {
      ret = buf;
    }
  }
  return ret;
}

public abstract int decryptFinal(byte output[], int outputOffset)
throws
  JSAFE_InvalidUseException,
  JSAFE_InputException,
  JSAFE_IVException,
  JSAFE_PaddingException;

public abstract JSAFE_PrivateKey unwrapPrivateKey
  (byte wrappedKey[], int wrappedKeyOffset, int wrappedKey_len, boolean berEncoded)
throws
  JSAFE_InvalidUseException;

public abstract JSAFE_PublicKey unwrapPublicKey
  (byte wrappedKey[], int wrappedKeyOffset, int wrappedKey_len, boolean berEncoded)
throws
  JSAFE_InvalidUseException;

public abstract JSAFE_SecretKey unwrapSecretKey
  (byte wrappedKey[], int wrappedKeyOffset, int wrappedKey_len, boolean berEncoded,
   String encryptionAlgorithm)
throws
  JSAFE_InvalidUseException;

// Copies the device and device list from another cipher.
protected void setJSAFELevelValues(JSAFE_SymmetricCipher that)
{
  theDevice = that.theDevice;
  // A new array is made so the two ciphers do not share one device list.
  theDeviceList = new String[that.theDeviceList.length];
  for (int i = 0; i < that.theDeviceList.length; i++) {
    theDeviceList[i] = that.theDeviceList[i];
  }
}


public void clearSensitiveData()
{
  // Only the base-class clearing is done here; subclasses holding key or IV material would extend
  // it.
  super.clearSensitiveData();
}

}
