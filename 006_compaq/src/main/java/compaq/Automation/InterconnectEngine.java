package compaq.Automation;

import compaq.Utility.DebugOutput;
import compaq.Utility.DebugSubsystem;
import compaq.netsupport.clientside.NetClientListener;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The in-process automation engine. Sinks register for an event name, and fireEvent delivers an
 * event to the sinks of its name, in the caller's thread. A request event named in
 * automation.properties (beside this class) also runs the automation component named there.
 */
public class InterconnectEngine
{
  public static InterconnectEngine maEngine = new InterconnectEngine();

  public static DebugSubsystem automationDebug = DebugOutput.getDebugSubsystem("Automation");

  Hashtable  sinks = new Hashtable();      // event name -> Vector of NetClientListener
  Properties components = new Properties(); // request event name -> component class name

  InterconnectEngine()
  {
    try
    {
      InputStream in = InterconnectEngine.class.getResourceAsStream("automation.properties");
      if (in != null)
      {
        components.load(in);
        in.close();
      }
    } catch (Exception e)
    {
      DebugOutput.log(automationDebug, 5, "InterconnectEngine - could not read automation.properties " + e);
    }
  }

  public synchronized void addEventSink(NetClientListener sink, String eventName)
  {
    Vector v = (Vector)sinks.get(eventName);
    if (v == null)
    {
      v = new Vector(2);
      sinks.put(eventName, v);
    }
    v.addElement(sink);
  }

  public synchronized void removeEventSink(NetClientListener sink, String eventName)
  {
    Vector v = (Vector)sinks.get(eventName);
    if (v != null)
      v.removeElement(sink);
  }

  public void fireEvent(AutomationEvent ae)
  {
    Vector v = null;
    synchronized (this)
    {
      v = (Vector)sinks.get(ae.getEventName());
      // a copy, so a sink may remove itself while the event is delivered
      v = (v == null) ? new Vector(0) : (Vector)v.clone();
    }
    for (int i = 0; i < v.size(); i++)
      ((NetClientListener)v.elementAt(i)).eventOccurred(ae);

    String className = components.getProperty(ae.getEventName());
    if (className != null && ae instanceof NetAutomationEventRequest)
    {
      NetAutomationEventRequest request = (NetAutomationEventRequest)ae;
      try
      {
        ManagementAutomatableAdapter component =
          (ManagementAutomatableAdapter)Class.forName(className).getDeclaredConstructor().newInstance();
        component.setEvent(request);
        component.setEventData(request.getParameterSet());
        component.determineOutputState(true);
        component.destroy();
      } catch (Exception e)
      {
        DebugOutput.log(automationDebug, 5, "InterconnectEngine - could not run " + className + " " + e);
      }
    }
  }

} // end class
