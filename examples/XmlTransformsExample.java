/*
 * Runs one order document through several transforms picked by algorithm name from
 * Transformer.getInstance. For each, it prints the transform's algorithm and its output read as
 * UTF-8. The order holds a comment and a Signature element, which are what the with-comments
 * canonicalization and the enveloped-signature transform act on. The XPath transform is then
 * applied a second time, to the node list of a parsed DOM instead of bytes.
 */
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.rsa.certj.xml.Transformer;
import com.rsa.certj.xml.XPATHTransformer;

/**
 * Runs the XML transforms of 005_xml on a small signed order.
 */
public class XmlTransformsExample {

    static final String ORDER = "<s:order xmlns:s=\"urn:shop\">\n"
            + "  <!-- for the front desk -->\n"
            + "  <s:item sku=\"a1\">Tea</s:item>\n"
            + "  <s:item sku=\"b2\">Cake</s:item>\n"
            + "  <ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
            + "<ds:SignatureValue>AAAA</ds:SignatureValue></ds:Signature>\n"
            + "</s:order>";

    public static void main(String[] args) throws Exception {
        byte[] order = ORDER.getBytes(StandardCharsets.UTF_8);
        show("C14N", Transformer.getInstance(Transformer.C14N_LIST[0]), order);
        show("C14N with comments", Transformer.getInstance(Transformer.C14N_WITH_COMMENTS_LIST[0]), order);
        show("enveloped signature", Transformer.getInstance(Transformer.ENVELOPED_SIGNATURE_LIST[0]), order);

        // The cast relies on getInstance returning an XPATHTransformer for XPATH_LIST[0]; the
        // expression is true for the item with sku b2 and for the nodes inside it.
        XPATHTransformer xpath = (XPATHTransformer) Transformer.getInstance(Transformer.XPATH_LIST[0]);
        xpath.setXPathExpression("ancestor-or-self::*[@sku='b2']");
        show("XPath", xpath, order);

        byte[] base64 = "PGdpZnQ+Q2FyZDwvZ2lmdD4=".getBytes(StandardCharsets.US_ASCII);
        show("Base64", Transformer.getInstance(Transformer.BASE64_LIST[0]), base64);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(order));
        // The same transformer, still holding its expression, filters the document's child nodes;
        // the print reads the first node kept.
        NodeList kept = xpath.performTransformation(doc.getChildNodes());
        System.out.println("XPath on nodes keeps " + kept.getLength() + " nodes, the first "
                + kept.item(0).getNodeName());
    }

    /**
     * Transforms the whole input array from offset 0 and turns the result into text as UTF-8.
     */
    static void show(String name, Transformer t, byte[] in) throws Exception {
        System.out.println(name + " (" + t.getTransformAlgorithm() + "):\n"
                + new String(t.performTransformation(in, 0, in.length), StandardCharsets.UTF_8) + "\n");
    }
}
