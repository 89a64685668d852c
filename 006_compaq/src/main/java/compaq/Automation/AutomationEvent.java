package compaq.Automation;

import java.util.EventObject;

/**
 * An event of the automation engine, known by its name and the message id of that name.
 */
public class AutomationEvent extends EventObject
{
  String eventName;
  int    eventId;

  public AutomationEvent(Object source, String eventName)
  {
    super(source);
    this.eventName = eventName;
    this.eventId   = Message.getMessageId(eventName);
  }

  public String getEventName() { return eventName; }

  public int    getEventId() { return eventId; }

} // end class
