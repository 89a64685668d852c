package compaq.netsupport.clientside;

import compaq.Automation.AutomationEvent;

/**
 * A sink of automation events.
 */
public interface NetClientListener
{
  public void eventOccurred(AutomationEvent ae);
}
