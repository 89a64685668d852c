package compaq.Automation;

/**
 * An automation event that carries a parameter set between a client and the management server.
 */
public class NetAutomationEvent extends AutomationEvent
{
  Object parameterSet;

  public NetAutomationEvent(Object source, String eventName, Object parameterSet)
  {
    super(source, eventName);
    this.parameterSet = parameterSet;
  }

  public Object getParameterSet() { return parameterSet; }

} // end class
