/*
 * RsaCrypto supplies RSA-based ciphers configured from a Properties object. The constructor reads
 * the device, PRNG, padding, hash and feedback settings, and the encryptionMode value sets the RSA
 * and RC4 key lengths and the list of symmetric cipher names. openCipher registers each new
 * RsaCipher, which receives this instance. The protected getKeyPair and generateRandomBytes share
 * one lazily built SecureRandom and a cache of RSA key pairs per length. When the last registered
 * cipher is closed, the PRNG is dropped and every cached key pair is cleared.
 */
package com.ralnoro.net.crypto.rsa;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_KeyPair;

import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.Crypto;
import com.ralnoro.net.crypto.CryptoException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Instance state is guarded by synchronized instance methods, while the static seed streams are
 * guarded by the class lock that the static synchronized getSeed takes.
 */
public final class RsaCrypto extends Crypto {

   // Fields.

   // PRNG buffer size.

   private static final int prngBufferSize = 8;

   // Algorithm names.

   protected static final String MD5Random = "MD5Random",
                                 MD5       = "MD5",
                                 DES       = "DES",
                                 TripleDES = "TRIPLEDES",
                                 RC2       = "RC2",
                                 RC4       = "RC4",

                                 pkcsAlgorithm = "RSA";

   // Key types.

   protected static final int rsaKeyType      = 0xA400;

   protected static final int desKeyType      = 0x6601;
   protected static final int tripleDesKeyType= 0x6603;
   protected static final int rc2KeyType      = 0x6602;
   protected static final int rc4KeyType      = 0x6801;

   protected static final int MAC             = 1;
   protected static final String comma        = ",";

   /**
    * These are the only two accepted encryptionMode values, and any other string makes the
    * constructor throw a CryptoException.
    */
   protected static final String strongEncryptionMode = "strong",
                               globalEncryptionMode = "global";

   // Default properties.

   protected static final String defaultEncryptionMode = strongEncryptionMode,

                                 defaultCryptoDevice = "Java",

                                 defaultPrngAlgorithm = MD5Random,

                                 defaultPkcsExponent  = "65537",
                                 defaultPkcsPadding   = "PKCS1Block02Pad",

                                 defaultHashAlgorithm = MD5,
                                 defaultFeedbackMode  = "CBC",
                                 defaultSkcsPadding   = "PKCS5Padding";

   /**
    * Global mode picks the smaller RSA (512) and RC4 (40) lengths, while the RC4 key data length
    * is 128 in both modes.
    */
   protected static final int strongRsaKeyLength = 1024,
                              globalRsaKeyLength = 512,

                              strongRc4KeyLength = 128,
                              globalRc4KeyLength = 40,

                              strongRc4KeyDataLen = 128,
                              globalRc4KeyDataLen = 128;

   // Data members.

   // Properties.

   protected String cryptoDevice  = null,
                    prngAlgorithm = null,
                    pkcsPadding   = null,
                    hashAlgorithm = null,
                    feedbackMode  = null,
                    skcsPadding   = null;

   /**
    * These are set once in the constructor from the chosen mode or from parsed properties, and
    * they stay zero only if the constructor throws.
    */
   protected int pkcsExponent = 0,
                 rsaKeyLength = 0,
                 rc4KeyLength = 0,
                 rc4KeyDataLen= 0;

   // Non-property data members.

   private Properties properties = null;

   /**
    * The generator is created on first use by getPseudoRandomNumberGenerator and reset to null by
    * close once no registered cipher remains.
    */
   private SecureRandom prng = null;

   /**
    * Every nextBytes call in generateRandomBytes refills this buffer, so concurrent fills must not
    * overlap, which the synchronized methods ensure.
    */
   private byte[] prngBuffer = null;

   /**
    * The table is keyed by an Integer key length, so repeated requests for the same length return
    * the same pair until close clears the table.
    */
   private Hashtable keyTable = null;
   /**
    * The list holds ciphers returned by openCipher and not yet closed, and close uses it becoming
    * empty as the signal to release key material.
    */
   private Vector cipherTable = null;

   /**
    * One stream pair is shared by all instances and is reset and reused on each getSeed call
    * instead of being rebuilt.
    */
   private static ByteArrayOutputStream seedByteStream = null;
   private static DataOutputStream seedDataStream = null;

   /**
    * The flag is set when useStockKey has any non-empty value, even "false".
    */
   private boolean stockKey = false;

   private String supportedNames = null;

   private String name512 = null,
                  name1024 = null;

   // Methods.

   // Constructor.

   public RsaCrypto(Properties properties) throws CryptoException {
      // Initialize non-property data members.

      this.properties   = properties;
      this.prngBuffer   = new byte [prngBufferSize];

      // Get property values.
      
      cryptoDevice  = properties.getProperty("encryptionDevice",   defaultCryptoDevice);
      prngAlgorithm = properties.getProperty("prngAlgorithm",      defaultPrngAlgorithm);

      // A non-numeric pkcsExponent value makes parseInt throw NumberFormatException out of the
      // constructor.
      pkcsExponent  = Integer.parseInt(properties.getProperty("pkcsExponent",  defaultPkcsExponent));
      pkcsPadding   = properties.getProperty("pkcsPadding",         defaultPkcsPadding);

      hashAlgorithm = properties.getProperty("hashAlgorithm",      defaultHashAlgorithm);
      feedbackMode  = properties.getProperty("feedbackMode",       defaultFeedbackMode);
      skcsPadding   = properties.getProperty("skcsPadding",        defaultSkcsPadding);

      // The "encryptionMode" property determines the allowed key lengths.

      String encryptionMode = properties.getProperty("encryptionMode", defaultEncryptionMode);

      // Matching is exact and case-sensitive, so "Global" falls through to the exception, and
      // global mode leaves DES and TRIPLEDES out of the supported names.
      if (encryptionMode.equals(globalEncryptionMode)) {
         rsaKeyLength = globalRsaKeyLength;
         rc4KeyLength = globalRc4KeyLength;
         rc4KeyDataLen = globalRc4KeyDataLen;
         supportedNames = RC2 + comma + RC4;
      }
      else if (encryptionMode.equals(strongEncryptionMode)) {
         rsaKeyLength = strongRsaKeyLength;
         rc4KeyLength = strongRc4KeyLength;
         rc4KeyDataLen = strongRc4KeyDataLen;
         supportedNames = RC2 + comma + RC4 + comma + DES + comma + TripleDES;
      }
      else { // Bad value for property.
         throw new CryptoException(RsaLocalizedError.getLocalizedError("{0}: Bad value for encryptionMode option: {1}.",
                                                                       new Object[] { "crypto.rsa.R07.ex.txt", encryptionMode }));
      }

      // Support for stock key pairs in sample program.

      String use = properties.getProperty("useStockKey");

      if (use != null && use.length() > 0) {
         stockKey = true;

         name512 = properties.getProperty("stockKey512ClassName", "com.ralnoro.net.crypto.rsa.samples.StockKey512");
         name1024 = properties.getProperty("stockKey1024ClassName", "com.ralnoro.net.crypto.rsa.samples.StockKey1024");
      }
   }

   public String getSupportedNames() {
      return supportedNames;
   }
   
   /**
    * Each call creates a distinct RsaCipher bound to this instance and records it, so close can
    * tell when the last one is gone.
    */
   public synchronized CipherInterface openCipher() throws CryptoException {
      if (cipherTable == null)
         cipherTable = new Vector();

      RsaCipher rsaCipher = new RsaCipher(this);

      cipherTable.addElement(rsaCipher);
      return rsaCipher;
   }

   protected synchronized void generateRandomBytes(byte[] data, int offset, int length) throws JSAFE_Exception {
      // Fill data[offset .. offset + length) from the PRNG, prngBufferSize bytes at a time.

      SecureRandom prng = getPseudoRandomNumberGenerator(); 

      // For example, offset 3 and length 10 give endData 13: the first pass copies 8 bytes into
      // 3..10, and the second draws 8 fresh bytes, copies 2 into 11..12 and discards the other 6.
      // A length of zero copies nothing, but the PRNG is still fetched and reseeded.
      int endData = offset + length,
          dataIndex = offset;
      while (dataIndex < endData) {
         prng.nextBytes(prngBuffer);

         int bufferIndex = 0;
         while (bufferIndex < prngBufferSize && dataIndex < endData) {
            data[dataIndex++] = prngBuffer[bufferIndex++];
         }
      }
   }

   protected synchronized SecureRandom getPseudoRandomNumberGenerator()
                                                               throws JSAFE_Exception {
      if (prng == null) {
         prng = new SecureRandom();
         // Force self-seeding so the time-based seed below only supplements it.
         prng.nextBytes(new byte [prngBufferSize]);
      }

      // The generator is reseeded with the current time on every call, including each random fill
      // and each key generation.
      prng.setSeed(getSeed());
      return prng;
   }

   protected synchronized JSAFE_KeyPair getKeyPair(int keyLength) throws JSAFE_Exception {
      if (keyTable == null)
         keyTable = new Hashtable();

      Integer keyLengthObject = new Integer(keyLength);

      JSAFE_KeyPair keyPair = (JSAFE_KeyPair)keyTable.get(keyLengthObject);
      if (keyPair == null) {
         // Stock keys apply only to exactly 1024 or 512 bits with exponent 65537, so any other
         // length or exponent is generated even in stock mode.
         if (keyLength == strongRsaKeyLength && pkcsExponent == 65537 && stockKey) {
            keyPair = getStockKey(name1024);
            keyTable.put(keyLengthObject, keyPair);
         }
         else if (keyLength == globalRsaKeyLength && pkcsExponent == 65537 && stockKey) {
            keyPair = getStockKey(name512);
            keyTable.put(keyLengthObject, keyPair);
         }
         else {
            // The pair is generated on the configured device with the requested length and
            // exponent, using the shared PRNG, and then cached for later calls.
            keyPair = JSAFE_KeyPair.getInstance(pkcsAlgorithm, cryptoDevice);
            keyPair.generateInit(null, new int[] { keyLength, pkcsExponent }, getPseudoRandomNumberGenerator());
            keyPair.generate();
            keyTable.put(keyLengthObject, keyPair);
         }
      }

      return keyPair;
   }

   /**
    * Closing a cipher that was never registered leaves everything unchanged, and cleanup runs only
    * when the list is empty and a key table exists, after which the next request builds a fresh
    * SecureRandom and new keys.
    */
   protected synchronized void close(RsaCipher rsaCipher) {
      if (cipherTable == null)
         return;

      cipherTable.removeElement(rsaCipher);
      if (cipherTable.size() == 0 && keyTable != null) {
         prng = null;

         Enumeration keyEnumeration = keyTable.elements();
         while (keyEnumeration.hasMoreElements()) {
            JSAFE_KeyPair keyPair = (JSAFE_KeyPair)keyEnumeration.nextElement();
            keyPair.clearSensitiveData();
         }

         keyTable.clear();
      }
   }

   // Returns the current system time as an 8-byte seed.

   private static synchronized byte[] getSeed() {
      try {
         if (seedByteStream == null) {
            seedByteStream = new ByteArrayOutputStream(prngBufferSize);
            seedDataStream = new DataOutputStream(seedByteStream);
         }
         else
            seedByteStream.reset();

         // writeLong emits 8 big-endian bytes, so after the reset toByteArray yields exactly
         // prngBufferSize bytes.
         seedDataStream.writeLong(System.currentTimeMillis());
 
         return seedByteStream.toByteArray();
      }
      catch (Exception e) {
         // Any failure returns a new 8-byte array instead of throwing, so callers always receive a
         // seed of the same length.
         return new byte [prngBufferSize];
      }
   }

   /**
    * The named class is loaded and its public no-argument getKeyPair is invoked with a null
    * target, which works only if that method is static.
    */
   private static JSAFE_KeyPair getStockKey(String stockKeyClassName) throws JSAFE_Exception {
      Class stockKeyClass = null;
      try {
         stockKeyClass = Class.forName(stockKeyClassName);
      }
      catch (ClassNotFoundException e) {
         e.printStackTrace();
         throw new JSAFE_Exception(e.toString());
      }

      Method getKeyPairMethod = null;
      try {
         getKeyPairMethod = stockKeyClass.getMethod("getKeyPair", null);
      }
      catch (NoSuchMethodException e) {
         e.printStackTrace();
         throw new JSAFE_Exception(e.toString());
      }

      try {
         return (JSAFE_KeyPair)getKeyPairMethod.invoke(null, null);
      }
      catch (Exception e) {
         // A JSAFE_Exception thrown inside the stock getKeyPair is rethrown unchanged, and any
         // other failure is printed and wrapped in a new JSAFE_Exception carrying its text.
         if (e instanceof InvocationTargetException) {
            Throwable targetException = ((InvocationTargetException)e).getTargetException();

            if (targetException instanceof JSAFE_Exception)
               throw (JSAFE_Exception)targetException;
         }

         e.printStackTrace();
         throw new JSAFE_Exception(e.toString());
      }
   }
}
