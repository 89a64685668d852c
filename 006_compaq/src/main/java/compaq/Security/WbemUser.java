package compaq.Security;

import java.io.Serializable;

/**
 * A signed-in user of the management software.
 */
public class WbemUser implements Serializable
{
  String name;

  public WbemUser(String name)
  {
    this.name = name;
  }

  public String getName() { return name; }

} // end class
