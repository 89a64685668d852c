package com.rsa.jsafe;

import com.rsa.pkcs11.JP_PKCS11Session;

/*
 * This is the default device builder for the PKCS#11 layer.
 */
public class JSAFE_DeviceBuilderPKCS11 extends JSAFE_DeviceBuilder {

	/*
	 * Internal variable to track which devices we use for building objects.
	 */
	private String[] deviceList;

	/*
	 * Internal variables and methods for tracking whether the native
	 * library is loaded.
	 */
	private static Boolean libraryLoaded = null;

	/**
	 * Synchronized so that concurrent first calls load the library only once. A failed load leaves
	 * the flag null, so a later call tries to load it again.
	 */
	private static synchronized void loadLibrary(String lib) {
		if (libraryLoaded == null) {
			try {
				System.loadLibrary(lib);
				libraryLoaded = new Boolean(true);
			} catch (Error e) {
				// library not available; leave the flag unset
			}
		}
	}

	/**
	 * Null means the library is unavailable; the caller compares against null only.
	 */
	private static Object checkLibrary(String lib) {
		if (libraryLoaded == null) {
			loadLibrary(lib);
		}
		return libraryLoaded;
	}

	/*
	 * Constructor
	 */
	JSAFE_DeviceBuilderPKCS11() {
		// nothing to do
	}

	/*
	 * Abstract method implementations
	 */

	/*
	 * For a given array of algorithm names, either find or create the
	 * a PKCS#11 object that fits the requirements. If an exact match is not
	 * found, replace it with an equivalent from another device if possible.
     *
     * @param	algorithms		the array of algorithm names
     * @param	parameters		the array of parameters (can be null)
     * @param	mode			the parse mode
     * @param	strict			the array of flags; when set, a failed build is not replaced
     * @param	interfaces		the names of the types the objects must have
     * @param	token			the token (unused)
     * @param	originalNames	the names of the devices to fall back on
     * @param	builders		the builders for those devices, created on demand
     * @return	the built objects, or null on failure
	 */
	public Object[] buildObjects(String[] algorithms, String[] parameters,
			int mode, boolean[] strict, String[] interfaces, String token,
			String[] originalNames, JSAFE_DeviceBuilder[] builders) {

		// if the native library is not available, return null
		if (checkLibrary("jsafePKCS11") == null) {
			// Without the native library nothing is built, not even the Java fallbacks below.
			return null;
		}

		Object[] retVal = new Object[algorithms.length];
		deviceList = new String[algorithms.length];

		// An all-null array lets parameters[i] be indexed below without a null check.
		if (parameters == null) {
			parameters = new String[algorithms.length];
		}

		// for each requested algorithm
		JA_ParseTransformation pt = new JA_ParseTransformation(mode);
		for (int i = 0; i < algorithms.length; i++) {

			// try to make a PKCS#11 object
			Object obj = pt.makeObject(algorithms, i,
					PKCS11_PREFIX, parameters, interfaces);

			// replace with non-PKCS#11 object if needed
			if (obj != null) {
				retVal[i] = obj;
				deviceList[i] = "PKCS11";
			}
			else {

				// A set flag means fail rather than fall back.
				if (strict[i]) {
					return null;
				}

				// create the Java object, to be used if not
				// replaced with objects from other devices
				Object javaObject = pt.makeObject(algorithms, i, "com.rsa.jsafe.JA_", parameters, interfaces);
				// The Java object is built before other devices are asked. If it cannot be built,
				// the whole build fails without trying them.
				if (javaObject == null) {
					return null;
				}

				Object replacement = tryOtherBuilders(originalNames, builders, new String[]{algorithms[i]}, new String[]{ parameters[i] }, mode, new boolean[]{ true }, new String[]{ interfaces[i] }, javaObject);
				if (replacement != null){
					retVal[i] = replacement;
				}
				else if (javaObject != null) {
					retVal[i] = javaObject;
					deviceList[i] = "Java";
				}
				else {
					return null;
				}
			}
		}
		return retVal;
	};

	/*
	 * Get an object built from a device that isn't PKCS#11; a Java device
	 * in the list yields the given Java object.
	 */
	private Object tryOtherBuilders(
			String[] originalNames,
			JSAFE_DeviceBuilder[] builders, String[] algorithms,
			String[] parameters, int mode, boolean[] strict,
			String[] interfaces, Object javaObject) {
		// PKCS11 entries are skipped because this builder has already failed. The first usable
		// entry in list order wins, so a Java entry listed before another device selects the
		// prebuilt Java object.
		for (int i = 0; i < originalNames.length; i++) {
			if (!originalNames[i].endsWith("PKCS11")) {
				if (originalNames[i].endsWith("Java")) {
					if (javaObject != null){
						return javaObject;
					}
				}
				else {
					if (builders[i] == null){
						// Created on first use and cached in the caller's array.
						builders[i] = JA_ParseDevice.makeBuilder(originalNames[i]);        		
					}
					Object[] newObjects = builders[i].buildObjects(algorithms, parameters, mode, strict, interfaces, null, null, null);
					if (newObjects != null){
						deviceList[i] = builders[i].getDevice();
						return newObjects[0];
					}
				}
			}
		}

		return null;
	}

	// spec must be a JSAFE_PKCS11SessionSpec
	public JSAFE_Session buildSessionObject(JSAFE_SessionSpec spec) {

		// A null or non-PKCS#11 spec yields null rather than an exception.
		if ((spec == null) || !(spec instanceof JSAFE_PKCS11SessionSpec)) {
			return null;
		}

		JSAFE_PKCS11SessionSpec ss = (JSAFE_PKCS11SessionSpec)spec;
		try {
			// Loaded on every call, independent of the cached flag; a load failure returns null.
			System.loadLibrary("jsafePKCS11");
		} catch (Error e) {
			return null;
		}

		return JP_PKCS11Session.create(ss);
	}

	/**
	 * Get the default device for this builder, PKCS#11.
	 *
	 * @return		the jsafe device type, which in this case is "PKCS11"
	 */
	public String getDevice() {
		return "PKCS11";
	}

	/**
	 * Null until a buildObjects call gets past the library check.
	 */
	public String[] getDeviceList() {return deviceList;}

	/*
	 * Internal constants
	 */
	private static final String PKCS11_PREFIX = "com.rsa.pkcs11.JP_";


};
