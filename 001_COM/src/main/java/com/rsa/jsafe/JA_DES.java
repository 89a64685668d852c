/*
 * DES engine; the JDK name is also "DES", with 8-byte blocks.
 */
package com.rsa.jsafe;

final class JA_DES extends JA_AlgaeBlockCipher {

    JA_DES() {
	super("DES", "DES");
    }
}
