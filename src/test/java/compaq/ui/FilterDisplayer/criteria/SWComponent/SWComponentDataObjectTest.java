package compaq.ui.FilterDisplayer.criteria.SWComponent;

import static org.junit.jupiter.api.Assertions.*;

import compaq.Automation.AutomationEvent;
import compaq.Automation.InterconnectEngine;
import compaq.netsupport.clientside.NetClientListener;
import compaq.stubs.ManagementServerStandIn;
import compaq.ui.FilterDisplayer.JoinDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SWComponentDataObjectTest
{
  /**
   * Shared by every test: opened once in inventory and closed in close, so the in-memory database
   * and its rows last for the whole class.
   */
  static Connection db;
  /**
   * Every device key inserted in inventory. Each exclude expectation is this set minus the include
   * set, so the tests require include and exclude to split the devices with no overlap and no gap.
   */
  static final TreeSet ALL = set(1, 2, 3, 4, 5, 6, 7, 8);

  @BeforeAll
  static void inventory() throws Exception
  {
    // The classpath script builds the tables when the connection opens; the expected sets are
    // traced from the rows inserted below.
    db = DriverManager.getConnection("jdbc:h2:mem:filter;INIT=RUNSCRIPT FROM 'classpath:compaq/database/inventory.sql'", "", "");
    Statement s = db.createStatement();
    // Device 4 is the only one whose second value is 2, so the division-1 components never match
    // it, while the Desktop component of division 2 does.
    s.execute("insert into devices values (1,1),(2,1),(3,1),(4,2),(5,1),(6,1),(7,1),(8,1)");
    s.execute("insert into mibostovcos values ('Windows NT',1),('Linux',4)");
    // Device 6 has no inventory row and device 7 has two, one per key name; device 8 holds the
    // only name with a quote, doubled as SQL literals require.
    s.execute("insert into dc_swinventory (devicekey, ostype, keyfilename, swversion, versionweight) values"
              + " (1,'Windows NT','agent.exe','1.2',10), (2,'Windows NT','agent.exe','1.5',15),"
              + " (3,'Windows NT','agent2.exe','1.6',25), (4,'Windows NT','agent.exe','1.5',15),"
              + " (5,'Linux','agent.exe','1.5',15), (7,'Windows NT','agent.exe','1.5',15),"
              + " (7,'Windows NT','agent2.exe','1.6',25), (8,'Windows NT','o''neil.exe','3.0',5)");
  }

  @AfterAll
  static void close() throws Exception { db.close(); }

  static TreeSet set(Integer... keys) { return new TreeSet(Arrays.asList(keys)); }

  /** The devices that a WHERE string selects behind the criteria's joins. */
  static TreeSet select(SWComponentDataObject criteria, String where) throws Exception
  {
    // distinct keeps a device once when several inventory rows match it, as device 7 would with
    // both agent.exe and agent2.exe.
    StringBuffer sql = new StringBuffer("select distinct devices.devicekey from devices");
    // Each join string is appended as it stands, so a WHERE string may refer to any table that
    // these joins bring in.
    for (Object join : criteria.getJoinDataObjects())
      sql.append(" ").append(((JoinDataObject)join).getJoinString());
    ResultSet rs = db.createStatement().executeQuery(sql + " where " + where);
    // A TreeSet of Integer makes the comparison with set(...) independent of row order.
    TreeSet keys = new TreeSet();
    while (rs.next())
      keys.add(rs.getInt(1));
    return keys;
  }

  static SWComponentObject agent()
  {
    Vector extra = new Vector(Arrays.asList("agent2.exe"));
    SWComponentObject a = new SWComponentObject("Agent", "agent.exe", "", "", "Tools", "1.2", true, "", 10,
                                                "Windows NT", 1, "Server", 1, 1, "", extra);
    a.getVersions().add(new SWComponentObject.WeightedVersion("1.5", "", 15, new Vector(Arrays.asList(20))));
    // Index 1 is the added 1.5 at weight 15; index 0 is the constructor's 1.2 at weight 10. The
    // comparisons are made against the selected one.
    a.setSelectedVersion(1);
    return a;
  }

  @Test
  void includeAndExcludeSelectTheDevicesOfEachComparison() throws Exception
  {
    SWComponentDataObject criteria = new SWComponentDataObject();
    criteria.setServerSideQueryData();
    SWComponentObject a = agent();
    criteria.setSavedObjects(new Vector(Arrays.asList(a)));
    // agent.exe weighs 15 at 1.5, its extra name agent2.exe weighs 20; device 5 runs Linux, 4 is another division
    TreeSet[] expected = { set(1, 2, 3, 7), set(1), set(1, 2, 7), set(2, 7), set(2, 3, 7), set(3, 7) };
    // Traced per comparison: 0 takes every Windows NT device of division 1 with either name (1, 2,
    // 3, 7); 1 keeps only device 1, at weight 10 below 15; 2 adds 2 and 7 at 15, while device 3's
    // 25 is above 20; 3 keeps only the 15s on 2 and 7; 4 adds device 3, as 25 is at least 20; 5
    // keeps only the agent2.exe devices 3 and 7, as 25 is above 20.
    for (int comparison = 0; comparison <= 5; comparison++)
    {
      a.setSelectedComparison(comparison);
      assertEquals(expected[comparison], select(criteria, criteria.getIncludeWhereString()), "include " + comparison);
      // A copy, so that removeAll leaves ALL intact for the next comparison.
      TreeSet rest = new TreeSet(ALL);
      rest.removeAll(expected[comparison]);
      // device 5, with agent.exe 1.5 under Linux only, is in every exclude result
      assertEquals(rest, select(criteria, criteria.getExcludeWhereString()), "exclude " + comparison);
    }
  }

  /** an any-version component after a weighted one: its own extra names, and the exclude joins each device */
  @Test
  void secondComponentKeepsItsOwnWeightsAndDeviceJoin() throws Exception
  {
    SWComponentObject a = agent();
    // On its own this selects 2, 3 and 7, as in the first test.
    a.setSelectedComparison(4);
    // Division 2 and no selected version: it reaches device 4 through agent.exe, which the
    // division-1 agent never matches.
    SWComponentObject desktop = new SWComponentObject("Agent", "agent.exe", "", "", "Tools", "1.5", true, "", 15,
        "Windows NT", 1, "Desktop", 2, 1, "", new Vector(Arrays.asList("agent2.exe", "tool.exe")));
    SWComponentDataObject criteria = new SWComponentDataObject();
    criteria.setServerSideQueryData();
    criteria.setSavedObjects(new Vector(Arrays.asList(a, desktop)));
    // The include set is the union of both components' devices. Device 1 stays out because its
    // weight 10 fails comparison 4 and its division is 1.
    assertEquals(set(2, 3, 4, 7), select(criteria, criteria.getIncludeWhereString()));
    assertEquals(set(1, 5, 6, 8), select(criteria, criteria.getExcludeWhereString()));
  }

  @Test
  void bundleNeedsEveryPackageAndQuotedKeyNamesAreEscaped() throws Exception
  {
    SWComponentObject bundle = new SWComponentObject("Suite", "suite", "", "", "Bundles", "2.0", true, "", 1,
                                                     "Windows NT", 1, "Server", 1, 2, "", null);
    // Both packages must be present at these versions: device 7 has both and qualifies, while 2
    // (agent.exe only) and 3 (agent2.exe only) do not.
    bundle.getVersion(0).getBundleComponents().add(new SWComponentObject.BundlePkgObject("agent.exe", "1.5"));
    bundle.getVersion(0).getBundleComponents().add(new SWComponentObject.BundlePkgObject("agent2.exe", "1.6"));
    bundle.setSelectedVersion(0);
    // The apostrophe reaches the generated SQL. Device 8 in the include set shows that it is
    // matched as text rather than ending the literal.
    SWComponentObject quoted = new SWComponentObject("O'Neil", "o'neil.exe", "", "", "Tools", "3.0", true, "", 5,
                                                     "Windows NT", 1, "Server", 1, 1, "", null);
    SWComponentDataObject criteria = new SWComponentDataObject();
    criteria.setServerSideQueryData();
    criteria.setSavedObjects(new Vector(Arrays.asList(bundle, quoted)));
    assertEquals(set(7, 8), select(criteria, criteria.getIncludeWhereString()));
    assertEquals(set(1, 2, 3, 4, 5, 6), select(criteria, criteria.getExcludeWhereString()));
  }

  @Test
  void toStringReadsTheBundleOfTheLanguage()
  {
    SWComponentDataObject criteria = new SWComponentDataObject();
    // With no saved components the text is empty.
    assertEquals("", criteria.toString("en"));
    SWComponentObject a = agent();
    a.setSelectedComparison(4);
    SWComponentObject any = agent();
    criteria.setSavedObjects(new Vector(Arrays.asList(a, any)));
    // Components are joined by "; ", and the one whose comparison was never set reads as any
    // version.
    assertEquals("Agent - Greater Than or Equal To Version 1.5; Agent - Any Version", criteria.toString("en"));
    assertEquals("Agent - 以上 バージョン 1.5; Agent - すべてのバージョン", criteria.toString("ja"));
    any.setSelectedVersion(-1);
    any.setSelectedComparison(4);  // no version chosen: any version, as in the WHERE string
    assertEquals("Agent - Greater Than or Equal To Version 1.5; Agent - Any Version", criteria.toString("en"));
  }

  static final String CATALOG = "127.0.0.1:1|Tools|Agent|agent.exe|1|1|1|1.2=10 1.5=15|\n"
      + "127.0.0.1:1|Tools|Tool|tool.exe|1|1|1|2.0=3|\n"
      + "127.0.0.1:2|Drivers|Nic|nic.sys|1|1|1|4.1=2|\n";

  static JTree tree(SWComponentDisplayer displayer)
  {
    // Component 1 of the displayer is the scroll pane around the tree and component 0 the
    // repository combo box; a change of layout breaks these casts.
    return (JTree)((JScrollPane)displayer.getComponent(1)).getViewport().getView();
  }

  @Test
  void getDataAsksTheServerOnceAndShowsTheTree() throws Exception
  {
    ManagementServerStandIn server = new ManagementServerStandIn(new StringReader(CATALOG));
    Vector asked = new Vector();
    // Records the parameter set of each tree request, so the test can count round trips to the
    // server.
    NetClientListener counter = new NetClientListener() {
      public void eventOccurred(AutomationEvent ae) { asked.add(((compaq.Automation.NetAutomationEvent)ae).getParameterSet()); }
    };
    // Removed in the finally block, so that later tests do not feed this list.
    InterconnectEngine.maEngine.addEventSink(counter, "compaq.Filter.criteria.SWTreeRequest");
    try
    {
      SWComponentDataObject criteria = new SWComponentDataObject();
      SWComponentDisplayer displayer = new SWComponentDisplayer();
      criteria.setHotDialog(displayer);
      criteria.setSavedObjects(new Vector(Arrays.asList(agent())));
      criteria.getData();
      server.waitForAnswers();

      // With no repository chosen, the first one in the catalog is selected, and only its two
      // components become leaves.
      assertEquals("127.0.0.1:1", criteria.getSelectedRepository());
      assertEquals(Arrays.asList("127.0.0.1:1", "127.0.0.1:2"), criteria.getRepositoryList());
      assertEquals(2, criteria.getLeafHash().size());
      assertEquals(2, criteria.getRoot().getLeafCount());
      JTree tree = tree(displayer);
      assertSame(criteria.getRoot(), tree.getModel().getRoot());
      // The saved Agent component is the tree's selection.
      assertEquals("Agent", tree.getSelectionPath().getLastPathComponent().toString());
      assertEquals(2, ((JComboBox)displayer.getComponent(0)).getItemCount());

      criteria.getData();
      // A second getData for the same repository sends no request: the list still holds only the
      // first request, whose parameter set is empty.
      assertEquals(Arrays.asList(""), asked);

      criteria.setSelectedRepository("127.0.0.1:2");
      criteria.getData();
      server.waitForAnswers();
      // Changing the repository makes getData ask again, with the repository name as the
      // parameter.
      assertEquals(Arrays.asList("", "127.0.0.1:2"), asked);
      assertEquals("nic.sys", ((SWComponentObject)criteria.getRoot().getFirstLeaf().getUserObject()).getKeyName());
      // The root node is reused rather than replaced, while its leaves now come from the second
      // repository.
      assertSame(criteria.getRoot(), tree.getModel().getRoot());
    } finally
    {
      InterconnectEngine.maEngine.removeEventSink(counter, "compaq.Filter.criteria.SWTreeRequest");
      server.stop();
    }
  }

  /** a saved criteria is restored without its transient state: getData asks the server again */
  @Test
  void restoredCriteriaShowsTheTreeWithItsComponentsSelected() throws Exception
  {
    ManagementServerStandIn server = new ManagementServerStandIn(new StringReader(CATALOG));
    try
    {
      SWComponentDataObject criteria = new SWComponentDataObject();
      criteria.setServerSideQueryData();
      SWComponentObject a = agent();
      a.setSelectedComparison(4);
      SWComponentObject tool = new SWComponentObject("Tool", "tool.exe", "", "", "Tools", "2.0", true, "", 3,
                                                     "Windows NT", 1, "Server", 1, 1, "", null);
      criteria.setSavedObjects(new Vector(Arrays.asList(a, tool)));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      // Java serialization round trip; the restored copy must then fetch its tree itself.
      out.writeObject(criteria);
      out.close();
      SWComponentDataObject restored = (SWComponentDataObject)new ObjectInputStream(
          new ByteArrayInputStream(bytes.toByteArray())).readObject();
      SWComponentDisplayer displayer = new SWComponentDisplayer();
      restored.setHotDialog(displayer);
      restored.getData();
      server.waitForAnswers();

      assertSame(restored.getRoot(), tree(displayer).getModel().getRoot());
      assertEquals(2, restored.getRoot().getLeafCount());
      TreeSet selected = new TreeSet();
      // Both saved components, not only the first, must be selected after the restore.
      for (TreePath path : tree(displayer).getSelectionPaths())
        selected.add(path.getLastPathComponent().toString());
      assertEquals(new TreeSet(Arrays.asList("Agent", "Tool")), selected);
      // The text and the include WHERE string come through the round trip unchanged.
      assertEquals(criteria.toString("en"), restored.toString("en"));
      assertEquals(criteria.getIncludeWhereString(), restored.getIncludeWhereString());
    } finally
    {
      server.stop();
    }
  }

} // end class
