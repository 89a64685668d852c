package com.rsa.jsafe;

import java.util.StringTokenizer;

/**
 * An element of a transformation is a name followed by its parameters, each after a '-':
 * "RC2-40" names the class JA_RC2 with the parameters {40}.
 */
final class JA_ParseTransformation {

    static final String standardPrefix = "com.rsa.jsafe.JA_";

    /**
     * The parse mode the device builders are asked for does not change how names are parsed.
     */
    JA_ParseTransformation(int mode) {
    }

    static String getClassName(String element) {
	int dash = element.indexOf('-');
	return (dash < 0) ? element : element.substring(0, dash);
    }

    static String[] getClassList(String[] elements, String prefix) {
	String[] classes = new String[elements.length];
	for (int i = 0; i < elements.length; i++) {
	    classes[i] = prefix + getClassName(elements[i]);
	}
	return classes;
    }

    /**
     * A parameter that is not a number throws NumberFormatException.
     */
    static int[] getParameterList(String element) {
	int dash = element.indexOf('-');
	if (dash < 0) {
	    return new int[0];
	}
	StringTokenizer st = new StringTokenizer(element.substring(dash + 1), "-");
	int[] params = new int[st.countTokens()];
	for (int i = 0; i < params.length; i++) {
	    params[i] = Integer.parseInt(st.nextToken().trim());
	}
	return params;
    }

    /**
     * Makes the object for algorithms[index] from prefix + its class name. When interfaces is
     * given, interfaces[index] names the type the object must have. Returns null when there is no
     * such object.
     */
    Object makeObject(String[] algorithms, int index, String prefix,
	     String[] parameters, String[] interfaces) {
	try {
	    Object obj = Class.forName(prefix + getClassName(algorithms[index])).newInstance();
	    if (interfaces != null && interfaces[index] != null
		&& !Class.forName(interfaces[index]).isInstance(obj)) {
		return null;
	    }
	    return obj;
	} catch (Exception e) {
	    return null;
	} catch (LinkageError e) {
	    return null;
	}
    }
}
