/*
 * Turns JSON from a site-information web service, and from a localized translation asset, into the
 * app's model objects. Most parsers read a "ResponseValue" array of rows, each carrying Category,
 * Name, LastChangedDate and a Values array, and route each row by its category into site
 * attributes, coordinates, contacts, fuel products or change requests. Several methods also write
 * shared state: AppState.fuelTypes, AppState.weekDays, AppState.statusCode, and the
 * ChangeRequestGroup held by AppContext, whose timestamp fields only ever move forward.
 * parseChangeRequests renames Fuel Product rows through AppState.fuelTypes, so loadFuelTypes or
 * lookupTranslation("fueltypes") must have filled that list first, or those names pass through
 * untranslated.
 */
package app.parser2;

import android.app.Activity;
import android.content.Context;

import app.core.AppState;
import app.core.AppUtils;
import app.core.DateUtils;
import app.core.StringUtils;

import app.changerequest.ApproverInfo;
import app.changerequest.ChangeRequest;
import app.changerequest.ChangeRequestGroup;
import app.changerequest.ChangeRequestItem;
import app.changerequest.ChangeRequestSummary;
import app.changerequest.RequestItem;

import app.config2.LocalizationUtils;

import app.model2.AddressInfo;
import app.model2.Annotation;
import app.model2.Contact;
import app.model2.GeoPoint;
import app.model2.KeyValuePair;
import app.model2.TextFlag;

import app.trading.TradingHoursClient;

import app.storage.AssetReader;

import java.util.ArrayList;
import java.util.Date;

import app.site.RankingData;
import app.site.ScoreEntry;
import app.site.SiteAttributes;
import app.site.SiteData;

import app.permissions.PermissionManager;
import app.context.AppContext;
import app.messages.MessageItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parsing methods, so callers use it through the class name and never need an
 * instance.
 */
public abstract class ResponseParser
{

    /**
     * Rebuilds AppState.fuelTypes as id/name pairs from the "fueltypes" array of the localized
     * translation asset. Entries with a blank id are skipped. Every exception is swallowed. If the
     * failure happens before the new list is assigned, the previous list stays in place. If it
     * happens later, AppState.fuelTypes is left partly filled.
     */
    public static void loadFuelTypes (Activity act)
    {
        try
        {
            // The asset name comes from LocalizationUtils, built from the base name "translation"
            // and the ".json" extension, so each locale can ship its own file.
            String    strMap = AssetReader.readAsset (act, LocalizationUtils.buildFileName (act, "translation", ".json"));
            JSONArray  arrayMap;
            JSONObject jsonObjSiteDetail = new JSONObject (strMap);
            arrayMap = jsonObjSiteDetail.optJSONArray ("fueltypes");
            // When the asset has no "fueltypes" array, AppState.fuelTypes is not touched at all,
            // so an earlier list survives.
            if (arrayMap != null)
            {
                // A fresh list replaces the old one, so calling this method twice does not
                // duplicate entries, unlike the "fueltypes" branch of lookupTranslation, which
                // appends.
                AppState.fuelTypes   = new ArrayList<> ();
                // arrayMap is already known to be non-null here, so this always takes the array
                // length.
                int        arrayLength = (null != arrayMap) ? arrayMap.length () : 0;
                JSONObject jsonObjLocal;
                for (int i = 0; i < arrayLength; i++)
                {
                    jsonObjLocal = arrayMap.getJSONObject (i);
                    KeyValuePair object = new KeyValuePair ();
                    object.setKey (jsonObjLocal.optString ("id"));
                    // org.json's optString returns an empty string for a missing key, so these
                    // null checks always take the first branch, and a missing id or name becomes
                    // "".
                    String strAttribKey = (jsonObjLocal.optString ("id") != null) ? jsonObjLocal.optString ("id") : "";
                    String strAttribVal = (jsonObjLocal.optString ("name") != null) ? jsonObjLocal.optString ("name") : "";
                    // A row such as {"name":"Diesel"} with no id yields a blank key and is
                    // dropped, so every stored pair has a non-blank key.
                    if (!StringUtils.isBlank (strAttribKey))
                    {
                        object.setKey (strAttribKey);
                        object.setValue (strAttribVal);
                        AppState.fuelTypes.add (object);
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * Fills AppState.weekDays from the "week_days" object of the localized translation asset,
     * reading the keys "1" through "7" in that order, so index 0 holds the entry for key "1".
     * Exceptions are swallowed. If the object is missing, the previous list is kept.
     */
    public static void loadWeekDays (Activity act)
    {
        try
        {
            String     strMap        = AssetReader.readAsset (act, LocalizationUtils.buildFileName (act, "translation", ".json"));
            JSONObject jsonObjSiteDetail = new JSONObject (strMap);
            JSONObject objWD         = jsonObjSiteDetail.optJSONObject ("week_days");
            if (objWD != null)
            {
                AppState.weekDays = new ArrayList<> ();
                // The loop is fixed at seven keys. Any extra keys in the object are ignored.
                for (int i = 1; i <= 7; i++)
                {
                    String strKey = i + "";
                    String outVal = objWD.optString (strKey);
                    // optString yields "" for a missing key and never null, so this adds on every
                    // pass. The list always ends with seven entries, with missing days stored as
                    // empty strings.
                    if (outVal != null) AppState.weekDays.add (outVal);
                }
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Scans the whole Values array and returns the last match instead of the first. With nested
     * false it returns the Value of the final element. With nested true it returns the Value of
     * the last element whose Selected flag is true. It returns "" when nothing matches. Example:
     * [{Value:"a",Selected:true},{Value:"b"}] gives "b" when not nested and "a" when nested.
     */
    private static String extractValue (boolean nested, JSONArray sitevalues) throws JSONException
    {
        String   OldValue      = "";
        // Values
        for (int j = 0; j < sitevalues.length (); j++) {
            JSONObject jsonObjLocal = sitevalues.getJSONObject (j);
            if (nested) {
                if (jsonObjLocal.optBoolean ("Selected")) {
                    OldValue = jsonObjLocal.optString ("Value", "");
                }
            } else {
                OldValue = jsonObjLocal.optString ("Value", "");
            }
        }

        return OldValue;
    }


    /**
     * Builds a drop-down style item whose options are every approver value, in order. A default
     * value is taken only while getSelectedValue() is still null, but any Selected entry
     * overwrites it, and the last selected entry wins. Example: [A(default), B(selected), C] gives
     * B. [A, B(default)] gives B. [A(selected), B(default)] keeps A.
     */
    private static RequestItem buildOptionGroup (ApproverInfo[] approvers)
    {
        RequestItem item = new RequestItem ();
        String[] strings = new String[approvers.length];
        for (int i = 0; i < approvers.length; i++) {
            strings[i] = approvers[i].getValue ();
            if ((approvers[i].isDefault () && item.getSelectedValue () == null) ||
                approvers[i].isSelected ()) item.setSelectedValue (approvers[i].getValue ());
            }
        item.setOptions (strings);

        return item;
    }

    /**
     * Builds a ChangeRequestGroup in two passes. The first pass copies every JSON row into a
     * ChangeRequestSummary at the same index, and advances the group's maxCount, coordinateTime
     * and totalCount to the newest LastChangedDate of the matching aggregate category. The second
     * pass routes rows by category into coordinates, contacts, header fields, address and fuel
     * products. It returns null for an empty array. Any exception is printed, and the partly
     * filled group is returned without the collections that are only attached at the end.
     */
    public static ChangeRequestGroup parseSiteInfo (Context act, JSONObject objDataElement)
    {
        ChangeRequestGroup result = new ChangeRequestGroup ();
        try {

            JSONObject jsonObjSiteDetail = objDataElement;
            ArrayList<Contact> contacts = new ArrayList<> ();
            ArrayList<TextFlag> productList = new ArrayList<> ();
            AddressInfo ai = new AddressInfo ();

            JSONArray siteInfoArry = jsonObjSiteDetail.optJSONArray ("ResponseValue");

            // An empty "ResponseValue" gives null rather than an empty group, so callers must
            // handle both null and a possibly incomplete group.
            if (siteInfoArry.length() < 1)
                return null;

            // One formatted "now" string is written into six fields, so all of them read as the
            // moment of this parse rather than any server time.
            String strFormattedDateTime = AppUtils.formatLongDateTime(new Date(System.currentTimeMillis()));
            ChangeRequestGroup object = result;
            object.setVersion (0l);
            object.setLastUpdated (strFormattedDateTime);
            object.setLastQuery (strFormattedDateTime);
            object.setLastToken (strFormattedDateTime);
            object.setPendingMessage (strFormattedDateTime);
            object.setKeyword (strFormattedDateTime);

            ArrayList<ChangeRequestItem> itemList = new ArrayList<> ();
            ArrayList<RequestItem>       keyList  = new ArrayList<> ();

            // Summaries keep the same index as their JSON rows, because Facility rows later use
            // TypeValueIndex as a position in this array to reach a "Facility Type Value" row.
            ChangeRequestSummary[] siteInfoWrapperArray = new ChangeRequestSummary[siteInfoArry.length ()];

            for (int i = 0; i < siteInfoArry.length (); i++) {
                siteInfoWrapperArray[i] = new ChangeRequestSummary ();

                // Each array element
                JSONObject jsonObjLocal = siteInfoArry.getJSONObject (i);

                String strCate = (jsonObjLocal.optString ("Category") != null) ? jsonObjLocal.optString ("Category") : "";
                String strName = (jsonObjLocal.optString ("Name") != null) ? jsonObjLocal.optString ("Name") : "";

                siteInfoWrapperArray[i].setCategory (strCate);
                siteInfoWrapperArray[i].setName (strName);
                //possible null value
                if (!jsonObjLocal.isNull ("TypeValueIndex")) siteInfoWrapperArray[i].setTypeValueIndex (jsonObjLocal.optInt ("TypeValueIndex", -1));

                // Last ChangedDate
                if (!jsonObjLocal.isNull ("LastChangedDate")){
                // The inner catch keeps the fallback 978307200000 when the date text does not
                // parse. The outer catch sets the same fallback if reading the string itself
                // fails.
                try{
                        String LastChangedDate = jsonObjLocal.getString ("LastChangedDate");
                        long   lastChanged     = 978307200000l;
                        try { lastChanged = StringUtils.parseDate (LastChangedDate); } catch (Exception e) { }
                        siteInfoWrapperArray[i].setLastChanged (lastChanged);
                    }
                    catch (Exception e)
                    {
                        siteInfoWrapperArray[i].setLastChanged (978307200000l);
                    }
                }
                siteInfoWrapperArray[i].setEditable (jsonObjLocal.optBoolean ("Editable", false));
                siteInfoWrapperArray[i].setMultipleSelectionAllowed (jsonObjLocal.optBoolean ("MultipleSelectionAllowed", false));
                siteInfoWrapperArray[i].setType (jsonObjLocal.optString ("Type", ""));

                // The date is parsed a second time for the aggregate maxima. Rows with no
                // parseable date use the fallback 978307200000, so even undated aggregate rows can
                // raise a maximum up to that value.
                long serverDate = 978307200000l;
                try { serverDate = StringUtils.parseDate (jsonObjLocal.getString ("LastChangedDate")); }  catch (Exception e) { }

                    try {
                        // These comparisons are exact and case-sensitive, unlike the
                        // equalsIgnoreCase routing in the second pass. A row categorised "facility
                        // agr" does not count here.
                        if (strCate.equals ("Facility Agr") || strCate.equals ("Commercial Agr") || strCate.equals ("Facility Type Value Agr")) {
                            // Only a later date replaces the stored one, so each maximum never
                            // moves backward. Rows dated 100 and 300 leave 300 whatever their
                            // order.
                            if (result.getMaxCount () < serverDate) result.setMaxCount (serverDate);
                        } else if (strCate.equals ("Coordinate Agr")) {
                            if (result.getCoordinateTime () < serverDate) { result.setCoordinateTime (serverDate); }
                        } else if (strCate.equals ("Fuel Product Agr")) {
                            if (result.getTotalCount () < serverDate)  result.setTotalCount (serverDate);
                        }
                    } catch (Exception ex){ ex.printStackTrace (); }

                // Values
                JSONArray sitevalues = jsonObjLocal.optJSONArray ("Values");
                // The array has the same length as Values. Later branches read element 0 directly,
                // so a handled row with an empty Values array throws there, and the outer catch
                // ends the whole parse.
                ApproverInfo[] valueArray = new ApproverInfo[sitevalues.length ()];

                for (int j = 0; j < sitevalues.length (); j++) {
                    valueArray[j] = new ApproverInfo ();
                    valueArray[j].setDefault (sitevalues.getJSONObject (j).optBoolean ("IsDefault"));
                    valueArray[j].setSelected (sitevalues.getJSONObject (j).optBoolean ("Selected"));
                    valueArray[j].setValue (sitevalues.getJSONObject (j).optString ("Value", ""));
                }
                siteInfoWrapperArray[i].setValues (valueArray);
            }

            // Collects the first value of every Site Detail row, in row order, in step with the
            // RequestItems added to keyList.
            ArrayList<String> fieldList = new ArrayList<> ();
            for (int i = 0; i < siteInfoWrapperArray.length; i++) {

                String strValue;

                // Latitude and longitude are matched with contains, so any name holding
                // "Latitude_No" qualifies. Text that does not parse as a double stores 0.0 instead
                // of failing.
                if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Coordinate")) {
                    // Field
                    if (siteInfoWrapperArray[i].getName ().contains ("Latitude_No")) {
                        strValue = siteInfoWrapperArray[i].getValues ()[0].getValue ();
                        try {result.setLatitude (Double.parseDouble (strValue));} catch (Exception e) { result.setLatitude (0.0);}
                    } else if (siteInfoWrapperArray[i].getName ().contains ("Longitude_No")) {
                        strValue = siteInfoWrapperArray[i].getValues ()[0].getValue ();
                        try {result.setLongitude (Double.parseDouble (strValue));} catch (Exception e) { result.setLongitude (0.0);}
                    }
                }else if (!siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Site Information")) {

                    // A Commercial row becomes a contact only when its TypeValueIndex is -1 and
                    // its Type is "string", ignoring case. The primary flag is true when the first
                    // value equals "true", ignoring case, and every value becomes an Annotation
                    // keeping its Selected flag.
                    if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Commercial")) {

                        ChangeRequestSummary siteInfoWrapper = siteInfoWrapperArray[i];
                        ApproverInfo[]      siteValues     = siteInfoWrapper.getValues ();
                        int                  idx            = siteInfoWrapper.getTypeValueIndex ();
                        String               strField       = siteInfoWrapper.getName ();
                        String               strType        = siteInfoWrapper.getType ();
                        Contact              con            = new Contact (siteInfoWrapper.getCategory (), strField, siteInfoWrapper.isMultipleSelectionAllowed (), strType, idx);
                        if (idx == -1) {
                            if (strType.equalsIgnoreCase ("string")) {
                                String isPrimary = siteValues[0].getValue ();
                                con.setPrimary (isPrimary.equalsIgnoreCase ("true"));
                                siteInfoWrapper.getValues ();
                                int itemLength = siteInfoWrapper.getValues ().length;
                                for (int j = 0; j < itemLength; j++) {
                                    con.addEntry (new Annotation (siteInfoWrapper.getValues ()[j].isSelected (), siteInfoWrapper.getValues ()[j].getValue (), null));
                                }
                                // version records how many contacts of any category were already
                                // in the list. The first contact added gets 0, and a Commercial
                                // row following two Facility contacts gets 2.
                                con.version = contacts.size ();
                                contacts.add (con);
                            }
                        }
                    } else if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Facility")) {

                        ChangeRequestSummary siteInfoWrapper = siteInfoWrapperArray[i];
                        ApproverInfo[]      siteValues     = siteInfoWrapper.getValues ();
                        int                  idx            = siteInfoWrapper.getTypeValueIndex ();
                        String               strField       = siteInfoWrapper.getName ();
                        String               strType        = siteInfoWrapper.getType ();
                        boolean              isMultiSelect  = siteInfoWrapper.isMultipleSelectionAllowed ();

                        Contact              con      = new Contact (siteInfoWrapper.getCategory (), strField, siteInfoWrapper.isMultipleSelectionAllowed (), strType, idx);
                        ChangeRequestSummary itemInfo = null;
                        // A Facility row whose index points inside the array takes its choices
                        // from the referenced row, but only when that row's category is "Facility
                        // Type Value". The referenced row's multi-select flag becomes the
                        // contact's active flag. Example: TypeValueIndex 5 lists the values of row
                        // 5.
                        if (idx >= 0 && idx < siteInfoWrapperArray.length) {
                            if ((itemInfo = siteInfoWrapperArray[idx]) != null && itemInfo.getCategory ().equalsIgnoreCase ("Facility Type Value")) {
                                String isPrimary = siteValues[0].getValue ();
                                con.setPrimary (isPrimary.equalsIgnoreCase ("true"));
                                ApproverInfo[] facilityValues = itemInfo.getValues ();
                                con.setActive (itemInfo.isMultipleSelectionAllowed ());
                                int itemLength = facilityValues.length;
                                for (int j = 0; j < itemLength; j++) {
                                    con.addEntry (new Annotation (facilityValues[j].isSelected (), facilityValues[j].getValue (), null));
                                }
                                contacts.add (con);
                            }
                        }
                        else if (idx == -1) {
                            if (isMultiSelect) {
                                int itemLength = siteValues.length;
                                for (int j = 0; j < itemLength; j++) {
                                    con.addEntry (new Annotation (siteValues[j].isSelected (), siteValues[j].getValue (), null));
                                }
                            } else {
                                String isPrimary = siteValues[0].getValue ();
                                con.addEntry (new Annotation (siteValues[0].isSelected (), null, isPrimary.equalsIgnoreCase ("true")));
                            }
                            contacts.add (con);
                        }
                    } else if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Site Detail")) {

                        ApproverInfo[] siteValues = siteInfoWrapperArray[i].getValues ();
                        // Field
                        if (siteInfoWrapperArray[i].getName ().equalsIgnoreCase ("Telephone_no")) {
                            result.setFromDate (siteValues[0].getValue ());
                        } else if (siteInfoWrapperArray[i].getName ().equalsIgnoreCase ("Site_ID")) {
                            result.setSortOrder (siteValues[0].getValue ());
                        } else if (siteInfoWrapperArray[i].getName ().equalsIgnoreCase ("Site_Name")) {
                            result.setStatus (siteValues[0].getValue ());
                        } else if (siteInfoWrapperArray[i].getName ().equalsIgnoreCase ("Telephone_Country_Code")) {
                            result.setToDate (siteValues[0].getValue ());
                        } else if (siteInfoWrapperArray[i].getName ().equalsIgnoreCase ("Fax_No")) {
                            result.setGroupName (siteValues[0].getValue ());
                        } else if (siteInfoWrapperArray[i].getName ().equalsIgnoreCase ("Site_Status_Short_Desc")) {
                            result.setSearchText (siteValues[0].getValue ());
                        } else if (siteInfoWrapperArray[i].getName ().equalsIgnoreCase ("Territory_Short_Desc")) {
                            result.setRegion2 (siteValues[0].getValue ());
                        }
                        // A row with exactly one value becomes a plain item holding that value. A
                        // row with several values becomes an option list through buildOptionGroup,
                        // and the name and editable flag are set after it, because
                        // buildOptionGroup returns a new item.
                        RequestItem ki = new RequestItem ();
                        if (siteValues.length == 1) {
                            ki.setName (siteInfoWrapperArray[i].getName ());
                            ki.setSelectedValue (siteValues[0].getValue ());
                            ki.setEditable (siteInfoWrapperArray[i].isEditable ());
                        } else {
                            // Drop Down  // Multi Line
                            ki = buildOptionGroup (siteValues);
                            ki.setName (siteInfoWrapperArray[i].getName ());
                            ki.setEditable (siteInfoWrapperArray[i].isEditable ());
                        }
                        keyList.add (ki);
                        // Only the first value is recorded, even for multi-value rows, so
                        // fieldList stays the same length as keyList.
                        fieldList.add (siteValues[0].getValue ());
                    } else if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Address")) {
                        // Address rows fill the single AddressInfo by name, and unknown names are
                        // ignored. A repeated name overwrites the earlier value, so the last row
                        // wins.
                        ChangeRequestSummary addressInfoWrapper    = siteInfoWrapperArray[i];
                        ApproverInfo[]      addressValues        = addressInfoWrapper.getValues ();
                        if (addressInfoWrapper.getName ().equalsIgnoreCase ("City_Name")) {
                            ai.setCity (addressValues[0].getValue ());
                        } else if (addressInfoWrapper.getName ().equalsIgnoreCase ("Country_Code")) {
                            ai.setCountryCode (addressValues[0].getValue ());
                        } else if (addressInfoWrapper.getName ().equalsIgnoreCase ("Country_Name")) {
                            ai.setCountryName (addressValues[0].getValue ());
                        } else if (addressInfoWrapper.getName ().equalsIgnoreCase ("Postal_Code")) {
                            ai.setPostalCode (addressValues[0].getValue ());
                        } else if (addressInfoWrapper.getName ().equalsIgnoreCase ("Site_Address")) {
                            ai.setAddress (addressValues[0].getValue ());
                        }
                    } else if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Fuel Product")) {
                        // Each named Fuel Product row becomes a TextFlag, true when its first
                        // value is "true", ignoring case. Rows with a blank name are skipped.
                        ChangeRequestSummary productInfo         = siteInfoWrapperArray[i];
                        ApproverInfo[]      productValues     = productInfo.getValues ();
                        String               productFieldName = productInfo.getName ();
                        if (!StringUtils.isBlank (productFieldName)) {
                            String isFuel = productValues[0].getValue ();
                            TextFlag tf = new TextFlag (productFieldName, isFuel.equalsIgnoreCase ("true"));
                            productList.add (tf);
                        }
                    }
                }
            }

            // The results are attached to the group only here, after both passes succeed. An
            // exception earlier leaves these fields unset on the returned group.
            result.setRequestItems (  keyList.toArray (new RequestItem[keyList.size ()]) );
            result.setSelectedItems (fieldList);
            result.setItems (  itemList.toArray (new ChangeRequestItem[itemList.size ()]) );
            result.setResponseItems (contacts);
            result.setResponseList (productList);
            // The AddressInfo built from Address rows is stored on the group through setHandler.
            result.setHandler (ai);

        }
        catch (Exception e) {
            e.printStackTrace ();
        }

        return result;
    }

    /**
     * Returns objDataElement[header][attributeName] as a string. getJSONObject and getString throw
     * JSONException when either key is missing. A null object returns attributeName itself, so
     * callers get the key back as a fallback display value.
     */
    public static  String getNestedString(JSONObject objDataElement, String header, String attributeName) throws JSONException
    {
        if (objDataElement != null) return  objDataElement.getJSONObject (header).getString (attributeName);
        return attributeName;
    }

    /**
     * Flattens the ChangeRequests arrays of every row into one raw list of ChangeRequest objects,
     * in row order and then request order. It returns null when "ResponseValue" is empty. Fuel
     * Product rows are renamed through AppState.fuelTypes, and any entry whose final name is blank
     * or null is dropped. JSON errors, including a missing LastStatusChangedDate, escape to the
     * caller.
     */
    public static  ArrayList parseChangeRequests (Context act, JSONObject objDataElement) throws JSONException
    {
        ArrayList arDataItemList = new ArrayList ();

        // Element storing Site Data
        JSONArray jsonArraySiteDetailCF = objDataElement.optJSONArray ("ResponseValue");

        int        arrayLength     = jsonArraySiteDetailCF.length ();

        if (arrayLength < 1) return null;

        JSONObject jsonObjLocal;

        for (int i = 0; i < arrayLength; i++)
        {

            jsonObjLocal = jsonArraySiteDetailCF.getJSONObject (i);
            String strCategory = jsonObjLocal.optString ("Category","");
            String strName = jsonObjLocal.optString ("Name","");

            JSONArray arrayChangeRequests = jsonObjLocal.optJSONArray ("ChangeRequests"); // Change Requests

            // Rows with a missing or empty ChangeRequests array contribute nothing.
            if ((arrayChangeRequests != null) && (arrayChangeRequests.length () >= 1))
            {
                for (int j = 0; j < arrayChangeRequests.length (); j++)
                {
                    // The row name is reread on each pass because the fuel-type lookup below may
                    // replace it with a translation or null, and the next request must start from
                    // the raw name again.
                    String __strName = jsonObjLocal.optString ("Name","");
                    JSONObject jsonChangeRequestsLoop = arrayChangeRequests.getJSONObject (j);
                    // getString throws JSONException when LastStatusChangedDate is absent, which
                    // aborts the whole method and not just this entry.
                    String strStatusChangedDate = AppUtils.parseJsonDate(jsonChangeRequestsLoop.getString ("LastStatusChangedDate"),true);

                    String servProdCode = "";
                    try {  servProdCode = jsonObjLocal.optString ("SubcategoryValue");  } catch (Exception ex)  {}

                    String CreateDate = jsonChangeRequestsLoop.optString ("ChangeRequestDate","");
                    // The creation time in milliseconds comes from
                    // TradingHoursClient.parseJsonDate, and the display string RequestedOn is
                    // formatted from that same value.
                    long createdOn = TradingHoursClient.parseJsonDate(CreateDate);

                    String StatusChangedDate = jsonChangeRequestsLoop.optString ("LastStatusChangedDate");
                    int Status = jsonChangeRequestsLoop.optInt ("Status",-1);
                    String RequestedOn = StringUtils.formatDateTime (act, createdOn, "", false);
                    String LastChangedDate = AppUtils.parseJsonDate(StatusChangedDate,true);

                    String ChangeRequestId = jsonChangeRequestsLoop.optString ("ChangeRequestId", "");
                    String ChangeRequestUserId = jsonChangeRequestsLoop.optString ("ChangeRequestUserId", "");
                    String ChangeRequestUserName = jsonChangeRequestsLoop.optString ("ChangeRequestUserName", "");

                    String NewValue = jsonChangeRequestsLoop.optString ("NewValue", "");
                    String OldValue = jsonChangeRequestsLoop.optString ("OldValue", "");

                    CreateDate = jsonChangeRequestsLoop.optString ("ChangeRequestDate", "");

                    Date dateFromWebService = new Date ();
                    try
                    {
                        // Takes the digits between "/Date(" and the final two characters. For
                        // example, "/Date(1500)/" gives substring(6, 10), which is "1500", and so
                        // 1500 ms. Text with an offset such as "/Date(1500+0100)/" fails
                        // Long.parseLong and falls back to 0, which is the epoch.
                        dateFromWebService = new Date (Long.parseLong (CreateDate.substring ("/Date(".length (), CreateDate.length () - "/)".length ())));
                    }
                    catch (Exception e)
                    {
                        dateFromWebService = new Date (0l);
                    }

                    ChangeRequest objCR = new ChangeRequest (RequestedOn, LastChangedDate, ChangeRequestId, Status, ChangeRequestUserId, ChangeRequestUserName, NewValue, OldValue, strStatusChangedDate);

                    // Only Fuel Product rows are translated, and only when the fuel-type list
                    // exists. A null or empty list leaves the raw name unchanged.
                    if (strCategory.equalsIgnoreCase ("Fuel Product") && AppState.fuelTypes != null)
                    {
                        for (int i_ = 0; i_ < AppState.fuelTypes.size (); i_++)
                        {
                            KeyValuePair _objKVP = AppState.fuelTypes.get (i_);
                            // A key match, ignoring case, replaces the name with the translated
                            // value, or with null when that value is blank. If the last entry is
                            // reached without a match, the name also becomes null. Example: name
                            // "D1" with keys [D2, D3] ends as null and the request is dropped.
                            if(_objKVP.getKey().equalsIgnoreCase(__strName)){
                                __strName = _objKVP.getValue ();
                                if (StringUtils.isBlank (__strName))
                                {
                                    __strName = null;
                                }
                                break;
                            }
                            if ((i_ == AppState.fuelTypes.size () - 1))
                            {
                                __strName = null;
                            }
                        }
                    }

                    objCR.setCategory (strCategory);
                    objCR.setName (__strName);
                    // timestamp holds the parsed /Date()/ value (0 on failure), while createdOn
                    // holds the TradingHoursClient result. Both come from ChangeRequestDate.
                    objCR.setTimestamp (dateFromWebService.getTime ());
                    objCR.setCreatedOn (createdOn);

                    // The subcategory is set only when non-blank, so a blank value never
                    // overwrites whatever ChangeRequest holds by default.
                    if (!StringUtils.isBlank (servProdCode))
                    {
                        objCR.setSubcategoryValue (servProdCode);
                    }

                    // This filter removes requests whose Fuel Product name did not translate, as
                    // well as rows that had no name to begin with.
                    if (!StringUtils.isBlank (__strName))
                    {
                        arDataItemList.add (objCR);
                    }
                }
            }
        }

        return arDataItemList;
    }



    //parse change request list
    private static ArrayList parseChangeRequestList (Context act, JSONObject jsonObjLocal) throws JSONException
    {

        // Parses the ChangeRequests array of one row into a raw list of ChangeRequest objects. It
        // returns an empty list, never null, when the array is absent. Unlike parseChangeRequests,
        // it tolerates a missing LastStatusChangedDate, takes timestamp from LastStatusChangedDate
        // rather than ChangeRequestDate, falls back to -1, and does no fuel-type renaming.
        String strCategory = jsonObjLocal.optString ("Category", "");
        String strName = jsonObjLocal.optString ("Name", "");
        ArrayList arDataItemList = new ArrayList ();

        JSONArray linedArr = jsonObjLocal.optJSONArray ("ChangeRequests"); // Change Requests

        if (linedArr == null) return arDataItemList;

        //here we are parsing each index change request with ChangeRequests
        for (int j = 0; j < linedArr.length(); j++) {
            JSONObject jsonChangeRequestsLoop = linedArr.getJSONObject (j);
            String LastChangedDate = jsonChangeRequestsLoop.optString ("LastStatusChangedDate","");
            String StatusChangedDate2 = "";
            String servProdCode = "";
            // The second status-date string stays "" when LastStatusChangedDate is blank, so the
            // formatter is never called with empty text here.
            if(!StringUtils.isBlank(LastChangedDate))
                           StatusChangedDate2 = AppUtils.parseJsonDate(LastChangedDate,true);

            try {  servProdCode = jsonObjLocal.optString ("SubcategoryValue", "");  } catch (Exception ex)  {}

            String CreateDate = jsonChangeRequestsLoop.optString ("ChangeRequestDate","");
            long createdOn = TradingHoursClient.parseJsonDate(CreateDate);

            String StatusChangedDate = jsonChangeRequestsLoop.optString ("LastStatusChangedDate","");
            int ServiceType =  -1;
            ServiceType =  jsonChangeRequestsLoop.optInt ("Status",-1);
            String RequestedOn = StringUtils.formatDateTime (act, createdOn, "", false);
            String StatusChangedDate1 =  AppUtils.parseJsonDate(StatusChangedDate, true);
            String ChangeRequestId = jsonChangeRequestsLoop.optString ("ChangeRequestId", "");
            String ChangeRequestUserId = jsonChangeRequestsLoop.optString ("ChangeRequestUserId", "");
            String ChangeRequestUserName = jsonChangeRequestsLoop.optString ("ChangeRequestUserName", "");
            String NewValue = jsonChangeRequestsLoop.optString ("NewValue", "");
            String OldValue = jsonChangeRequestsLoop.optString ("OldValue", "");
            // CreateDate is reused to hold LastStatusChangedDate, so timestamp below reflects the
            // last status change, not the creation date.
            CreateDate = jsonChangeRequestsLoop.optString ("LastStatusChangedDate", "");

            Date dateFromWebService = new Date ();
            try
            {
                // Drops the first six characters and the last two: "/Date(1500)/" becomes "1500".
                // Text of six characters or fewer is parsed as it stands. Blank or non-numeric
                // text fails parseLong and gives -1.
                if (!StringUtils.isBlank(CreateDate) && (CreateDate.length()>6) )
                {
                    CreateDate = CreateDate.substring (6, CreateDate.length() - 2);
                }

                dateFromWebService = new Date (Long.parseLong (CreateDate));
            }
            catch (Exception e)
            {
                dateFromWebService = new Date (-1l);
            }

            ChangeRequest objCR = new ChangeRequest (RequestedOn, StatusChangedDate1, ChangeRequestId, ServiceType, ChangeRequestUserId, ChangeRequestUserName, NewValue, OldValue, StatusChangedDate2);

            objCR.setCategory (strCategory);
            objCR.setName (strName);

            objCR.setTimestamp (dateFromWebService.getTime ());
            objCR.setCreatedOn (createdOn);
            if (!StringUtils.isBlank (servProdCode))
            {
                objCR.setSubcategoryValue (servProdCode);
            }

            // Requests belong to the row's name, so a row with a blank Name contributes none of
            // its requests.
            if (!StringUtils.isBlank (strName)) {
                arDataItemList.add (objCR);
            }

        }
        return arDataItemList;
    }


    /**
     * Builds SiteData in a single pass over the rows, filling SiteAttributes, GeoPoint and
     * RankingData by category and name. It keeps two running maxima of LastChangedDate: siteLU for
     * attribute rows and scoreLU for score rows. Every row's change requests are appended whatever
     * its category. There is no catch here, so JSONException and NumberFormatException from the
     * status code escape to the caller.
     */
    public static  SiteData parseSiteData (Context context, JSONObject objDataElement) throws JSONException
    {

        SiteData result = new SiteData ();

        SiteAttributes primaryData = new SiteAttributes ();
        RankingData rankingData = new RankingData ();
        GeoPoint geoLocation = new GeoPoint ();

        // Element storing Site Data
        JSONArray jsonArraySiteDetailCF = objDataElement.optJSONArray ("ResponseValue");

        // Both maxima start at 0, so only positive parsed dates raise them. If no row qualifies,
        // the stored timestamp is 0.
        long siteLU = 0;
        long scoreLU = 0;

        for (int idx = 0; idx < jsonArraySiteDetailCF.length (); idx++)
        {

            JSONObject jsonObjLocal = jsonArraySiteDetailCF.getJSONObject (idx);
            String strCategory = jsonObjLocal.optString ("Category", "");
            if (strCategory.equalsIgnoreCase ("Site Detail"))
            {

                String strName = jsonObjLocal.optString ("Name", "");

                // Values
                JSONArray jsonArraySiteDetail = jsonObjLocal.optJSONArray ("Values");

                if (strName.equalsIgnoreCase ("Site_Name"))
                {
                    // Site Detail values use non-nested extraction, so the last Value wins
                    // regardless of its Selected flag.
                    primaryData.name  = extractValue (false, jsonArraySiteDetail);
                    long lastChanged  = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                    // Only a later date replaces siteLU. Rows dated 200 then 100 leave 200.
                    if (lastChanged > siteLU) {
                        siteLU = lastChanged;
                    }

                } else if (strName.equalsIgnoreCase ("Organisational_Affiliation_Code"))
                {
                    primaryData.affiliationCode = extractValue (false, jsonArraySiteDetail);
                    long lastChanged  = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                    if (lastChanged > siteLU) {
                        siteLU = lastChanged;
                    }
                } else if (strName.equalsIgnoreCase ("Site_Closing_Date"))
                {
                    String tempValue7   = extractValue (false, jsonArraySiteDetail);
                    if (StringUtils.isBlank (tempValue7)) {
                        primaryData.closingDate = -1;
                    } else {
                        String strVal = tempValue7;
                        try
                        {
                            // Decimal text is cut at the first dot before parsing: "1500.75"
                            // becomes 1500. Blank or non-numeric text stores -1, so -1 means "no
                            // closing date".
                            if (strVal.contains ("."))
                                strVal = strVal.split ("\\.")[0];
                            primaryData.closingDate = Long.parseLong (strVal);
                        }
                        catch (Exception ex)
                        {
                            primaryData.closingDate = -1;
                        }
                    }

                    long lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                    if (lastChanged > siteLU) {
                        siteLU = lastChanged;
                    }

                } else if (strName.equalsIgnoreCase ("Site_Opening_Date")) {
                    String tempValue7 = extractValue (false, jsonArraySiteDetail);

                    if (StringUtils.isBlank (tempValue7)) {
                        primaryData.openingDate = -1;
                    } else {
                        String strVal = tempValue7;
                        try
                        {
                            if (strVal.contains ("."))
                                strVal = strVal.split ("\\.")[0];
                            // Follows the same rule as the closing date: the fraction is
                            // truncated, and blank or bad text gives -1.
                            primaryData.openingDate = Long.parseLong (strVal);
                        }
                        catch (Exception ex)
                        {
                            primaryData.openingDate = -1;
                        }
                    }

                    long lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                    if (lastChanged > siteLU) {
                        siteLU = lastChanged;
                    }
                }
            } else {

                // Reset for each row, so a row that matches no name cannot reuse an earlier row's
                // date.
                long lastChanged = 0;

                if (strCategory.equalsIgnoreCase ("Address"))
                {
                    String strName = jsonObjLocal.optString ("Name", "");

                    // Values
                    JSONArray jsonArraySiteDetail = jsonObjLocal.optJSONArray ("Values");

                    if (strName.equalsIgnoreCase ("Site_Address"))
                    {
                        primaryData.address = extractValue (false, jsonArraySiteDetail);
                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > siteLU) {
                            siteLU = lastChanged;
                        }
                    } else if (strName.equalsIgnoreCase ("City_Name"))
                    {
                        primaryData.city = extractValue (false, jsonArraySiteDetail);
                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > siteLU) {
                            siteLU = lastChanged;
                        }
                    } else if (strName.equalsIgnoreCase ("Country_Name"))
                    {
                        primaryData.countryName = extractValue (false, jsonArraySiteDetail);
                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > siteLU) {
                            siteLU = lastChanged;
                        }
                    } else if (strName.equalsIgnoreCase ("Country_Code"))
                    {
                        primaryData.countryCode = extractValue (false, jsonArraySiteDetail);
                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > siteLU) {
                            siteLU = lastChanged;
                        }
                    }

                } else if (strCategory.equalsIgnoreCase ("Coordinate"))
                {
                    String strName = jsonObjLocal.optString ("Name", "");    // Field

                    JSONArray jsonArraySiteDetail = jsonObjLocal.optJSONArray ("Values");

                    // Names are matched exactly here, ignoring case, unlike the contains matching
                    // in parseSiteInfo and parseCoordinates. Unparseable text stores 0.0.
                    // Coordinate rows do not affect siteLU.
                    if (strName.equalsIgnoreCase ("Latitude_No"))
                    {
                            String tempValue8 = extractValue (false, jsonArraySiteDetail);
                        try
                        {
                            geoLocation.latitude = Double.valueOf (tempValue8);
                        }
                        catch (Exception ex)
                        {
                            geoLocation.latitude = 0.0;
                        }

                    }
                    else if (strName.equalsIgnoreCase ("Longitude_No"))
                    {
                        String tempValue9 = extractValue (false, jsonArraySiteDetail);
                        try {
                            geoLocation.longitude = Double.valueOf (tempValue9);
                        } catch (Exception ex) {
                            geoLocation.longitude = 0.0;
                        }
                    }

                }
                else if (strCategory.equalsIgnoreCase ("Commercial"))
                {
                    String strName = jsonObjLocal.optString ("Name", "");

                    // One ScoreEntry is filled per row, and each score field receives a new
                    // ScoreEntry built from it.
                    ScoreEntry entry = new ScoreEntry ();
                    // Values
                    JSONArray rankingValue = jsonObjLocal.optJSONArray ("Values");

                    if (strName.equalsIgnoreCase ("Site_Status_Code"))
                    {

                        // Commercial values use nested extraction, so only a Selected value
                        // counts, and a row with nothing selected yields "".
                        String tempValue10 = extractValue (true, rankingValue);

                        if (StringUtils.isBlank (tempValue10)) {
                            primaryData.statusCode = -1;
                        } else {
                            // A blank status stores -1. Non-numeric text makes Integer.parseInt
                            // throw NumberFormatException, which is not caught and ends the whole
                            // parse.
                            primaryData.statusCode = Integer.parseInt (tempValue10);
                        }
                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > siteLU) {
                            siteLU = lastChanged;
                        }
                    }

                    // This is a separate if rather than an else if, so a Site_Status_Code row also
                    // runs the chain below. That chain matches none of its names and has no
                    // effect.
                    if (strName.equalsIgnoreCase ("Organisational_Affiliation_Type_Code"))
                    {

                        String tempValue11  = extractValue (true, rankingValue);

                        if (StringUtils.isBlank (tempValue11)) {
                            primaryData.affiliationType = "";
                        } else {
                            primaryData.affiliationType = tempValue11;
                        }
                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > siteLU) {
                            siteLU = lastChanged;
                        }
                    } else if (strName.equalsIgnoreCase ("Trading_Hours_Qty"))
                    {
                        primaryData.tradingHoursQty = extractValue (true, rankingValue);
                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > siteLU) {
                            siteLU = lastChanged;
                        }
                    } else if (strName.equalsIgnoreCase ("Visibility_Score_No"))
                    {
                         entry.name = strName;
                         entry.value = extractValue (true, rankingValue);
                        // A score with nothing selected is shown as "N/A" rather than an empty
                        // string.
                        if (StringUtils.isBlank (entry.value)) {
                            entry.value = "N/A";
                        }
                        rankingData.visibility = new ScoreEntry (entry);

                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        // Score rows, including ROAD_TYPE_CODE, advance scoreLU instead of siteLU,
                        // so ranking freshness is tracked apart from attribute freshness.
                        if (lastChanged > scoreLU) {
                            scoreLU = lastChanged;
                        }
                    } else if (strName.equalsIgnoreCase ("Accessibility_Score_No"))
                    {
                         entry.name = strName;
                         entry.value = extractValue (true, rankingValue);
                        if (StringUtils.isBlank (entry.value)) {
                            entry.value = "N/A";
                        }

                        rankingData.accessibility = new ScoreEntry (entry);

                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > scoreLU) {
                            scoreLU = lastChanged;
                        }

                        //Traffic_flow_score_No
                    } else if (strName.equalsIgnoreCase ("Traffic_flow_score_No"))
                    {
                        entry.name = strName;
                        entry.value = extractValue (true, rankingValue);
                        if (StringUtils.isBlank (entry.value)) {
                            entry.value = "N/A";
                        }

                        rankingData.trafficFlow = new ScoreEntry (entry);

                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > scoreLU) {
                            scoreLU = lastChanged;
                        }
                        //Buying_Area_Score_No
                    } else if (strName.equalsIgnoreCase ("Buying_Area_Score_No"))
                    {
                        entry.name = strName;
                        entry.value = extractValue (true, rankingValue);
                        if (StringUtils.isBlank (entry.value)) {
                            entry.value = "N/A";
                        }
                        rankingData.buyingArea = new ScoreEntry (entry);

                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > scoreLU) {
                            scoreLU = lastChanged;
                        }
                        //ROAD_TYPE_CODE
                    } else if (strName.equalsIgnoreCase ("ROAD_TYPE_CODE"))
                    {
                        rankingData.roadType = extractValue (true, rankingValue);
                        lastChanged = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                        if (lastChanged > scoreLU) {
                            scoreLU = lastChanged;
                        }
                    }
                }
                else if (strCategory.equalsIgnoreCase ("Coordinate Agr"))
                {
                    // This is assigned directly, not compared against the current value, so the
                    // last Coordinate Agr row wins even if it is older than an earlier one.
                    geoLocation.timestamp = StringUtils.parseDate (jsonObjLocal.optString ("LastChangedDate", ""));
                }
            }

            // change request Data Activities
            ArrayList changeRequests = parseChangeRequestList (context, jsonObjLocal);
            if (result.changeRequests == null) {
                result.changeRequests = new ArrayList ();
            }
            result.changeRequests.addAll (changeRequests);
        }

        result.attributes     = primaryData;
        result.geoPoint       = geoLocation;
        result.rankings       = rankingData;

        // The maxima are written after the loop. The objects are already attached to result, so
        // the order relative to the assignments above does not matter.
        rankingData.timestamp = scoreLU;
        primaryData.lastChanged = siteLU;

        return result;
    }


    // Returns the contact list
    public static  ArrayList parseProductGroups (JSONObject jsonObjSiteDetail)
    {
        // Repeats the first pass of parseSiteInfo, but builds only Commercial and Facility
        // contacts, and advances maxCount on the shared group from AppContext instead of on a
        // local group. It returns null for an empty array. Any exception is swallowed, and the
        // contacts built so far are returned.
        ArrayList contactList = new ArrayList ();

        try
        {
            JSONArray   siteInfoArry = jsonObjSiteDetail.optJSONArray ("ResponseValue");

            if (siteInfoArry.length() < 1)
                return null;

            ChangeRequestSummary[] siteInfoWrapperArray = new ChangeRequestSummary[siteInfoArry.length ()];

            for (int i = 0; i < siteInfoArry.length (); i++) {
                siteInfoWrapperArray[i] = new ChangeRequestSummary ();

                // Each array element
                JSONObject jsonObjLocal = siteInfoArry.getJSONObject (i);

                String strCate = (jsonObjLocal.optString ("Category") != null) ? jsonObjLocal.optString ("Category") : "";
                String strName = (jsonObjLocal.optString ("Name") != null) ? jsonObjLocal.optString ("Name") : "";

                siteInfoWrapperArray[i].setCategory (strCate);
                siteInfoWrapperArray[i].setName (strName);

                if (!jsonObjLocal.isNull ("TypeValueIndex")) {
                    siteInfoWrapperArray[i].setTypeValueIndex (jsonObjLocal.optInt ("TypeValueIndex", -1));
                }
                // Last ChangedDate
                if (!jsonObjLocal.isNull ("LastChangedDate")) {

                    try {
                        String LastChangedDate = jsonObjLocal.getString ("LastChangedDate");
                        long   lastChanged     = 978307200000l;

                        try {
                            lastChanged = StringUtils.parseDate (LastChangedDate);
                        } catch (Exception e) {
                        }
                        siteInfoWrapperArray[i].setLastChanged (lastChanged);

                    } catch (Exception e) {
                        siteInfoWrapperArray[i].setLastChanged (978307200000l);
                    }
                }
                siteInfoWrapperArray[i].setEditable (jsonObjLocal.optBoolean ("Editable", false));

                // optBoolean without a default yields false when the key is missing, the same
                // result as the explicit false used in parseSiteInfo.
                siteInfoWrapperArray[i].setMultipleSelectionAllowed (jsonObjLocal.optBoolean ("MultipleSelectionAllowed"));
                siteInfoWrapperArray[i].setType (jsonObjLocal.optString ("Type", ""));

                long serverDate = 978307200000l;
                try { serverDate = StringUtils.parseDate (jsonObjLocal.getString ("LastChangedDate")); } catch (Exception e) {}

                try {
                    if (strCate.equals ("Facility Agr") || strCate.equals ("Commercial Agr") || strCate.equals ("Facility Type Value Agr")) {
                        // This updates the shared group, so every parse of this kind can only move
                        // its maxCount later. Any exception from the update is printed, and the
                        // row is still processed.
                        if (AppContext.getInstance().getChangeRequestGroup ().getMaxCount () < serverDate) AppContext.getInstance().getChangeRequestGroup ().setMaxCount (serverDate);
                    }                 }
                catch (Exception ex) {
                    ex.printStackTrace ();
                }

                // Values
                JSONArray sitevalues = jsonObjLocal.optJSONArray ("Values");
                ApproverInfo[] valueArray = new ApproverInfo[sitevalues.length ()];

                for (int j = 0; j < sitevalues.length (); j++)
                {

                    valueArray[j] = new ApproverInfo ();
                    valueArray[j].setDefault (sitevalues.getJSONObject (j).optBoolean ("IsDefault"));
                    valueArray[j].setSelected (sitevalues.getJSONObject (j).optBoolean ("Selected"));
                    valueArray[j].setValue (sitevalues.getJSONObject (j).optString ("Value", ""));

                }
                siteInfoWrapperArray[i].setValues (valueArray);
            }


            for (int i = 0; i < siteInfoWrapperArray.length; i++) {

                // Commercial rows follow the same rule as in parseSiteInfo: only rows with index
                // -1 and Type "string" become contacts, and version is the list size before
                // adding.
                if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Commercial")) {
                    ChangeRequestSummary  variantInfo    = siteInfoWrapperArray[i];
                    ApproverInfo[]        variantValues  = variantInfo.getValues ();
                    int                   variantIndex   = variantInfo.getTypeValueIndex ();
                    String                variantField   = variantInfo.getName ();
                    String                variantType    = variantInfo.getType ();
                    Contact               contactInfo    = new Contact (variantInfo.getCategory (), variantField, variantInfo.isMultipleSelectionAllowed (), variantType, variantIndex);

                    if (variantIndex == -1) {
                        if (variantType.equalsIgnoreCase ("string")) {

                            String isPrimary = variantValues[0].getValue ();
                            contactInfo.setPrimary (isPrimary.equalsIgnoreCase ("true"));

                            siteInfoWrapperArray[i].getValues ();

                            int itemLength = siteInfoWrapperArray[i].getValues ().length;

                            for (int j = 0; j < itemLength; j++) {

                                contactInfo.addEntry (new Annotation (siteInfoWrapperArray[i].getValues ()[j].isSelected (), siteInfoWrapperArray[i].getValues ()[j].getValue (), null));

                            }
                            contactInfo.version = contactList.size ();
                            contactList.add (contactInfo);
                       }
                    }

                } else if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Facility")) {

                    ChangeRequestSummary  variantInfo    = siteInfoWrapperArray[i];
                    ApproverInfo[]        variantValues  = variantInfo.getValues ();
                    int                   variantIndex   = variantInfo.getTypeValueIndex ();
                    String                variantField   = variantInfo.getName ();
                    String                variantType    = variantInfo.getType ();
                    Contact               contactInfo    = new Contact (variantInfo.getCategory (), variantField, variantInfo.isMultipleSelectionAllowed (), variantType, variantIndex);
                    ChangeRequestSummary  itemInfo       = null;

                    // The index selects another row of the same response. Its values become the
                    // choices only when that row is a "Facility Type Value" row, and its
                    // multi-select flag becomes the active flag.
                    if (variantIndex >= 0 && variantIndex < siteInfoWrapperArray.length) {
                        itemInfo = siteInfoWrapperArray[variantIndex];
                        if (itemInfo != null && itemInfo.getCategory ().equalsIgnoreCase ("Facility Type Value")) {

                            String isPrimary = variantValues[0].getValue ();
                            contactInfo.setPrimary (isPrimary.equalsIgnoreCase ("true"));

                            ApproverInfo[] facilityValues    = itemInfo.getValues ();
                            contactInfo.setActive (itemInfo.isMultipleSelectionAllowed ());
                            int itemLength = facilityValues.length;

                            for (int j = 0; j < itemLength; j++) {
                                contactInfo.addEntry (new Annotation (facilityValues[j].isSelected (), facilityValues[j].getValue (), null));
                            }
                            contactList.add (contactInfo);
                        }
                    }
                        else if (variantIndex == -1){
                            if (variantInfo.isMultipleSelectionAllowed ()) {
                                int itemLength = variantValues.length;
                                for (int j = 0; j < itemLength; j++) {
                                    contactInfo.addEntry (new Annotation (variantValues[j].isSelected (), variantValues[j].getValue (), null));
                                }
                            } else {
                                String isPrimary = variantValues[0].getValue ();
                                contactInfo.addEntry (new Annotation (variantValues[0].isSelected (), null, isPrimary.equalsIgnoreCase ("true")));
                            }
                            contactList.add (contactInfo);
                        }
                    }
                }
            }
        catch (Exception ef){}
        return contactList;
    }

    /**
     * Behaves like getNestedString: it throws when the header object or attribute is missing, and
     * returns attributeName itself for a null object.
     */
    public static  String readNestedString(JSONObject jsonObjSiteDetail, String header, String attributeName) throws JSONException
    {
        if(jsonObjSiteDetail != null) {
            JSONObject jsonObjectSiteInfo = jsonObjSiteDetail.getJSONObject(header);
            return  jsonObjectSiteInfo.getString(attributeName);
        }
        return attributeName;
    }

    /**
     * Turns the "value" array of a notifications response into a raw list of MessageItem objects,
     * in array order, and registers each ship-to with PermissionManager. AppState.statusCode is
     * reset to 0 and then counts unread items. After three messages with one read, it holds 2.
     * JSON errors in the array escape to the caller.
     */
    public static  ArrayList parseNotifications (JSONObject jsonObjSiteDetail, Context act) throws JSONException
    {
        ArrayList arDataItemList = new ArrayList ();

        //Get Perms
        PermissionManager pm = PermissionManager.getInstance(act);

        JSONArray siteInfoArry = jsonObjSiteDetail.optJSONArray ("value");

        /*
            "Header":"***************":
            "NotificationType":MSGC
            "ValidFrom":/Date(-<unixtime>)/
            "ValidTo":/Date(-<unixtime>)/
            "MessageBody":"**************************************************":
            "LCID":1033
            "Key":0x009131A:
            "UsrAUID":<user id>
            "ShipTo": "***************"
            "ReadFlag": true
            "SentByUser":{}
        */

        AppState.statusCode = 0;
        // The counter is reset before the loop, so it always reflects only this response, never a
        // running total across calls.
        for (int i = 0; i < siteInfoArry.length (); i++)
        {
            // Each array element
            JSONObject jsonObjLocal = siteInfoArry.getJSONObject (i);

            {
                MessageItem msg = new MessageItem ();
                String shipTo = jsonObjLocal.optString ("ShipTo", "");
                msg.shipTo = shipTo;

                // Every ship-to is passed on, including "" when the key is absent. Filtering, if
                // any, is left to PermissionManager.
                pm.addShipTo (shipTo);

                // A missing Key becomes the string "0" rather than empty text.
                msg.key = jsonObjLocal.optString ("Key", "0");

                msg.messageBody = jsonObjLocal.optString ("MessageBody", "");
                msg.header = jsonObjLocal.optString ("Header", "");
                msg.notificationType = jsonObjLocal.optString ("NotificationType", "");
                msg.usrAuid = jsonObjLocal.optString ("UsrAUID", "");
                // A missing ReadFlag reads as false, so such messages count as unread.
                msg.readFlag = jsonObjLocal.optBoolean ("ReadFlag");

                if (!msg.readFlag) { AppState.statusCode++; }
                // Dates go through DateUtils here, not StringUtils as in the site parsers. A
                // missing or unparseable date falls back to 978307200000.
                try { msg.validFrom = DateUtils.parseDate (jsonObjLocal.getString ("ValidFrom")); } catch (Exception e) { msg.validFrom = 978307200000l; }
                try { msg.validTo = DateUtils.parseDate (jsonObjLocal.getString ("ValidTo")); } catch (Exception e) { msg.validTo = 978307200000l; }

                // fetchedAt is taken per message, so items in one batch can differ by a few
                // milliseconds.
                msg.fetchedAt = System.currentTimeMillis ();

                arDataItemList.add (msg);

            }
        }

        return arDataItemList;
    }


    /**
     * Returns "" when the response has no LCID key.
     */
    public static  String getLcid (JSONObject jsonObjSiteDetail)
    {
        return (jsonObjSiteDetail.optString ("LCID", ""));
    }

    /**
     * Behaves like getNestedString: it throws when the header object or attribute is missing, and
     * returns attributeName itself for a null object.
     */
    public static  String fetchNestedString(JSONObject jsonObjSiteDetail, String header, String attributeName) throws JSONException
    {
        if(jsonObjSiteDetail != null) {
            JSONObject jsonObjectSiteInfo = jsonObjSiteDetail.getJSONObject(header);
            return  jsonObjectSiteInfo.getString(attributeName);
        }
        return attributeName;
    }

    /**
     * Extracts latitude and longitude from the Coordinate rows into a new GeoPoint. Its timestamp
     * is raised to the newest LastChangedDate seen on any row. Coordinate Agr rows also advance
     * the shared group's coordinateTime. It returns null when "ResponseValue" is missing or empty.
     * Other exceptions are swallowed, and the GeoPoint filled so far is returned.
     */
    public static GeoPoint parseCoordinates (JSONObject objDataElement)
    {
        GeoPoint result = null;
        try {
            result = new GeoPoint ();

            JSONObject jsonObjSiteDetail = objDataElement;
            JSONArray siteInfoArry = jsonObjSiteDetail.optJSONArray ("ResponseValue");
            int arraylen = (siteInfoArry != null) ? siteInfoArry.length () : 0;

            if (arraylen < 1)  return null;

            ChangeRequestSummary[] siteInfoWrapperArray = new ChangeRequestSummary[siteInfoArry.length ()];

            for (int i = 0; i < siteInfoArry.length (); i++)
            {
                // Each array element
                JSONObject jsonObjLocal = siteInfoArry.getJSONObject (i);

                String strCate = (jsonObjLocal.optString ("Category") != null) ? jsonObjLocal.optString ("Category") : "";
                String strName = (jsonObjLocal.optString ("Name") != null) ? jsonObjLocal.optString ("Name") : "";

                // Rows with a blank Category or Name are skipped and leave their slot null. Each
                // slot is only read within its own iteration, so the gaps do no harm.
                if (StringUtils.isBlank (strCate) || StringUtils.isBlank (strName)) continue;

                // Json To Java Object
                siteInfoWrapperArray[i] = new ChangeRequestSummary ();

                siteInfoWrapperArray[i].setCategory (strCate);
                siteInfoWrapperArray[i].setName (strName);

                // Last ChangedDate
                if (!jsonObjLocal.isNull ("LastChangedDate"))
                {
                    try {
                        // Only a successfully parsed date raises result.timestamp. On failure the
                        // row stores the fallback, which never counts toward the timestamp.
                        siteInfoWrapperArray[i].setLastChanged (StringUtils.parseDate (jsonObjLocal.getString ("LastChangedDate")));

                        if( result.timestamp < siteInfoWrapperArray[i].getLastChanged() ) result.timestamp = siteInfoWrapperArray[i].getLastChanged(); }
                    catch (Exception e)
                    {
                        siteInfoWrapperArray[i].setLastChanged (978307200000l);
                    }
                }

                long serverDate = 978307200000l;
                try { serverDate = StringUtils.parseDate (jsonObjLocal.getString ("LastChangedDate")); } catch (Exception ex) { }

                try {
                    if (strCate.equals ("Coordinate Agr"))
                    {
                        // The shared group's coordinateTime is only set when this row's date is
                        // newer than the group's current coordinateTime.
                        if( AppContext.getInstance ().getChangeRequestGroup ().getCoordinateTime () < serverDate )
                        {
                            // The shared group moves only forward. When it does, the same date is
                            // offered to this GeoPoint's timestamp too.
                            AppContext.getInstance ().getChangeRequestGroup ().setCoordinateTime (serverDate);
                            if( result.timestamp < serverDate ) result.timestamp = serverDate;
                        }
                    }
                } catch (Exception ex) { ex.printStackTrace (); }

                // Values
                JSONArray sitevalues = jsonObjLocal.optJSONArray ("Values");

                ApproverInfo[] valueArray = new ApproverInfo[sitevalues.length ()];

                for (int j = 0; j < sitevalues.length (); j++)
                {
                    valueArray[j] = new ApproverInfo ();

                    valueArray[j].setDefault (sitevalues.getJSONObject (j).optBoolean ("IsDefault"));
                    valueArray[j].setSelected (sitevalues.getJSONObject (j).optBoolean ("Selected"));
                    valueArray[j].setValue (sitevalues.getJSONObject (j).optString ("Value", ""));
                }

                siteInfoWrapperArray[i].setValues (valueArray);

                String strValue;

                // Matches names with contains, like parseSiteInfo. A row with an empty Values
                // array throws at index 0 and ends the scan through the outer catch.
                if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Coordinate"))
                {
                    siteInfoWrapperArray[i].getValues ();

                    // Field
                    if (siteInfoWrapperArray[i].getName ().contains ("Latitude_No"))
                    {

                        strValue = siteInfoWrapperArray[i].getValues ()[0].getValue ();
                        try
                        {
                            result.latitude = Double.parseDouble (strValue);
                        }
                        catch (Exception e)
                        {
                            result.latitude = 0.0;
                        }

                    }
                    else if (siteInfoWrapperArray[i].getName ().contains ("Longitude_No"))
                    {
                        strValue = siteInfoWrapperArray[i].getValues ()[0].getValue ();

                        try
                        {
                            result.longitude = Double.parseDouble (strValue);
                        }
                        catch (Exception e)
                        {
                            result.longitude = 0.0;
                        }

                    }
                }
            }
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Builds a raw list of TextFlag objects from the Fuel Product rows, one per named row, with
     * the flag true when the first value is "true", ignoring case. Fuel Product Agr dates advance
     * the shared group's totalCount. It returns null when "ResponseValue" is missing or empty.
     * Other exceptions are swallowed, and the flags built so far are returned.
     */
    public static ArrayList parseFuelProducts (JSONObject objDataElement)
    {
        ArrayList result = new ArrayList ();
        try
        {
            JSONArray   siteInfoArry = objDataElement.optJSONArray ("ResponseValue");

            int arraylen = (siteInfoArry != null) ? siteInfoArry.length () : 0;

            if (arraylen < 1)  return null;

            ChangeRequestSummary[] siteInfoWrapperArray = new ChangeRequestSummary[siteInfoArry.length ()];

            for (int i = 0; i < siteInfoArry.length (); i++)
            {
                siteInfoWrapperArray[i] = new ChangeRequestSummary ();

                // Each array element
                JSONObject jsonObjLocal = siteInfoArry.getJSONObject (i);

                String strCate = (jsonObjLocal.optString ("Category") != null) ? jsonObjLocal.optString ("Category") : "";
                String strName = (jsonObjLocal.optString ("Name") != null) ? jsonObjLocal.optString ("Name") : "";

                siteInfoWrapperArray[i].setCategory (strCate);
                siteInfoWrapperArray[i].setName (strName);

                if (!jsonObjLocal.isNull ("TypeValueIndex"))
                {
                    siteInfoWrapperArray[i].setTypeValueIndex (jsonObjLocal.optInt ("TypeValueIndex", -1));
                }

                if (!jsonObjLocal.isNull ("LastChangedDate"))
                {

                    try
                    {
                        String LastChangedDate = jsonObjLocal.getString ("LastChangedDate");
                        long   lastChanged     = 978307200000l;
                        try
                        {

                            lastChanged = StringUtils.parseDate (LastChangedDate);

                        }
                        catch (Exception e)
                        {
                        }

                        siteInfoWrapperArray[i].setLastChanged (lastChanged);

                    }
                    catch (Exception e)
                    {
                        siteInfoWrapperArray[i].setLastChanged (978307200000l);
                    }
                }
                siteInfoWrapperArray[i].setEditable (jsonObjLocal.optBoolean ("Editable"));
                siteInfoWrapperArray[i].setMultipleSelectionAllowed (jsonObjLocal.optBoolean ("MultipleSelectionAllowed"));
                siteInfoWrapperArray[i].setType (jsonObjLocal.optString ("Type", ""));

                long serverDate = 978307200000l;
                try
                {

                    serverDate = StringUtils.parseDate (jsonObjLocal.getString ("LastChangedDate"));

                }
                catch (Exception e)
                {
                }

                try
                {
                    // Exact, case-sensitive match, and the update only moves totalCount later,
                    // never earlier.
                    if (strCate.equals ("Fuel Product Agr"))
                    {
                        if ( AppContext.getInstance().getChangeRequestGroup ().getTotalCount () < serverDate )
                        {
                            AppContext.getInstance ().getChangeRequestGroup ().setTotalCount (serverDate);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace ();
                }

                // Values
                JSONArray sitevalues = jsonObjLocal.optJSONArray ("Values");

                ApproverInfo[] valueArray = new ApproverInfo[sitevalues.length ()];

                for (int j = 0; j < sitevalues.length (); j++)
                {
                    valueArray[j] = new ApproverInfo ();

                    valueArray[j].setDefault (sitevalues.getJSONObject (j).optBoolean ("IsDefault"));
                    valueArray[j].setSelected (sitevalues.getJSONObject (j).optBoolean ("Selected"));
                    valueArray[j].setValue (sitevalues.getJSONObject (j).optString ("Value", ""));

                }

                siteInfoWrapperArray[i].setValues (valueArray);

                if (siteInfoWrapperArray[i].getCategory ().equalsIgnoreCase ("Fuel Product"))
                {
                    siteInfoWrapperArray[i].getValues ();
                    ApproverInfo[] siteValues = siteInfoWrapperArray[i].getValues ();
                    // Field
                    String strField = siteInfoWrapperArray[i].getName ();

                    // Rows with a blank name are skipped, so every flag has a name.
                    if (!StringUtils.isBlank (strField))
                    {
                        String               isPrimary = siteValues[0].getValue ();
                        TextFlag tf = new TextFlag (strField, isPrimary.equalsIgnoreCase ("true"));
                        result.add (tf);
                    }

                }

            }
        }
        catch (Exception e)
        {

        }

        return result;
    }


    /**
     * Looks up a localized value in a translation object. For the four list headers, it scans
     * entries for an id equal to attributeName and returns the last match's name, or null when
     * none matches. "fueltypes" instead appends every entry to AppState.fuelTypes and returns
     * null. Any other header reads a plain object and returns "" for a missing attribute. Any
     * exception returns "", and a null object returns null.
     */
    public static String lookupTranslation(JSONObject jsonObjSiteDetail, String header, String attributeName)
    {
        String arTranslations = null;

        try
        {
            JSONObject jsonObjectSiteInfo; JSONArray jsonObjArray;
            if(jsonObjSiteDetail != null)
            {
                // The "fueltypes" branch ignores attributeName and appends, so calling it twice
                // duplicates the list. A null AppState.fuelTypes throws and the method returns "".
                if (header.equals ("fueltypes")) {
                    jsonObjArray = jsonObjSiteDetail.optJSONArray ("fueltypes");
                    if (jsonObjArray != null) {
                        int arrayLength = jsonObjArray.length ();
                        JSONObject jsonObjLocal;

                        for (int i = 0; i < arrayLength; i++)
                        {
                            jsonObjLocal = jsonObjArray.getJSONObject (i);
                            KeyValuePair object = new KeyValuePair ();
                            object.setKey (jsonObjLocal.optString ("id"));

                            String strAttribKey = (jsonObjLocal.optString ("id") != null) ? jsonObjLocal.optString ("id") : "";
                            String strAttribVal = (jsonObjLocal.optString ("name") != null) ? jsonObjLocal.optString ("name") : "";

                            if (!StringUtils.isBlank (strAttribKey))
                            {
                                object.setKey (strAttribKey);
                                object.setValue (strAttribVal);
                                AppState.fuelTypes.add (object);
                            }

                        }
                    }
                } else if (header.equals ("VMIFE_Stockout_Reasons")) {
                    jsonObjArray = jsonObjSiteDetail.optJSONArray ("VMIFE_Stockout_Reasons");

                    if (jsonObjArray != null) {
                        JSONObject jsonObjLocal;
                        int arrayLength = jsonObjArray.length ();

                        for (int i = 0; i < arrayLength; i++)
                        {
                            jsonObjLocal = jsonObjArray.getJSONObject (i);

                            String strAttribKey = (jsonObjLocal.optString ("id") != null) ? jsonObjLocal.optString ("id") : "";

                            String strAttribVal = (jsonObjLocal.optString ("name") != null) ? jsonObjLocal.optString ("name") : "";

                            if (!StringUtils.isBlank (strAttribKey))
                            {
                                // There is no break after a match, so when ids repeat, the later
                                // entry's name is returned.
                                if (strAttribKey.equals (attributeName))
                                {
                                    arTranslations = strAttribVal;
                                }

                            }
                        }
                    }
                } else if (header.equals ("VMIFE_Closure_Reasons")) {
                    jsonObjArray = jsonObjSiteDetail.optJSONArray ("VMIFE_Closure_Reasons");

                    if (jsonObjArray != null) {
                        JSONObject jsonObjLocal;
                        int arrayLength = jsonObjArray.length ();

                        for (int i = 0; i < arrayLength; i++)
                        {
                            jsonObjLocal = jsonObjArray.getJSONObject (i);

                            String strAttribKey = (jsonObjLocal.optString ("id") != null) ? jsonObjLocal.optString ("id") : "";

                            String strAttribVal = (jsonObjLocal.optString ("name") != null) ? jsonObjLocal.optString ("name") : "";

                            if (!StringUtils.isBlank (strAttribKey))
                            {
                                if (strAttribKey.equals (attributeName))
                                {
                                    arTranslations = strAttribVal;
                                }

                            }
                        }
                    }
                } else if (header.equals ("customer_feedback_date_range")) {
                    jsonObjArray = jsonObjSiteDetail.optJSONArray ("customer_feedback_date_range");

                    if (jsonObjArray != null) {
                        JSONObject jsonObjLocal;
                        int arrayLength = jsonObjArray.length ();
                        for (int i = 0; i < arrayLength; i++)
                        {
                            jsonObjLocal = jsonObjArray.getJSONObject (i);
                            String strAttribKey = (jsonObjLocal.optString ("id") != null) ? jsonObjLocal.optString ("id") : "";
                            String strAttribVal = (jsonObjLocal.optString ("name") != null) ? jsonObjLocal.optString ("name") : "";
                            if (!StringUtils.isBlank (strAttribKey))
                            {
                                if (strAttribKey.equals (attributeName))
                                {
                                    arTranslations = strAttribVal;
                                }

                            }
                        }
                    }
                } else if (header.equals ("VMIFE_Exceptional_Sales_Reasons")) {
                    jsonObjArray = jsonObjSiteDetail.optJSONArray ("VMIFE_Exceptional_Sales_Reasons");

                    if (jsonObjArray != null) {
                        JSONObject jsonObjLocal;
                        int arrayLength = jsonObjArray.length ();
                        for (int i = 0; i < arrayLength; i++)
                        {
                            jsonObjLocal = jsonObjArray.getJSONObject (i);
                            String strAttribKey = (jsonObjLocal.optString ("id") != null) ? jsonObjLocal.optString ("id") : "";
                            String strAttribVal = (jsonObjLocal.optString ("name") != null) ? jsonObjLocal.optString ("name") : "";
                            if (!StringUtils.isBlank (strAttribKey))
                            {
                                if (strAttribKey.equals (attributeName))
                                {
                                    arTranslations = strAttribVal;
                                }

                            }
                        }
                    }
                } else {
                    // A missing header object makes getJSONObject throw, and the catch below turns
                    // that into "". A present header with a missing attribute gives "" through
                    // optString.
                    jsonObjectSiteInfo = jsonObjSiteDetail.getJSONObject (header);
                    return jsonObjectSiteInfo.optString (attributeName, "");
                }
            }
        }catch (Exception ef){ef.printStackTrace(); return "";}
        // null here means the header was one of the list names and no id matched, or the header
        // was "fueltypes", or the input object was null.
        return arTranslations;
    }
}
