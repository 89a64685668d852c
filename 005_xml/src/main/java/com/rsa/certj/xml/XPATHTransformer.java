package com.rsa.certj.xml;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.NodeList;

/**
 * This class implements the XPath filtering transform with the JDK's TransformService:
 * it keeps the nodes of its input for which its expression is true. The prefix ds
 * names the XML Signature namespace in the expression.
 */
public class XPATHTransformer extends Transformer {

    /* The transform algorithm name this instance was asked for */
    private String transformAlgorithm = XPATH_LIST[0];

    /* The XPath expression */
    private String xpathExpression;

    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    protected void setTransformAlgorithm(String algName) {
        transformAlgorithm = algName;
    }

    /**
     * Sets the XPath expression that selects the nodes to keep.
     *
     * @param expression
     *        XPath expression.
     */
    public void setXPathExpression(String expression) {
        xpathExpression = expression;
    }

    /**
     * Filters an XML document and returns the canonical form of the nodes kept.
     */
    public byte[] performTransformation(byte bytes[], int offset, int len) throws XMLException {
        return C14NTransformer.canonicalize((NodeSet) performTransformation(
                NodeSet.parse(bytes, offset, len).getChildNodes()), false);
    }

    /**
     * Returns the nodes, of the nodes and their subtrees, that the expression selects.
     */
    public NodeList performTransformation(NodeList nList) throws XMLException {
        if (xpathExpression == null) {
            throw new XMLException("No XPath expression set");
        }
        NodeSet nodes = NodeSet.of(nList);
        return nodes.transform(NodeSet.service(Transform.XPATH,
                new XPathFilterParameterSpec(xpathExpression)), NodeSet.transformElement(null));
    }
} // End of XPATHTransformer class
