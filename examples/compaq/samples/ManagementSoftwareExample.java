/*
 * Fills an in-memory H2 inventory with two devices holding agent.exe 1.9.1 and 1.10, and lets the
 * software criteria load its tree through ManagementServerStandIn. It picks the tree's first leaf
 * and saves it with a chosen version and comparison. It then appends the criteria's joins and
 * include WHERE string to a query on the devices table and prints the matching device keys.
 */
package compaq.samples;

import compaq.Devices.SWDeployment.SWVerWeightTable;
import compaq.Devices.SWDeployment.VersionWeightListObject;
import compaq.stubs.ManagementServerStandIn;
import compaq.stubs.SortServiceStandIn;
import compaq.ui.FilterDisplayer.JoinDataObject;
import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentDataObject;
import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentDisplayer;
import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

/**
 * The software filter on an H2 inventory: getData asks the management-server stand-in for the
 * tree (which then has the inventory's versions weighted through the sort-service stand-in), a
 * component of the tree is chosen (agent.exe equal to 1.10), and its WHERE string selects the
 * devices that have it.
 */
public class ManagementSoftwareExample
{
  public static void main(String[] args) throws Exception
  {
    String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:compaq/database/inventory.sql'";
    // The property is set before any criteria call, so DatabaseManager.getConnection opens this
    // same named database; DB_CLOSE_DELAY=-1 keeps the in-memory data alive between connections.
    System.setProperty("compaq.database.url", url);
    Connection db = DriverManager.getConnection(url, "", "");
    Statement s = db.createStatement();
    s.execute("insert into devices values (1,1),(2,1)");
    s.execute("insert into mibostovcos values ('Windows NT',1)");
    s.execute("insert into dc_swinventory (devicekey, ostype, keyfilename, swversion) values"
              + " (1,'Windows NT','agent.exe','1.9.1'), (2,'Windows NT','agent.exe','1.10')");

    SortServiceStandIn sortService = new SortServiceStandIn(0);
    String repository = "127.0.0.1:" + sortService.getPort();
    // The single catalog line starts with the sort service's host and port as its repository.
    ManagementServerStandIn server = new ManagementServerStandIn(new StringReader(
        repository + "|Tools|Agent|agent.exe|1|1|1|1.2 1.9.1 1.10|\n"));

    SWComponentDataObject criteria = new SWComponentDataObject();
    criteria.setHotDialog(new SWComponentDisplayer());
    criteria.setServerSideQueryData();
    criteria.getData();
    // waitForAnswers must run before the root, the repository list and the weight table are read,
    // since getData only sends the request.
    server.waitForAnswers();
    System.out.println("repositories " + criteria.getRepositoryList() + ", tree " + criteria.getRoot().getFirstLeaf().getPath().length + " levels");
    for (String v : new String[] { "1.2", "1.9.1", "1.10" })
      System.out.println("weight of agent.exe " + v + ": " + SWVerWeightTable.getWeightFromHash(VersionWeightListObject.makeHashKey("agent.exe", 1, 1, v)));

    SWComponentObject agent = (SWComponentObject)criteria.getRoot().getFirstLeaf().getUserObject();
    // Version index 2 is the third entry of the leaf's versions, and comparison 3 is equality by
    // SWComponentObject's field comment.
    agent.setSelectedVersion(2);
    agent.setSelectedComparison(3);
    Vector saved = new Vector();
    saved.add(agent);
    criteria.setSavedObjects(saved);
    System.out.println(criteria.toString("en"));

    String sql = "select devices.devicekey from devices";
    // Joins are appended in the order the criteria added them, since a join may use tables brought
    // in by earlier ones.
    for (Object join : criteria.getJoinDataObjects())
      sql += " " + ((JoinDataObject)join).getJoinString();
    ResultSet rs = s.executeQuery(sql + " where " + criteria.getIncludeWhereString());
    while (rs.next())
      System.out.println("device " + rs.getInt(1));

    server.stop();
    sortService.stop();
    db.close();
  }

} // end class
