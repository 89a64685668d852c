package compaq.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for a software repository's version sort service (a host no machine here has).
 * An HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver): at /swsort it reads the posted
 * sw_sort XML and answers each sw_key (name, operating_system, division kept) with its version
 * elements sorted in version order: dot-separated parts, numbers by value (1.2 < 1.9.1 < 1.10).
 * Start: mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=compaq.stubs.SortServiceStandIn -Dexec.args=PORT
 */
public class SortServiceStandIn
{
  HttpServer server;
  Vector     received = new Vector();   // "name:os:division:version" of every version posted

  public SortServiceStandIn(int port) throws Exception
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/swsort", this::sort);
    server.start();
  }

  public int    getPort() { return server.getAddress().getPort(); }

  public Vector getReceived() { return received; }

  public void   stop() { server.stop(0); }

  void sort(HttpExchange exchange)
  {
    try
    {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
      NodeList keys = doc.getElementsByTagName("sw_key");
      for (int i = 0; i < keys.getLength(); i++)
      {
        Element key = (Element)keys.item(i);
        NodeList versions = key.getElementsByTagName("version");
        Vector sorted = new Vector();
        for (int j = 0; j < versions.getLength(); j++)
        {
          Element v = (Element)versions.item(j);
          received.add(key.getAttribute("name") + ":" + key.getAttribute("operating_system") + ":"
                       + key.getAttribute("division") + ":" + v.getAttribute("value"));
          sorted.add(v);
        }
        sorted.sort((a, b) -> compareVersions(((Element)a).getAttribute("value"), ((Element)b).getAttribute("value")));
        for (int j = 0; j < sorted.size(); j++)
          key.appendChild((Element)sorted.get(j));   // moves it to the end, in sorted order
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(body));
      answer(exchange, 200, body.toByteArray());
    } catch (Exception e)
    {
      answer(exchange, 400, String.valueOf(e).getBytes());
    }
  }

  static void answer(HttpExchange exchange, int status, byte[] body)
  {
    try
    {
      exchange.sendResponseHeaders(status, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    } catch (Exception e) { }
  }

  static int compareVersions(String a, String b)
  {
    String[] pa = a.split("\\."), pb = b.split("\\.");
    for (int i = 0; i < Math.min(pa.length, pb.length); i++)
    {
      int c;
      if (pa[i].matches("\\d+") && pb[i].matches("\\d+"))
        c = new java.math.BigInteger(pa[i]).compareTo(new java.math.BigInteger(pb[i]));
      else
        c = pa[i].compareTo(pb[i]);
      if (c != 0)
        return c;
    }
    return pa.length - pb.length;
  }

  public static void main(String[] args) throws Exception
  {
    SortServiceStandIn s = new SortServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("sort service stand-in on 127.0.0.1:" + s.getPort());
  }

} // end class
