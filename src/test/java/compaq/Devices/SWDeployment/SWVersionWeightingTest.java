/*
 * Checks how software versions get weights: one test sends a weight request event through the
 * automation engine against an in-memory H2 inventory and a local sort service, and the other
 * feeds a sorted reply straight to the weight table. Weights are read back through weight, and
 * console output is captured to check what was logged.
 */
package compaq.Devices.SWDeployment;

import static org.junit.jupiter.api.Assertions.*;

import compaq.Automation.AutomationEvent;
import compaq.Automation.InterconnectEngine;
import compaq.Automation.NetAutomationEventRequest;
import compaq.Security.UserSession;
import compaq.Security.WbemUser;
import compaq.netsupport.clientside.NetClientListener;
import compaq.stubs.SortServiceStandIn;
import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;
import compaq.ui.FilterDisplayer.criteria.components.SWTreeEventData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class SWVersionWeightingTest
{
  /**
   * Looks up a version's weight with operating system 1 and division 1; it gives -1 when none was
   * set, as the last test shows.
   */
  static int weight(String key, String version)
  {
    return SWVerWeightTable.getWeightFromHash(VersionWeightListObject.makeHashKey(key, 1, 1, version));
  }

  /** Runs action with System.out and System.err captured, and gives what was printed. */
  static String captured(Runnable action)
  {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    // Both streams go into one buffer, and finally restores them even when action throws.
    System.setErr(System.out);
    try { action.run(); } finally { System.setOut(out); System.setErr(err); }
    return buf.toString();
  }

  @Test
  void requestEventWeighsTheInventoryThroughTheSortService() throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while connections come and go, and INIT
    // builds the schema from the script; the property points the weighting code at the same
    // database.
    String url = "jdbc:h2:mem:weighting;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:compaq/database/inventory.sql'";
    System.setProperty("compaq.database.url", url);
    Connection db = DriverManager.getConnection(url, "", "");
    Statement s = db.createStatement();
    // Device 3 differs from the others in its second column, and its inventory row is expected to
    // be gone after the request.
    s.execute("insert into devices values (1,1),(2,1),(3,6)");
    // Agent.exe in mixed case still arrives as agent.exe, and versions such as 1.9.1 and 1.10 test
    // numeric rather than text order.
    s.execute("insert into dc_swinventory (devicekey, ostype, keyfilename, swversion) values"
              + " (1,'Windows NT','Agent.exe','1.2'), (2,'Windows NT','agent.exe','1.10'), (2,'Windows NT','agent.exe','1.9.1'),"
              + " (1,'Windows NT','tool.exe','1.10'), (2,'Windows NT','tool.exe','1.2'), (3,'Windows NT','agent.exe','7.0')");
    // Port 0 lets the sort service take any free port, read back by getPort.
    SortServiceStandIn sortService = new SortServiceStandIn(0);
    Vector replies = new Vector();
    NetClientListener sink = new NetClientListener() {
      public void eventOccurred(AutomationEvent ae) { replies.add(ae); }
    };
    // The sink collects replies to the request, and it is removed in finally so later tests do not
    // receive them.
    InterconnectEngine.maEngine.addEventSink(sink, "compaq.Filter.criteria.VerWeightResponse");
    try
    {
      // catalog: agent.exe is installed, the others are not; a.exe's extra name b.exe is a bundle's key
      SWComponentObject b = new SWComponentObject("", "b.exe", "", "", "", "2.0", true, "", -1, "", 1, "", 1, 2, "", null);
      Hashtable catalog = new Hashtable();
      // Catalog entries are keyed by name, 1 and 1, each wrapped in a tree node.
      for (SWComponentObject o : new SWComponentObject[] { new SWComponentObject("agent.exe", 1, 1, "1.2", -1), b,
             new SWComponentObject("", "a.exe", "", "", "", "1.0", true, "", -1, "", 1, "", 1, 1, "", new Vector(Arrays.asList("b.exe"))),
             new SWComponentObject("c.exe", 1, 1, "1.0", -1), new SWComponentObject("d.exe", 1, 1, "1.0", -1) })
        catalog.put(SWComponentObject.makeWeightTableHashKey(o.getKeyName(), 1, 1), new DefaultMutableTreeNode(o));
      SWTreeEventData tree = new SWTreeEventData(new DefaultMutableTreeNode(), new Vector(),
                                                 "127.0.0.1:" + sortService.getPort(), catalog, 0);
      String log = captured(() -> InterconnectEngine.maEngine.fireEvent(new NetAutomationEventRequest(this,
          "compaq.Filter.criteria.VerWeightRequest", tree, new UserSession(new WbemUser("administrator")))));

      // Exactly one reply event comes back.
      assertEquals(1, replies.size());
      ResultSet rs = s.executeQuery("select count(*) from dc_swinventory where devicekey = 3");
      rs.next();
      assertEquals(0, rs.getInt(1));
      // The sort service receives each inventory version of devices 1 and 2 plus the catalog
      // versions of a.exe, c.exe and d.exe, as name:1:1:version; agent.exe's 1.2 appears once and
      // b.exe not at all.
      assertEquals(new TreeSet(Arrays.asList("agent.exe:1:1:1.2", "agent.exe:1:1:1.10", "agent.exe:1:1:1.9.1",
                                             "tool.exe:1:1:1.10", "tool.exe:1:1:1.2", "a.exe:1:1:1.0", "c.exe:1:1:1.0",
                                             "d.exe:1:1:1.0")),
                   new TreeSet(sortService.getReceived()));
      assertTrue(b.findVersion("1.0"));  // a.exe's unweighted extra name reached b.exe's catalog leaf
      // Weights follow version order part by part: 1.2 < 1.9.1 < 1.10, though as text 1.10 sorts
      // before 1.9.1.
      assertTrue(weight("agent.exe", "1.2") < weight("agent.exe", "1.9.1"));
      assertTrue(weight("agent.exe", "1.9.1") < weight("agent.exe", "1.10"));
      assertTrue(weight("tool.exe", "1.2") < weight("tool.exe", "1.10"));
      assertTrue(log.contains("SoftwareDeployment: SWDeploymentDcComp.updateDBVersionWeights Error org.h2.jdbc.JdbcSQLSyntaxErrorException"), log);
    } finally
    {
      InterconnectEngine.maEngine.removeEventSink(sink, "compaq.Filter.criteria.VerWeightResponse");
      sortService.stop();
      db.close();
      // Clearing the property keeps this database URL out of other tests.
      System.clearProperty("compaq.database.url");
    }
  }

  /** a key whose OS is not a number ends the reply: the keys before it keep their weights, later ones get none */
  @Test
  void sortedReplySetsWeightsUpToABadKey()
  {
    // Reply.exe lists two versions in order, and bad.exe's operating system x cannot be parsed as
    // a number.
    String reply = "<sw_sort><sw_key name='Reply.exe' operating_system='1' division='1'>"
                 + "<version value='2.0'/><version value='10.0'/></sw_key>"
                 + "<sw_key name='bad.exe' operating_system='x' division='1'><version value='1.0'/></sw_key>"
                 + "<sw_key name='late.exe' operating_system='1' division='1'><version value='1.0'/></sw_key></sw_sort>";
    String log = captured(() -> SWVersionWeighting.setWeightsFromSortedList(reply.getBytes()));
    assertTrue(log.contains("NumberFormatException"), log);
    // Weights follow list position starting at 1, and lookups use the lowercased name.
    assertEquals(1, weight("reply.exe", "2.0"));
    assertEquals(2, weight("reply.exe", "10.0"));
    // The table entry under name:1:1 holds the versions in reply order.
    assertEquals("2.0", SWVerWeightTable.getSWObjFromHash("reply.exe:1:1").getVersion(0).getVersion());
    // late.exe comes after the bad key, so it has no weight.
    assertEquals(-1, weight("late.exe", "1.0"));
  }

} // end class
