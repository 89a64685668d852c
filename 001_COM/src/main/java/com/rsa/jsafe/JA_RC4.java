/*
 * RC4 stream engine; the JDK knows it as "ARCFOUR", the name init looks up.
 */
package com.rsa.jsafe;

final class JA_RC4 extends JA_AlgaeStreamCipher {

    JA_RC4() {
	super("RC4", "ARCFOUR");
    }
}
