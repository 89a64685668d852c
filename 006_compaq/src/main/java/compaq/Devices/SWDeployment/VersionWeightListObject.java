package compaq.Devices.SWDeployment;

import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;

/**
 * One version of a software key (the weight handed in, -1 when it has none yet, is not kept).
 */
public class VersionWeightListObject
{
  String keyName;
  int    osKey;
  int    divisionKey;
  String version;

  public VersionWeightListObject(String keyName, int osKey, int divisionKey, String version, int weight)
  {
    this.keyName     = keyName;
    this.osKey       = osKey;
    this.divisionKey = divisionKey;
    this.version     = version;
  }

  /** The key of one version's weight in the weight table. */
  public static String makeHashKey(String keyName, int osKey, int divisionKey, String version)
  {
    return SWComponentObject.makeWeightTableHashKey(keyName, osKey, divisionKey) + ":" + version;
  }

  public String getKeyName() { return keyName; }

  public int    getOsKey() { return osKey; }

  public int    getDivisionKey() { return divisionKey; }

  public String getVersion() { return version; }

} // end class
