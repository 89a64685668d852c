package compaq.Security;

import java.io.Serializable;

/**
 * The session of a signed-in user.
 */
public class UserSession implements Serializable
{
  WbemUser user;

  public UserSession(WbemUser user)
  {
    this.user = user;
  }

  public WbemUser getUser() { return user; }

} // end class
