package compaq.Devices.SWDeployment;

import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;

/**
 * One version of a software key with its weight (-1 when it has none yet).
 */
public class VersionWeightListObject
{
  String keyName;
  int    osKey;
  int    divisionKey;
  String version;
  int    weight;

  public VersionWeightListObject(String keyName, int osKey, int divisionKey, String version, int weight)
  {
    this.keyName     = keyName;
    this.osKey       = osKey;
    this.divisionKey = divisionKey;
    this.version     = version;
    this.weight      = weight;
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
