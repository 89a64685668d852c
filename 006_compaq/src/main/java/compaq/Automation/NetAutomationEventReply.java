package compaq.Automation;

import compaq.Security.UserSession;

/**
 * A reply event, with the request it answers and the session it goes back to.
 */
public class NetAutomationEventReply extends NetAutomationEvent
{
  NetAutomationEventRequest request;
  UserSession               session;

  public NetAutomationEventReply(Object source, String eventName, Object parameterSet,
                                 NetAutomationEventRequest request, UserSession session)
  {
    super(source, eventName, parameterSet);
    this.request = request;
    this.session = session;
  }

} // end class
