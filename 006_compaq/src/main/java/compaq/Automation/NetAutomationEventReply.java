package compaq.Automation;

import compaq.Security.UserSession;

/**
 * A reply event. The request it answers and its session are not kept: the engine delivers it by name.
 */
public class NetAutomationEventReply extends NetAutomationEvent
{
  public NetAutomationEventReply(Object source, String eventName, Object parameterSet,
                                 NetAutomationEventRequest request, UserSession session)
  {
    super(source, eventName, parameterSet);
  }

} // end class
