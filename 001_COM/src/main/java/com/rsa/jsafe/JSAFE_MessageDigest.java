/*
 * Wraps a digest engine looked up by name. Calls run digestInit, then any number of digestUpdate
 * calls, then digestFinal, each passed on to the engine.
 */
package com.rsa.jsafe;

/**
 * A message digest ("MD5") on the Java device.
 */
public class JSAFE_MessageDigest extends JSAFE_Object {

    private JA_AlgaeDigest digest;

    JSAFE_MessageDigest(JA_AlgaeDigest digest) {
	this.digest = digest;
    }

    public static JSAFE_MessageDigest getInstance(String algorithm, String device)
	throws JSAFE_UnimplementedException {
	JA_ParseDevice.checkJava(device);
	// A null name skips the lookup and leads to the unimplemented error below; otherwise the name
	// must resolve to an object of type JA_AlgaeDigest.
	Object d = (algorithm == null) ? null
	    : new JA_ParseTransformation(0).makeObject(new String[] { algorithm }, 0,
		JA_ParseTransformation.standardPrefix, null,
		new String[] { "com.rsa.jsafe.JA_AlgaeDigest" });
	if (d == null) {
	    throw new JSAFE_UnimplementedException("No message digest " + algorithm + ".");
	}
	return new JSAFE_MessageDigest((JA_AlgaeDigest)d);
    }

    public int getDigestSize() {
	return digest.getDigestSize();
    }

    public void digestInit() {
	digest.digestInit();
    }

    public void digestUpdate(byte input[], int offset, int len) {
	digest.digestUpdate(input, offset, len);
    }

    /**
     * Writes the digest at offset and returns its length; the digest starts again.
     */
    public int digestFinal(byte output[], int offset) {
	return digest.digestFinal(output, offset);
    }
}
