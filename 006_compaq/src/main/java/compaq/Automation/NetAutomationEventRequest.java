package compaq.Automation;

import compaq.Security.UserSession;

/**
 * A request event; on the server side it carries the session of the user who made it.
 */
public class NetAutomationEventRequest extends NetAutomationEvent
{
  UserSession session;

  public NetAutomationEventRequest(Object source, String eventName, Object parameterSet)
  {
    this(source, eventName, parameterSet, null);
  }

  public NetAutomationEventRequest(Object source, String eventName, Object parameterSet, UserSession session)
  {
    super(source, eventName, parameterSet);
    this.session = session;
  }

  public UserSession getSession() { return session; }

} // end class
