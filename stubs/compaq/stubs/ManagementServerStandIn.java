package compaq.stubs;

import compaq.Automation.AutomationEvent;
import compaq.Automation.InterconnectEngine;
import compaq.Automation.NetAutomationEventReply;
import compaq.Automation.NetAutomationEventRequest;
import compaq.Security.UserSession;
import compaq.Security.WbemUser;
import compaq.netsupport.clientside.NetClientListener;
import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;
import compaq.ui.FilterDisplayer.criteria.components.SWTreeEventData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * STAND-IN for the management server (a host no machine here has). It is a sink of
 * compaq.Filter.criteria.SWTreeRequest on InterconnectEngine.maEngine: for the repository asked
 * ("" is the first one) it builds an SWTreeEventData from the catalog it was given (tree of
 * categories and components, repository list, default repository, leaf table keyed by
 * SWComponentObject.makeWeightTableHashKey) and fires compaq.Filter.criteria.SWTreeResponse;
 * then it sends compaq.Filter.criteria.VerWeightRequest with its own copy of the data (a real
 * server's answer crosses a network) and its user's session. Both are fired from a thread of its
 * own, LATENCY milliseconds after the request, as a server's reply arrives after the request has
 * been sent; waitForAnswers waits for them.
 * An unknown repository is answered with status 1 and no tree.
 *
 * Catalog: one component a line, fields separated by '|', '#' starts a comment:
 *   repository|category|name|keyName|osKey|divisionKey|deliverableType|version=weight ...|extraKeyName ...
 * A repository is the host:port of its sort service.
 */
public class ManagementServerStandIn implements NetClientListener
{
  Vector      repositories = new Vector();
  Vector      lines = new Vector();
  Vector      answering = new Vector();  // threads answering requests
  UserSession session = new UserSession(new WbemUser("administrator"));

  static final long LATENCY = 50;  // milliseconds a reply takes to cross the network

  public ManagementServerStandIn(Reader catalog) throws IOException
  {
    BufferedReader in = new BufferedReader(catalog);
    for (String line = in.readLine(); line != null; line = in.readLine())
    {
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#"))
        continue;
      String[] f = (line + "| ").split("\\|");
      lines.add(f);
      if (!repositories.contains(f[0].trim()))
        repositories.add(f[0].trim());
    }
    InterconnectEngine.maEngine.addEventSink(this, "compaq.Filter.criteria.SWTreeRequest");
  }

  public void stop()
  {
    InterconnectEngine.maEngine.removeEventSink(this, "compaq.Filter.criteria.SWTreeRequest");
  }

  /** Waits until every request received so far is answered and its version weighting has run. */
  public void waitForAnswers() throws InterruptedException
  {
    while (!answering.isEmpty())
      ((Thread)answering.remove(0)).join();
  }

  public void eventOccurred(AutomationEvent ae)
  {
    final NetAutomationEventRequest request = (NetAutomationEventRequest)ae;
    Thread answer = new Thread("management-server-stand-in")
    {
      public void run()
      {
        try
        {
          Thread.sleep(LATENCY);
          answer(request);
        } catch (InterruptedException e)
        {
          // interrupted before it answered: no reply, as from a server that went away
        }
      }
    };
    answering.add(answer);
    answer.start();
  }

  void answer(NetAutomationEventRequest request)
  {
    String repository = (String)request.getParameterSet();
    if ((repository == null || repository.length() == 0) && repositories.size() > 0)
      repository = (String)repositories.get(0);

    SWTreeEventData data = repositories.contains(repository) ? buildTree(repository) : new SWTreeEventData(1);
    InterconnectEngine.maEngine.fireEvent(new NetAutomationEventReply(this,
        "compaq.Filter.criteria.SWTreeResponse", data, request, session));
    if (data.getRoot() != null)
      InterconnectEngine.maEngine.fireEvent(new NetAutomationEventRequest(this,
          "compaq.Filter.criteria.VerWeightRequest", buildTree(repository), session));
  }

  SWTreeEventData buildTree(String repository)
  {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(repository);
    Hashtable categories = new Hashtable();
    Hashtable leafHash = new Hashtable();
    for (int i = 0; i < lines.size(); i++)
    {
      String[] f = (String[])lines.get(i);
      if (!f[0].trim().equals(repository))
        continue;
      int osKey = Integer.parseInt(f[4].trim());
      int divisionKey = Integer.parseInt(f[5].trim());
      String[] versions = f[7].trim().split("\\s+");
      Vector extraKeyNames = null;
      if (f[8].trim().length() > 0)
      {
        extraKeyNames = new Vector();
        for (StringTokenizer st = new StringTokenizer(f[8]); st.hasMoreTokens(); )
          extraKeyNames.add(st.nextToken());
      }
      SWComponentObject swObj = null;
      for (int j = 0; j < versions.length; j++)
      {
        String[] vw = versions[j].split("=");
        int weight = vw.length > 1 ? Integer.parseInt(vw[1]) : -1;
        if (swObj == null)
          swObj = new SWComponentObject(f[2].trim(), f[3].trim(), "", "", f[1].trim(), vw[0], true, "",
                                        weight, "", osKey, "", divisionKey, Integer.parseInt(f[6].trim()),
                                        repository, extraKeyNames);
        else
          swObj.getVersions().add(new SWComponentObject.WeightedVersion(vw[0], "", weight, null));
      }
      DefaultMutableTreeNode category = (DefaultMutableTreeNode)categories.get(f[1].trim());
      if (category == null)
      {
        category = new DefaultMutableTreeNode(f[1].trim());
        categories.put(f[1].trim(), category);
        root.add(category);
      }
      DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(swObj);
      category.add(leaf);
      leafHash.put(SWComponentObject.makeWeightTableHashKey(swObj.getKeyName(), osKey, divisionKey), leaf);
    }
    return new SWTreeEventData(root, (Vector)repositories.clone(), repository, leafHash, 0);
  }

} // end class
