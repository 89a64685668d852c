package compaq.ui.FilterDisplayer;

/**
 * A criteria whose choices come from a list that the server sends once (getData), shown in its
 * hot dialog, the panel that the host program hands in.
 */
public abstract class ListCriteriaDataObject extends CriteriaDataObject
{
  transient boolean gottenData = false;
  transient Object  hotDialog  = null;

  public void    setGottenData(boolean gottenData) { this.gottenData = gottenData; }

  public boolean getGottenData() { return gottenData; }

  public void    setHotDialog(Object hotDialog) { this.hotDialog = hotDialog; }

  public Object  getHotDialog() { return hotDialog; }

} // end class
