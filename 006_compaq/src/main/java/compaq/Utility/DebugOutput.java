package compaq.Utility;

import java.util.Hashtable;

/**
 * Debug output by subsystem. A message is printed when its level is at most the subsystem's
 * level, 10.
 */
public class DebugOutput
{
  static Hashtable subsystems = new Hashtable();

  public static synchronized DebugSubsystem getDebugSubsystem(String name)
  {
    DebugSubsystem ds = (DebugSubsystem)subsystems.get(name);
    if (ds == null)
    {
      ds = new DebugSubsystem(name, 10);
      subsystems.put(name, ds);
    }
    return ds;
  }

  public static void log(DebugSubsystem ds, int level, String message)
  {
    if (level <= ds.level)
      System.out.println(ds.name + ": " + message);
  }

} // end class
