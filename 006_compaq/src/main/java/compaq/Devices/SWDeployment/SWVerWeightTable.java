package compaq.Devices.SWDeployment;

import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The weight table, kept for the life of the process: the weight of each version of a software
 * key (VersionWeightListObject.makeHashKey) and, by key (SWComponentObject.makeWeightTableHashKey),
 * an SWComponentObject holding every version weighted for it.
 */
public class SWVerWeightTable
{
  static Hashtable weightHash = new Hashtable();
  static Hashtable swObjHash  = new Hashtable();

  /** The weight of a version, -1 when it has none. */
  public static int getWeightFromHash(String hashKey)
  {
    Integer weight = (Integer)weightHash.get(hashKey);
    return weight == null ? -1 : weight.intValue();
  }

  public static SWComponentObject getSWObjFromHash(String key)
  {
    return (SWComponentObject)swObjHash.get(key);
  }

  /** Gives each version of the Vector of VersionWeightListObject, sorted in version order, its place in it (1, 2, ...) as its weight. */
  public static synchronized void addWeightsFromVersionList(Vector versionList)
  {
    for (int i = 0; i < versionList.size(); i++)
    {
      VersionWeightListObject v = (VersionWeightListObject)versionList.get(i);
      weightHash.put(VersionWeightListObject.makeHashKey(v.getKeyName(), v.getOsKey(), v.getDivisionKey(), v.getVersion()),
                     new Integer(i + 1));
      String key = SWComponentObject.makeWeightTableHashKey(v.getKeyName(), v.getOsKey(), v.getDivisionKey());
      SWComponentObject swObj = (SWComponentObject)swObjHash.get(key);
      if (swObj == null)
        swObjHash.put(key, new SWComponentObject(v.getKeyName(), v.getOsKey(), v.getDivisionKey(), v.getVersion(), i + 1));
      else if (!swObj.findVersion(v.getVersion()))
        swObj.addVersion(v.getVersion(), "", true);
    }
  }

  /** Closes whichever of the three is not null, ignoring errors. */
  public static void closeConnection(Connection connection, Statement stmt, ResultSet rSet)
  {
    try { if (rSet != null) rSet.close(); } catch (Exception e) { }
    try { if (stmt != null) stmt.close(); } catch (Exception e) { }
    try { if (connection != null) connection.close(); } catch (Exception e) { }
  }

} // end class
