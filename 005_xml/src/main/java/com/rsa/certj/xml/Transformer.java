package com.rsa.certj.xml;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.NodeList;

/**
 * This class implements the different transform algorithms supported
 * by this toolkit. If other transform algorithms are needed, a customized
 * transform algorithm class that extends this base class should be written and
 * registered in the table of transforms of this class. An instance should then
 * be generated using the getInstance() method which looks up the list of registered
 * transforms and returns the appropriate transform given the transform algorithm.
 */
public abstract class Transformer implements Cloneable, Serializable {

    /* List of Base64 transform algorithms supported */
    public static final String BASE64_LIST[] = {
        "http://www.w3.org/2000/09/xmldsig#base64",
        "http://www.w3.org/2000/07/xmldsig#base64"
    };

    /* List of C14N algorithms supported */
    public static final String C14N_LIST[] = {
        /* Recommendation dated 15 March 2001 */
        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
        /* Proposed Recommendation dated 19 January 2001 */
        "http://www.w3.org/TR/2001/PR-xml-c14n-20010119",
        /* Working Draft dated 2000 December 12 */
        "http://www.w3.org/TR/2000/WD-xml-c14n-20001212",
        /* Candidate Recommendation dated 26 October 2000 */
        "http://www.w3.org/TR/2000/CR-xml-c14n-20001026",
        /* Working Draft dated 11 October 2000 */
        "http://www.w3.org/TR/2000/WD-xml-c14n-20001011",
        /* Working Draft dated 07 September 2000 */
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000907",
        /* Working Draft dated 10 July 2000 */
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000710",
        /* Working Draft dated 13 June 2000 */
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000613",
        /* Working Draft dated 1 June 2000 */
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000601"
    };

    /* List of C14N With Comments algorithms supported */
    public static final String C14N_WITH_COMMENTS_LIST[] = {
        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
        "http://www.w3.org/TR/2001/PR-xml-c14n-20010119#WithComments",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20001212#WithComments",
        "http://www.w3.org/TR/2000/CR-xml-c14n-20001026#WithComments",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20001011#WithComments",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000907#WithComments",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000710#WithComments",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000613#WithComments",
        "http://www.w3.org/TR/2000/WD-xml-c14n-20000601#WithComments"
    };

    /* List of XPATH transform algorithms supported */
    public static final String XPATH_LIST[] = {
        "http://www.w3.org/TR/1999/REC-xpath-19991116"
    };

    /* List of ENVELOPED_SIGNATURE transform algorithms supported */
    public static final String ENVELOPED_SIGNATURE_LIST[] = {
        "http://www.w3.org/2000/09/xmldsig#enveloped-signature",
        "http://www.w3.org/2000/07/xmldsig#enveloped-signature"
    };

    /* A 'static' instance of Base64Transformer */
    private static Transformer base64Transformer = new Base64Transformer();

    /* A 'static' instance of C14N */
    private static Transformer c14nTransformer = new C14NTransformer();

    /* A 'static' instance of EnvelopedTransformer */
    private static Transformer envelopedTransformer = new EnvelopedTransformer();

    /* A 'static' instance of XPATHTransformer */
    private static Transformer xpathTransformer = new XPATHTransformer();

    /* Hashtable to hold the transform instances - keys are the algorithm names */
    private static Hashtable transformsByAlgorithm;

    static {
        /* Initialize the Hashtable */
        transformsByAlgorithm = new Hashtable();

        /* Add the Base64 instance */
        for (int i = 0; i < BASE64_LIST.length; i++) {
            // Every URI in a list maps to one shared instance. State that getInstance sets on it
            // through one URI is seen by lookups of the other URIs until it is set again.
            transformsByAlgorithm.put(BASE64_LIST[i], base64Transformer);
        }

        /* Add the C14N instance */
        for (int i = 0; i < C14N_LIST.length; i++) {
            transformsByAlgorithm.put(C14N_LIST[i], c14nTransformer);
        }

        /* Add the C14N With Comments instance */
        for (int i = 0; i < C14N_WITH_COMMENTS_LIST.length; i++) {
            // The WithComments URIs map to the same C14N instance as the plain URIs, so the lookup
            // alone cannot tell the two families apart. getInstance passes the requested URI to
            // setTransformAlgorithm.
            transformsByAlgorithm.put(C14N_WITH_COMMENTS_LIST[i],
                    c14nTransformer);
        }

        /* Add the XPATH instance */
        for (int i = 0; i < XPATH_LIST.length; i++) {
            transformsByAlgorithm.put(XPATH_LIST[i], xpathTransformer);
        }

        /* Add the ENVELOPED SIGNATURE transform instance */
        for (int i = 0; i < ENVELOPED_SIGNATURE_LIST.length; i++) {
            transformsByAlgorithm.put(ENVELOPED_SIGNATURE_LIST[i],
                    envelopedTransformer);
        }
    }

    /**
     * Returns a Hashtable containing instances of all the registered transforms.
     *
     * @return
     *         A Hashtable containing instances of all the registered transforms.
     */
    public static Hashtable getAllTransformsInfo() {
        // The live table is returned, not a copy. Entries a caller puts or removes change what
        // getInstance finds, and this is how extra transforms get registered.
        return transformsByAlgorithm;
    }

    /**
     * Returns the transform algorithm name.
     *
     * @return
     *         The transform algorithm name.
     */
    public abstract String getTransformAlgorithm();

    /**
     * Sets the transform algorithm name.
     *
     * @param algName
     *        Transform algorithm name.
     */
    protected abstract void setTransformAlgorithm(String algName) throws XMLException;

    /**
     * Returns the transform depending on the transform algorithm name.  This method
     * looks up a registry of supported transforms and returns the appropriate
     * transform if found. Otherwise, it throws a XMLException.
     *
     * @param transformAlgorithm
     *        Transform algorithm name.
     * @return
     *         Appropriate transform
     * @exception XMLException
     *         If the appropriate transform is not found.
     */
    public static Transformer getInstance(String transformAlgorithm) throws XMLException {
        Transformer inst = null;
        // Hashtable keys cannot be null, so a null name could never match. It is rejected here
        // with its own message.
        if (transformAlgorithm == null) {
            throw new XMLException("Input transform algorithm is null");
        }
        // Keys are compared one by one with exact, case-sensitive equals. When no key matches, the
        // loop ends in the "Not supported" exception, so an unknown URI costs a pass over all 23
        // keys (2 + 9 + 9 + 1 + 2).
        for (Enumeration e = transformsByAlgorithm.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();

            if (key.equals(transformAlgorithm)) {
                inst = (Transformer) transformsByAlgorithm.get(transformAlgorithm);
                // The name is set on the shared registered instance before cloning, so the clone
                // carries it, and the shared instance keeps that name until the next lookup. Both
                // happen under the instance's lock, so a lookup on another thread cannot set
                // another name in between. An XMLException from the setter propagates and no
                // clone is made.
                synchronized (inst) {
                    inst.setTransformAlgorithm(transformAlgorithm);
                    /*
                     *  Create a new instance before returning
                     */
                    try {
                        // Callers get a clone rather than the registered instance, so assigning fields
                        // on the returned object does not alter the registered one.
                        return (Transformer) inst.clone();
                    } catch (CloneNotSupportedException ex) {
                        throw new XMLException("Can't generate a Transformer on"
                                + transformAlgorithm);
                    }
                }
            }
        }
        throw new XMLException("Not supported transform: " + transformAlgorithm);
    }

    /**
     * Perform the transformation and returns the transformed set of bytes.
     *
     * @param bytes
     *        An array of bytes to be transformed.
     * @param offset
     *        Offset of the array to start the transformation.
     * @param len
     *        Length of bytes to be transformed.
     * @return
     *        Transformed bytes.
     * @exception XMLException
     *        If transformation fails.
     */
    public abstract byte[] performTransformation(byte bytes[], int offset, int len)
            throws XMLException;

    /**
     * Perform the transformation depending on the current transform algorithm
     * and returns a set of transformed nodes.
     *
     * @param nList
     *        List of nodes to be transformed.
     * @return
     *        A set of transformed nodes
     * @exception XMLException
     *        If transformation fails.
     */
    public abstract NodeList performTransformation(NodeList nList) throws XMLException;
} // End of Transformer class
