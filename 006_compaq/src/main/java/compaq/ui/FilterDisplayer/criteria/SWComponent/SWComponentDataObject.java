/*
 * Keeps the user's chosen software components for a device filter and turns them into SQL WHERE
 * fragments, an include form and a NOT IN exclude form, over the software inventory and OS-mapping
 * joins added by setServerSideQueryData. It also fetches the software tree shown by
 * SWComponentDisplayer through an automation request and response. getData registers this object
 * as an event sink and fires the request, and eventOccurred handles the first matching response by
 * storing the tree, repository list, leaf hash and status, then passing them to the displayer.
 * doOnce and the gotten-data flag stop later getData calls from asking again, until
 * setSelectedRepository clears both.
 */
package compaq.ui.FilterDisplayer.criteria.SWComponent;

import compaq.Automation.AutomationEvent;
import compaq.Automation.InterconnectEngine;
import compaq.Automation.Message;
import compaq.Automation.NetAutomationEvent;
import compaq.Automation.NetAutomationEventRequest;
import compaq.Devices.SWDeployment.DivisionXlate;
import compaq.Utility.DebugOutput;
import compaq.Utility.DebugSubsystem;
import compaq.Utility.InvalidCharCheck;
import compaq.netsupport.clientside.NetClientListener;
import compaq.ui.FilterDisplayer.ColumnDataObject;
import compaq.ui.FilterDisplayer.CriteriaDataObject;
import compaq.ui.FilterDisplayer.JoinDataObject;
import compaq.ui.FilterDisplayer.ListCriteriaDataObject;
import compaq.ui.FilterDisplayer.criteria.components.SWTreeEventData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Holds the criteria data for the software component filter and requests the
 * software tree that the SWComponentDisplayer shows.
 */
public class SWComponentDataObject extends ListCriteriaDataObject
    implements NetClientListener
{
	/**
	 * False until a tree response has been handled; getData sends a new request only while this is
	 * false. It is replaced with a new Boolean rather than changed in place.
	 */
	private transient Boolean doOnce = new Boolean(false);
	/**
	 * Message id of the tree response, looked up in getData and compared against incoming event
	 * ids in eventOccurred.
	 */
	transient int statusResponseId;
	/**
	 * Lets only the first matching response be processed: eventOccurred clears it, and getData
	 * sets it again after firing a request.
	 */
	transient boolean listenForEvent = true;
	transient Hashtable swComponentNodeHash;
	transient Vector OSList;

	transient DefaultMutableTreeNode root;
	transient Vector repositoryList;

	/**
	 * Sent as the request parameter, then overwritten by the default repository named in the
	 * response.
	 */
	String selectedRepository = "";
	Hashtable leafHash = null;
	int opStat = 0;

	public static DebugSubsystem swDeploymentDebug = DebugOutput.getDebugSubsystem("SoftwareDeployment");

	SWTreeEventData eventData = null;

	/**
	 * Holds SWComponentObject entries; the setters below store the caller's Vector itself, so the
	 * caller and this object share one list.
	 */
	protected Vector selectedVector = new Vector(4);
	private String toStringText = "Software Component Filter";
	String whereString = "";

	/** Version identification for serialization */
	static final long serialVersionUID = -7887578091909962284L;

	/** Adds the joins and columns needed to query the software inventory.
	  */
	public void setServerSideQueryData()
	{
		// The WHERE fragments built below name dc_swinventory and mibostovcos columns, so both
		// joins must be present: devices to their inventory rows, then the inventory OS type to
		// the package OS mapping.
		addJoinDataObject(new JoinDataObject("LEFT OUTER JOIN", "dc_swinventory",
		                                     "devices.deviceKey = dc_swinventory.deviceKey "));

		addJoinDataObject(new JoinDataObject("LEFT OUTER JOIN", "mibOSToVCOS",
		                                     "dc_swinventory.ostype = mibostovcos.mibos"));
		addColumnDataObject(new ColumnDataObject("DC_SWInventory.SWDescription",
		                                         "compaq.ui.View.TableView.StringRenderer",
		                                         ColumnDataObject.COL_POSITION_LAST,
		                                         110, true, null,
		                                         "SWDescription"));

		addColumnDataObject(new ColumnDataObject("DC_SWInventory.SWVersion",
		                                         "compaq.ui.View.TableView.StringRenderer",
		                                         ColumnDataObject.COL_POSITION_LAST,
		                                         110, true, null,
		                                         "SWVersion"));
	}

	public DefaultMutableTreeNode getRoot()
	{
		return root;
	}

	public Vector getRepositoryList()
	{
		return repositoryList;
	}

	/**
	 * Clearing both flags makes the next getData send a fresh tree request for the new repository.
	 */
	public void setSelectedRepository(String newRepository)
	{
		doOnce = new Boolean(false);
		setGottenData(false);
		selectedRepository = newRepository;
	}

	public String getSelectedRepository()
	{
		return selectedRepository;
	}

	public Hashtable getLeafHash()
	{
		return leafHash;
	}

	public int getOpStat()
	{
		return opStat;
	}

	public Boolean getDoOnce()
	{
		return doOnce;
	}


	/** For text in the title bar
	  * @return The text to display in the title bar
	  */
	public String toString()
	{
		return toString("en");
	} // end of toString()

	/** For text in the title bar
	  * @param language	The language to translate to
	  * @return The text to display in the title bar
	  */
	public String toString( String language)
	{
		// This local shadows the field, so the result is empty when nothing is selected or the
		// bundle could not be loaded.
		String toStringText = "";

		ResourceBundle rbTranslatedText=null;
		try
		{
			Locale locale = Locale.US;
			if (language.equals("ja")) locale = Locale.JAPAN;

			rbTranslatedText = ResourceBundle.getBundle("compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentPanel", locale);

		}
		catch (MissingResourceException mre)
		{

			System.out.println("\nERROR In SWComponentDataObject - Could not get ResourceBundle containing translated text! \n"+mre);
		}

		if ( !selectedVector.isEmpty() && rbTranslatedText != null)
		{
			int count = selectedVector.size();

			for( int i = 0; i < count; i++)
			{
				SWComponentObject swComponent = (SWComponentObject)selectedVector.elementAt(i);

				toStringText += swComponent.getSWName() + " - ";

				// With no version selected the comparison is forced to 0, so the text for
				// "Comparison0" is used and no version is appended. For example, comparison 4 with
				// version "2.1" gives "Name - " plus the Comparison4 text, the Version text and
				// "2.1".
				int comparison = swComponent.getSelectedVersion() == -1 ? 0 : swComponent.getSelectedComparison();

				String tStr = Integer.toString(comparison);
				toStringText += rbTranslatedText.getString("Comparison" + tStr);

				if( comparison != 0 )
				{
					toStringText += " ";
					toStringText += rbTranslatedText.getString("Version");
					toStringText += " ";
					SWComponentObject.WeightedVersion wVersion = swComponent.getVersion( swComponent.getSelectedVersion() );
					toStringText += wVersion.getVersion();
				}
				if( i < count -1 )
						{
					toStringText += "; ";
				}
			}
		}
		return toStringText;
	}


	public boolean isEmpty()
	{
		return selectedVector.isEmpty();
	}


	/** Escapes a value for use in a quoted SQL literal, passing null through. */
	private static String sqlSafe(String value)
	{
		return value == null ? null : InvalidCharCheck.sqlSafeThis(value);
	}


	/**
	 * Comparison codes: 1 is <, 2 is <=, 3 is an exact version string, 4 is >=, 5 is >, and any
	 * other code adds no condition. Every branch ends with ")", closing the clause that the caller
	 * opened for the key name. For example, selComp 4 with weight 120 gives " and versionweight >=
	 * 120)".
	 */
	private String addVersionString(int selComp, int weight, String version, String keyName, int osKey, int divisionKey)
	{
		StringBuffer sb = new StringBuffer("");
		switch (selComp) {
			case 1:
				sb.append(" and versionweight " + "<" + " ");
				sb.append(weight);
				sb.append(")");
				break;
			case 2:
				sb.append(" and versionweight " + "<=" + " ");
				sb.append(weight);
				sb.append(")");
				break;
			case 3:
				sb.append(" and swversion" + " = ");
				sb.append("'");
				sb.append(version);
				sb.append("'");
				sb.append(")");
				break;
			case 4:
				sb.append(" and versionweight " + ">=" + " ");
				sb.append(weight);
				sb.append(")");
				break;
			case 5:
				sb.append(" and versionweight " + ">" + " ");
				sb.append(weight);
				sb.append(")");
				break;
			default:
				sb.append(")");
				break;
		}
		return sb.toString();
	}


	private void createWhereString(StringBuffer sb, String keyName, String version, int weight,
			int osKey, int divisionKey, Vector extraKeyNames, Vector extraKeyNameWeights,
			int selComp)
	{
		// The first "(" groups all key-name alternatives and is closed after the loop; the second
		// opens the primary key clause that addVersionString closes. For key 'abc', selComp 0, OS
		// 3 and division 7, the result is " ((dc_swinventory.KeyFilename = 'abc' )) and
		// (mibostovcos.packageos = 3) and (devices.producttype = 7)".
		sb.append(" ((dc_swinventory.KeyFilename = '");
		sb.append(keyName);
		sb.append("' ");

		sb.append(addVersionString(selComp, weight, version, keyName, osKey, divisionKey));
		if (extraKeyNames != null) {
			// Now add the match criteria for all the alternate key names
			for (int i = 0; i < extraKeyNames.size(); i++) {

				String tmpKeyName = sqlSafe((String)(extraKeyNames.get(i)));
				if (extraKeyNameWeights != null){
					// Weights are matched to alternate key names by index. When no weight list is
					// given, every alternate key is compared against the primary key's weight.
					weight = (((Integer)(extraKeyNameWeights.get(i))).intValue());
				}

				sb.append(" or (dc_swinventory.keyfilename = '");
				sb.append(tmpKeyName);
				sb.append("' ");

				sb.append(addVersionString(selComp, weight, version, tmpKeyName, osKey, divisionKey));
			}
		}
		sb.append(")");
		sb.append(" and (mibostovcos.packageos = ");
		sb.append(osKey);
		sb.append(")");
		sb.append(" and (devices.producttype = ");
		sb.append(divisionKey);
		sb.append(")");
	}

	/**
	 * ORs together one clause per selected component, each limited to that component's OS and
	 * translated division.
	 */
	public String getIncludeWhereString()
	{
		StringBuffer sb = new StringBuffer(256);
		StringBuffer sbKeys = new StringBuffer(256);
		String keyName = null;
		String version = null;
		int osKey = 0;
		int divisionKey = 0;
		int selVer = 0;
		int weight = 0;
		int selComp = 0;
		Vector extraKeyNames = null;
		Vector extraKeyNameWeights = null;
		SWComponentObject.WeightedVersion wVersion = null;

		sbKeys.append("(");
		for(int i = 0; i < selectedVector.size(); i++)
		{
			SWComponentObject swCompObj = (SWComponentObject)selectedVector.elementAt(i);
			divisionKey = swCompObj.getDivisionKey();
			// The division key is translated before it is compared with devices.producttype in
			// createWhereString.
			divisionKey = DivisionXlate.getUnityDivisionKey(divisionKey);
			osKey = swCompObj.getOsKey();
			selVer = swCompObj.getSelectedVersion();
			extraKeyNames = swCompObj.getExtraKeyNames();
			wVersion = null;
			extraKeyNameWeights = null;
			if (i > 0){
				sb.append(" OR ");
			}
			// If we are processing package bundle...
			if (swCompObj.getDeliverableType() == 2){
				wVersion = swCompObj.getVersion(selVer);
				Vector bundlePkgs = wVersion.getBundleComponents();
				for (int j = 0; j < bundlePkgs.size(); j++){
					SWComponentObject.BundlePkgObject bundlePkg = (SWComponentObject.BundlePkgObject)bundlePkgs.get(j);
					keyName = InvalidCharCheck.sqlSafeThis(bundlePkg.getPkgKeyName());
					sbKeys.append("dc_swinventory.keyfilename='");
					sbKeys.append(keyName);
					sbKeys.append("'");
					version = InvalidCharCheck.sqlSafeThis(bundlePkg.getPkgVersion());
					selComp = 3;
					weight = 0;
					if (j == 0){
						sb.append("(");
					}
					sb.append("(devices.devicekey in (select devicekey from dc_swinventory where ");
					// Pass in null for extraNames and weights!
					createWhereString(sb, keyName, version, weight, osKey, divisionKey, null, null, selComp);
					sb.append("))");
					if (j == bundlePkgs.size()-1){
						sb.append(")");
					} else {
						sb.append(" AND ");
					}
				}
			} else {
				keyName = sqlSafe(swCompObj.getKeyName());
				if (i != 0){
					sbKeys.append(" or ");
				}
				sbKeys.append("dc_swinventory.keyfilename='");
				sbKeys.append(keyName);
				sbKeys.append("'");
				selComp = swCompObj.getSelectedComparison();
				// A version condition is applied only when both a version and a comparison are
				// selected; otherwise the clause matches the key name at any version. If weight
				// lookup throws, the trace is printed and the alternate keys reuse the primary
				// weight.
				if (!(selVer==-1) && !(selComp == 0)){
					wVersion = swCompObj.getVersion(selVer);
					weight = wVersion.getWeight();
					version = sqlSafe(wVersion.getVersion());
					try {
						extraKeyNameWeights = swCompObj.getExtraKeyNameWeights(wVersion.getVersion(), wVersion.getPkgName());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					version = null;
					weight = 0;
					selComp = 0;
				}
				createWhereString(sb, keyName, version, weight, osKey, divisionKey, extraKeyNames, extraKeyNameWeights, selComp);
			}
		}
		sbKeys.append(") ");
		return sb.toString();
	}

	/**
	 * Matches devices that have no inventory row satisfying the include criteria. Inside the
	 * subquery, devices.producttype refers to the subquery's own devices table.
	 */
	public String getExcludeWhereString()
	{
		StringBuffer sb = new StringBuffer(256);
		// The opening parentheses before the include clause and the ")))" after it close that
		// clause, the joins' condition and the NOT IN subquery.
		sb.append(" devices.devicekey not in (select dc_swinventory.devicekey from dc_swinventory, mibostovcos, devices where " +
		          "(devices.devicekey = dc_swinventory.devicekey and dc_swinventory.ostype = mibostovcos.mibos " +
		          " and (");
		sb.append(getIncludeWhereString());
		sb.append(")))");
		return sb.toString();
	}

	/** Copy the criteria values to the this criteria
	  * @param criteriaData The criteria data to get the values to copy from
	  */
	public void setCriteriaDataValues( CriteriaDataObject criteriaData )
	{
		// The argument must be a SWComponentDataObject; the cast fails for any other criteria
		// type.
		setCriteriaDataValues( ((SWComponentDataObject)criteriaData).getCriteriaDataValues() );
	}

	/** Set the criteria values
	  * @param criteriaData The criteria values to set for this criteria
	  */
	public void setCriteriaDataValues( Object criteriaData )
	{
		selectedVector = (Vector)criteriaData;
	}

	/** Get the data from the criteria
	  * @return The criteria data for this crteria in a single object that can be shared easily
	  */
	public Object getCriteriaDataValues()
	{
		return selectedVector;
	}

	/** Requests the software tree from the server unless it has already been received.
	  */
	public void getData()
	{
		// The flag is set before requesting, so repeated calls send no duplicate request until it
		// is cleared.
		if(!getGottenData())
		{
			setGottenData(true);

			// Once a tree has been received for the current repository, no request is sent.
			if (doOnce != null && doOnce.booleanValue())
			{
				SWComponentDisplayer hotDialog = (SWComponentDisplayer) getHotDialog();
			}
			else
			{
				// The response id is looked up and the sink registered before the request is
				// fired, so that the reply is recognised when it arrives.
				statusResponseId = Message.getMessageId( "compaq.Filter.criteria.SWTreeResponse" );
				setEvents();
				InterconnectEngine.maEngine.fireEvent(new NetAutomationEventRequest( this, "compaq.Filter.criteria.SWTreeRequest", selectedRepository));
				listenForEvent = true;
			}
		}
	}

	/** Clears the selected components.
	  */
	public void reset()
	{
		selectedVector = new Vector(4);
	}

	public void setSavedObjects( Vector savedObjs )
	{
		selectedVector = savedObjs;
	}

	public Vector getSavedObjects()
	{
		return selectedVector;
	}


	public void setEvents()
	{
		InterconnectEngine.maEngine.addEventSink(this, "compaq.Filter.criteria.SWTreeResponse");
	}


	/** This method goes through the passed in vector of saved objects and checks whether
	  * each one is still a leaf of the tree returned for the selected repository.
	  */
	 private void checkSavedObjects( Vector savedObjs )
	{
		// Each saved component is looked for among the tree's leaves, depth first, using equals.
		// root must already be set by a response, and every leaf's user object must be a
		// SWComponentObject.
		for( int i = 0; i < savedObjs.size(); i++ )
		{
			Object obj = savedObjs.elementAt( i );
			if( obj instanceof SWComponentObject )
			{
				SWComponentObject swObj = (SWComponentObject)obj;

				boolean found = false;
				Enumeration dItem = root.depthFirstEnumeration();

				while( dItem.hasMoreElements() )
				{
					DefaultMutableTreeNode tempTree = (DefaultMutableTreeNode)dItem.nextElement();
					if( tempTree.isLeaf() )
					{
						if( swObj.equals( ((SWComponentObject)tempTree.getUserObject()) ))
							{
							found = true;
							break;
						}
					}
				}
			}
		}
	}

	/** Method called in response to events that this class listens for. */
	public void eventOccurred(AutomationEvent ae)
	{
		// Only the first response with the expected id is handled; the sink is removed right away,
		// so later responses are ignored.
		if (ae.getEventId()==statusResponseId && listenForEvent)
		{
			listenForEvent = false;
			InterconnectEngine.maEngine.removeEventSink(this, "compaq.Filter.criteria.SWTreeResponse");


			NetAutomationEvent event = (NetAutomationEvent)ae;
			eventData = (SWTreeEventData)event.getParameterSet();


			root = eventData.getRoot();
			repositoryList = eventData.getRepositoryList();
			// The server's default repository replaces the one that was requested.
			selectedRepository = eventData.getDefaultRepository();
			leafHash = eventData.getHashTable();
			opStat = eventData.getOpStat();

			SWComponentDisplayer treeListDisplayer = (SWComponentDisplayer)getHotDialog();
			// The displayer gets the new tree along with the current selection. doOnce is set
			// afterwards, so later getData calls send no new request.
			treeListDisplayer.initializeTree(root, repositoryList, getSavedObjects());
			doOnce = new Boolean(true);
		}
	} // end of eventOccurred

} // end of SWComponentDataObject
