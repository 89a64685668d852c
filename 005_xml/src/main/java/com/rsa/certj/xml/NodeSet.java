package com.rsa.certj.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A set of nodes, in document order, as the transforms of this package hand it to the
 * JDK's TransformService and back to their callers. A NodeList given to
 * performTransformation stands for its nodes with their attributes and descendants;
 * the NodeList a transform returns holds every node of its result.
 */
class NodeSet extends Vector implements NodeList, NodeSetData {

    public int getLength() {
        return size();
    }

    public Node item(int index) {
        return (index >= 0 && index < size()) ? (Node) elementAt(index) : null;
    }

    /**
     * Returns the nodes of a NodeList with their attributes and descendants.
     */
    static NodeSet of(NodeList nList) {
        NodeSet set = new NodeSet();
        HashSet seen = new HashSet();
        for (int i = 0; i < nList.getLength(); i++) {
            set.addTree(nList.item(i), seen);
        }
        return set;
    }

    private void addTree(Node node, HashSet seen) {
        if (!seen.add(node)) {
            return;
        }
        addElement(node);
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            if (seen.add(attrs.item(i))) {
                addElement(attrs.item(i));
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            addTree(child, seen);
        }
    }

    /**
     * Runs a node-set transform of the JDK (XPath, enveloped signature) over the
     * document that holds this set, and returns the nodes of this set that it keeps.
     * The transform reads its parameters from transformElement and its children.
     */
    NodeSet transform(TransformService ts, Element transformElement) throws XMLException {
        NodeSet kept = new NodeSet();
        if (isEmpty()) {
            return kept;
        }
        Node first = item(0);
        final Document doc = first.getNodeType() == Node.DOCUMENT_NODE
                ? (Document) first : first.getOwnerDocument();
        /*
         * The JDK filters only node-sets that it dereferenced itself; xpointer(/) is the
         * whole document with its comments, read from the element that holds the URI.
         */
        DOMURIReference ref = new DOMURIReference() {
            public Node getHere() {
                Element holder = doc.createElementNS(null, "r");
                holder.setAttributeNS(null, "URI", getURI());
                return holder.getAttributeNodeNS(null, "URI");
            }

            public String getURI() {
                return "#xpointer(/)";
            }

            public String getType() {
                return null;
            }
        };
        try {
            DOMCryptoContext context = context();
            Data data = XMLSignatureFactory.getInstance("DOM").getURIDereferencer()
                    .dereference(ref, context);
            ts.marshalParams(new DOMStructure(transformElement), context);
            HashSet mine = new HashSet(this);
            for (Iterator e = ((NodeSetData) ts.transform(data, context)).iterator(); e.hasNext();) {
                Object node = e.next();
                if (mine.contains(node)) {
                    kept.addElement(node);
                }
            }
            return kept;
        } catch (Exception ex) {
            throw fail(ts.getAlgorithm(), ex);
        }
    }

    /**
     * Returns a context for the TransformService.
     */
    static DOMCryptoContext context() {
        return new DOMCryptoContext() {
        };
    }

    /**
     * Returns a TransformService of the JDK for the algorithm, initialized with params.
     */
    static TransformService service(String algorithm, TransformParameterSpec params)
            throws XMLException {
        try {
            TransformService ts = TransformService.getInstance(algorithm, "DOM");
            ts.init(params);
            return ts;
        } catch (Exception ex) {
            throw fail(algorithm, ex);
        }
    }

    /**
     * Returns a new ds:Transform element, in doc or in a new document when doc is null.
     */
    static Element transformElement(Document doc) throws XMLException {
        if (doc == null) {
            doc = builder().newDocument();
        }
        return doc.createElementNS(XMLSignature.XMLNS, "ds:Transform");
    }

    /**
     * Parses bytes into a document.
     */
    static Document parse(byte bytes[], int offset, int len) throws XMLException {
        try {
            return builder().parse(new ByteArrayInputStream(bytes, offset, len));
        } catch (Exception ex) {
            throw fail("Cannot parse XML", ex);
        }
    }

    /**
     * Parses canonical XML, which may hold several top-level nodes, into its nodes.
     */
    static NodeSet parseCanonical(byte canonical[]) throws XMLException {
        byte doc[] = ("<r>" + new String(canonical, StandardCharsets.UTF_8) + "</r>")
                .getBytes(StandardCharsets.UTF_8);
        return of(parse(doc, 0, doc.length).getDocumentElement().getChildNodes());
    }

    private static DocumentBuilder builder() throws XMLException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        } catch (Exception ex) {
            throw fail("No XML parser", ex);
        }
    }

    static XMLException fail(String what, Exception ex) {
        XMLException xe = new XMLException(what + ": " + ex.getMessage());
        xe.initCause(ex);
        return xe;
    }
} // End of NodeSet class
