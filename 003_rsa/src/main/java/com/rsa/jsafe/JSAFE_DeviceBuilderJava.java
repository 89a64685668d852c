package com.rsa.jsafe;

/**
 * Default builder for JSAFE.
 */
public class JSAFE_DeviceBuilderJava extends JSAFE_DeviceBuilder {

    /**
     * Set by each buildObjects call with one slot per requested algorithm, so getDeviceList
     * reflects only the most recent call.
     */
    private String[] deviceList;

    /*
     * Constructor
     */
    JSAFE_DeviceBuilderJava() {
        // nothing to do
    }

    /*
     * Abstract method implementations
     */

    /**
     * For a given array of algorithm names, either find or create the
     * a Java object that fits the requirements. If an exact match is not
     * found, replace it with an equivalent from another device if possible.
     *
     * @param algorithms    the array of algorithm names
     * @param parameters    the array of algorithm parameters (can be null)
     * @param mode          the parse mode
     * @param strict        the array of flags; when set, a failed build is not replaced
     * @param interfaces    the names of the types the objects must have
     * @param token         the token (unused)
     * @param originalNames the names of the devices to fall back on
     * @param builders      the builders for those devices, created on demand
     * @return              the created array of objects, or null on failure
     */
    public Object[] buildObjects(String[] algorithms, String[] parameters,
    		int mode, boolean[] strict, String[] interfaces, String token,
    		String[] originalNames, JSAFE_DeviceBuilder[] builders) {

        /* Create the array of objects to return
         * The internal array of device names is needed, as each object may be
         * created by a different device builder.
         */
        Object[] objectArray = new Object[algorithms.length];
        // A new array is made on every call, so a slot left null means no device name was recorded
        // for it.
        deviceList = new String[algorithms.length];

        /* Create the parse transformation in the expected mode */
        JA_ParseTransformation pt = new JA_ParseTransformation(mode);

        /* For each requested algorithm */
        for (int i=0; i<algorithms.length; ++i) {
            /* Try to make the object */
            Object object = pt.makeObject(algorithms, i,
                			 "com.rsa.jsafe.JA_", parameters, interfaces);
            /* If the object was created, add it to the array */
            if (object != null) {
                objectArray[i] = object;
                deviceList[i] = "Java";
            }
            /* Try to replace the object */
            else {
                // The flag is per algorithm. When it is set, one failure ends the whole build
                // instead of trying other devices.
                /* If we fail and the flag is set, exit */
                if (strict[i]) {
                    return null;
                }
                // Only this algorithm's parameter is passed on, as a one-element array matching
                // the single-algorithm request below.
                String[] replacementParameters = null;
                if (parameters != null) {
                    replacementParameters = new String[]{ parameters[i] };
                }
                /* Try to use another JSAFE_DeviceBuilder */
                Object replacement = buildFromOtherDevices(originalNames,
                		   								 	 builders,
                		   								 	 new String[]{algorithms[i]},
                		   								 	 replacementParameters,
                		   								 	 mode, new boolean[]{ true },
                		   								 	 new String[]{ interfaces[i] }, i);
                // One algorithm that cannot be replaced fails the whole array; partial results are
                // never returned.
                if (replacement == null) {
                	return null;
                }

                objectArray[i] = replacement;
            }
        }

        return objectArray;
    }

    /*
     * Tries to build the object with the other devices' builders,
     * skipping the given index, and returns the first object built.
     */
    private Object buildFromOtherDevices(String[] originalNames,
    							JSAFE_DeviceBuilder[] builders,
    							String[] algorithms, String[] parameters,
    							int mode, boolean[] strict, String[] interfaces,
    							int skipIndex)
    {
        
    	// Devices are tried in the order of originalNames, and the first one that builds the
    	// object wins.
    	for (int i=0; i<originalNames.length; ++i){
    		
    		// skip the given index
    		if (i == skipIndex) {
        		continue;
        	}
    	
    		// if not yet loaded
        	if (builders[i] == null){
        		// Builders are created on first use and stored in the caller's array, so later
        		// calls reuse them.
        		builders[i] = JA_ParseDevice.makeBuilder(originalNames[i]);        		
        	}
        	
        	// we don't care who gives us our objects, so we let anyone try to build it
        	Object[] retVal = builders[i].buildObjects(algorithms, parameters, mode, strict, interfaces, null, null, null);
        	// A single algorithm was requested, so only element 0 is used.
        	if (retVal != null){
        		deviceList[i] = builders[i].getDevice();
        		return retVal[0];
        	}
        	
    	}
    	
    	return null;
    }

    /**
     * Always return the Java device.
     * @return      the value "Java"
     */
    public String getDevice() {
        return "Java";
    }

	/**
	 * Null until buildObjects has run.
	 */
	public String[] getDeviceList() {
		return deviceList;
	}

}
