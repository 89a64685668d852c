package com.rsa.certj.xml;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements the enveloped signature transform with the JDK's
 * TransformService: it removes the first ds:Signature element of its input,
 * with all that the element holds.
 */
public class EnvelopedTransformer extends Transformer {

    /* The transform algorithm name this instance was asked for */
    private String transformAlgorithm = ENVELOPED_SIGNATURE_LIST[0];

    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    protected void setTransformAlgorithm(String algName) {
        transformAlgorithm = algName;
    }

    /**
     * Removes the signature from an XML document and returns the canonical form of the rest.
     */
    public byte[] performTransformation(byte bytes[], int offset, int len) throws XMLException {
        return C14NTransformer.canonicalize((NodeSet) performTransformation(
                NodeSet.parse(bytes, offset, len).getChildNodes()), false);
    }

    /**
     * Returns the nodes, with their subtrees, that are not in the signature.
     */
    public NodeList performTransformation(NodeList nList) throws XMLException {
        NodeSet nodes = NodeSet.of(nList);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && XMLSignature.XMLNS.equals(node.getNamespaceURI())
                    && "Signature".equals(node.getLocalName())) {
                // The JDK removes the signature that holds the transform element, so the
                // signature itself stands as the transform element; it has no parameters.
                return nodes.transform(NodeSet.service(Transform.ENVELOPED, null), (Element) node);
            }
        }
        throw new XMLException("No Signature element to remove");
    }
} // End of EnvelopedTransformer class
