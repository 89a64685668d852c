/*
 * RC2 engine whose effective key bits reach the JDK through getParameterSpec and reach the
 * AlgorithmIdentifier through getInstantiationParameters.
 */
package com.rsa.jsafe;

import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2; its one parameter is the effective key size in bits ("RC2-40").
 */
final class JA_RC2 extends JA_AlgaeBlockCipher {

    private int effectiveBits = JA_KeySizes.DEFAULT_RC2_KEY_BITS;

    JA_RC2() {
	super("RC2", "RC2");
    }

    void setInstantiationParameters(int[] parameters)
	throws JSAFE_InvalidParameterException {
	// No parameters keeps the current effective bits, which are the JA_KeySizes default until one
	// is set.
	if (parameters == null || parameters.length == 0) {
	    return;
	}
	// Anything else must be one value within the JA_KeySizes minimum and maximum.
	if (parameters.length != 1
	    || parameters[0] < JA_KeySizes.MIN_RC2_KEY_BITS
	    || parameters[0] > JA_KeySizes.MAX_RC2_KEY_BITS) {
	    throw new JSAFE_InvalidParameterException(
		"RC2 takes one parameter, the effective key bits.");
	}
	effectiveBits = parameters[0];
    }

    int[] getInstantiationParameters() {
	return new int[] { effectiveBits };
    }

    AlgorithmParameterSpec getParameterSpec() {
	return new RC2ParameterSpec(effectiveBits);
    }
}
