package compaq.Automation;

import java.util.Hashtable;

/**
 * Gives each event name one message id, the same for the life of the process.
 */
public class Message
{
  static Hashtable messageIds = new Hashtable();
  static int       nextId = 1;

  public static synchronized int getMessageId(String name)
  {
    Integer id = (Integer)messageIds.get(name);
    if (id == null)
    {
      id = new Integer(nextId++);
      messageIds.put(name, id);
    }
    return id.intValue();
  }

} // end class
