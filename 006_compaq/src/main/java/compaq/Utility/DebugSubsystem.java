package compaq.Utility;

/**
 * A named source of debug output and the level up to which its messages are printed.
 */
public class DebugSubsystem
{
  String name;
  int    level;

  DebugSubsystem(String name, int level)
  {
    this.name  = name;
    this.level = level;
  }

} // end class
