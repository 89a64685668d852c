package com.rsa.certj.xml;

import java.io.ByteArrayInputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.NodeList;

/**
 * This class implements Canonical XML (inclusive), with comments for the
 * URIs of Transformer.C14N_WITH_COMMENTS_LIST and without them for the URIs
 * of Transformer.C14N_LIST. Every dated version is done as the Recommendation
 * of 15 March 2001 by the JDK's TransformService.
 */
public class C14NTransformer extends Transformer {

    /* The transform algorithm name this instance was asked for */
    private String transformAlgorithm = C14N_LIST[0];

    /* True for a #WithComments algorithm */
    private boolean withComments;

    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    protected void setTransformAlgorithm(String algName) {
        transformAlgorithm = algName;
        withComments = false;
        for (int i = 0; i < C14N_WITH_COMMENTS_LIST.length; i++) {
            if (C14N_WITH_COMMENTS_LIST[i].equals(algName)) {
                withComments = true;
            }
        }
    }

    /**
     * Canonicalizes an XML document.
     */
    public byte[] performTransformation(byte bytes[], int offset, int len) throws XMLException {
        return canonicalize(new OctetStreamData(new ByteArrayInputStream(bytes, offset, len)),
                withComments);
    }

    /**
     * Canonicalizes the nodes and their subtrees, and returns the nodes of the result.
     */
    public NodeList performTransformation(NodeList nList) throws XMLException {
        return NodeSet.parseCanonical(canonicalize(NodeSet.of(nList), withComments));
    }

    /**
     * Returns the canonical form of an octet stream or of a node-set.
     */
    static byte[] canonicalize(Data data, boolean withComments) throws XMLException {
        if (data instanceof NodeSet && ((NodeSet) data).isEmpty()) {
            return new byte[0];
        }
        TransformService ts = NodeSet.service(withComments
                ? CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS
                : CanonicalizationMethod.INCLUSIVE, null);
        try {
            return ((OctetStreamData) ts.transform(data, NodeSet.context()))
                    .getOctetStream().readAllBytes();
        } catch (Exception ex) {
            throw NodeSet.fail("Cannot canonicalize", ex);
        }
    }
} // End of C14NTransformer class
