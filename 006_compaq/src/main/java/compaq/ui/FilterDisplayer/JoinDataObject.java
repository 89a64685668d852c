package compaq.ui.FilterDisplayer;

import java.io.Serializable;

/**
 * One join of the device query, such as LEFT OUTER JOIN dc_swinventory ON condition.
 */
public class JoinDataObject implements Serializable
{
  String joinType;
  String tableName;
  String joinCondition;

  public JoinDataObject(String joinType, String tableName, String joinCondition)
  {
    this.joinType      = joinType;
    this.tableName     = tableName;
    this.joinCondition = joinCondition;
  }

  public String getJoinString()
  {
    return joinType + " " + tableName + " ON " + joinCondition;
  }

} // end class
