package compaq.ui.FilterDisplayer;

import java.io.Serializable;

/**
 * One column that a criteria adds to the device query's result table.
 */
public class ColumnDataObject implements Serializable
{
  public static final int COL_POSITION_LAST = -1;

  String  columnName;
  String  rendererClassName;
  int     position;
  int     width;
  boolean sortable;
  String  bundleName;   // bundle holding the header text; null when headerKey is the text
  String  headerKey;

  public ColumnDataObject(String columnName, String rendererClassName, int position, int width,
                          boolean sortable, String bundleName, String headerKey)
  {
    this.columnName        = columnName;
    this.rendererClassName = rendererClassName;
    this.position          = position;
    this.width             = width;
    this.sortable          = sortable;
    this.bundleName        = bundleName;
    this.headerKey         = headerKey;
  }

} // end class
