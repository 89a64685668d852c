package compaq.Devices.SWDeployment;

import compaq.Security.WbemUser;
import compaq.Utility.DebugOutput;
import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Asks a software repository's sort service to put versions in version order. The request,
 * posted to http://REPOSITORY/swsort (REPOSITORY is host:port), is
 * <sw_sort type="…" user="…"><sw_key name="…" operating_system="…" division="…">
 * <version value="…"/>…</sw_key>…</sw_sort>; the answer holds the same sw_key elements with
 * their versions sorted.
 */
public class SWSortVersions
{
  /** Posts the key name, OS key, division key and versions of each SWComponentObject; null when the repository cannot be reached. */
  public static SWMgrXMLHelper.HTTPResponseData sortVersions(String sRepository, Enumeration swObjs, int sortType, WbemUser user)
  {
    try
    {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element sort = doc.createElement("sw_sort");
      sort.setAttribute("type", String.valueOf(sortType));
      sort.setAttribute("user", user.getName());
      doc.appendChild(sort);
      while (swObjs.hasMoreElements())
      {
        SWComponentObject swObj = (SWComponentObject)swObjs.nextElement();
        Element swKey = doc.createElement("sw_key");
        swKey.setAttribute("name", swObj.getKeyName());
        swKey.setAttribute("operating_system", String.valueOf(swObj.getOsKey()));
        swKey.setAttribute("division", String.valueOf(swObj.getDivisionKey()));
        Vector versions = swObj.getVersions();
        for (int i = 0; i < versions.size(); i++)
        {
          Element version = doc.createElement("version");
          version.setAttribute("value", ((SWComponentObject.WeightedVersion)versions.get(i)).getVersion());
          swKey.appendChild(version);
        }
        sort.appendChild(swKey);
      }

      HttpURLConnection http = (HttpURLConnection)new URL("http://" + sRepository + "/swsort").openConnection();
      http.setRequestMethod("POST");
      http.setDoOutput(true);
      http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      OutputStream out = http.getOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
      out.close();

      int status = http.getResponseCode();
      InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null)
      {
        in.transferTo(body);
        in.close();
      }
      return new SWMgrXMLHelper.HTTPResponseData(status, body.toByteArray());
    } catch (Exception e)
    {
      DebugOutput.log(SWVersionWeighting.swDeploymentDebug, 5, "SWSortVersions - sort request to " + sRepository + " failed " + e);
      return null;
    }
  }

} // end class
