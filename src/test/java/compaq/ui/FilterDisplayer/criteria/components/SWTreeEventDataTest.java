/*
 * Checks that findSWObjFromKeyName walks a repository tree of root, category and component leaves.
 * It returns the component whose key name matches regardless of case and whose OS and division
 * numbers also match, or null when any of these differs.
 */
package compaq.ui.FilterDisplayer.criteria.components;

import static org.junit.jupiter.api.Assertions.*;

import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class SWTreeEventDataTest
{
  @Test
  void findSWObjFromKeyNameMatchesKeyOsAndDivision()
  {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("repo");
    DefaultMutableTreeNode tools = new DefaultMutableTreeNode("Tools");
    root.add(tools);
    SWComponentObject nt = new SWComponentObject("Agent.exe", 1, 1, "1.0", 1);
    SWComponentObject linux = new SWComponentObject("agent.exe", 4, 1, "1.0", 1);
    tools.add(new DefaultMutableTreeNode(nt));
    tools.add(new DefaultMutableTreeNode(linux));
    SWTreeEventData data = new SWTreeEventData(root, new Vector(), "repo", new Hashtable(), 0);

    assertSame(nt, data.findSWObjFromKeyName("AGENT.EXE", 1, 1));
    assertSame(linux, data.findSWObjFromKeyName("agent.exe", 4, 1));
    // The same key and OS with division 2 finds nothing, so the division is part of the match.
    assertNull(data.findSWObjFromKeyName("agent.exe", 1, 2));
    assertNull(data.findSWObjFromKeyName("other.exe", 1, 1));
  }

} // end class
