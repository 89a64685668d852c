package compaq.ui.FilterDisplayer.criteria.SWComponent;

import java.io.Serializable;
import java.util.Vector;

/**
 * One software component of the catalog or the inventory: its key file name, operating system
 * and division, its versions with their weights, and the comparison and version chosen for it in
 * the software filter.
 */
public class SWComponentObject implements Serializable
{
  String swName;
  String keyName;
  String osString;
  int    osKey;
  String divisionString;
  int    divisionKey;
  int    deliverableType;     // 1 a deliverable, 2 a bundle of packages
  Vector extraKeyNames;       // other key file names of the same software, or null
  Vector versions = new Vector(1);

  int    selectedVersion    = -1;  // index into versions; -1 is any version
  int    selectedComparison = 0;   // 0 any, 1 <, 2 <=, 3 =, 4 >=, 5 >

  /** Version identification for serialization */
  static final long serialVersionUID = 1L;

  public SWComponentObject(String swName, String keyName, String description, String vendor,
                           String category, String version, boolean primary, String pkgName,
                           int weight, String osString, int osKey, String divisionString,
                           int divisionKey, int deliverableType, String catalogPath,
                           Vector extraKeyNames)
  {
    this.swName          = swName;
    this.keyName         = keyName;
    this.osString        = osString;
    this.osKey           = osKey;
    this.divisionString  = divisionString;
    this.divisionKey     = divisionKey;
    this.deliverableType = deliverableType;
    this.extraKeyNames   = extraKeyNames;
    versions.add(new WeightedVersion(version, pkgName, weight, null));
  }

  /** A component known only by key name, OS and division, with one version. */
  public SWComponentObject(String keyName, int osKey, int divisionKey, String version, int weight)
  {
    this("", keyName, "", "", "", version, false, "", weight, "", osKey, "", divisionKey, 1, "", null);
  }

  /** The key that the weight table and the catalog's leaf table use for a component. */
  public static String makeWeightTableHashKey(String keyName, int osKey, int divisionKey)
  {
    return keyName.toLowerCase() + ":" + osKey + ":" + divisionKey;
  }

  public String getSWName() { return swName; }

  public String getKeyName() { return keyName; }

  public int    getOsKey() { return osKey; }

  public int    getDivisionKey() { return divisionKey; }

  public int    getDeliverableType() { return deliverableType; }

  public Vector getExtraKeyNames() { return extraKeyNames; }

  public Vector getVersions() { return versions; }

  public WeightedVersion getVersion(int index) { return (WeightedVersion)versions.get(index); }

  public int    getSelectedVersion() { return selectedVersion; }

  public void   setSelectedVersion(int selectedVersion) { this.selectedVersion = selectedVersion; }

  public int    getSelectedComparison() { return selectedComparison; }

  public void   setSelectedComparison(int selectedComparison) { this.selectedComparison = selectedComparison; }

  public boolean findVersion(String version)
  {
    for (int i = 0; i < versions.size(); i++)
      if (getVersion(i).getVersion().equals(version))
        return true;
    return false;
  }

  /** Adds a version with no weight yet; primary is not kept. */
  public void addVersion(String version, String pkgName, boolean primary)
  {
    versions.add(new WeightedVersion(version, pkgName, -1, null));
  }

  /** True when every version in the given Vector of WeightedVersion is one of this component's. */
  public boolean isAllVersionsMatch(Vector otherVersions)
  {
    for (int i = 0; i < otherVersions.size(); i++)
      if (!findVersion(((WeightedVersion)otherVersions.get(i)).getVersion()))
        return false;
    return true;
  }

  /** The weights of the extra key names for a version and package, null when it has none. */
  public Vector getExtraKeyNameWeights(String version, String pkgName)
  {
    for (int i = 0; i < versions.size(); i++)
    {
      WeightedVersion wVersion = getVersion(i);
      if (wVersion.getVersion().equals(version) && wVersion.getPkgName().equals(pkgName))
        return wVersion.extraKeyNameWeights;
    }
    return null;
  }

  public boolean equals(String keyName, String osString, String divisionString)
  {
    return this.keyName.equalsIgnoreCase(keyName) && this.osString.equals(osString)
           && this.divisionString.equals(divisionString);
  }

  public boolean equals(String keyName, int osKey, int divisionKey)
  {
    return this.keyName.equalsIgnoreCase(keyName) && this.osKey == osKey
           && this.divisionKey == divisionKey;
  }

  /** The name shown in the software tree. */
  public String toString()
  {
    return swName.length() > 0 ? swName : keyName;
  }


  /**
   * One version of a component with its weight (its place in version order, -1 when unknown),
   * the weights of the extra key names for it, and for a bundle its packages.
   */
  public static class WeightedVersion implements Serializable
  {
    String  version;
    String  pkgName;
    int     weight;
    Vector  extraKeyNameWeights;            // Integer per extra key name, or null
    Vector  bundleComponents = new Vector(1); // BundlePkgObject

    public WeightedVersion(String version, String pkgName, int weight, Vector extraKeyNameWeights)
    {
      this.version             = version;
      this.pkgName             = pkgName;
      this.weight              = weight;
      this.extraKeyNameWeights = extraKeyNameWeights;
    }

    public String getVersion() { return version; }

    public String getPkgName() { return pkgName; }

    public int    getWeight() { return weight; }

    public Vector getBundleComponents() { return bundleComponents; }

  } // end class WeightedVersion


  /**
   * One package of a bundle: its key file name and the version the bundle holds.
   */
  public static class BundlePkgObject implements Serializable
  {
    String pkgKeyName;
    String pkgVersion;

    public BundlePkgObject(String pkgKeyName, String pkgVersion)
    {
      this.pkgKeyName = pkgKeyName;
      this.pkgVersion = pkgVersion;
    }

    public String getPkgKeyName() { return pkgKeyName; }

    public String getPkgVersion() { return pkgVersion; }

  } // end class BundlePkgObject

} // end class
