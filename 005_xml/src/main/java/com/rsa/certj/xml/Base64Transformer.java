package com.rsa.certj.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements the Base64 decoding transform with the JDK's TransformService.
 */
public class Base64Transformer extends Transformer {

    /* The transform algorithm name this instance was asked for */
    private String transformAlgorithm = BASE64_LIST[0];

    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    protected void setTransformAlgorithm(String algName) {
        transformAlgorithm = algName;
    }

    /**
     * Decodes Base64 text and returns the decoded bytes.
     */
    public byte[] performTransformation(byte bytes[], int offset, int len) throws XMLException {
        TransformService ts = NodeSet.service(Transform.BASE64, null);
        try {
            ts.marshalParams(new DOMStructure(NodeSet.transformElement(null)), null);
            return ((OctetStreamData) ts.transform(new OctetStreamData(
                    new ByteArrayInputStream(bytes, offset, len)), NodeSet.context()))
                    .getOctetStream().readAllBytes();
        } catch (XMLException ex) {
            throw ex;
        } catch (Exception ex) {
            throw NodeSet.fail("Cannot decode Base64", ex);
        }
    }

    /**
     * Decodes the text of the nodes and their subtrees, and returns the nodes of the
     * XML document that it decodes to.
     */
    public NodeList performTransformation(NodeList nList) throws XMLException {
        NodeSet nodes = NodeSet.of(nList);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.TEXT_NODE
                    || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        byte base64[] = text.toString().getBytes(StandardCharsets.US_ASCII);
        byte decoded[] = performTransformation(base64, 0, base64.length);
        return NodeSet.of(NodeSet.parse(decoded, 0, decoded.length).getChildNodes());
    }
} // End of Base64Transformer class
