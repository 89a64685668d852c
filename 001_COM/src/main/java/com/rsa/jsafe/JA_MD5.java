/*
 * MD5 digest engine; the name goes to MessageDigest.getInstance as is.
 */
package com.rsa.jsafe;

final class JA_MD5 extends JA_AlgaeDigest {

    JA_MD5() {
	super("MD5");
    }
}
