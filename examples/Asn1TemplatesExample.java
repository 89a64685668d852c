/*
 * Builds a template of a SEQUENCE start, two INTEGER elements and a container end, and DER-encodes
 * it into a buffer sized by encodedLength. It then feeds those bytes two at a time to a second
 * template of the same shape, whose INTEGER elements a and b receive the decoded values.
 */
import com.rsa.asn1.Asn1ContainerEnd;
import com.rsa.asn1.Asn1Element;
import com.rsa.asn1.Asn1Sequence;
import com.rsa.asn1.Asn1Template;
import com.rsa.asn1.AsnInteger;

/**
 * Encodes SEQUENCE { INTEGER 5, INTEGER 300 } in DER, then decodes it again in pieces of two octets.
 */
public class Asn1TemplatesExample
{
    public static void main(String[] args) throws Exception
    {
        Asn1Template t = new Asn1Template(new Asn1Element[] { new Asn1Sequence(0, true, 0),
            new AsnInteger(0, true, 0, 5), new AsnInteger(0, true, 0, 300), new Asn1ContainerEnd() });
        byte[] der = new byte[t.encodedLength()];
        t.encode(der, 0);
        System.out.println("DER: " + java.util.HexFormat.of().formatHex(der));

        AsnInteger a = new AsnInteger(0, true, 0, 0), b = new AsnInteger(0, true, 0, 0);
        Asn1Template d = new Asn1Template(new Asn1Element[] { new Asn1Sequence(0, true, 0), a, b,
            new Asn1ContainerEnd() });
        d.resetBuffer();
        // Math.min keeps the last piece in bounds when the encoding has an odd length; that piece
        // is then a single octet.
        for (int i = 0; i < der.length; i += 2)
        {
            d.decodeStreaming(der, i, Math.min(2, der.length - i));
        }
        d.complete();
        System.out.println("decoded: " + a.intValue() + ", " + b.intValue() + " (done: " + d.isDone() + ")");
    }
}
