package com.rsa.jsafe;

import java.util.StringTokenizer;

/**
 * Splits a transformation such as "DES/CBC/PKCS5Padding" into its elements.
 */
final class JA_ParseList {

    private JA_ParseList() {
    }

    static String[] parseElements(String transformation) {
	StringTokenizer st = new StringTokenizer(transformation, "/");
	String[] elements = new String[st.countTokens()];
	for (int i = 0; i < elements.length; i++) {
	    elements[i] = st.nextToken().trim();
	}
	return elements;
    }
}
