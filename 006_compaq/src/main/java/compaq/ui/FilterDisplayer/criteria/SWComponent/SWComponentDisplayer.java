/*
 * Puts a repository combo box above a scrolling JTree. initializeTree replaces both models, then
 * selects every tree node whose SWComponentObject matches a saved component by key name (ignoring
 * case), OS key and division key. It also expands each match into view, so the selection can be
 * seen.
 */
package compaq.ui.FilterDisplayer.criteria.SWComponent;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The hot dialog of the software component filter: the repository list above the software tree,
 * with the saved components selected.
 */
public class SWComponentDisplayer extends JPanel
{
  JComboBox repositoryBox = new JComboBox();
  JTree     tree = new JTree(new DefaultMutableTreeNode());

  public SWComponentDisplayer()
  {
    super(new BorderLayout());
    add(repositoryBox, BorderLayout.NORTH);
    add(new JScrollPane(tree), BorderLayout.CENTER);
  }

  /**
   * A null root becomes an empty node and a null repository list an empty Vector, so either may be
   * passed before data arrives; a null savedObjs skips every node, and the empty path array then
   * clears the selection.
   */
  public void initializeTree(DefaultMutableTreeNode root, Vector repositoryList, Vector savedObjs)
  {
    if (root == null)
      root = new DefaultMutableTreeNode();
    tree.setModel(new DefaultTreeModel(root));
    repositoryBox.setModel(new DefaultComboBoxModel(repositoryList == null ? new Vector() : repositoryList));

    Vector paths = new Vector();
    Enumeration e = root.depthFirstEnumeration();
    while (e.hasMoreElements())
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
      if (!(node.getUserObject() instanceof SWComponentObject) || savedObjs == null)
        continue;
      SWComponentObject leaf = (SWComponentObject)node.getUserObject();
      for (int i = 0; i < savedObjs.size(); i++)
      {
        SWComponentObject saved = (SWComponentObject)savedObjs.get(i);
        // The int-key equals is used, so OS and division strings play no part; break ends the
        // search at the first saved match, so each node adds at most one path.
        if (saved.equals(leaf.getKeyName(), leaf.getOsKey(), leaf.getDivisionKey()))
        {
          TreePath path = new TreePath(node.getPath());
          paths.add(path);
          tree.makeVisible(path);
          break;
        }
      }
    }
    tree.setSelectionPaths((TreePath[])paths.toArray(new TreePath[0]));
  }

} // end class
