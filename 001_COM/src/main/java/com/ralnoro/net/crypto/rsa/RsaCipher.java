package com.ralnoro.net.crypto.rsa;

import com.rsa.jsafe.JSAFE_AsymmetricCipher;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* RSA implementation of com.ralnoro.net.crypto.CipherInterface.
* <P>
* Calling {@code close} when the cipher is no longer needed clears the
* session keys and key buffers.
* <P>
* Causes of errors are listed below.
* <P><DL>
* <DT><STRONG>Key size exchange error.</STRONG></DT>
* <DD>If the partner reports a bad key size record version or exchange status,
* {@code keyExchange} will throw a {@code CryptoException}.</DD>
* <DT><STRONG>Public key exchange error.</STRONG></DT>
* <DD>If the partner reports a bad public key record version or exchange status,
* {@code keyExchange} will throw a {@code CryptoException}.</DD>
* <DT><STRONG>Bad validation digest received.</STRONG></DT>
* <DD>If the partner's session key message was altered in transit, {@code
* keyExchange} will throw a {@code CryptoException}.</DD>
* <DT><STRONG>Unexpected end-of-input stream during key exchange.</STRONG>
* </DT>
* <DD>{@code keyExchange} will throw a java.io.IOException.</DD>
* <DT><STRONG>Errors in the JSAFE implementation.</STRONG></DT>
* <DD>A {@code CryptoException} is thrown with details of error.</DD>
* </DL>
*/
public final class RsaCipher implements CipherInterface
{
    /**
    * {@code rsaMagic} bytes are "RSA1".
    */
    static final private byte[] rsaMagic = {
     (byte)0x52, (byte)0x53, (byte)0x41, (byte)0x31 };

    /**
    * Record id for key size negotiation message is "SIZ".
    */
    static final private byte[] sizeRecordId = {
     (byte)0x53, (byte)0x49, (byte)0x5A };

    /**
    * Record id for public-key exchange message is "PUB".
    */
    static final private byte[] publicKeyRecordId = {
     (byte)0x50, (byte)0x55, (byte)0x42 };

    /**
    * Record id for session-key exchange message is "SEC".
    */
    static final private byte[] secretKeyRecordId = {
     (byte)0x53, (byte)0x45, (byte)0x43 };

    /**
    * Version for key size exchange message is always zero.
    */
    static final private int sizeRecordVersion = 0;

    /**
    * Version for public key exchange message is always one.
    */
    static final private int publicKeyRecordVersion = 1;

    /**
    * Version for session key exchange message is always one.
    */
    static final private int secretKeyRecordVersion = 1;

    /**
    * Identifies a public key blob.
    */
    static final private int publicKeyBlob = 0x06;

    /**
    * Identifies symmetric key encrypted by the asymmetric cipher.
    */
    static final private int simpleBlob = 0x01;

    /**
    * Identifies format version for stored keys.
    */
    static final private int blobVersion = 0x02;

    /**
    * Block size of the block ciphers.
    */
    static final private int blockSize = 8;

    /**
    * Parent object that created this CipherInterface object.
    */
    private RsaCrypto parent = null;

    /**
    * Copy of algorithm name from parent.
    */
    private String algName = null;

    /**
    * Negotiated size for RSA keys.
    */
    private int rsaKeyLength = 0;

    /**
    * Negotiated effective size in bits for RC2/RC4 keys. If this value is
    * smaller than the crypto provider's rc4KeyDataLen value, the remaining
    * key bytes are filled with random salt for each message.
    */
    private int rc4KeyLength = 0;

    /**
    * Certificate size exchanged during key size negotiation.
    */
    private int certificateSize = 0;

    /**
    * Primary set of option flags for key exchange. Bit 0 turns on the MAC.
    */
    private int feature1 = 0;

    /**
    * Secondary set of option flags for key exchange.
    */
    private int feature2 = 0;

    /**
    * Message digester for key exchange validation and MACs.
    */
    private JSAFE_MessageDigest digester = null;

    /**
    * Symmetric cipher for encoding session data.
    */
    private JSAFE_SymmetricCipher encodeCipher1 = null;

    /**
    * Symmetric cipher for decoding session data.
    */
    private JSAFE_SymmetricCipher decodeCipher1 = null;

    /**
    * Symmetric cipher for encoding the MAC. Used only if MAC on.
    */
    private JSAFE_SymmetricCipher encodeCipher2 = null;

    /**
    * Symmetric cipher for decoding the MAC. Used only if MAC on.
    */
    private JSAFE_SymmetricCipher decodeCipher2 = null;

    /**
    * Current session encoding key.
    */
    private JSAFE_SecretKey key1 = null;

    /**
    * Current MAC encoding key. Used only if MAC on.
    */
    private JSAFE_SecretKey key2 = null;

    /**
    * Current session decoding key.
    */
    private JSAFE_SecretKey partnerKey1 = null;

    /**
    * Current MAC decoding key. Used only if MAC on.
    */
    private JSAFE_SecretKey partnerKey2 = null;

    /**
    * Temporary buffer for session encoding key.
    */
    private byte[] key1Data = null;

    /**
    * Temporary buffer for MAC encoding key. Used only if MAC on.
    */
    private byte[] key2Data = null;

    /**
    * Temporary buffer for session decoding key.
    */
    private byte[] partnerKey1Data = null;

    /**
    * Temporary buffer for MAC decoding key. Used only if MAC on.
    */
    private byte[] partnerKey2Data = null;

    /**
    * Session encoding key data in reversed byte order.
    */
    private byte[] key1DataReversed = null;

    /**
    * Session decoding key data in reversed byte order.
    */
    private byte[] partnerKey1DataReversed = null;

    /**
    * Buffer for hash values.
    */
    private byte[] hashBuffer = null;

    /**
    * Temporary buffer for partner's encoded session data.
    */
    private byte[] decodeBuffer = null;

    /**
    * Temporary buffer for outgoing session encoded data.
    */
    private byte[] encodeBuffer = null;

    /**
    * Digest size for digester defined by parent.
    */
    private int digestSize = 0;

    /**
    * Size in bytes of the encrypted MAC. Used only if MAC on.
    */
    private int encryptedDigestSize = 0;

    /**
    * Size in bytes of salt, (rc4KeyDataLen - rc4KeyLength) / 8; zero for
    * DES and Triple DES.
    */
    private int saltSize = 0;

    /**
    * Valid data size of session keys.
    */
    private int effectiveKeyDataSize = 0;

    /**
    * If true, then a MAC is expected/sent for each message.
    */
    private boolean mac = false;

    /**
    * Creates a new RSACipher instance.
    */
    protected RsaCipher(RsaCrypto parent)
      throws CryptoException
    {
        this.parent = parent;
        try
        {
            this.digester = JSAFE_MessageDigest.getInstance(
                parent.hashAlgorithm, parent.cryptoDevice);
            this.digestSize = digester.getDigestSize();
            hashBuffer = new byte[digestSize];
            algName = parent.getName();
        }
        catch (JSAFE_Exception jsafeEx)
        {
            throw new CryptoException(jsafeEx);
        }
    }

    /**
    * Performs key exchange and initialization with partner/server when
    * connection is initially opened.
    * <P>
    * Key sizes are negotiated first, then RSA public keys are exchanged,
    * then each side sends its session keys encrypted with the partner's
    * public key. The exchange is validated by digests over the keys.
    * If bit 0 of feature1 is set, a second session key is exchanged and
    * each message carries an encrypted MAC.
    *
    * @param in the {@code InputStream} to read key exchange messages from.
    * @param out the {@code OutputStream} to write key exchange messages to.
    * @exception CryptoException if a negotiation error occurs.
    * @exception IOException if some transmission errors occur during key exchange.
    */
    public void keyExchange(
      InputStream in,
      OutputStream out)
      throws IOException, CryptoException
    {
        //  Workspaces.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(304);
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] inputMessage = new byte[304+16];
        DataInputStream dis = new DataInputStream(in);
        int rcSaltSize = 0;
        JSAFE_AsymmetricCipher cipher = null;
        JSAFE_KeyPair keyPair = null;
        JSAFE_PrivateKey privateKey = null;
        JSAFE_PublicKey publicKey = null;
        JSAFE_PublicKey partnerPublicKey = null;
        byte[][] publicKeyData = null;
        byte[][] partnerPublicKeyData = null;
        int keyDataSize = 0;
        byte[] iv1 = null;
        byte[] iv2 = null;
        byte[] partnerIv1 = null;
        byte[] partnerIv2 = null;
        byte[] key2DataReversed = null;
        byte[] partnerKey2DataReversed = null;

        //  Exceptions and errors to be rethrown at end.
        CryptoException ce = null;
        IOException ie = null;
        RuntimeException re = null;
        Error e = null;

        //  Enter size buffer into output buffer.
        dos.write(sizeRecordId);
        dos.write(sizeRecordVersion);
        dos.writeInt(0); //  Exchange status is 0 => no error.
        dos.writeInt(parent.rsaKeyLength);
        dos.writeInt(parent.rc4KeyLength);
        dos.writeInt(certificateSize);
        dos.writeInt(feature1);
        dos.writeInt(feature2);

        //  Write out prepared buffer.
        baos.writeTo(out);
        out.flush();

        //  Get return message with partner key sizes.
        dis.readFully(inputMessage, 0, 28);
        DataInputStream bdis = new DataInputStream(new ByteArrayInputStream(inputMessage));
        if ((bdis.readInt() & 0xFF) != sizeRecordVersion)
        {
            throw new CryptoException(RsaLocalizedError.getLocalizedError(
                "{0}: Bad key size record version.",
                new Object[] {"crypto.rsa.R00.ex.txt"}));
        }
        if (bdis.readInt() != 0)
        {
            throw new CryptoException(RsaLocalizedError.getLocalizedError(
                "{0}: Bad key size exchange status.",
                new Object[] {"crypto.rsa.R01.ex.txt"}));
        }
        rsaKeyLength = bdis.readInt();
        rc4KeyLength = bdis.readInt();
        certificateSize = bdis.readInt();
        feature1 = bdis.readInt();
        feature2 = bdis.readInt();

        //  Create session ciphers now to get correct parameters.
        int[] params = null;
        int keyType = 0;
        String sep = "/";
        String transformation = null;
        String keyAlgorithm = null;
        //  keyType is the algorithm id of the session cipher in the key blob.
        if (algName.equals("DES"))
        {
            keyAlgorithm = "DES";
            transformation = keyAlgorithm + sep + parent.feedbackMode + sep + parent.skcsPadding;
            keyDataSize        = blockSize;
            effectiveKeyDataSize = keyDataSize;
            keyType            = RsaCrypto.desKeyType;
        }
        else if (algName.equals("TRIPLEDES"))
        {
            keyAlgorithm = "3DES_EDE";
            transformation = keyAlgorithm + sep + parent.feedbackMode + sep + parent.skcsPadding;
            keyDataSize        = 24;
            effectiveKeyDataSize = keyDataSize;
            keyType            = RsaCrypto.tripleDesKeyType;
        }
        else if (algName.equals("RC2"))
        {
            keyAlgorithm = "RC2";
            transformation = keyAlgorithm + '-' + rc4KeyLength + sep + parent.feedbackMode + sep
                + parent.skcsPadding;
            keyDataSize        = parent.rc4KeyDataLen / 8;
            effectiveKeyDataSize = rc4KeyLength / 8;
            keyType            = RsaCrypto.rc2KeyType;
            params             = new int[1];
            params[0]          = parent.rc4KeyDataLen;
        }
        else
        {
            keyAlgorithm = "RC4";
            transformation = keyAlgorithm;
            keyDataSize        = parent.rc4KeyDataLen / 8;
            effectiveKeyDataSize = rc4KeyLength / 8;
            keyType            = RsaCrypto.rc4KeyType;
            params             = new int[1];
            params[0]          = parent.rc4KeyDataLen;
        }
        try
        {
            encodeCipher1 = JSAFE_SymmetricCipher.getInstance(transformation,
                parent.cryptoDevice);
            decodeCipher1 = JSAFE_SymmetricCipher.getInstance(transformation,
                parent.cryptoDevice);
            if ((feature1 & RsaCrypto.MAC) != 0)
            {
                mac            = true;
                encodeCipher2  = JSAFE_SymmetricCipher.getInstance(transformation,
                    parent.cryptoDevice);
                decodeCipher2  = JSAFE_SymmetricCipher.getInstance(transformation,
                    parent.cryptoDevice);
            }

            //  Get our RSA key pair.
            keyPair = parent.getKeyPair(rsaKeyLength);
            publicKey = keyPair.getPublicKey();
            privateKey = keyPair.getPrivateKey();

            //  Reuse the output buffer for the public key record.
            publicKeyData = publicKey.getKeyData();
            baos.reset();

            //  Create and transmit public key record for key exchange.
            dos.write(publicKeyRecordId);
            dos.write(publicKeyRecordVersion);
            dos.writeInt(0); //  Exchange status is 0 => no error.
            dos.write(publicKeyBlob);
            dos.write(blobVersion);
            dos.writeShort(0); //  Env ID is 0.
            dos.writeInt(RsaCrypto.rsaKeyType); //  Algorithm id of the RSA key.
            dos.write(rsaMagic);
            dos.writeInt(rsaKeyLength);
            dos.writeInt(parent.pkcsExponent);
            dos.write(publicKeyData[0]);

            //  Flush public key message.
            baos.writeTo(out);
            out.flush();

            //  Get our partner's key blob.
            int readSize = (rsaKeyLength / 8) + 28;
            if (readSize > inputMessage.length)
            {
                inputMessage = new byte[readSize];
            }
            dis.readFully(inputMessage, 0, readSize);
            bdis = new DataInputStream(new ByteArrayInputStream(inputMessage));
            if ((bdis.readInt() & 0xFF) != publicKeyRecordVersion)
            {
                throw new CryptoException(RsaLocalizedError.getLocalizedError(
                    "{0}: Bad public key record version.",
                    new Object[] {"crypto.rsa.R02.ex.txt"}));
            }
            if (bdis.readInt() != 0)
            {
                throw new CryptoException(RsaLocalizedError.getLocalizedError(
                    "{0}: Bad public key exchange status.",
                    new Object[] {"crypto.rsa.R03.ex.txt"}));
            }

            //  Skip over information we know already.
            bdis.skipBytes(8 + rsaMagic.length + 4 + 4);
            partnerPublicKeyData = new byte[2][];
            partnerPublicKeyData[0] = new byte[rsaKeyLength / 8];
            bdis.readFully(partnerPublicKeyData[0]);
            partnerPublicKeyData[1]=publicKeyData[1]; //  Use our public exponent for the partner key.

            //  Initialize target key.
            partnerPublicKey = JSAFE_PublicKey.getInstance("RSA",
                parent.cryptoDevice);
            partnerPublicKey.setKeyData(partnerPublicKeyData);

            //  Create asymmetric cipher with the pkcs mode loaded.
            cipher = JSAFE_AsymmetricCipher.getInstance(
                "RSA" + "/" + parent.pkcsPadding, parent.cryptoDevice);

            //  Create initialization vectors, if block cipher.
            if ( !algName.equals("RC4") )
            {
                iv1        = new byte[blockSize];
                parent.generateRandomBytes(iv1, 0, blockSize);
                partnerIv1 = new byte[blockSize];
                if (mac)
                {
                    iv2        = new byte[blockSize];
                    parent.generateRandomBytes(iv2, 0, blockSize);
                    partnerIv2 = new byte[blockSize];
                }
            }

            //  Create session key data for encoding.
            key1 = JSAFE_SecretKey.getInstance(keyAlgorithm, parent.cryptoDevice);
            key1.generateInit(params, parent.getPseudoRandomNumberGenerator());
            key1.generate();
            key1Data = key1.getSecretKeyData();
            key1DataReversed = reverseBytes(key1Data, 0, effectiveKeyDataSize);
            partnerKey1Data  = new byte[keyDataSize];
            if (mac)
            {
                key2 = JSAFE_SecretKey.getInstance(keyAlgorithm, parent.cryptoDevice);
                key2.generateInit(params, parent.getPseudoRandomNumberGenerator());
                key2.generate();
                key2Data = key2.getSecretKeyData();
                key2DataReversed = reverseBytes(key2Data, 0, effectiveKeyDataSize);
                partnerKey2Data  = new byte[keyDataSize];
            }

            //  Format session key message.
            baos.reset();
            dos.write(secretKeyRecordId);
            dos.write(secretKeyRecordVersion);
            dos.writeInt(0); //  Exchange status is 0 => no error.

            //  Write out initialization vector buffers, if needed.
            if ( !algName.equals("RC4") )
            {
                dos.write(iv1);

                //  Write out buffer for second initialization vector.
                if (mac)
                {
                    dos.write(iv2);
                }
                else
                {
                    writeNulls(dos, blockSize);
                }
            }
            else
            {
                writeNulls(dos, 16);
            }

            //  Write out crypto formatting block header.
            dos.write(simpleBlob);
            dos.write(blobVersion);
            dos.writeShort(0); //  Env ID is 0.
            dos.writeInt(keyType);
            dos.writeInt(RsaCrypto.rsaKeyType); //  Algorithm id of the RSA key.

            //  Write blob for encoding key.
            cipher.encryptInit(partnerPublicKey,
                parent.getPseudoRandomNumberGenerator());
            dos.write(cipher.encryptUpdate(key1Data, 0, effectiveKeyDataSize));
            dos.write(cipher.encryptFinal());

            //  Write out blob for digest key.
            if (mac)
            {
                dos.write(simpleBlob);
                dos.write(blobVersion);
                dos.writeShort(0); //  Env ID is 0.
                dos.writeInt(keyType);
                dos.writeInt(RsaCrypto.rsaKeyType); //  Algorithm id of the RSA key.
                cipher.encryptReInit();
                dos.write(cipher.encryptUpdate(key2Data, 0, effectiveKeyDataSize));
                dos.write(cipher.encryptFinal());
            }

            //  Write out complete message.
            baos.writeTo(out);
            out.flush();

            //  Get our partner's key blob.
            readSize = 36 + digestSize + (rsaKeyLength / 8);
            if (mac)
            {
                readSize += 12 + (rsaKeyLength / 8);
            }
            if (readSize > inputMessage.length)
            {
                inputMessage = new byte[readSize];
            }
            dis.readFully(inputMessage, 0, readSize);
            bdis = new DataInputStream(new ByteArrayInputStream(inputMessage));
            if ((bdis.readInt() & 0xFF) != secretKeyRecordVersion)
            {
                throw new CryptoException(RsaLocalizedError.getLocalizedError(
                    "{0}: Bad session key record version.",
                    new Object[] {"crypto.rsa.R04.ex.txt"}));
            }
            if (bdis.readInt() != 0)
            {
                throw new CryptoException(RsaLocalizedError.getLocalizedError(
                    "{0}: Bad session key exchange status.",
                    new Object[] {"crypto.rsa.R05.ex.txt"}));
            }

            //  Read partner's 64-bit initialization vectors.
            if ( !algName.equals("RC4") )
            {
                bdis.readFully(partnerIv1);
                if (mac)
                {
                    bdis.readFully(partnerIv2);
                }
                else
                {
                    bdis.skipBytes(blockSize);
                }
            }
            else
            {
                bdis.skipBytes(16);
            }

            //  Skip size of crypto formatting block header.
            bdis.skipBytes(12);

            //  Read in the encrypted keys.
            byte[] buf = new byte[rsaKeyLength / 8];
            int outputSize = 0;
            bdis.readFully(buf);
            cipher.decryptInit(privateKey);
            outputSize = cipher.decryptUpdate(buf, 0, buf.length,
                partnerKey1Data, 0);
            cipher.decryptFinal(partnerKey1Data, outputSize);
            partnerKey1DataReversed = reverseBytes(partnerKey1Data, 0,
                effectiveKeyDataSize);
            if (mac)
            {
                bdis.skipBytes(12);
                bdis.readFully(buf);
                cipher.decryptReInit();
                outputSize = cipher.decryptUpdate(buf, 0, buf.length,
                    partnerKey2Data, 0);
                cipher.decryptFinal(partnerKey2Data, outputSize);
                partnerKey2DataReversed = reverseBytes(partnerKey2Data, 0,
                    effectiveKeyDataSize);
            }

            //  Read in the digest value.
            byte[] partnerDigest = new byte[digestSize];
            bdis.readFully(partnerDigest);

            //  Echo it locally and compare.
            digester.digestInit();
            digester.digestUpdate(key1DataReversed, 0, key1DataReversed.length);
            if (mac)
            {
                digester.digestUpdate(key2DataReversed, 0, key2DataReversed.length);
            }
            digester.digestUpdate(publicKeyData[0], 0, publicKeyData[0].length);
            digester.digestUpdate(partnerKey1DataReversed, 0, partnerKey1DataReversed.length);
            if (mac)
            {
                digester.digestUpdate(partnerKey2DataReversed, 0, partnerKey2DataReversed.length);
            }
            digester.digestUpdate(partnerPublicKeyData[0], 0, partnerPublicKeyData[0].length);
            final byte[] phase2 = new byte[]
            {
                0x70, 0x68, 0x61, 0x73, 0x65, 0x20, 0x32
            };
            digester.digestUpdate(phase2, 0, phase2.length);
            digester.digestFinal(hashBuffer, 0);
            if (!compareBytes(hashBuffer, partnerDigest))
            {
                throw new CryptoException(RsaLocalizedError.getLocalizedError(
                    "{0}: Partner's session key message was altered in transit.",
                    new Object[] {"crypto.rsa.R06.ex.txt"}));
            }

            //  Create our outgoing digest.
            digester.digestInit();
            digester.digestUpdate(partnerKey1DataReversed, 0, partnerKey1DataReversed.length);
            if (mac)
            {
                digester.digestUpdate(partnerKey2DataReversed, 0, partnerKey2DataReversed.length);
            }
            digester.digestUpdate(publicKeyData[0], 0, publicKeyData[0].length);
            digester.digestUpdate(partnerPublicKeyData[0], 0, partnerPublicKeyData[0].length);
            final byte[] phase3 = new byte[]
            {
                0x70, 0x68, 0x61, 0x73, 0x65, 0x20, 0x33
            };
            digester.digestUpdate(phase3, 0, phase3.length);
            digester.digestFinal(hashBuffer, 0);
            out.write(hashBuffer);
            out.flush();

            //  Initialize other keys for encryption/decryption.
            partnerKey1 = JSAFE_SecretKey.getInstance(keyAlgorithm, parent.cryptoDevice);
            if (mac)
            {
                partnerKey2 = JSAFE_SecretKey.getInstance(keyAlgorithm, parent.cryptoDevice);
            }

            //  Set the initialization vectors, if block cipher.
            if ( !algName.equals("RC4") )
            {
                encodeCipher1.setIV(iv1, 0, iv1.length);
                decodeCipher1.setIV(partnerIv1, 0, partnerIv1.length);
                if (mac)
                {
                    encodeCipher2.setIV(iv2, 0, iv2.length);
                    decodeCipher2.setIV(partnerIv2, 0, partnerIv2.length);
                }
            }

            //  Create session buffers.
            if (mac)
            {
                encryptedDigestSize = encodeCipher1.getOutputBufferSize(digestSize);
            }
            int bufSize = Math.max(encryptedDigestSize, 256);
            encodeBuffer = new byte[bufSize];
            decodeBuffer = new byte[bufSize];

            //  For DES, Triple DES, or when no random salt is used, key the
            //    ciphers once here. (Salted keys are set for each message.)
            rcSaltSize  = (parent.rc4KeyDataLen - rc4KeyLength) / 8;
            saltSize    = ((algName.equals("DES")) || (algName.equals("TRIPLEDES")))
                ? 0 : rcSaltSize;
            if ((algName.equals("DES")) || (algName.equals("TRIPLEDES"))
             || (rcSaltSize == 0))
            {
                encodeCipher1.encryptInit(key1);
                partnerKey1.setSecretKeyData(partnerKey1Data, 0,
                    partnerKey1Data.length);
                decodeCipher1.decryptInit(partnerKey1);
                if (mac)
                {
                    encodeCipher2.encryptInit(key2);
                    partnerKey2.setSecretKeyData(partnerKey2Data, 0,
                        partnerKey2Data.length);
                    decodeCipher2.decryptInit(partnerKey2);
                }
            }
        }
        catch (JSAFE_Exception jsafeex)
        {
            ce = new CryptoException(jsafeex);
        }
        catch (IOException ioex)
        {
            ie = ioex;  // Save for rethrow at end of method.
        }
        catch (CryptoException cex)
        {
            ce = cex;
        }
        catch (RuntimeException rex)
        {
            re = rex;  // Save for rethrow at end of method.
        }
        catch (Error er)
        {
            e = er;  // Save for rethrow at end of method.
        }
        finally
        {
            //  Scrub all temporary buffers and objects.
            if (cipher != null)
            {
                cipher.clearSensitiveData();
            }
            if (privateKey != null)
            {
                privateKey.clearSensitiveData();
            }
            if (publicKey != null)
            {
                publicKey.clearSensitiveData();
            }
            if (partnerPublicKey != null)
            {
                partnerPublicKey.clearSensitiveData();
            }
            if (publicKeyData != null)
            {
                for (int loop1 = 0; loop1 < publicKeyData.length; loop1++)
                {
                    if (publicKeyData[loop1] != null)
                    {
                        for (int loop2 = 0; loop2 < publicKeyData[loop1].length; loop2++)
                        {
                            publicKeyData[loop1][loop2] = 0;
                        }
                    }
                }
            }
            if (partnerPublicKeyData != null)
            {
                for (int loop1 = 0; loop1 < partnerPublicKeyData.length; loop1++)
                {
                    if (partnerPublicKeyData[loop1] != null)
                    {
                        for (int loop2 = 0; loop2 < partnerPublicKeyData[loop1].length; loop2++)
                        {
                            partnerPublicKeyData[loop1][loop2] = 0;
                        }
                    }
                }
            }
            if (iv1 != null)
            {
                for (int i = 0; i < iv1.length; i++)
                {
                    iv1[i] = 0;
                }
            }
            if (iv2 != null)
            {
                for (int i = 0; i < iv2.length; i++)
                {
                    iv2[i] = 0;
                }
            }
            if (partnerIv1 != null)
            {
                for (int i = 0; i < partnerIv1.length; i++)
                {
                    partnerIv1[i] = 0;
                }
            }
            if (partnerIv2 != null)
            {
                for (int i = 0; i < partnerIv2.length; i++)
                {
                    partnerIv2[i] = 0;
                }
            }
            if (key2DataReversed != null)
            {
                for (int i = 0; i < key2DataReversed.length; i++)
                {
                    key2DataReversed[i] = 0;
                }
            }
            if (partnerKey2DataReversed != null)
            {
                for (int i = 0; i < partnerKey2DataReversed.length; i++)
                {
                    partnerKey2DataReversed[i] = 0;
                }
            }
        }

        //  Throw anything that happened.
        if (ce != null)
        {
            throw ce;
        }
        if (ie != null)
        {
            throw ie;
        }
        if (re != null)
        {
            throw re;
        }
        if (e != null)
        {
            throw e;
        }
    }
    /**
    * Determines the packet size returned by {@code encrypt} for a given
    * plaintext length, including salt and MAC.
    */
    public int getCipherTextLength(int len)
    {
        int retval = saltSize;
        if ( !algName.equals("RC4") )
        {
            retval += (len + blockSize) & ~(blockSize - 1);
        }
        else
        {
            retval += len;
        }
        if (mac)
        {
            retval += encryptedDigestSize + saltSize;
        }
        return retval;
    }

    /**
    * Determines the maximum plaintext length that could give rise to a
    * given cipher text length.
    *
    * @param size a cipher text size byte count.
    * @return the number of plaintext bytes that may produce an encrypted result
    *         of size, or zero if none.
    */
    public int getMaxPlainTextLength(int size)
    {
        size -= saltSize;
        if (mac)
        {
            size -= encryptedDigestSize + saltSize;
        }
        if (size < 0)
        {
            return 0;
        }
        return size;
    }

    /**
    * Encrypts and MACs a packet buffer segment into an output stream.
    * <P>
    * The encode cipher is either re-initialized with {@code encryptReInit}
    * or, if salted keys are used, keyed again with fresh pseudorandom salt,
    * which is written ahead of the message body.
    * <P>
    * The output stream is flushed prior to return.
    *
    * @param inBuf the {@code byte} buffer with packet data to be encrypted.
    * @param bufferOffset the starting offset in packet buffer.
    * @param numBytes the number of bytes to encrypt.
    * @param output the {@code OutputStream} to write encrypted bytes/packet to.
    * @return the number of bytes written to the output stream.
    * @exception IOException if some serious transmission error occurs.
    * @exception CryptoException if an error occurs in the JSAFE implementation.
    */
    synchronized public int encrypt(byte[] inBuf, int bufferOffset,
      int numBytes, OutputStream output)
      throws IOException, CryptoException
    {
        int encodedBytes1 = 0;
        int encodedBytes2 = 0;
        int encodedBytesPad = 0;
        try
        {
            //  Generate and write salt for this packet.
            if (saltSize > 0)
            {
                //  Generate a string of random data of the correct length.
                parent.generateRandomBytes(key1Data, effectiveKeyDataSize, saltSize);
                output.write(key1Data, effectiveKeyDataSize, saltSize);
                encodedBytesPad += saltSize;
                if (mac)
                {
                    //  Generate a string of random data of the correct length.
                    parent.generateRandomBytes(key2Data, effectiveKeyDataSize, saltSize);
                    output.write(key2Data, effectiveKeyDataSize, saltSize);
                    encodedBytesPad += saltSize;
                }
            }

            //  Encrypt MAC, if any.
            if (mac)
            {
                //  Create outgoing digest.
                digester.digestInit();
                digester.digestUpdate(key1DataReversed, 0, key1DataReversed.length);
                digester.digestUpdate(inBuf, bufferOffset, numBytes);
                digester.digestFinal(hashBuffer, 0);

                //  Encrypt the MAC and add to output.
                if ((algName.equals("RC2") && (saltSize > 0)) || algName.equals("RC4"))
                {
                    key2.setSecretKeyData(key2Data, 0, key2Data.length);
                    encodeCipher2.encryptInit(key2);
                }
                else
                {
                    encodeCipher2.encryptReInit();
                }
                encodedBytes2 = encodeCipher2.encryptUpdate(hashBuffer, 0,
                    hashBuffer.length, encodeBuffer, 0);
                encodedBytes2 += encodeCipher2.encryptFinal(encodeBuffer, encodedBytes2);
                output.write(encodeBuffer, 0, encodedBytes2);
            }

            //  Encrypt buffer segment and add to output.
            if ((algName.equals("RC2") && (saltSize > 0)) || algName.equals("RC4"))
            {
                key1.setSecretKeyData(key1Data, 0, key1Data.length);
                encodeCipher1.encryptInit(key1);
            }
            else
            {
                encodeCipher1.encryptReInit();
            }
            int bufSize = encodeCipher1.getOutputBufferSize(numBytes);
            if (encodeBuffer.length < bufSize)
            {
                encodeBuffer = new byte[bufSize];
            }
            encodedBytes1 = encodeCipher1.encryptUpdate(inBuf, bufferOffset,
                numBytes, encodeBuffer, 0);
            encodedBytes1 += encodeCipher1.encryptFinal(encodeBuffer, encodedBytes1);
            output.write(encodeBuffer, 0, encodedBytes1);

            //  Flush output stream.
            output.flush();
        }
        catch (JSAFE_Exception jsafeex)
        {
            throw new CryptoException(jsafeex);
        }

        //  Return bytes written.
        return encodedBytes1 + encodedBytes2 + encodedBytesPad;
    }

    /**
    * Reads and decrypts an input packet and writes cleartext into a byte[]
    * segment. The bytesToRead parameter must be the exact packet size.
    * <P>
    * The decode cipher is either re-initialized with {@code decryptReInit}
    * or, if salted keys are used, keyed again with the salt read ahead of
    * the message body.
    * <P>
    * If MAC data is being used, the encrypted MAC is read, decrypted into
    * the hash buffer and compared with a digest of the decrypted data.
    *
    * @param input the {@code InputStream} to read encrypted bytes/packet from.
    * @param bytesToRead the absolute total length of the packet to read.
    * @param outBuf the {@code byte} buffer to put packet data to.
    * @param bufferOffset the starting offset in packet buffer.
    * @return the number of bytes written to the output buffer.
    * @exception CryptoException if the MAC does not match or an error occurs
    *            in the JSAFE implementation.
    * @exception EOFException if the full packet cannot be read.
    * @exception IOException if some serious transmission error occurs.
    */
    synchronized public int decrypt(InputStream input, int bytesToRead,
      byte[] outBuf, int bufferOffset)
      throws IOException, CryptoException
    {
        //  Read incoming bytes into internal buffer.
        if (decodeBuffer.length < bytesToRead)
        {
            decodeBuffer = new byte[bytesToRead];
        }
        int totalBytesRead = 0;
        int bytesRead;
        do
        {
            bytesRead = input.read(decodeBuffer, totalBytesRead,
                bytesToRead - totalBytesRead);
            if (bytesRead < 0)
            {
                throw new EOFException();
            }
            totalBytesRead += bytesRead;
        } while (totalBytesRead < bytesToRead);

        //  Strip off salt, if any.
        int decodedBytes1 = 0;
        int decodedBytes2 = 0;
        int pos = 0;
        try
        {
            if (saltSize > 0)
            {
                int i;
                for (i = 0; i < saltSize; i++)
                {
                    partnerKey1Data[effectiveKeyDataSize + i] = decodeBuffer[pos + i];
                }
                pos += saltSize;
                if (mac)
                {
                    for (i = 0; i < saltSize; i++)
                    {
                        partnerKey2Data[effectiveKeyDataSize + i] = decodeBuffer[pos + i];
                    }
                    pos += saltSize;
                }
            }

            //  Decrypt MAC, if any.
            if (mac)
            {
                if ((algName.equals("RC2") && (saltSize > 0)) || algName.equals("RC4"))
                {
                    partnerKey2.setSecretKeyData(partnerKey2Data, 0, partnerKey2Data.length);
                    decodeCipher2.decryptInit(partnerKey2);
                }
                else
                {
                    decodeCipher2.decryptReInit();
                }
                decodedBytes2 = decodeCipher2.decryptUpdate(decodeBuffer, pos,
                    encryptedDigestSize, hashBuffer, 0);
                decodedBytes2 += decodeCipher2.decryptFinal(hashBuffer, decodedBytes2);
                pos += encryptedDigestSize;
            }

            //  Decrypt bytes in decodeBuffer.
            if ((algName.equals("RC2") && (saltSize > 0)) || algName.equals("RC4"))
            {
                partnerKey1.setSecretKeyData(partnerKey1Data, 0,
                    partnerKey1Data.length);
                decodeCipher1.decryptInit(partnerKey1);
            }
            else
            {
                decodeCipher1.decryptReInit();
            }

            decodedBytes1 = decodeCipher1.decryptUpdate(decodeBuffer, pos,
                bytesToRead - pos, outBuf, bufferOffset);
            int bytesDecrypted = decodeCipher1.decryptFinal(outBuf,
                bufferOffset + decodedBytes1);

            //  Compare the MAC, if any, with a digest of the decrypted data.
            if (mac)
            {
                byte[] partnerDigest = new byte[digestSize];
                digester.digestInit();
                digester.digestUpdate(partnerKey1DataReversed, 0, partnerKey1DataReversed.length);
                digester.digestUpdate(outBuf, bufferOffset, decodedBytes1 + bytesDecrypted);
                digester.digestFinal(partnerDigest, 0);
                if (!compareBytes(hashBuffer, partnerDigest))
                {
                    throw new CryptoException(RsaLocalizedError.getLocalizedError(
                        "{0}: Partner's message was altered in transit.",
                        new Object[] {"crypto.rsa.R08.ex.txt"}));
                }
            }
            return decodedBytes1+bytesDecrypted;
        }
        catch (JSAFE_Exception jsafeex)
        {
            throw new CryptoException(jsafeex);
        }
    }

    /**
    * Closes the RsaCipher object. The session ciphers are cleared and set to
    * {@code null}, the session keys and key buffers are cleared and the
    * {@code digester} reference is set to {@code null}.
    *
    * @exception CryptoException
    */
    public void close()
      throws CryptoException
    {
        if ( encodeCipher1 != null )
        {
            encodeCipher1.clearSensitiveData();
            encodeCipher1 = null;
        }
        if ( encodeCipher2 != null )
        {
            encodeCipher2.clearSensitiveData();
            encodeCipher2 = null;
        }
        if ( decodeCipher1 != null )
        {
            decodeCipher1.clearSensitiveData();
            decodeCipher1 = null;
        }
        if ( decodeCipher2 != null )
        {
            decodeCipher2.clearSensitiveData();
            decodeCipher2 = null;
        }
        //  Scrub all temporary buffers and objects.
        if (key1 != null)
        {
            key1.clearSensitiveData();
        }
        if (key2 != null)
        {
            key2.clearSensitiveData();
        }
        if (partnerKey1 != null)
        {
            partnerKey1.clearSensitiveData();
        }
        if (partnerKey2 != null)
        {
            partnerKey2.clearSensitiveData();
        }
        if (key1Data != null)
        {
            for (int i = 0; i < key1Data.length; i++)
            {
                key1Data[i] = 0;
            }
        }
        if (key2Data != null)
        {
            for (int i = 0; i < key2Data.length; i++)
            {
                key2Data[i] = 0;
            }
        }
        if (partnerKey1Data != null)
        {
            for (int i = 0; i < partnerKey1Data.length; i++)
            {
                partnerKey1Data[i] = 0;
            }
        }
        if (partnerKey2Data != null)
        {
            for (int i = 0; i < partnerKey2Data.length; i++)
            {
                partnerKey2Data[i] = 0;
            }
        }
        if (key1DataReversed != null)
        {
            for (int i = 0; i < key1DataReversed.length; i++)
            {
                key1DataReversed[i] = 0;
            }
        }
        if (partnerKey1DataReversed != null)
        {
            for (int i = 0; i < partnerKey1DataReversed.length; i++)
            {
                partnerKey1DataReversed[i] = 0;
            }
        }
        digester = null;
        parent.close(this);
    }

    /**
    * Returns numBytes bytes of the source array starting at offset, in
    * reversed order. Returns {@code null} if {@code source} array is
    * {@code null}.
    */
    static private byte[] reverseBytes(byte[] source, int offset, int numBytes)
    {
        if (source == null)
        {
            return null;
        }
        byte[] rv = new byte[numBytes];
        int i = numBytes - 1;
        for (int j = offset; j < (offset+numBytes); j++)
        {
            rv[i] = source[j];
            --i;
        }
        return rv;
    }

    /**
    * Returns true if both arrays are {@code null} or have the same contents.
    */
    static private boolean compareBytes(byte[] a, byte[] b)
    {
        if ((a == null) && (b == null))
        {
            return true;
        }
        else if ((a == null) || (b == null))
        {
            return false;
        }
        else if (a.length != b.length)
        {
            return false;
        }
        else
        {
            for (int i = 0; i < a.length; i++)
            {
                if (a[i] != b[i])
                {
                    return false;
                }
            }
            return true;
        }
    }

    static private void writeNulls(DataOutputStream dos, int numBytes)
      throws IOException
    {
        while (numBytes >= 4)
        {
            dos.writeInt(0);
            numBytes -= 4;
        }
        while (numBytes >= 1)
        {
            dos.write(0);
            numBytes -= 1;
        }
    }

}
