package compaq.Automation;

/**
 * An automation component: the engine makes one when its request event fires, hands it the
 * event and the event's parameter set, and asks it for its output state.
 */
public abstract class ManagementAutomatableAdapter
{
  public void setEvent(NetAutomationEventRequest nae) { }

  public void setEventData(Object o) { }

  public abstract boolean determineOutputState(boolean comingFromPath);

  public void destroy() { }

} // end class
