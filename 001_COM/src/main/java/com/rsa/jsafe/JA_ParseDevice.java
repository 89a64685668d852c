package com.rsa.jsafe;

/**
 * Turns a device string such as "PKCS11/Java" into the class names of its device builders, in
 * the order given.
 */
final class JA_ParseDevice {

    static final String builderPrefix = "com.rsa.jsafe.JSAFE_DeviceBuilder";

    private JA_ParseDevice() {
    }

    static String[] parseDevice(String device) {
	String[] names = JA_ParseList.parseElements(device);
	for (int i = 0; i < names.length; i++) {
	    names[i] = builderPrefix + names[i];
	}
	return names;
    }

    /**
     * Makes the builder of the given class name, or null when there is none.
     */
    static JSAFE_DeviceBuilder makeBuilder(String name) {
	try {
	    return (JSAFE_DeviceBuilder)(Class.forName(name).newInstance());
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Keys, key pairs, digests and the asymmetric cipher are Java objects: the device string must
     * list the Java device.
     */
    static void checkJava(String device) throws JSAFE_UnimplementedException {
	if (device != null) {
	    String[] names = parseDevice(device);
	    for (int i = 0; i < names.length; i++) {
		if (names[i].equals(builderPrefix + "Java")) {
		    return;
		}
	    }
	}
	throw new JSAFE_UnimplementedException(
		"Not available on the device " + device + ".");
    }
}
