package compaq.Devices.SWDeployment;

import compaq.Automation.InterconnectEngine;
import compaq.Automation.ManagementAutomatableAdapter;
import compaq.Automation.NetAutomationEvent;
import compaq.Automation.NetAutomationEventReply;
import compaq.Automation.NetAutomationEventRequest;
import compaq.Devices.Device;
import compaq.Security.UserSession;
import compaq.Security.WbemUser;
import compaq.Utility.DebugOutput;
import compaq.Utility.DebugSubsystem;
import compaq.database.DatabaseManager;
import compaq.ui.FilterDisplayer.criteria.SWComponent.SWComponentObject;
import compaq.ui.FilterDisplayer.criteria.components.SWTreeEventData;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SWVersionWeighting extends ManagementAutomatableAdapter
{
  public static DebugSubsystem swDeploymentDebug = DebugOutput.getDebugSubsystem("SoftwareDeployment");


  NetAutomationEventRequest  event =  null;
  SWTreeEventData            eventData = null;

  public String  ComponentName()
  {
    return (new String( "SWVersionWeightingEvent"));
  };


  public void  setEvent( NetAutomationEventRequest  nae)
  {
    event = nae;
  }

  public void  setEventData( Object   o)
  {
    // Anything other than SWTreeEventData throws ClassCastException here.
    eventData = (SWTreeEventData) o;
  }


  /**
   * The reply event is fired before the weighting runs, so it does not wait for the result. The
   * method returns true even when weighting fails.
   */
  public boolean determineOutputState( boolean  comingFromPath)
  {
    try
    {
      NetAutomationEvent  nae = new NetAutomationEventReply(
                                  this,
                                  "compaq.Filter.criteria.VerWeightResponse",
                                   null,
                                   event,
                                   null);

      InterconnectEngine.maEngine.fireEvent( nae);

      // A null event, session or event data throws here and is caught below, so no weighting
      // happens.
      UserSession userSession = event.getSession();
      WbemUser  user = userSession.getUser();
      doVersionWeighting( eventData.getDefaultRepository(), eventData.getHashTable(), user);
    } catch ( Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      System.out.println("messed up getting user information inside SWVersionWeighting");
    } // end of try/catch

    return true;
  }; // end of determineOutputState().

  public void destroy()
  {

  } // end of destroy().



  /* sRepository = the repository to get the config file definitions from.
   * catalogHash = hashtable to use for finding installed software
   * user = the user the sort request is made for.
   */
  public static void  doVersionWeighting( String sRepository, Hashtable catalogHash, WbemUser user)
  {
    // Phases are: collect unweighted inventory rows, merge known versions, queue catalog entries
    // with missing weights, sort remotely and write the weights back.
    SWComponentObject   swObj = null;
    Vector              swObjVector = new Vector(1);
    Vector              objVector = new Vector(1);
    boolean             found;

    // for using catalogHash ( catalog hashtable)
    Enumeration  catalogEnum = null;
    DefaultMutableTreeNode node = null;
    SWComponentObject     tmpSWObj = null;

    // for using unchecked objs - may not be in catalogHash
    SWComponentObject     tmpObj = null;
    Vector                tmpVers = null;

    Vector               wVectors = null;
    String               keyName = null;
    String               swVersion = null;
    String               tmpVersion = null;
    int                  devKey = 0;
    int                  rtStatus = 0;
    int                  osKey  = 0;
    int                  divisionKey  = 0;
    int                  unityDivisionKey  = 0;
    int                  deliverableType = 0;


    String                sQuery = null;  
    Connection            myConnection = null;
    ResultSet             rSet = null;
    Statement             stmt  = null;
    SWComponentObject tmpSWCompObj = null;


	try
	{
      DebugOutput.log(swDeploymentDebug, 30, "SWVersionWeighting - repository: " + sRepository);
      myConnection = DatabaseManager.theDatabase.getConnection("SWDeploymentDcComp.updateInstalledSWWeight");
      stmt = myConnection.createStatement();

      // delete all of the installed sw entries for the product type 6 devices	
      stmt.execute("delete from dc_swinventory where devicekey in (select devicekey from devices where producttype = 6)");

      // query to get all the installed sw entries that have no version weight yet
      rSet = stmt.executeQuery("select distinct devicekey, ostype, keyFileName, SWVersion from DC_SWInventory where versionweight is null");


      while (rSet.next())
      {
        found = false;
        devKey = rSet.getInt("devicekey");

        // get the ostype from the dc_sw for this device
        String osType = rSet.getString("ostype").trim();
        osKey = XeOSToUnityOS.getKey(osType);
        keyName = rSet.getString("keyFileName").trim().toLowerCase(); // toLower since hashtable is lower
        swVersion = rSet.getString("SWVersion").trim();

        // Rows whose device key gives no Device are skipped entirely.
        Device d = Device.getDeviceById(new Integer(devKey));
        if(d != null)
        {
          String sDivision = DivisionXlate.getDivisionString(d.getProductType());
          divisionKey = DivisionXlate.getDivisionKey(d.getProductType()); // get the unity product type key

          // The loop stops at the first match, leaving swObj pointing at the matched object, which
          // the found branch below relies on.
          for(int i=0; i<swObjVector.size() && !found; i++)
          {
            // already been added to the vector
            swObj = (SWComponentObject) swObjVector.get(i);
            if( swObj.equals( keyName, osType, sDivision))
            {
              found = true;
            }
          }

          if(found)
          {
            if (!swObj.findVersion(swVersion))
            {
              swObj.addVersion(swVersion, "", true);
            }
          }
          else
          {
            // One object is kept per key name, OS string and division string; later rows for it
            // only add versions not already present.
            swObj = new SWComponentObject( "", keyName, "", "", "", swVersion, true, "", 0, osType, osKey, sDivision, divisionKey, 1, "",null);
            swObjVector.add( swObj);
          } // end if/else
       }
      }
    } catch ( Exception e)
    {
      DebugOutput.log( swDeploymentDebug, 5, "SWVersionWeighting DC_SWInventory Error " + e);
      e.printStackTrace();
    } finally
    {
      // clean up the ResultSet and the statements

      SWVerWeightTable.closeConnection( myConnection, stmt, rSet);

    } // end of try/catch/finally



    // Vector.clone is shallow, so objVector shares the same SWComponentObject instances as
    // swObjVector. Versions merged into swObj below also show up in swObjVector. Objects appended
    // to objVector later are not in swObjVector, so the database update covers only
    // inventory-derived objects.
    objVector = (Vector) swObjVector.clone();
    // Each inventory object is widened with the versions from the persistent weight table and the
    // first matching catalog entry, without duplicates.
    for(int i=0; i<objVector.size(); i++)
    {
      swObj = (SWComponentObject) objVector.get(i);

      keyName = swObj.getKeyName();
      osKey = swObj.getOsKey();
      divisionKey = swObj.getDivisionKey();
      wVectors = swObj.getVersions();



      // pick up the sw version 
      // information from the persistent weighting hashtable
      tmpObj = SWVerWeightTable.getSWObjFromHash( SWComponentObject.makeWeightTableHashKey(keyName,osKey,divisionKey));
      if(tmpObj != null)
      {
        // find this version
        tmpVers = tmpObj.getVersions();
        for( int j = 0; j < tmpVers.size(); j++)
        {
          SWComponentObject.WeightedVersion wVersion = (SWComponentObject.WeightedVersion) tmpVers.get( j);
          tmpVersion = wVersion.getVersion();

          if( !swObj.findVersion( tmpVersion))
          {
            swObj.addVersion( tmpVersion, "", true);
          } // end of if()
        } // end of for()

      }


      // Get all versions everything matching this in the hashtable
      if( catalogHash != null)
      {
        found = false;
        catalogEnum = catalogHash.elements();
        while( catalogEnum.hasMoreElements() && !found)
        {
          node = (DefaultMutableTreeNode) catalogEnum.nextElement();
          tmpSWObj = (SWComponentObject)node.getUserObject();

          // This overload compares by the numeric OS and division keys, unlike the string overload
          // used while reading the inventory.
          if ( tmpSWObj.equals( keyName, osKey, divisionKey))
          {
            found = true;
            wVectors = tmpSWObj.getVersions();
            for ( int j = 0; j < wVectors.size(); j++)
            {
              SWComponentObject.WeightedVersion wVersion = (SWComponentObject.WeightedVersion) wVectors.get(j);
              if ( !swObj.findVersion( wVersion.getVersion()))
              {
                swObj.addVersion( wVersion.getVersion(), "", true);
              } // end of if()
            } // end of for()
          } // end of if()
        } // end of while()
      } // end of if() hashtable is not null
    } // end of for()






    /*
     * Select an SWComponentObject from the hashtable based on key name,
     * os and division.
     */
    // If the hashtable is not null
    if( catalogHash != null)
    {
      catalogEnum = catalogHash.elements();

      while( catalogEnum.hasMoreElements() )
      {
        found = false;

        node = (DefaultMutableTreeNode) catalogEnum.nextElement();
        swObj = (SWComponentObject)node.getUserObject();

        keyName = swObj.getKeyName();
        osKey = swObj.getOsKey();
        divisionKey = swObj.getDivisionKey();


        wVectors = swObj.getVersions();
        deliverableType = swObj.getDeliverableType();

        for (int i = 0; i< swObjVector.size() && !found; i++)
         {
          tmpSWObj = (SWComponentObject) swObjVector.get( i);

          if( tmpSWObj.equals(keyName, osKey, divisionKey ) // comparing obj name, os and division
                && tmpSWObj.isAllVersionsMatch( swObj.getVersions()))      // check if this versions match
          {
             found = true;
             break;
          } // end of if()
        } // end of for()


        // Catalog entries already matched by an inventory object with the same versions, or not of
        // deliverable type 1, are skipped.
        if( !found && deliverableType == 1) // deliverable type only
        {
          boolean       missing = false;
          /*
           * For every version string belonging to the current SWComponentObject
           * found in the configuration file
           */
          for( int j = 0; j < wVectors.size(); j++)
          {
            SWComponentObject.WeightedVersion  wVer = (SWComponentObject.WeightedVersion)wVectors.get(j);
            //this is the version string belonging to the version object
            String  sVersion = wVer.getVersion();
            int     weight = 0;

            /*
             * look up the weight for this key, os, division and version string
             */
            weight = SWVerWeightTable.getWeightFromHash( VersionWeightListObject.makeHashKey(keyName,osKey,divisionKey,sVersion));
            // The code treats -1 as no stored weight; one such version is enough to send the whole
            // object for sorting.
            if( weight == -1)
            {
              missing = true;
                     break;
            }
          } // end of for()


          if( missing)
          {
             // The catalog object is sent together with the versions already in the weight table,
             // so the sort sees both the new and the previously weighted versions.
             objVector.add(swObj);
            tmpObj = SWVerWeightTable.getSWObjFromHash( SWComponentObject.makeWeightTableHashKey(keyName,osKey,divisionKey));
            if(tmpObj != null)
            {
              // find this version
              tmpVers = tmpObj.getVersions();
              for( int j = 0; j < tmpVers.size(); j++)
              {
                SWComponentObject.WeightedVersion wVersion = (SWComponentObject.WeightedVersion) tmpVers.get( j);
                tmpVersion = wVersion.getVersion();

                if( !swObj.findVersion( tmpVersion))
                {
                  swObj.addVersion( tmpVersion, "", true);
                } // end of if()
              } // end of for()


             }

          } // end of if()

          Vector  extraKeyNames = swObj.getExtraKeyNames();

          missing = false;

          /*
           * For every version string belonging to the current SWComponentObject
           * check whether each extra key name has a weight
           */
          if( extraKeyNames != null)
          {
              for( int j = 0; j < wVectors.size(); j++)
              {
             SWComponentObject.WeightedVersion  wVer = (SWComponentObject.WeightedVersion)wVectors.get(j);
             //this is the version string belonging to the version object
             String  sVersion = wVer.getVersion();

              for( int i = 0; i < extraKeyNames.size(); i++)
              {
                // get the extra key name
                String  extraKeyName = (String) extraKeyNames.get( i);
                int     extraVerWeight = SWVerWeightTable.getWeightFromHash( VersionWeightListObject.makeHashKey(extraKeyName,osKey,divisionKey,sVersion));
                if( extraVerWeight == -1)
                {
                  missing = true;
                  // This break leaves only the loop over extra key names; the outer version loop
                  // keeps running, but missing stays true.
                  break;
                }

              } // end of for()

              } // end of for()
          }

          // if any of the extra key/version entries didn't have a weight
          if( missing)
          {

             // need to send in the extra keys and their versions
             Vector   versions = swObj.getVersions();
             for( int k = 0; k < versions.size(); k++)
             {
             SWComponentObject.WeightedVersion wVer = (SWComponentObject.WeightedVersion)versions.get(k);
             String ver = wVer.getVersion();
              for( int i = 0; i < extraKeyNames.size(); i++)
              {
                // get the extra key name
                String  extraKeyName = (String) extraKeyNames.get( i);


                // look up the weight in the weight table
                int weight = SWVerWeightTable.getWeightFromHash( VersionWeightListObject.makeHashKey( extraKeyName, osKey, divisionKey, ver));
                 // this extra key/version has no weight
                 if(weight == -1)
                 {
                  // This bare object, carrying only the missing version, is used only if no
                  // existing object can take the version. The search order is objVector, then the
                  // weight table, then catalogHash.
                  SWComponentObject extraNameSWObj = new SWComponentObject( extraKeyName, osKey, divisionKey, ver, -1);
                  boolean foundExtraVerObj = false;
                  // look through objVector if the extra key name is already there to add to versions

                   for( int j = 0; j < objVector.size(); j++)
                   {
                     SWComponentObject tmpSWObj2 = (SWComponentObject)  objVector.get( j);
                     // if we find the extra key name in the objVector and the right os and div.
                     if( tmpSWObj2.equals (extraKeyName, osKey, divisionKey))
                     {

                       // The extra key name already has an object queued for sorting, so the
                       // version is added to it instead of queuing another object.
                       tmpSWObj2.addVersion( ver, wVer.getPkgName(), false);
                       foundExtraVerObj = true;
                       break;
                     }
                   } // end of for()


                   // if the object is already in the weight table, add a new
                   // object carrying all of its versions
                   if( !foundExtraVerObj)
                   {
                    // A weight table entry gives a new object holding all of its stored versions,
                    // so the sort sees them together with the missing one.
                    tmpObj = SWVerWeightTable.getSWObjFromHash( SWComponentObject.makeWeightTableHashKey(extraKeyName,osKey,divisionKey));
                    if(tmpObj != null)
                    {
                      SWComponentObject newObj = new SWComponentObject( extraKeyName, osKey, divisionKey, ver, -1);

                     // find this version
                     tmpVers = tmpObj.getVersions();
                     for( int m = 0; m < tmpVers.size(); m++)
                    {
                      SWComponentObject.WeightedVersion wVer2 = (SWComponentObject.WeightedVersion) tmpVers.get( m);
                      newObj.addVersion( wVer2.getVersion(),wVer2.getPkgName(), false);
                     }
                      objVector.add(newObj);
                      foundExtraVerObj = true;

                   } // end of if()
                   }  // end of if()

                   // do we have a swObject with a hash key we can parse
                   // that will match the software we are looking for
                   if( !foundExtraVerObj)
                   {
                     String hash = SWComponentObject.makeWeightTableHashKey(extraKeyName,osKey,divisionKey);
                     tmpObj = catalogHash.get(hash) == null ? null : (SWComponentObject) ((DefaultMutableTreeNode) catalogHash.get(hash)).getUserObject();
                     // if there is a SWObject with that hash, use that
                     if( tmpObj != null)
                     {
                        // add the version that was missing
                        tmpObj.addVersion( ver, wVer.getPkgName(), false);
                        foundExtraVerObj= true;
                     } // end of if()

                   } // end of if()

                   // If we haven't found it in the hashtable
                   // just add this to the objVector
                   if( !foundExtraVerObj)
                   {
                     objVector.add(extraNameSWObj);
                   } // end of if() we weren't able to add the object anywhere


                 } // end of if() weight returned is -1

              } // end of for() outside loop thru each extra key

              } // end of for()


          } // end of if( missing) this is missing entries

        } // end of if()

      } // end of while()
    } // end of if() this gets around hashtable being null




  /*
   * Send the objects in objVector to be sorted and use the sorted
   * xml response to set the weights.
   */
  if( objVector.size() > 0)
  {
    SWMgrXMLHelper.HTTPResponseData respData = SWSortVersions.sortVersions( sRepository, objVector.elements(), 1, user);
    if ( respData != null)
    {
      rtStatus = respData.getOpStatus();
      int respLen = respData.getRespLen();

      // Only a status from 1 to 299 with a non-empty body is used. For example, 200 proceeds,
      // while 0 or 404 skips every weight update.
      if( (rtStatus > 0) && (rtStatus < 300) && (respLen > 0) )
      {
        int   weight = 0;

        // function that will use results from HTTP response to build the VersionWeightListObject
        setWeightsFromSortedList( respData.getRespBuffer());

        // for updating weights in DC_SWInventory
        try
        {
            // update DC_SWInv for this software
            myConnection = DatabaseManager.theDatabase.getConnection("SWVersionWeighting - adding VersionWeight");
            sQuery = "update dc_swinventory set versionweight = ?"
                   + " from dc_swinventory, devices where"
                   + " ostype = ? and"
                   + " keyfilename = ? and"
                   + " swversion = ?"
                   + " and (devices.devicekey = dc_swinventory.devicekey and devices.producttype = ?)";
            PreparedStatement updateStmt = myConnection.prepareStatement( sQuery);
            // Assigning the prepared statement to stmt and clearing rSet makes the finally block
            // close this statement, not the earlier, already closed statement and result set.
            stmt = updateStmt;
            rSet = null;

            // Get the version weight for all components, update database with
            // version weights.
            for ( int i = 0; i < swObjVector.size(); i++)
            {
              tmpSWCompObj = (SWComponentObject) swObjVector.get( i);

              keyName = tmpSWCompObj.getKeyName();
              osKey = tmpSWCompObj.getOsKey();
              String sOS = XeOSToUnityOS.getOS( String.valueOf(osKey));

              divisionKey = tmpSWCompObj.getDivisionKey();
              // The producttype parameter is the product type of the object's division.
              unityDivisionKey = DivisionXlate.getUnityDivisionKey(divisionKey);

              wVectors = tmpSWCompObj.getVersions();
              for( int j = 0; j < wVectors.size(); j++)
              {
                SWComponentObject.WeightedVersion  wVersion = (SWComponentObject.WeightedVersion) wVectors.get( j);
                swVersion = wVersion.getVersion();

                // lookup version weight in hashtable
                weight = SWVerWeightTable.getWeightFromHash( VersionWeightListObject.makeHashKey( keyName, osKey, divisionKey, swVersion));
                // Versions still without a weight keep a null versionweight, so the select on
                // "versionweight is null" picks them up again on the next run.
                if( weight != -1)
                {
                  updateStmt.setInt( 1, weight);
                  updateStmt.setString( 2, sOS);
                  updateStmt.setString( 3, keyName);
                  updateStmt.setString( 4, swVersion);
                  updateStmt.setInt( 5, unityDivisionKey);
                  DebugOutput.log(swDeploymentDebug, 30, "SWVersionWeighting.doVersionWeighting - query:\n" + sQuery
                            + " [" + weight + ", " + sOS + ", " + keyName + ", " + swVersion + ", " + unityDivisionKey + "]");

                  updateStmt.executeUpdate();


                } // end of if()

              } // end of for( for each version)
            } // end of for()

        } catch ( Exception e)
        {
          DebugOutput.log( swDeploymentDebug, 5, "SWDeploymentDcComp.updateDBVersionWeights Error " + e);
          e.printStackTrace();
        } finally
        {
          SWVerWeightTable.closeConnection( myConnection, stmt, rSet);
        } // end fo try/catch/finally


      } // end of if( status ok and response not empty)
    } // end of if() if there was an output response buffer

  } // end of if objVector.size() > 0





  } // end of doVersionWeighting()


  /**
   * The response is expected to hold sw_key elements with name, division and operating_system
   * attributes, each holding version elements with a value attribute. A null or empty buffer does
   * nothing.
   */
  public static void  setWeightsFromSortedList( byte[] sortResp)
  {
    if ( (sortResp != null) && (sortResp.length > 0) )
    {
      try
      {
        DocumentBuilderFactory  dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs from the response
        dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder  db = dbf.newDocumentBuilder();
        ByteArrayInputStream  xmlStream = new ByteArrayInputStream( sortResp);
        Document  doc = db.parse( xmlStream);
        Element  elem = doc.getDocumentElement();

        String  keyName;
        String  sDivision;
        int     divisionKey;
        String  sOS;
        int     osKey;

        NodeList  swKeyNodeList = null;

        swKeyNodeList = elem.getElementsByTagName( "sw_key");
          for ( int i = 0; i < swKeyNodeList.getLength(); i++)
          {
            Element swKeyElement = (Element) swKeyNodeList.item(i);
          
            keyName = swKeyElement.getAttribute( "name").trim();
            sDivision = swKeyElement.getAttribute( "division").trim();
            // A division or operating_system attribute that is not an integer string throws
            // NumberFormatException here. The catch below then drops this and all later sw_key
            // elements, while weights already added for earlier keys remain.
            divisionKey = new Integer( sDivision).intValue();
            sOS = swKeyElement.getAttribute( "operating_system").trim();
            osKey = new Integer( sOS).intValue();

            Vector  bigVersionVector = new Vector( 1);

            int  weight = -1;
            VersionWeightListObject  verWeightObj = null;

            // get a Vector of the sw objects for this deliverable
            NodeList swVersionNodeList = swKeyElement.getElementsByTagName( "version");
            if ( swVersionNodeList != null)
            {
              int len = swVersionNodeList.getLength();
              for ( int j = 0; j < len; j++)
              {
                Element swVersionElement = (Element)swVersionNodeList.item(j);

                String  sVersion = swVersionElement.getAttribute( "value").trim();
                // The weight passed on is the one already stored, or -1 if none. bigVersionVector
                // keeps the document order of the version elements.
                weight = SWVerWeightTable.getWeightFromHash( VersionWeightListObject.makeHashKey( keyName, osKey, divisionKey, sVersion));
                verWeightObj = new VersionWeightListObject( keyName, osKey, divisionKey, sVersion, weight);
                bigVersionVector.add( verWeightObj);
              } // end of for()
       // Weights are added per sw_key, once all its versions are collected.
       SWVerWeightTable.addWeightsFromVersionList( bigVersionVector);
            } // end of if()
          } // end of for()

      } catch ( Exception e)
      {
        e.printStackTrace();
      }
    }

    return;
  } // end of set WeightsFromSortedList()


}  // end of SWVersionWeighting class
