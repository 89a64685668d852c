/*
 * Exercises the XML transform registry: each test fetches a Transformer by algorithm URI and
 * drives it either on a byte range, through run, or on a DOM node list built by parse.
 * Canonicalization, base64, enveloped-signature and XPath transforms are checked for the text they
 * write and for the nodes they return. A threaded test checks that getInstance gives back the URI
 * asked for while both canonicalization families are requested at once. ORDER is the shared input:
 * a namespaced order with a comment, two items and a signature.
 */
package com.rsa.certj.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class TransformerTest {

    /**
     * Signature namespace, used by the tests to find signature nodes or to rule them out.
     */
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    static final String ORDER = "<s:order xmlns:s=\"urn:shop\"><!-- note -->"
            + "<s:item sku=\"a1\">Tea</s:item><s:item sku=\"b2\">Cake</s:item>"
            + "<ds:Signature xmlns:ds=\"" + DSIG + "\"><ds:SignatureValue>AAAA</ds:SignatureValue>"
            + "</ds:Signature></s:order>";

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Two leading spaces are added and then skipped with offset 2 and length b.length - 2, so
     * every call also checks that performTransformation honors the offset and length instead of
     * reading the whole array.
     */
    static String run(Transformer t, String in) throws XMLException {
        byte[] b = bytes("  " + in);
        return new String(t.performTransformation(b, 2, b.length - 2), StandardCharsets.UTF_8);
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that getNamespaceURI gives urn:shop and the signature
        // namespace on the parsed nodes.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes(xml)));
    }

    static boolean hasComment(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.COMMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    @Test
    void everyRegisteredUriGivesItsTransform() throws Exception {
        // Every key of the registry must give an instance that reports that same URI and has the
        // class of the registered entry.
        for (Enumeration e = Transformer.getAllTransformsInfo().keys(); e.hasMoreElements();) {
            String uri = (String) e.nextElement();
            Transformer t = Transformer.getInstance(uri);
            assertEquals(uri, t.getTransformAlgorithm());
            assertSame(Transformer.getAllTransformsInfo().get(uri).getClass(), t.getClass());
        }
    }

    @Test
    void c14nKeepsCommentsOnlyForWithCommentsUris() throws Exception {
        // Expected canonical form of ORDER without its comment: attributes in double quotes and no
        // XML declaration.
        String c14n = "<s:order xmlns:s=\"urn:shop\"><s:item sku=\"a1\">Tea</s:item>"
                + "<s:item sku=\"b2\">Cake</s:item><ds:Signature xmlns:ds=\"" + DSIG + "\">"
                + "<ds:SignatureValue>AAAA</ds:SignatureValue></ds:Signature></s:order>";
        Document doc = parse(ORDER);
        for (int i = 0; i < Transformer.C14N_LIST.length; i++) {
            // alternate the two URI families on the one registered instance
            Transformer with = Transformer.getInstance(Transformer.C14N_WITH_COMMENTS_LIST[i]);
            Transformer without = Transformer.getInstance(Transformer.C14N_LIST[i]);
            // Input with an XML declaration and single quotes still gives double quotes and no
            // declaration, so both are normalized away.
            assertEquals(c14n, run(without, "<?xml version='1.0'?>" + ORDER.replace("\"", "'")));
            // The with-comments URI keeps the comment in place, just before the first item.
            assertEquals(c14n.replace("<s:item sku=\"a1\">", "<!-- note --><s:item sku=\"a1\">"),
                    run(with, ORDER));
            // Here the whole document is passed, and the without-comments result must hold no
            // comment node.
            assertFalse(hasComment(without.performTransformation(doc.getChildNodes())));
            NodeList nodes = with.performTransformation(doc.getDocumentElement().getChildNodes());
            assertTrue(hasComment(nodes));
            // the nodes of a subtree carry the namespace their ancestor declares
            assertEquals("urn:shop", nodes.item(1).getNamespaceURI());
        }
    }

    @Test
    void base64DecodesBytesAndText() throws Exception {
        Transformer t = Transformer.getInstance(Transformer.BASE64_LIST[1]);
        // The embedded newline must be skipped by the decoder, and on bytes the result is the
        // decoded text itself.
        assertEquals("<gift>Card</gift>", run(t, "PGdpZnQ+Q2Fy\nZDwvZ2lmdD4="));
        Document doc = parse("<data><a>PGdpZnQ+Q2Fy</a><b>ZDwvZ2lmdD4=</b></data>");
        // On nodes the texts of both elements are decoded together and parsed, so the list starts
        // with the gift element followed by its text.
        NodeList nodes = t.performTransformation(doc.getChildNodes());
        assertEquals("gift", nodes.item(0).getNodeName());
        assertEquals("Card", nodes.item(1).getNodeValue());
        // decoded data that is not XML has no nodes
        assertThrows(XMLException.class, () -> t.performTransformation(parse("<a>aGVsbG8=</a>").getChildNodes()));
    }

    @Test
    void envelopedRemovesTheSignature() throws Exception {
        Transformer t = Transformer.getInstance(Transformer.ENVELOPED_SIGNATURE_LIST[0]);
        assertEquals("<s:order xmlns:s=\"urn:shop\"><s:item sku=\"a1\">Tea</s:item>"
                + "<s:item sku=\"b2\">Cake</s:item></s:order>", run(t, ORDER));
        Document doc = parse(ORDER);
        // The node result, unlike the text above, still holds the comment, and lists namespace
        // declarations and attributes as nodes of their own.
        NodeList nodes = t.performTransformation(doc.getChildNodes());
        assertEquals(9, nodes.getLength()); // order, xmlns:s, comment, 2 x (item, sku, text)
        assertEquals("s:order", nodes.item(0).getNodeName());
        for (int i = 0; i < nodes.getLength(); i++) {
            assertNotEquals(DSIG, nodes.item(i).getNamespaceURI());
            assertFalse("AAAA".equals(nodes.item(i).getNodeValue()));
        }
        // the caller's document keeps its signature
        assertEquals(1, doc.getElementsByTagNameNS(DSIG, "Signature").getLength());
        // Input with no signature element is refused.
        assertThrows(XMLException.class, () -> run(t, "<a/>"));
        // A processing instruction before the root survives with a line break after it, and the
        // emptied element is written as a start and end tag pair.
        assertEquals("<?pi x?>\n<r></r>", run(t, "<?pi x?><r><ds:Signature xmlns:ds=\"" + DSIG + "\"/></r>"));
    }

    @Test
    void xpathKeepsTheSelectedNodes() throws Exception {
        XPATHTransformer t = (XPATHTransformer) Transformer.getInstance(Transformer.XPATH_LIST[0]);
        // No expression has been set yet, so the transform fails.
        assertThrows(XMLException.class, () -> run(t, ORDER));
        // The expression is tested against each node; only the b2 item and its content match, and
        // the output carries the namespace declaration the item inherits.
        t.setXPathExpression("ancestor-or-self::*[@sku='b2']");
        assertEquals("<s:item xmlns:s=\"urn:shop\" sku=\"b2\">Cake</s:item>", run(t, ORDER));
        // on nodes, only the given nodes are candidates; ds names the signature namespace
        t.setXPathExpression("ancestor-or-self::ds:Signature or self::comment()");
        Document doc = parse(ORDER);
        NodeList nodes = t.performTransformation(doc.getDocumentElement().getChildNodes());
        // Expected order: the comment, the signature, its namespace declaration, SignatureValue
        // and its text; the items are absent.
        String[] names = {"#comment", "ds:Signature", "xmlns:ds", "ds:SignatureValue", "#text"};
        assertEquals(names.length, nodes.getLength());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], nodes.item(i).getNodeName());
        }
        // nodes outside the document element are kept; an empty selection is no error
        String pi = "<?pi x?><a>t<!--c--></a><!--after-->";
        t.setXPathExpression("true()");
        // true() selects every node, yet both comments are left out of the text output while the
        // processing instruction is kept.
        assertEquals("<?pi x?>\n<a>t</a>", run(t, pi));
        assertEquals("pi", t.performTransformation(parse(pi).getChildNodes()).item(0).getNodeName());
        t.setXPathExpression("false()");
        // An empty selection writes an empty string rather than throwing.
        assertEquals("", run(t, "<a/>"));
        assertEquals(0, t.performTransformation(doc.getChildNodes()).getLength());
    }

    @Test
    void threadsAskingForBothC14nFamiliesGetWhatTheyAskedFor() throws Exception {
        // Each thread calls getInstance up to 20000 times for its own URI and records the first
        // algorithm that differs, or the exception text; a slot left null means every call
        // matched.
        String[] uris = {Transformer.C14N_LIST[0], Transformer.C14N_WITH_COMMENTS_LIST[0]};
        String[] wrong = new String[uris.length];
        Thread[] threads = new Thread[uris.length];
        for (int n = 0; n < uris.length; n++) {
            final int k = n;
            threads[k] = new Thread(() -> {
                try {
                    // The loop stops early once a mismatch has been recorded for this thread.
                    for (int i = 0; i < 20000 && wrong[k] == null; i++) {
                        String got = Transformer.getInstance(uris[k]).getTransformAlgorithm();
                        wrong[k] = uris[k].equals(got) ? null : got;
                    }
                }
                catch (XMLException e) {
                    wrong[k] = e.toString();
                }
            });
            threads[k].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        // Both slots must still be null after the threads end.
        assertArrayEquals(new String[uris.length], wrong);
    }

    @Test
    void unknownAndNullUrisAreRefused() {
        // A null URI gives XMLException rather than an unchecked exception.
        assertThrows(XMLException.class, () -> Transformer.getInstance(null));
        // A URI absent from the registry is refused.
        assertThrows(XMLException.class, () -> Transformer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#"));
    }
}
