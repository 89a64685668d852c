package compaq.Devices.SWDeployment;

/**
 * Translates between the operating system names of the inventory (dc_swinventory.ostype) and
 * the operating system keys of the software catalog.
 */
public class XeOSToUnityOS
{
  static final String[] osNames = { "Windows NT", "Windows 2000", "NetWare", "Linux" };
  static final String[] osKeys  = { "1",          "2",            "3",       "4" };

  /** The key of an OS name, 0 when there is none. */
  public static int getKey(String osName)
  {
    for (int i = 0; i < osNames.length; i++)
      if (osNames[i].equalsIgnoreCase(osName))
        return Integer.parseInt(osKeys[i]);
    return 0;
  }

  /** The OS name of a key, null when there is none. */
  public static String getOS(String osKey)
  {
    for (int i = 0; i < osKeys.length; i++)
      if (osKeys[i].equals(osKey))
        return osNames[i];
    return null;
  }

} // end class
