package compaq.ui.FilterDisplayer;

import java.io.Serializable;
import java.util.Vector;

/**
 * The base of every filter criteria: the joins and columns that its WHERE strings need in the
 * device query.
 */
public abstract class CriteriaDataObject implements Serializable
{
  Vector joinDataObjects   = new Vector(2);
  Vector columnDataObjects = new Vector(2);

  public void addJoinDataObject(JoinDataObject join)
  {
    joinDataObjects.addElement(join);
  }

  public void addColumnDataObject(ColumnDataObject column)
  {
    columnDataObjects.addElement(column);
  }

  /** The joins in the order they were added; each may refer to the tables joined before it. */
  public Vector getJoinDataObjects() { return joinDataObjects; }

} // end class
