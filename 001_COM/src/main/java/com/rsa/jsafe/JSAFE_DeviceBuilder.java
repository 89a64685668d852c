package com.rsa.jsafe;

/**
 * A device builder makes the objects of one device (Java, PKCS11). JA_ParseDevice names the
 * builder class of each device.
 */
public abstract class JSAFE_DeviceBuilder {

    public abstract Object[] buildObjects(String[] algorithms, String[] parameters,
	    int mode, boolean[] strict, String[] interfaces, String token,
	    String[] originalNames, JSAFE_DeviceBuilder[] builders);

    public abstract String getDevice();

    public abstract String[] getDeviceList();
}
