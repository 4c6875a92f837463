/*
 * Builds the JSON bodies sent to a site service, each shaped as an outer object holding a
 * "RequestParam" object and a "Token". Query builders fill RequestParam with a site id, a
 * "RequestType" and a "SelectionOption". Update builders fill it with an "Attributes" array whose
 * entries carry "Name", "Category" and a "Values" array of {"Value", optional "Selected"}. The
 * change builders compare old and new data and emit only the differing attributes. Every method is
 * static and keeps no state; several read the current token from AppState's site details, so those
 * details must be loaded before they are called.
 */
package app.parser2;

import android.content.Context;

import app.core.StringUtils;

import java.util.ArrayList;

import app.track.RouteTrack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.TextFlag;
import app.model2.Annotation;
import app.model2.Contact;
import app.core.AppState;
import app.permissions.PermissionManager;

/**
 * Abstract only so it is never instantiated; every builder is static and each call builds fresh
 * JSON objects.
 */
public abstract class  RequestBuilder
{
	/**
	 * Builds a competitor query with RequestType "1" for one competitor of a site; the row limit
	 * is fixed at 10 and SelectionOption is sent as the string "0".
	 */
	public static JSONObject  CompetRequest(String compId,String siteId,String token ) throws JSONException
	{
		JSONObject jsonRequestparam = new JSONObject();
		jsonRequestparam.put("SiteId", siteId);
		jsonRequestparam.put("CRlimit", 10);
		jsonRequestparam.put("CompetitorId", compId);
		jsonRequestparam.put("SelectionOption", "0");
		jsonRequestparam.put("RequestType","1");
		
		JSONObject jsonObjFullRequest = new JSONObject();
		jsonObjFullRequest.put("RequestParam", jsonRequestparam);
		jsonObjFullRequest.put("Token", token);
		return jsonObjFullRequest;
	}

	/**
	 * Builds a plain site query with RequestType "0". Here the selection option goes out as a JSON
	 * number, while SelectionRequest sends the same key as a string.
	 */
	public static  JSONObject BuildRequest(String Token,String siteId,int requestOption,int userOption) throws JSONException
	{
		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonRequestparam = new JSONObject();
		// Stored as an int, so the JSON holds 3 rather than "3" for requestOption 3.
		jsonRequestparam.put("SelectionOption", requestOption);
		jsonRequestparam.put("SiteId", siteId);
		jsonRequestparam.put("RequestType","0");
		jsonObjFullRequest.put("RequestParam", jsonRequestparam);
		jsonObjFullRequest.put("Token", Token);
		return jsonObjFullRequest;
	}

	/**
	 * Builds a RequestType "0" query narrowed to categories. With an empty array the "Category"
	 * key is left out entirely rather than sent as an empty string.
	 */
	public static  JSONObject CategoryRequest(String Token,String siteId,String[] categories,int requestOption) throws JSONException
	{
		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonRequestparam = new JSONObject();
		jsonRequestparam.put("SiteId", siteId);
		jsonRequestparam.put("RequestType","0");
		jsonRequestparam.put("SelectionOption", requestOption);
		// Joins the names in array order with no spaces; for {"A","B","C"} the loop runs twice and
		// yields "A,B,C", and a single name is sent unchanged.
		if(categories.length > 0)
		{
			// categories are sent as one comma separated value
			String category = categories[0];
			if(categories.length > 1)
			{
				for(int i=1;i<categories.length;i++){
					category = category + "," + categories[i];
				}
			}
			jsonRequestparam.put("Category", category);
		}
		jsonObjFullRequest.put("RequestParam", jsonRequestparam);
		// The token in this body comes from the current site details in AppState.
		jsonObjFullRequest.put("Token", AppState.getSiteDetails().getToken());
		return jsonObjFullRequest;
	}

	/**
	 * Same query as BuildRequest, except the option goes through Integer.toString, so 2 is sent as
	 * "2".
	 */
	public static  JSONObject SelectionRequest(String siteId,String Token,int requestOption) throws JSONException
	{
		JSONObject jsonRequestparam = new JSONObject();
		jsonRequestparam.put("SiteId", siteId);
		jsonRequestparam.put("RequestType","0");
		jsonRequestparam.put("SelectionOption", Integer.toString(requestOption));

		JSONObject jsonObjFullRequest = new JSONObject();
		jsonObjFullRequest.put("RequestParam", jsonRequestparam);
		jsonObjFullRequest.put("Token", Token);
		return jsonObjFullRequest;
	}

	/**
	 * Builds a coordinate update holding only the coordinates that changed. If both old values
	 * equal the new ones, no attribute is built and the method returns an empty JSONObject with
	 * neither RequestParam nor Token, so callers should check for that.
	 */
	public static  JSONObject LocationRequest(String Token , double oldlatitude, double oldlongitude, double new_latitude, double new_longitude,
			String siteID) throws JSONException{
		
		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonObjFullRequest3 = new JSONObject();
		JSONObject jsonRequestparam = new JSONObject();
		JSONObject jsonAttributearray1 = new JSONObject();
		JSONObject jsonAttributearray2 = new JSONObject();
		JSONArray jsonarray1 = new JSONArray();
		JSONArray jsonarray2 = new JSONArray();
		JSONObject jsonForarrayvalues1 = new JSONObject();
		JSONObject jsonForarrayvalues2 = new JSONObject();
		JSONArray jsonAttributearray = new JSONArray();
		boolean diff = false;
		// An exact double comparison: any difference, however small, counts as a change. Longitude
		// is appended before latitude, so when both change the array order is longitude, latitude.
		if(oldlongitude!=new_longitude)
		{
			// Values in this request are strings, e.g. 151.2 becomes "151.2", unlike
			// LatLongRequest, which puts the raw double.
			jsonForarrayvalues1.put("Value",String.valueOf(new_longitude));
			jsonarray1.put(jsonForarrayvalues1);

			jsonAttributearray1.put("Values",jsonarray1);
			jsonAttributearray1.put("Name","Longitude_No");
			jsonAttributearray1.put("Category", "Coordinate");						
			// Each attribute carries its own timestamp from StringUtils.getCurrentDateTime(false),
			// separate from the request-level one set below.
			jsonAttributearray1.put("LastChangedDate", StringUtils.getCurrentDateTime(false));		

			jsonAttributearray.put(jsonAttributearray1);

			diff = true;
		}
		if(oldlatitude!=new_latitude)
		{
			jsonForarrayvalues2.put("Value",String.valueOf(new_latitude));
			jsonarray2.put(jsonForarrayvalues2);
			jsonAttributearray2.put("Values",jsonarray2);
			jsonAttributearray2.put("Name","Latitude_No");
			jsonAttributearray2.put("Category", "Coordinate");						
			jsonAttributearray2.put("LastChangedDate", StringUtils.getCurrentDateTime(false));		
			jsonAttributearray.put(jsonAttributearray2);
			diff = true;
		}
		if(diff)
		{
			jsonRequestparam.put("Attributes", jsonAttributearray);
		}
		// True exactly when diff is true, so the envelope is filled only when at least one
		// coordinate attribute exists; "Attributes" is written again here with the same array.
		if(jsonAttributearray.length()>0)
		{
			jsonRequestparam.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
			jsonRequestparam.put("Attributes", jsonAttributearray);
			jsonRequestparam.put("SiteId", siteID);		
			jsonRequestparam.put("RequestType","0");
			jsonRequestparam.put("UserId", "");
			jsonRequestparam.put("UserName", "");
			jsonObjFullRequest.put("RequestParam", jsonRequestparam);
			jsonObjFullRequest.put("Token", AppState.getSiteDetails().getToken());
		}
		return jsonObjFullRequest; 
	}	
	
	/**
	 * Turns a list of Contact records into facility attributes, branching on each contact's level.
	 * Level 0 and above may emit a flag attribute and an entries attribute. Level -1 up to below 0
	 * emits one attribute built either from all entries or from the first entry's reviewed flag.
	 * Lower levels are skipped. If nothing is emitted, an empty JSONObject is returned.
	 */
	public static  JSONObject FacilityRequest(ArrayList<Contact>Facilitylist, String Token, String SiteId) throws JSONException{
		
		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonRequestparam = new JSONObject();
		JSONArray jsonattributearray = new JSONArray();
		JSONObject jsonForarrayvalues = new JSONObject();
		
		JSONObject jsonattributearray1;
		JSONArray jsonarray1;
		JSONObject jsonForarrayvalues1;
		for(int i=0;i<Facilitylist.size();i++)
		{
			// The contact's entries feed both branches; getEmail() supplies the attribute name and
			// getParentId() usually supplies the category.
			ArrayList<Annotation>fuellist=Facilitylist.get(i).getEntries();
			if(Facilitylist.get(i).getLevel() >= 0)
			{
				jsonForarrayvalues = new JSONObject();
				// The isPrimary flag becomes the string "true" or "false" inside a one-element
				// Values array; it is only sent when the contact is opted out.
				jsonForarrayvalues.put("Value",String.valueOf(Facilitylist.get(i).isPrimary().booleanValue()));
				jsonarray1 = new JSONArray();
				jsonarray1.put(jsonForarrayvalues);
			// An opted-out contact adds an attribute named by its email, categorized by its parent
			// id, whose single value is the primary flag built just above.
			if(Facilitylist.get(i).getOptedOut())
			{
				jsonForarrayvalues = new JSONObject();
				jsonForarrayvalues.put("Name",String.valueOf(Facilitylist.get(i).getEmail()));
					jsonForarrayvalues.put("Category", Facilitylist.get(i).getParentId());
				jsonForarrayvalues.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
				jsonForarrayvalues.put("Values",jsonarray1);		
				jsonattributearray.put(jsonForarrayvalues);
			}
					
			// Values are rebuilt from scratch so the entries list is not mixed with the
			// primary-flag array.
			jsonattributearray1 = new JSONObject();
			jsonarray1 = new JSONArray();
			
			// Each entry becomes {"Selected": flagged, "Value": text}. getFlagged() is unboxed, so
			// a null flag throws a NullPointerException.
			for(int j=0;j<fuellist.size();j++){
				jsonForarrayvalues1 = new JSONObject();
				jsonForarrayvalues1.put("Selected",fuellist.get(j).getFlagged().booleanValue());
				jsonForarrayvalues1.put("Value",String.valueOf(fuellist.get(j).getText()));
				jsonarray1.put(jsonForarrayvalues1);
				
			}
			// A contact with no entries adds no "Facility Type Value" attribute. For example, a
			// level-0, opted-out contact with two entries adds two attributes: the flag one, then
			// this one with two values.
			if(jsonarray1.length() > 0)
			{
				jsonattributearray1.put("Values",jsonarray1);
				jsonattributearray1.put("Name",String.valueOf(Facilitylist.get(i).getEmail()));
					jsonattributearray1.put("Category", "Facility Type Value");
				jsonattributearray1.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
				jsonattributearray.put(jsonattributearray1);
			}
			 
			}
			else if(Facilitylist.get(i).getLevel() >= -1){
						// Active contacts, and contacts whose parent id is exactly "Commercial"
						// (case-sensitive), send every entry with its Selected flag; the others
						// fall to the single reviewed-flag value below.
						if(Facilitylist.get(i).getActive() || Facilitylist.get(i).getParentId().equals("Commercial"))
						{
							int size=fuellist.size();
							jsonarray1 = new JSONArray();
							for(int j=0;j<size;j++){
								jsonForarrayvalues1 = new JSONObject();
								jsonForarrayvalues1.put("Selected",fuellist.get(j).getFlagged().booleanValue());
								// Unlike the level-0 branch, the text is put as is rather than
								// through String.valueOf, so a null text leaves no "Value" key in
								// this object.
								jsonForarrayvalues1.put("Value",fuellist.get(j).getText());
								jsonarray1.put(jsonForarrayvalues1);
								
							}
							jsonattributearray1 = new JSONObject();
							jsonattributearray1.put("Name",String.valueOf(Facilitylist.get(i).getEmail()));
							jsonattributearray1.put("Category",Facilitylist.get(i).getParentId());
							jsonattributearray1.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
							jsonattributearray1.put("Values",jsonarray1);		
							jsonattributearray.put(jsonattributearray1);
						}
						else{
									jsonForarrayvalues = new JSONObject();
									// Reads only the first entry, so this path requires at least
									// one entry; an empty list throws IndexOutOfBoundsException
									// out of the method.
									jsonForarrayvalues.put("Value",String.valueOf(fuellist.get(0).getReviewed().booleanValue()));
									jsonarray1 = new JSONArray();
									jsonarray1.put(jsonForarrayvalues);
						
									jsonattributearray1 = new JSONObject();
									jsonattributearray1.put("Name",String.valueOf(Facilitylist.get(i).getEmail()));
									jsonattributearray1.put("Category",Facilitylist.get(i).getParentId());
									jsonattributearray1.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
									jsonattributearray1.put("Values",jsonarray1);		
									jsonattributearray.put(jsonattributearray1);
						}
			}
		}
		// Without any attribute, the envelope, site id and token are all omitted and the caller
		// receives an empty object.
		if(jsonattributearray.length() > 0)
		{
			jsonRequestparam.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
			jsonRequestparam.put("Attributes",jsonattributearray);
			jsonRequestparam.put("SiteId",SiteId);
			jsonRequestparam.put("UserId", "");
			jsonRequestparam.put("UserName", "");
			jsonRequestparam.put("RequestType","0");
			jsonObjFullRequest.put("RequestParam", jsonRequestparam);
			jsonObjFullRequest.put("Token", AppState.getSiteDetails().getToken());
		}
		return jsonObjFullRequest;
	}
	
	/**
	 * Emits one "Fuel Product" attribute for each position where the flag differs between the two
	 * lists. Items are matched by index, so fuelList must be at least as long as fuellistupdated
	 * and hold the same items in the same order. The attribute name is taken from the updated
	 * item's text.
	 */
	public static  JSONObject ProductRequest(ArrayList<TextFlag>fuelList, ArrayList<TextFlag>fuellistupdated, String Token, String SiteId) throws JSONException{
		
		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonRequestparam = new JSONObject();
		JSONObject jsonattributearray1;
		JSONArray jsonarray1 = new JSONArray(); 
		JSONArray jsonattributearray = new JSONArray();
		JSONObject jsonForarrayvalues; 
		boolean diff = false;
	
		for(int i=0;i<fuellistupdated.size();i++){
			// For example, flags [true,false] before and [true,true] after give one attribute, for
			// the second item, with Value "true".
			if(fuelList.get(i).isFlagged() != fuellistupdated.get(i).isFlagged()) {
				diff = true;
				jsonForarrayvalues = new JSONObject();
				jsonattributearray1 = new JSONObject();
				jsonForarrayvalues = new JSONObject();
				jsonForarrayvalues.put("Value",String.valueOf(fuellistupdated.get(i).isFlagged()));
				jsonarray1 = new JSONArray();
				jsonarray1.put(jsonForarrayvalues);
				jsonattributearray1.put("Name",String.valueOf(fuellistupdated.get(i).getText()));
				jsonattributearray1.put("Category", "Fuel Product");
				jsonattributearray1.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
				jsonattributearray1.put("Values",jsonarray1);	
				
				jsonattributearray.put(jsonattributearray1);
			}
		}
		if(diff) 
		{
			jsonRequestparam.put("Attributes",jsonattributearray);
		}
		// jsonarray1 holds the Values of the last differing item and is the initial empty array
		// when none differ, so this is non-empty exactly when diff is true. With no changes the
		// result is an empty JSONObject.
		if(jsonarray1.length() > 0)
		{
			jsonRequestparam.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
			jsonRequestparam.put("SiteId", SiteId);
			jsonRequestparam.put("RequestType","0");
			jsonRequestparam.put("UserId", "");
			jsonRequestparam.put("UserName", "");
			jsonObjFullRequest.put("RequestParam", jsonRequestparam);
			jsonObjFullRequest.put("Token", AppState.getSiteDetails().getToken());
		}
		return jsonObjFullRequest;
	}

	/**
	 * Builds a RequestType "1" update of a competitor's coordinates against the values stored on
	 * the route. Unlike LocationRequest, the envelope is always filled, so an unchanged position
	 * still yields a request with an empty Attributes array.
	 */
	public static  JSONObject LatLongRequest(RouteTrack currentRoute , double latitude , double longitude) throws JSONException{

		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonRequestParam = new JSONObject();
		JSONArray jsonarray1 = new JSONArray();
		JSONObject jsonAttributeObj1;
		JSONObject jsonObj=new JSONObject();

		// Exact double comparison. Latitude is marked Selected false and longitude Selected true,
		// matching the flags FullSiteRequest uses for the same attributes.
		if((currentRoute.getLatitude()!=latitude)){
			jsonAttributeObj1 =new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", false);
			jsonObj.put("Value",latitude);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Latitude_No");
			jsonAttributeObj1.put("Category","Coordinate");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);		
		}

		if((currentRoute.getLongitude() != longitude)){
			jsonAttributeObj1 =new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",longitude);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Longitude_No");
			jsonAttributeObj1.put("Category","Coordinate");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);		
		}

		jsonRequestParam.put("Attributes",jsonarray1);
		// The site id comes from the route's label2 field and the competitor id from its title;
		// the same mapping is used by the other route-based builders.
		jsonRequestParam.put("SiteId",currentRoute.label2);
		jsonRequestParam.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
		jsonRequestParam.put("CompetitorId",currentRoute.getTitle()); 
		jsonRequestParam.put("RequestType","1");
		jsonRequestParam.put("UserId", "");
		jsonRequestParam.put("UserName", "");
		jsonObjFullRequest.put("RequestParam", jsonRequestParam);
		jsonObjFullRequest.put("Token", AppState.getSiteDetails().getToken());

		return jsonObjFullRequest;
	}


	/**
	 * Compares the five commercial config values of two routes and lists only those that differ,
	 * each with Selected true and the new route's value. Identifiers come from old_route.
	 * Attributes is always present, even when empty, so an identical pair still produces a full
	 * request.
	 */
	public static  JSONObject CommercialChangeRequest(RouteTrack old_route,RouteTrack new_route ) throws JSONException{

		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonRequestParam = new JSONObject();
		JSONArray jsonarray1 = new JSONArray();
		JSONObject jsonAttributeObj1;
		JSONObject jsonObj=new JSONObject();

		// Case-insensitive, so "Highway" to "HIGHWAY" is not reported. The other four checks
		// compare the .value strings of their config objects in the same way.
		if(old_route.getConfig().roadType.equalsIgnoreCase(new_route.getConfig().roadType) == false){
			jsonAttributeObj1 =new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",new_route.getConfig().roadType);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","ROAD_TYPE_CODE");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);
		}

		if(old_route.getConfig().visibility.value.equalsIgnoreCase(new_route.getConfig().visibility.value) == false){
			jsonAttributeObj1 =new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",new_route.getConfig().visibility.value);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Visibility_Score_No");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);
		}

		if(old_route.getConfig().accessibility.value.equalsIgnoreCase(new_route.getConfig().accessibility.value) == false){
			jsonAttributeObj1 =new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",new_route.getConfig().accessibility.value);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Accessibility_Score_No");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);
		}

		if(old_route.getConfig().trafficFlow.value.equalsIgnoreCase(new_route.getConfig().trafficFlow.value) == false){
			jsonAttributeObj1 =new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",new_route.getConfig().trafficFlow.value);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Traffic_flow_score_No");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);
		}

		if(old_route.getConfig().buyingArea.value.equalsIgnoreCase(new_route.getConfig().buyingArea.value) == false){
			jsonAttributeObj1 =new JSONObject();
			JSONArray jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",new_route.getConfig().buyingArea.value);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Buying_Area_Score_No");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);
		}

		jsonRequestParam.put("Attributes",jsonarray1);

		jsonRequestParam.put("SiteId",old_route.label2);
		jsonRequestParam.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
		jsonRequestParam.put("CompetitorId",old_route.getTitle());  
		jsonRequestParam.put("RequestType","1");
		jsonRequestParam.put("UserId", "");
		jsonRequestParam.put("UserName", "");
		jsonObjFullRequest.put("RequestParam", jsonRequestParam);
		jsonObjFullRequest.put("Token", AppState.getSiteDetails().getToken());


		return jsonObjFullRequest;
	}

	/**
	 * Builds a RequestType "2" body that lists every site attribute of the route, not only changed
	 * ones. The ten address, site, status, hours and coordinate attributes are always included.
	 * Opening and closing dates are added only when positive. The five commercial route scores are
	 * added only when the permission check passes, so a body holds between 10 and 17 attributes.
	 */
	public static  JSONObject FullSiteRequest(Context context,RouteTrack currentRoute)throws JSONException{

		// feature flag that enables the commercial route attributes
		boolean isroute = PermissionManager.getInstance(context).isAllowed(524288);
		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonRequestParam = new JSONObject();
		JSONArray jsonarray1 = new JSONArray();
		JSONObject jsonAttributeObj1;
		JSONArray jsonarray;
		JSONObject jsonObj;
		// Address

		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", false);
		jsonObj.put("Value",currentRoute.getProvider().address);
		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Site_Address");
		jsonAttributeObj1.put("Category","Address");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);

		// City name
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", false);
		jsonObj.put("Value",currentRoute.getProvider().city);
		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","City_Name");
		jsonAttributeObj1.put("Category","Address");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);

		// country code
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", false);
		jsonObj.put("Value",currentRoute.getProvider().countryCode);
		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Country_Code");
		jsonAttributeObj1.put("Category","Address");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);


		// Site Name
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", false);
		jsonObj.put("Value",currentRoute.getProvider().name);
		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Site_Name");
		jsonAttributeObj1.put("Category","Site Detail");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);


		// ORG AFFILIATION
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", true);
		// An empty affiliation code is normalized to "" so the Value key is always present.
		if(StringUtils.isEmpty(currentRoute.getProvider().affiliationCode)) {
			jsonObj.put("Value", "");
		}else{
			jsonObj.put("Value", currentRoute.getProvider().affiliationCode);
		}
		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Organisational_Affiliation_Code");
		jsonAttributeObj1.put("Category","Site Detail");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);

		//      OAT
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", true);
		jsonObj.put("Value",currentRoute.getProvider().affiliationType);
		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Organisational_Affiliation_Type_Code");
		jsonAttributeObj1.put("Category","Commercial");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);


		// SITE STATUS CODE
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", true);
		// Any negative status code is sent as an empty string; zero and above go out as the number
		// itself.
		if(currentRoute.getProvider().statusCode<0) {
			jsonObj.put("Value", "");
		}else{
			jsonObj.put("Value",currentRoute.getProvider().statusCode);
		}

		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Site_Status_Code");
		jsonAttributeObj1.put("Category","Commercial");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);
		//end site status code


		//  Trading Hours
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", true);
		// Trading hours are put as provided; SiteChangeRequest compares this field as a string.
		jsonObj.put("Value",currentRoute.getProvider().tradingHoursQty);

		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Trading_Hours_Qty");
		jsonAttributeObj1.put("Category","Commercial");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);


		// Site Closing Date
		if( currentRoute.getProvider().closingDate>0){
			jsonAttributeObj1 =new JSONObject();
			jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", false);
			jsonObj.put("Value",""+currentRoute.getProvider().closingDate);

			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Site_Closing_Date");
			jsonAttributeObj1.put("Category","Site Detail");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);
		}
		// Site opening date
		if( currentRoute.getProvider().openingDate>0){
			jsonAttributeObj1 =new JSONObject();
			jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", false);
			jsonObj.put("Value",""+currentRoute.getProvider().openingDate);

			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Site_Opening_Date");
			jsonAttributeObj1.put("Category","Site Detail");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);
		}

		// Latitude
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", false);
		// Coordinates are sent as raw doubles rather than strings.
		jsonObj.put("Value",currentRoute.getLatitude());

		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Latitude_No");
		jsonAttributeObj1.put("Category","Coordinate");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);

		// Longitude
		jsonAttributeObj1 =new JSONObject();
		jsonarray = new JSONArray();
		jsonObj =new JSONObject();
		jsonObj.put("Selected", true);
		jsonObj.put("Value",currentRoute.getLongitude());

		jsonarray.put(jsonObj);

		jsonAttributeObj1.put("Name","Longitude_No");
		jsonAttributeObj1.put("Category","Coordinate");
		jsonAttributeObj1.put("Values",jsonarray);
		jsonarray1.put(jsonAttributeObj1);



		// The route attributes are appended after the coordinates, so they always come last in the
		// array and in the same order as in CommercialChangeRequest.
		if(isroute) {

			// ROAD_TYPE_CODE
			jsonAttributeObj1 =new JSONObject();
			jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",currentRoute.getConfig().roadType);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","ROAD_TYPE_CODE");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);

			// Visibility_Score_No
			jsonAttributeObj1 =new JSONObject();
			jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",currentRoute.getConfig().visibility.value);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Visibility_Score_No");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);

			// Accessibility_Score_No
			jsonAttributeObj1 =new JSONObject();
			jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",currentRoute.getConfig().accessibility.value);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Accessibility_Score_No");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);

			// Traffic_flow_score_No
			jsonAttributeObj1 =new JSONObject();
			jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",currentRoute.getConfig().trafficFlow.value);

			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Traffic_flow_score_No");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);

			// Buying_Area_Score_No
			jsonAttributeObj1 =new JSONObject();
			jsonarray = new JSONArray();
			jsonObj =new JSONObject();
			jsonObj.put("Selected", true);
			jsonObj.put("Value",currentRoute.getConfig().buyingArea.value);
			jsonarray.put(jsonObj);

			jsonAttributeObj1.put("Name","Buying_Area_Score_No");
			jsonAttributeObj1.put("Category","Commercial");
			jsonAttributeObj1.put("Values",jsonarray);
			jsonarray1.put(jsonAttributeObj1);
		}

		jsonRequestParam.put("Attributes",jsonarray1);
		jsonRequestParam.put("SiteId",currentRoute.label2);
		jsonRequestParam.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
		jsonRequestParam.put("CompetitorId",currentRoute.getTitle());
		jsonRequestParam.put("RequestType","2");
		jsonRequestParam.put("UserId", "");
		jsonRequestParam.put("UserName", "");
		jsonObjFullRequest.put("RequestParam", jsonRequestParam);
		jsonObjFullRequest.put("Token", AppState.getSiteDetails().getToken());
		return jsonObjFullRequest;
	}
	
	/**
	 * Lists the provider fields that differ between two routes as a RequestType "1" update keyed
	 * by old_route's site and competitor ids. Most comparisons run inside their own try block that
	 * discards any exception, so a failing field is simply left out while the others are still
	 * sent. The array is always included, even when empty.
	 */
	public static JSONObject  SiteChangeRequest(RouteTrack old_route,RouteTrack new_route)throws JSONException{
		
		JSONObject jsonObjFullRequest = new JSONObject();
		JSONObject jsonRequestParam = new JSONObject();
		JSONArray jsonarray1 = new JSONArray();
		JSONObject jsonAttributeObj1;
		JSONArray jsonarray;
		JSONObject jsonObj;		
       // Address
		try{
		// equalsIgnoreCase on a null old address throws; the empty catch then drops only this
		// attribute. Since the append is the last step, a failure never leaves a half-built entry
		// in the array.
		if(old_route.getProvider().address.equalsIgnoreCase(new_route.getProvider().address) == false){
				
  			    jsonAttributeObj1 =new JSONObject();
				jsonarray = new JSONArray();
				jsonObj =new JSONObject();
				jsonObj.put("Selected", false);
				jsonObj.put("Value",new_route.getProvider().address);
				jsonarray.put(jsonObj);
				
				jsonAttributeObj1.put("Name","Site_Address");
				jsonAttributeObj1.put("Category","Address");
				jsonAttributeObj1.put("Values",jsonarray);
				jsonarray1.put(jsonAttributeObj1);
			  }			
		}catch(Exception e){
		}
		
		// City name
		try{
			if(old_route.getProvider().city.equalsIgnoreCase(new_route.getProvider().city) == false ){
				
				jsonAttributeObj1 =new JSONObject();
				jsonarray = new JSONArray();
				jsonObj =new JSONObject();
				jsonObj.put("Selected", false);
				jsonObj.put("Value",new_route.getProvider().city);
				jsonarray.put(jsonObj);
				
				jsonAttributeObj1.put("Name","City_Name");
				jsonAttributeObj1.put("Category","Address");
				jsonAttributeObj1.put("Values",jsonarray);
				jsonarray1.put(jsonAttributeObj1);
				
							}
			
			
		}catch(Exception e){
			
		}
		try {
		// ORG AFFILIATION
		if(old_route.getProvider().affiliationCode.equalsIgnoreCase(new_route.getProvider().affiliationCode) == false){
			
							jsonAttributeObj1 =new JSONObject();
							jsonarray = new JSONArray();
							jsonObj =new JSONObject();
							jsonObj.put("Selected", true);
							jsonObj.put("Value",new_route.getProvider().affiliationCode);
							jsonarray.put(jsonObj);
							
							jsonAttributeObj1.put("Name","Organisational_Affiliation_Code");
							jsonAttributeObj1.put("Category","Site Detail");
							jsonAttributeObj1.put("Values",jsonarray);
							jsonarray1.put(jsonAttributeObj1);
			}
		}catch(Exception e){
			
		}
		//      Organisational_Affiliation_Type_Code	

		if(old_route.getProvider().affiliationType.equalsIgnoreCase(new_route.getProvider().affiliationType) == false ){
			
							jsonAttributeObj1 =new JSONObject();
							jsonarray = new JSONArray();
							jsonObj =new JSONObject();
							jsonObj.put("Selected", true);
							
							jsonObj.put("Value",new_route.getProvider().affiliationType);
							jsonarray.put(jsonObj);
							
							jsonAttributeObj1.put("Name","Organisational_Affiliation_Type_Code");
							jsonAttributeObj1.put("Category","Commercial");
							jsonAttributeObj1.put("Values",jsonarray);
							jsonarray1.put(jsonAttributeObj1);
			}
		
		
		// SITE STATUS CODE 
		try {

		// Status codes are compared as numbers; a new value of exactly -1 is sent as an empty
		// string, while other negatives are sent as is.
		if(old_route.getProvider().statusCode != new_route.getProvider().statusCode){
		
							jsonAttributeObj1 =new JSONObject();
							jsonarray = new JSONArray();
							jsonObj =new JSONObject();
							jsonObj.put("Selected", true);
							
							if(new_route.getProvider().statusCode == -1) {
								jsonObj.put("Value", "");
							}else{
							jsonObj.put("Value",new_route.getProvider().statusCode);
							}
							
							jsonarray.put(jsonObj);
							
							jsonAttributeObj1.put("Name","Site_Status_Code");
							jsonAttributeObj1.put("Category","Commercial");
							jsonAttributeObj1.put("Values",jsonarray);
							jsonarray1.put(jsonAttributeObj1);
			}
		}catch(Exception e){
			
		}
		
		// Trading Hours
		
		try{
		// Case-insensitive string compare, so "24" to "24" never changes, while a null old value
		// skips the attribute through the catch.
		if(old_route.getProvider().tradingHoursQty.equalsIgnoreCase(new_route.getProvider().tradingHoursQty) == false ){


							jsonAttributeObj1 =new JSONObject();
							jsonarray = new JSONArray();
							jsonObj =new JSONObject();
							jsonObj.put("Selected", true);
							jsonObj.put("Value",new_route.getProvider().tradingHoursQty);
							jsonarray.put(jsonObj);
							
							jsonAttributeObj1.put("Name","Trading_Hours_Qty");
							jsonAttributeObj1.put("Category","Commercial");
							jsonAttributeObj1.put("Values",jsonarray);
							jsonarray1.put(jsonAttributeObj1);
		
		}
		}catch(Exception e){
			
		}
		
				 
		// Site opening date
		
		try {
		// A changed date that is now zero or negative is sent as an empty string. For example, 5
		// changed to 0 sends Value "", and 0 changed to 7 sends "7".
		if(old_route.getProvider().openingDate != new_route.getProvider().openingDate){
		

							jsonAttributeObj1 =new JSONObject();
							jsonarray = new JSONArray();
							jsonObj =new JSONObject();
							jsonObj.put("Selected", false);
							String temp="";
							if( new_route.getProvider().openingDate>0)
								temp=""+new_route.getProvider().openingDate;
							jsonObj.put("Value",temp);
							jsonarray.put(jsonObj);
							
							jsonAttributeObj1.put("Name","Site_Opening_Date");
							jsonAttributeObj1.put("Category","Site Detail");
							jsonAttributeObj1.put("Values",jsonarray);
							jsonarray1.put(jsonAttributeObj1);
		
	      }
		}catch(Exception e){
			
		}
		// Site Closing Date
		try{
			// Mirrors the opening-date rule for the closing date.
			if( old_route.getProvider().closingDate != new_route.getProvider().closingDate){
			

								jsonAttributeObj1 =new JSONObject();
								jsonarray = new JSONArray();
								jsonObj =new JSONObject();
								jsonObj.put("Selected", false);
								String temp="";
								if( new_route.getProvider().closingDate>0)
									temp=""+new_route.getProvider().closingDate;
								jsonObj.put("Value", temp);
								jsonarray.put(jsonObj);
								
								jsonAttributeObj1.put("Name","Site_Closing_Date");
								jsonAttributeObj1.put("Category","Site Detail");
								jsonAttributeObj1.put("Values",jsonarray);
								jsonarray1.put(jsonAttributeObj1);
			
		     }
		}catch(Exception e){
			
		}

		// Fields are written after all the guarded blocks, so the envelope is filled even if every
		// comparison failed and the array is empty.
		jsonRequestParam.put("Attributes",jsonarray1);
		jsonRequestParam.put("LastChangedDate", StringUtils.getCurrentDateTime(false));
		jsonRequestParam.put("SiteId",old_route.label2);
		jsonRequestParam.put("CompetitorId",old_route.getTitle());
		jsonRequestParam.put("RequestType","1");
		jsonRequestParam.put("UserId", "");
		jsonRequestParam.put("UserName", "");
		jsonObjFullRequest.put("RequestParam", jsonRequestParam);
		jsonObjFullRequest.put("Token", AppState.getSiteDetails().getToken());
		
		return jsonObjFullRequest;
	}
}
