/*
 * Bundles a software-component tree with its repository list, default repository name, leaf table
 * and an integer operation status into one serializable value. It can also search the tree for a
 * component by key name, OS key and division key. The search walks the stored tree, so it needs an
 * object built with a root node.
 */
package compaq.ui.FilterDisplayer.criteria.components;

import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class SWTreeEventData implements Serializable
{
  DefaultMutableTreeNode root; // Contains Full Tree
  Vector                 repositoryList;  
  String                 defaultRepository;
  Hashtable              leafHash;
  int                    opStat;

  public SWTreeEventData(DefaultMutableTreeNode root 
                       , Vector                 repositoryList
                       , String                 defaultRepository
                       , Hashtable              leafHash
                       , int                    opStat)
  {
    this.root               = root;
    this.repositoryList     = repositoryList;
    this.defaultRepository  = defaultRepository;
    this.leafHash           = leafHash;
    this.opStat             = opStat;

  } // End Constructor


  /**
   * Carries only the status; every getter except getOpStat returns null, and the search below has
   * no tree to walk.
   */
  public SWTreeEventData(int opStat)
  {
    this.root               = null;
    this.repositoryList     = null;
    this.defaultRepository  = null;
    this.leafHash           = null;
    this.opStat             = opStat;

  } // End Constructor


  public DefaultMutableTreeNode getRoot() { return root; }


  public Vector                 getRepositoryList() { return repositoryList; }


  public int                    getOpStat() {return opStat; }


  public String                 getDefaultRepository() { return defaultRepository; }


  public Hashtable              getHashTable() { return leafHash; }  


  /**
   * Returns the first match in depth-first order, where children come before their parent, or null
   * if nothing matches. The key name is compared ignoring case, while os and division must be
   * exactly equal.
   */
  public SWComponentObject  findSWObjFromKeyName(String keyName
                                              , int os
                                              , int division)
  {
     SWComponentObject  swObj       =null;

     DefaultMutableTreeNode root = getRoot();
     Enumeration e = root.depthFirstEnumeration();
     

     DefaultMutableTreeNode tmpNode = null;
     Object           obj   = null;
     SWComponentObject  tmpSWObj = null;
    
     while (e.hasMoreElements())
     {
       tmpNode   = (DefaultMutableTreeNode)e.nextElement();
       obj       = tmpNode.getUserObject();
       tmpSWObj  = null;

       // Nodes with no user object are skipped.
       if(obj == null)
         continue;


       // A user object of any other type leaves tmpSWObj null, so the test below rejects that
       // node.
       if (obj instanceof SWComponentObject)
         tmpSWObj  = (SWComponentObject)obj;


       if(tmpSWObj!=null && tmpSWObj.getKeyName().equalsIgnoreCase(keyName) && 
                                 os ==tmpSWObj.getOsKey()  &&
                                 division ==tmpSWObj.getDivisionKey())
       {
         swObj    = tmpSWObj;
         // Stopping here means a later node with the same three keys is never returned.
         break; 
       }
     } 

     return swObj;

   } // end method 


} // end class
