/*
 * Drives a stream engine through a small state machine. init copies the key, sets up the engine
 * for encryption or decryption and records the state. The update calls pass bytes straight to the
 * engine, and the final calls only check the state. The key and random kept from init let
 * encryptReInit and decryptReInit restart the engine on the same key. Key wrapping and unwrapping
 * go through static helpers of JG_BlockCipher, with this cipher passed in.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN_Exception;
import java.security.SecureRandom;

/**
 * A stream cipher built from a stream engine ("RC4"): the output is as long as the input and
 * the final calls give nothing more.
 */
class JG_StreamCipher extends JSAFE_SymmetricCipher {

    /**
     * In state NONE, every update, final and reInit call is refused.
     */
    static final int NONE = 0, ENCRYPT = 1, DECRYPT = 2;

    JA_AlgaeStreamCipher engine;

    private int state = NONE;
    private JSAFE_SecretKey key;
    private SecureRandom random;

    JG_StreamCipher(JA_AlgaeStreamCipher engine) {
	this.engine = engine;
    }

    /**
     * The algorithm ID carries no parameters; an ASN.1 encoding failure is reported as
     * unimplemented.
     */
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
	try {
	    return JA_AlgID.derEncodeAlgID(getEncryptionAlgorithm(), null);
	} catch (ASN_Exception e) {
	    throw new JSAFE_UnimplementedException(
		"No algorithm ID for " + getEncryptionAlgorithm() + ".");
	}
    }

    /**
     * The algorithm ID of a stream cipher has no parameters to read.
     */
    void setAlgorithmBER(byte ber_AlgID[], int ber_AlgIDOffset) {
    }

    public String getEncryptionAlgorithm() {
	return engine.getAlgorithm();
    }

    public int[] getAlgorithmParameters() {
	return engine.getInstantiationParameters();
    }

    public void setAlgorithmParameters(int parameterList[])
	throws JSAFE_InvalidParameterException {
	engine.setInstantiationParameters(parameterList);
    }

    public int getOutputBufferSize(int input_len) {
	// Each input byte gives one output byte, and nothing is buffered.
	return input_len;
    }

    public void encryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	init(ENCRYPT, key, random);
    }

    public void decryptInit(JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
	init(DECRYPT, key, random);
    }

    void init(int state, JSAFE_SecretKey key, SecureRandom random)
	throws JSAFE_InvalidKeyException {
	if (key == null) {
	    throw new JSAFE_InvalidKeyException("No key.");
	}
	// The cipher keeps the result of copyKey, not the caller's key, and only that copy is cleared
	// later.
	JSAFE_SecretKey copy = key.copyKey();
	// The state is NONE while the engine is being set up, so an exception from the engine leaves
	// the cipher refusing updates and reInit until an init succeeds.
	this.state = NONE;
	if (state == ENCRYPT) {
	    engine.encryptInit(copy, random);
	} else {
	    engine.decryptInit(copy, random);
	}
	// The previous key is cleared only after the engine has accepted the new one.
	if (this.key != null) {
	    this.key.clearSensitiveData();
	}
	this.key = copy;
	this.random = random;
	this.state = state;
    }

    private void reInit(int state) throws JSAFE_InvalidUseException {
	// reInit is allowed only in the direction the cipher is already in, so decryptReInit on an
	// encrypting cipher throws.
	check(state);
	try {
	    init(state, key, random);
	} catch (JSAFE_InvalidKeyException e) {
	    // A key problem during reInit is reported as misuse, since the key came from an earlier
	    // successful init.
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
	// A zero or negative length returns 0 without touching the engine or the output.
	return (input_len <= 0) ? 0
	    : engine.update(input, inputOffset, input_len, output, outputOffset);
    }

    public int encryptFinal(byte output[], int outputOffset)
	throws JSAFE_InvalidUseException {
	check(ENCRYPT);
	// There is nothing buffered to flush. The state stays ENCRYPT, so further updates continue the
	// same keystream until encryptReInit is called.
	return 0;
    }

    public int decryptUpdate(byte input[], int inputOffset, int input_len,
			     byte output[], int outputOffset)
	throws JSAFE_InvalidUseException, JSAFE_IVException {
	check(DECRYPT);
	return (input_len <= 0) ? 0
	    : engine.update(input, inputOffset, input_len, output, outputOffset);
    }

    public int decryptFinal(byte output[], int outputOffset)
	throws JSAFE_InvalidUseException {
	check(DECRYPT);
	return 0;
    }

    protected byte[] wrapKeyObject(JSAFE_Key key, boolean berEncode, byte ber_AlgID[],
				   int ber_AlgIDOffset, int ber_AlgIDLength)
	throws JSAFE_InvalidUseException {
	// The wrapping helper is shared with block ciphers and receives this cipher to do the
	// encryption.
	return JG_BlockCipher.wrap(this, key, berEncode, ber_AlgID, ber_AlgIDOffset,
				   ber_AlgIDLength);
    }

    public JSAFE_PrivateKey unwrapPrivateKey(byte wrappedKey[], int wrappedKeyOffset,
					     int wrappedKey_len, boolean berEncoded)
	throws JSAFE_InvalidUseException {
	// decode accepts the unwrapped bytes only if they parse as an RSA PKCS #8 key.
	return JSAFE_PrivateKey.decode(JG_BlockCipher.unwrap(this, wrappedKey,
	    wrappedKeyOffset, wrappedKey_len, berEncoded));
    }

    public JSAFE_PublicKey unwrapPublicKey(byte wrappedKey[], int wrappedKeyOffset,
					   int wrappedKey_len, boolean berEncoded)
	throws JSAFE_InvalidUseException {
	return JSAFE_PublicKey.decode(JG_BlockCipher.unwrap(this, wrappedKey,
	    wrappedKeyOffset, wrappedKey_len, berEncoded));
    }

    public JSAFE_SecretKey unwrapSecretKey(byte wrappedKey[], int wrappedKeyOffset,
					   int wrappedKey_len, boolean berEncoded,
					   String encryptionAlgorithm)
	throws JSAFE_InvalidUseException {
	// The unwrapped bytes become a secret key for encryptionAlgorithm on this cipher's device.
	return JG_BlockCipher.secretKey(JG_BlockCipher.unwrap(this, wrappedKey,
	    wrappedKeyOffset, wrappedKey_len, berEncoded), encryptionAlgorithm, getDevice());
    }

    public void clearSensitiveData() {
	if (key != null) {
	    key.clearSensitiveData();
	}
	// After this, every update, final and reInit call throws until a new encryptInit or
	// decryptInit.
	state = NONE;
	engine.clearSensitiveData();
	super.clearSensitiveData();
    }
}
