/*
 * Turns a user response in JSON into a SiteDetails. It builds a permission bitmask from named
 * flags and reads assigned sites, culture settings with numeric precisions, country, token, master
 * data date and user id. parseUser drives the flow and also writes the message count and nearby
 * sites into AppState. The parser keeps the last assigned site titles in an instance field. A
 * later parse on the same object reuses those titles when its response has none.
 */
package app.parser;

import app.sitedetails.CultureSettings;
import app.sitedetails.SiteDetails;
import app.changerequest.ChangeRequestGroup;
import app.core.AppState;
import app.core.DateUtils;
import app.core.StringUtils;
import app.site.parser.SiteParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/********************************************************************************************************************
 * Name: UserParser
 * Description: Parses server response with user data.
 ****************************************************************************************************************** */

public class UserParser {

    /**
     * Persists across parseUser calls on this instance; each result receives its own fresh copy of
     * it.
     */
    public ArrayList assignedSites = new ArrayList();

    /**
     * Name: parseFormat
     * Description: Parses a specific format string.
     * Parameters: format - format string
     */
    public int parseFormat(String format) {
        // Removes every N and parses the rest as an integer, so N2 gives 2 and N4 gives 4. An
        // empty format gives 2. Anything left that is not a number throws NumberFormatException.
        if (!StringUtils.isEmpty(format)) { 
 	      String prec = format.replace("N", "");
 	    
 	      return Integer.parseInt(prec);
        }
        return 2;
    }
    
    /**
     * Name: readFormat
     * Description: Best way to read info format from response.
     * Parameters: response - server response
     */
    private int readFormat(JSONObject response, String name) {
    	// A missing field reads as N2, giving a precision of 2.
    	String format = response.optString(name, "N2");
    	return parseFormat(format);
    }
    
    /**
     * Name: parsePermissions
     * Description: Parses server response for user data and returns integer with user permissions.
     * Parameters: response - server response
     * Exceptions: JSONException
     */
    public int parsePermissions(JSONObject response) throws JSONException {

    	int result = 0;
    	
    	// A missing UserPermissions array throws JSONException, which fails the whole user parse.
    	JSONArray permissions = response.getJSONArray("UserPermissions");
    	HashMap permissionMap = new LinkedHashMap();
  	      
	    // Each entry needs Enabled and PermissionName or getBoolean and getString throw. When a
	    // name repeats, the later entry's value wins.
	    for (int j = 0; j < permissions.length(); j++) { // filling permission map
	  		Boolean enabled = permissions.optJSONObject(j).getBoolean("Enabled");
	  		permissionMap.put(permissions.optJSONObject(j).getString("PermissionName"), new Boolean(enabled));
	    }
	      
	    // Each known permission name that maps to true ORs its own distinct bit into the result.
	    // Names that are absent or false leave their bit clear. Matching is exact and
	    // case-sensitive, so spellings such as forNSIP and ForNewDeliveries must match the server
	    // exactly. Example: if only CanViewRSOPrices and CanViewPumpPrices are true, the result is
	    // 8 | 128 = 136. Bit 1 is never set.
	    if (((Boolean)permissionMap.get("CanMaintainSiteDetails")) != null && ((Boolean)permissionMap.get("CanMaintainSiteDetails")).booleanValue()) result |= 2; else new Boolean(false);
	    if (((Boolean)permissionMap.get("CanReceiveCommunicationMessages")) != null && ((Boolean)permissionMap.get("CanReceiveCommunicationMessages")).booleanValue()) result |= 4; else new Boolean(false);
	    if (((Boolean)permissionMap.get("CanReceivePushNotificationforNSIP")) != null && ((Boolean)permissionMap.get("CanReceivePushNotificationforNSIP")).booleanValue()) result |= 4096;
	    if (((Boolean)permissionMap.get("CanReceivePushNotificationForNewDeliveries")) != null && ((Boolean)permissionMap.get("CanReceivePushNotificationForNewDeliveries")).booleanValue()) result |= 2097152;
	    if (((Boolean)permissionMap.get("CanReceivePushNotificationforRSOP")) != null && ((Boolean)permissionMap.get("CanReceivePushNotificationforRSOP")).booleanValue()) result |= 2048;
	    // The else branch only swaps in a false Boolean so that the next line's call cannot hit
	    // null; it does not change the result.
	    Boolean rsop = (Boolean)permissionMap.get("CanViewRSOPrices"); if (rsop != null && rsop.booleanValue()) result |= 8; else rsop = new Boolean(false);
	    rsop.booleanValue();
	    if (((Boolean)permissionMap.get("CanReportCompetitorPrices")) != null && ((Boolean)permissionMap.get("CanReportCompetitorPrices")).booleanValue()) result |= 256; else new Boolean(false);
	    if (((Boolean)permissionMap.get("CanViewCompetitorPrices")) != null && ((Boolean)permissionMap.get("CanViewCompetitorPrices")).booleanValue()) result |= 32; else new Boolean(false);
	    if (((Boolean)permissionMap.get("CanReportPumpPrices")) != null && ((Boolean)permissionMap.get("CanReportPumpPrices")).booleanValue()) result |= 1024; else new Boolean(false);
	    if (((Boolean)permissionMap.get("CanViewPumpPrices")) != null && ((Boolean)permissionMap.get("CanViewPumpPrices")).booleanValue()) result |= 128; else new Boolean(false);
	    if (((Boolean)permissionMap.get("CanViewPumpVolumes")) != null && ((Boolean)permissionMap.get("CanViewPumpVolumes")).booleanValue()) result |= 64; else new Boolean(false);
	    if (((Boolean)permissionMap.get("CanReportPumpVolumes")) != null && ((Boolean)permissionMap.get("CanReportPumpVolumes")).booleanValue()) result |= 512; else new Boolean(false);
	    Boolean nsi = ((Boolean)permissionMap.get("CanViewNSIPrices")); if (nsi != null && nsi.booleanValue()) result |= 16; else nsi = (false);
	    nsi.booleanValue();
	    
	    if (((Boolean)permissionMap.get("CanViewPelraRio")) != null && ((Boolean)permissionMap.get("CanViewPelraRio")).booleanValue()) result |= 8192;
	    if (((Boolean)permissionMap.get("CanReportPelraRio")) != null && ((Boolean)permissionMap.get("CanReportPelraRio")).booleanValue()) result |= 0x4000;
	    if (((Boolean)permissionMap.get("CanViewWelleRel")) != null && ((Boolean)permissionMap.get("CanViewWelleRel")).booleanValue()) result |= 0x8000;
	    if (((Boolean)permissionMap.get("CanReportWelleRel")) != null && ((Boolean)permissionMap.get("CanReportWelleRel")).booleanValue()) result |= 0x10000;
	    // 0x20000 is the diagnostic tool bit the home screen and the diagnostic screens test
	    Boolean fpsd = ((Boolean)permissionMap.get("CanViewDiagnostics")); if (fpsd != null && fpsd.booleanValue()) result |= 0x20000; else fpsd = (false);
	    if (fpsd.booleanValue()) result |= 0x20000; else new Boolean((false));

	    if (((Boolean)permissionMap.get("CanMaintainCompetitorMasterData")) != null && ((Boolean)permissionMap.get("CanMaintainCompetitorMasterData")).booleanValue()) result |= 0x40000;
	    if (((Boolean)permissionMap.get("CanMaintainCompetitorRanking")) != null && ((Boolean)permissionMap.get("CanMaintainCompetitorRanking")).booleanValue()) result |= 0x80000;
	    if (((Boolean)permissionMap.get("CanViewCustomerFeedback")) != null && ((Boolean)permissionMap.get("CanViewCustomerFeedback")).booleanValue()) result |= 0x100000;
    
    	return result;
    }
    
    /**
     * Name: parseUser
     * Description: Parses user info. Returns SiteDetails object that holds user info.
     * Parameters: responseData - server response
     * Exceptions: JSONException
     */
    public SiteDetails parseUser(String responseData) throws JSONException {
    	
      // Text that is not valid JSON throws JSONException here.
      JSONObject response = new JSONObject(responseData);

      SiteDetails results = new SiteDetails();
      // The permission mask is computed first, so a missing permission array stops parsing before
      // AppState is touched.
      int rights = this.parsePermissions(response);
      
      results.setPermissions(rights);
      // The unread message count goes into a global; a missing field means 0.
      AppState.statusCode = response.optInt("NoOfNewMessages", 0);
      
      // When this array is absent, the assigned site titles from this parser's previous call are
      // reused below.
      JSONArray assignedSiteData = response.optJSONArray("AssignedShellSites");
      if (assignedSiteData != null) {
    	  ArrayList assignedSiteList = new ArrayList();
    	  ArrayList sites = SiteParser.parseSiteList(assignedSiteData, results.getCountry());
    	  
    	  // Replaces the global nearby site groups with the freshly parsed list.
    	  AppState.nearbySites = new ChangeRequestGroup[sites.size()];
		  sites.toArray(AppState.nearbySites);
		  
		  // Indexes nearbySites by JSON position, so it relies on parseSiteList returning one
		  // group per array element in the same order. Fewer groups throw
		  // ArrayIndexOutOfBoundsException.
		  for (int i = 0; i < assignedSiteData.length(); i++) assignedSiteList.add(AppState.nearbySites[i].getTitle());
		  assignedSites = assignedSiteList;
		  results.assignedSites = new ArrayList();
		  results.assignedSites.addAll(assignedSites);
		  
      }
      
      // Runs whether or not the array was present, so results always hold a copy of the field's
      // current titles.
      results.assignedSites = new ArrayList();
      results.assignedSites.addAll(assignedSites);
      results.key = response.optString("Key");
      
      // Unlike most fields, Culture is required: getJSONObject throws when it is missing.
      JSONObject cultureData = response.getJSONObject("Culture");
      CultureSettings settings = new CultureSettings();
     
      settings.description = cultureData.optString("Description");
      // A literal null text from the server becomes an empty description.
      if (settings.description.equals("null")) settings.description = "";
      settings.formatCulture = cultureData.optString("FormatCulture");
      settings.languageCulture = cultureData.optString("LanguageCulture");
      settings.name = cultureData.optString("Name");
      // Defaults to true when missing, while the other culture flags default to false.
      settings.preFillCompetitorPriceFields = cultureData.optBoolean("PreFillCompetitorPriceFields", true);
      settings.showProductNames = cultureData.optBoolean("ShowProductNames");
      settings.showExceptionalOpeningHours = cultureData.optBoolean("ShowExceptionalOpeningHours");
      settings.showRsopExportStatus = cultureData.optBoolean("ShowRSOPexportStatus");
      // Each precision goes through readFormat, so N3 becomes 3 and a missing format becomes 2.
      settings.priceFormat = readFormat(cultureData, "PriceFormat");
      settings.volumeFormat = readFormat(cultureData, "VolumeFormat");
      settings.sipFormat = readFormat(cultureData, "SIPFormat");
      
      results.setCultureSettings(settings);
      
      results.setCountry(response.optString("Country"));
      results.setToken(response.optString("Token"));
      
      
      // Any failure, from a missing field to an unparseable date, falls back to a fixed
      // epoch-millisecond timestamp.
      try {
    	  results.setMasterDataChangedDate(DateUtils.parseDate(response.getString("MasterDataChangedDate")));
      } catch (Exception e) {
    	  results.setMasterDataChangedDate(978307200000L);
      }
      
      String userId = response.optString("AUID");
      // A literal null id is stored as an empty string.
      if (userId.equals("null")) userId = "";
      results.setAuid(userId);

      return results;


    }
}
