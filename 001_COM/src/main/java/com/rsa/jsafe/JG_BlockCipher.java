/*
 * Runs a block cipher made of an engine, a feedback mode and a padding scheme. encryptInit or
 * decryptInit copies the key, lets the mode initialize the engine and sets the state that every
 * update and final call checks. Updates feed whole blocks to the mode and keep a partial block in
 * buffer, and the final call pads or unpads the last block. The same object writes and reads its
 * AlgorithmIdentifier and wraps or unwraps keys by restarting itself with its stored key.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * A block cipher built from an engine, a feedback mode and a padding scheme
 * ("DES/CBC/PKCS5Padding"). Input is handled in whole blocks; on decryption the last block is
 * kept back until decryptFinal removes its padding.
 */
class JG_BlockCipher extends JSAFE_SymmetricCipher {

    /**
     * NONE means there is no usable init: before the first init, during a failed one and after
     * clearSensitiveData. Update and final calls then throw.
     */
    static final int NONE = 0, ENCRYPT = 1, DECRYPT = 2;

    JA_AlgaeBlockCipher engine;
    JA_FeedbackMode mode;
    JA_SymmetricPaddingScheme padding;

    private int state = NONE;
    private JSAFE_SecretKey key;
    private SecureRandom random;
    /**
     * One block long. When encrypting it holds input short of a block; when decrypting it holds
     * the latest full ciphertext block, kept back so decryptFinal can unpad it.
     */
    private byte[] buffer;
    /**
     * The number of bytes held in buffer, from 0 to the block size.
     */
    private int bufLen;

    JG_BlockCipher(JA_AlgaeBlockCipher engine, JA_FeedbackMode mode,
		   JA_SymmetricPaddingScheme padding) {
	this.engine = engine;
	this.mode = mode;
	this.padding = padding;
	buffer = new byte[engine.getBlockSize()];
    }

    /**
     * The OID name of this cipher, such as "DES/CBC".
     */
    String getAlgIDName() {
	// For DES in CBC this is "DES/CBC"; the padding is not part of the OID name.
	return getEncryptionAlgorithm() + "/" + getFeedbackMode();
    }

    /**
     * The DER of the AlgorithmIdentifier parameters: the IV in CBC (with the effective key
     * bits for RC2), NULL otherwise.
     */
    byte[] getDERParameters() throws Exception {
	byte[] iv = getIV();
	if (!mode.IVRequired()) {
	    return null;
	}
	if (iv == null) {
	    throw new JSAFE_UnimplementedException("No IV set.");
	}
	// RC2 parameters carry the effective key bits next to the IV, so the JDK's RC2
	// AlgorithmParameters encodes them; other engines get a bare OCTET STRING of the IV.
	if (getEncryptionAlgorithm().equals("RC2")) {
	    AlgorithmParameters ap = AlgorithmParameters.getInstance("RC2");
	    ap.init(new RC2ParameterSpec(getAlgorithmParameters()[0], iv));
	    return ap.getEncoded();
	}
	return JA_AlgID.derEncode(new ASN1Container[] { JA_AlgID.octets(iv) }, false);
    }

    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
	try {
	    // A null parameters value is written as NULL by derEncodeAlgID; any failure here becomes
	    // JSAFE_UnimplementedException.
	    return JA_AlgID.derEncodeAlgID(getAlgIDName(), getDERParameters());
	} catch (Exception e) {
	    throw new JSAFE_UnimplementedException(
		"No algorithm ID for " + getAlgIDName() + ": " + e.getMessage());
	}
    }

    /**
     * Reads the parameters written by getDERAlgorithmID.
     */
    void setAlgorithmBER(byte ber_AlgID[], int ber_AlgIDOffset)
	throws JSAFE_UnimplementedException, JSAFE_IVException {
	int[] p = new int[1];
	try {
	    // Only the parameter offset is used; p[0] is -1 when the parameters are absent or NULL.
	    JA_AlgID.berDecodeAlgID(ber_AlgID, ber_AlgIDOffset, p);
	    if (!mode.IVRequired()) {
		return;
	    }
	    if (p[0] < 0) {
		throw new JSAFE_IVException("The algorithm ID holds no IV.");
	    }
	    byte[] iv;
	    if (getEncryptionAlgorithm().equals("RC2")) {
		AlgorithmParameters ap = AlgorithmParameters.getInstance("RC2");
		// skip gives the end of the parameter element, so exactly its bytes go to the JDK decoder.
		byte[] der = new byte[JA_AlgID.skip(ber_AlgID, p[0]) - p[0]];
		System.arraycopy(ber_AlgID, p[0], der, 0, der.length);
		ap.init(der);
		RC2ParameterSpec spec = ap.getParameterSpec(RC2ParameterSpec.class);
		// The decoded effective key bits replace the engine's before the IV is set.
		setAlgorithmParameters(new int[] { spec.getEffectiveKeyBits() });
		iv = spec.getIV();
	    } else {
		ASN1Container octets = JA_AlgID.octets(null);
		JA_AlgID.berDecode(ber_AlgID, p[0], new ASN1Container[] { octets }, false);
		iv = JA_AlgID.getOctets(octets);
	    }
	    setIV(iv, 0, iv.length);
	} catch (JSAFE_IVException e) {
	    throw e;
	} catch (Exception e) {
	    throw new JSAFE_UnimplementedException("Could not read the algorithm parameters.");
	}
    }

    public String getEncryptionAlgorithm() {
	return engine.getAlgorithm();
    }

    public String getFeedbackMode() {
	return mode.getFeedbackMode();
    }

    public String getPaddingScheme() {
	return padding.getPaddingScheme();
    }

    public int getBlockSize() {
	return engine.getBlockSize();
    }

    public int[] getAlgorithmParameters() {
	return engine.getInstantiationParameters();
    }

    public void setAlgorithmParameters(int parameterList[])
	throws JSAFE_InvalidParameterException {
	engine.setInstantiationParameters(parameterList);
    }

    public void generateIV(SecureRandom random) throws JSAFE_IVException, JSAFE_InvalidUseException {
	if (mode.IVRequired()) {
	    // Modes without an IV get none; for CBC the size is the block size.
	    byte[] iv = new byte[mode.getIVSize(getBlockSize())];
	    ((random == null) ? new SecureRandom() : random).nextBytes(iv);
	    mode.setIV(iv, 0, iv.length);
	}
    }

    public void setIV(byte iv[], int ivOffset, int ivLength) throws JSAFE_IVException {
	mode.setIV(iv, ivOffset, ivLength);
    }

    public byte[] getIV() {
	return mode.getIV();
    }

    /**
     * Encrypting (or before any init) this is the padded length of what is held and len more
     * bytes; decrypting it is their plain sum.
     */
    public int getOutputBufferSize(int input_len) {
	// Decrypting with bufLen 8 and 10 more bytes gives 18. Encrypting with bufLen 3 and 10 more
	// bytes pads 13 to 16 in 8-byte blocks.
	if (state == DECRYPT) {
	    return bufLen + input_len;
	}
	return padding.getPaddedLength(bufLen + input_len, getBlockSize());
    }

    /**
     * Without an IV, encryption makes one from random (or a new SecureRandom).
     */
    public void encryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	// An IV set beforehand is kept; otherwise a random one is made here and can be read back with
	// getIV.
	if (mode.IVRequired() && mode.getIV() == null) {
	    generateIV(random);
	}
	init(ENCRYPT, key, random);
    }

    public void decryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	if (mode.IVRequired() && mode.getIV() == null) {
	    // The decrypting side cannot make up the IV; it must come from setIV or setAlgorithmBER.
	    throw new JSAFE_IVException("Set the IV before decryptInit.");
	}
	init(DECRYPT, key, random);
    }

    private void init(int state, JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidKeyException {
	if (key == null) {
	    throw new JSAFE_InvalidKeyException("No key.");
	}
	// The cipher keeps its own copy of the key and does not store the caller's key object.
	JSAFE_SecretKey copy = key.copyKey();
	// State goes to NONE first, so if the mode rejects the key, later updates throw instead of
	// running on a half-changed engine. The old key copy is cleared only after the new init
	// succeeded.
	this.state = NONE;
	if (state == ENCRYPT) {
	    mode.encryptInit(engine, copy, random);
	} else {
	    mode.decryptInit(engine, copy, random);
	}
	if (this.key != null) {
	    this.key.clearSensitiveData();
	}
	this.key = copy;
	this.random = random;
	this.state = state;
	// Any data held from before is dropped.
	bufLen = 0;
    }

    private void reInit(int state) throws JSAFE_InvalidUseException {
	if (this.state != state) {
	    throw new JSAFE_InvalidUseException("The cipher is not initialized for this.");
	}
	try {
	    // Restarts in the same direction with the stored key copy and random. The mode copies its
	    // IV again, so CBC chaining begins anew from the same IV.
	    init(state, key, random);
	} catch (JSAFE_InvalidKeyException e) {
	    throw new JSAFE_InvalidUseException(e.getMessage());
	}
    }

    public void encryptReInit() throws JSAFE_InvalidUseException, JSAFE_IVException {
	reInit(ENCRYPT);
    }

    public void decryptReInit() throws JSAFE_InvalidUseException, JSAFE_IVException {
	reInit(DECRYPT);
    }

    private void check(int expected) throws JSAFE_InvalidUseException {
	if (state != expected) {
	    throw new JSAFE_InvalidUseException("The cipher is not initialized for this.");
	}
    }

    public int encryptUpdate(byte input[], int inputOffset, int input_len,
			     byte output[], int outputOffset)
	throws JSAFE_InvalidUseException, JSAFE_IVException {
	check(ENCRYPT);
	int bs = buffer.length;
	int out = 0;
	while (input_len > 0) {
	    // With nothing held, a whole input block is encrypted without being copied into buffer.
	    // With block size 8, bufLen 5 and 12 input bytes: 3 bytes fill buffer and give 8 bytes of
	    // output, the next 8 take this path, and the last 1 stays held, so 16 is returned.
	    if (bufLen == 0 && input_len >= bs) {
		out += mode.encryptBlock(engine, input, inputOffset, output, outputOffset + out);
		inputOffset += bs;
		input_len -= bs;
		continue;
	    }
	    int n = Math.min(bs - bufLen, input_len);
	    System.arraycopy(input, inputOffset, buffer, bufLen, n);
	    bufLen += n;
	    inputOffset += n;
	    input_len -= n;
	    if (bufLen == bs) {
		out += mode.encryptBlock(engine, buffer, 0, output, outputOffset + out);
		bufLen = 0;
	    }
	}
	return out;
    }

    public int encryptFinal(byte output[], int outputOffset)
	throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException,
	       JSAFE_PaddingException {
	check(ENCRYPT);
	// Padding is always applied, so with nothing held a full block of padding is encrypted;
	// exactly one block is written.
	padding.pad(buffer, bufLen, buffer.length);
	bufLen = 0;
	return mode.encryptBlock(engine, buffer, 0, output, outputOffset);
    }

    public int decryptUpdate(byte input[], int inputOffset, int input_len,
			     byte output[], int outputOffset)
	throws JSAFE_InvalidUseException, JSAFE_IVException {
	check(DECRYPT);
	int bs = buffer.length;
	int out = 0;
	while (input_len > 0) {
	    // A held block is decrypted only when more input follows, so the latest full block waits
	    // for decryptFinal. 16 bytes given in one call return 8; the other 8 stay in buffer.
	    if (bufLen == bs) {
		out += mode.decryptBlock(engine, buffer, 0, output, outputOffset + out);
		bufLen = 0;
	    }
	    int n = Math.min(bs - bufLen, input_len);
	    System.arraycopy(input, inputOffset, buffer, bufLen, n);
	    bufLen += n;
	    inputOffset += n;
	    input_len -= n;
	}
	return out;
    }

    public int decryptFinal(byte output[], int outputOffset)
	throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException,
	       JSAFE_PaddingException {
	check(DECRYPT);
	int bs = buffer.length;
	// Exactly one full block must be held; empty input or a trailing partial block is rejected,
	// and the held bytes are discarded.
	if (bufLen != bs) {
	    bufLen = 0;
	    throw new JSAFE_InputException("The input is not a whole number of blocks.");
	}
	byte[] last = new byte[bs];
	mode.decryptBlock(engine, buffer, 0, last, 0);
	bufLen = 0;
	try {
	    // Only the data bytes before the padding are copied out; n is 0 when the whole block was
	    // padding.
	    int n = padding.unpad(last, bs);
	    if (n > 0) {
		System.arraycopy(last, 0, output, outputOffset, n);
	    }
	    return n;
	} finally {
	    // The decrypted last block holds plaintext, so it is zeroed even when unpadding throws.
	    java.util.Arrays.fill(last, (byte)0);
	}
    }

    protected byte[] wrapKeyObject(JSAFE_Key key, boolean berEncode, byte ber_AlgID[],
				   int ber_AlgIDOffset, int ber_AlgIDLength)
	throws JSAFE_InvalidUseException {
	// Wrapping uses this cipher itself, so it must have been initialized for encryption.
	return wrap(this, key, berEncode, ber_AlgID, ber_AlgIDOffset, ber_AlgIDLength);
    }

    public JSAFE_PrivateKey unwrapPrivateKey(byte wrappedKey[], int wrappedKeyOffset,
					     int wrappedKey_len, boolean berEncoded)
	throws JSAFE_InvalidUseException {
	return JSAFE_PrivateKey.decode(unwrap(this, wrappedKey, wrappedKeyOffset,
					      wrappedKey_len, berEncoded));
    }

    public JSAFE_PublicKey unwrapPublicKey(byte wrappedKey[], int wrappedKeyOffset,
					   int wrappedKey_len, boolean berEncoded)
	throws JSAFE_InvalidUseException {
	return JSAFE_PublicKey.decode(unwrap(this, wrappedKey, wrappedKeyOffset,
					     wrappedKey_len, berEncoded));
    }

    public JSAFE_SecretKey unwrapSecretKey(byte wrappedKey[], int wrappedKeyOffset,
					   int wrappedKey_len, boolean berEncoded,
					   String encryptionAlgorithm)
	throws JSAFE_InvalidUseException {
	return secretKey(unwrap(this, wrappedKey, wrappedKeyOffset, wrappedKey_len, berEncoded),
			 encryptionAlgorithm, getDevice());
    }

    static JSAFE_SecretKey secretKey(byte[] data, String algorithm, String device)
	throws JSAFE_InvalidUseException {
	try {
	    JSAFE_SecretKey k = JSAFE_SecretKey.getInstance(algorithm, device);
	    k.setSecretKeyData(data, 0, data.length);
	    return k;
	} catch (JSAFE_UnimplementedException e) {
	    throw new JSAFE_InvalidUseException(e.getMessage());
	} finally {
	    // The unwrapped bytes are zeroed once handed to the key, also on failure.
	    java.util.Arrays.fill(data, (byte)0);
	}
    }

    /**
     * Encrypts the key's encoding with the cipher, which must be initialized for encryption and
     * starts again for it. With berEncode the result is
     * SEQUENCE { AlgorithmIdentifier, OCTET STRING encrypted key }.
     */
    static byte[] wrap(JSAFE_SymmetricCipher c, JSAFE_Key key, boolean berEncode,
		       byte ber_AlgID[], int ber_AlgIDOffset, int ber_AlgIDLength)
	throws JSAFE_InvalidUseException {
	byte[] plain = key.getEncoded();
	try {
	    // Restarting keeps the wrap independent of data already encrypted with this cipher; it
	    // throws unless the cipher was initialized to encrypt.
	    c.encryptReInit();
	    byte[] a = c.encryptUpdate(plain, 0, plain.length);
	    byte[] b = c.encryptFinal();
	    byte[] wrapped = new byte[a.length + b.length];
	    System.arraycopy(a, 0, wrapped, 0, a.length);
	    System.arraycopy(b, 0, wrapped, a.length, b.length);
	    if (!berEncode) {
		return wrapped;
	    }
	    byte[] algID = new byte[ber_AlgIDLength];
	    System.arraycopy(ber_AlgID, ber_AlgIDOffset, algID, 0, ber_AlgIDLength);
	    // The AlgorithmIdentifier bytes are copied as given, and SEQUENCE { AlgorithmIdentifier,
	    // OCTET STRING } is built around them.
	    return JA_AlgID.sequence(algID, JA_AlgID.derEncode(
		new ASN1Container[] { JA_AlgID.octets(wrapped) }, false));
	} catch (JSAFE_InvalidUseException e) {
	    throw e;
	} catch (Exception e) {
	    throw new JSAFE_InvalidUseException("Cannot wrap the key: " + e.getMessage());
	} finally {
	    java.util.Arrays.fill(plain, (byte)0);
	}
    }

    /**
     * Decrypts a key wrapped by wrap with the cipher, which must be initialized for decryption
     * and starts again for it.
     */
    static byte[] unwrap(JSAFE_SymmetricCipher c, byte wrappedKey[], int offset, int len,
			 boolean berEncoded) throws JSAFE_InvalidUseException {
	try {
	    byte[] wrapped;
	    if (berEncoded) {
		// 0x30 is the SEQUENCE tag. The first element inside it, the AlgorithmIdentifier, is
		// skipped, and the OCTET STRING after it holds the encrypted key; len is not used on this
		// path.
		int p = JA_AlgID.contentStart(wrappedKey, offset, 0x30);
		p = JA_AlgID.skip(wrappedKey, p);
		ASN1Container octets = JA_AlgID.octets(null);
		JA_AlgID.berDecode(wrappedKey, p, new ASN1Container[] { octets }, false);
		wrapped = JA_AlgID.getOctets(octets);
	    } else {
		wrapped = new byte[len];
		System.arraycopy(wrappedKey, offset, wrapped, 0, len);
	    }
	    // As in wrap, decryption restarts here, which needs a prior decryptInit.
	    c.decryptReInit();
	    byte[] a = c.decryptUpdate(wrapped, 0, wrapped.length);
	    byte[] b = c.decryptFinal();
	    byte[] plain = new byte[a.length + b.length];
	    System.arraycopy(a, 0, plain, 0, a.length);
	    System.arraycopy(b, 0, plain, a.length, b.length);
	    // The partial outputs are zeroed; the caller owns the returned plaintext.
	    java.util.Arrays.fill(a, (byte)0);
	    java.util.Arrays.fill(b, (byte)0);
	    return plain;
	} catch (JSAFE_InvalidUseException e) {
	    throw e;
	} catch (Exception e) {
	    throw new JSAFE_InvalidUseException("Cannot unwrap the key: " + e.getMessage());
	}
    }

    public void clearSensitiveData() {
	if (key != null) {
	    key.clearSensitiveData();
	}
	java.util.Arrays.fill(buffer, (byte)0);
	bufLen = 0;
	// After this, every update and final call throws until a new encryptInit or decryptInit.
	state = NONE;
	engine.clearSensitiveData();
	mode.clearSensitiveData();
	super.clearSensitiveData();
    }
}
