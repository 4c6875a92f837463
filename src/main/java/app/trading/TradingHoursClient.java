/*
 * Fetches a site's trading hours as JSON, either by POSTing a token request to the base API or,
 * while AppState.isPaused, by a plain fetch from a fixed cloud path, and turns the reply into a
 * Trip. parseResponse first rejects error replies, then maps each entry of "Days" to a Stop
 * holding its opening-hour slots as Address objects. Each day's pending change requests become
 * ChangeRequest notes, and these are also handed to the caller's ChangeRequestGroup. The two fetch
 * methods differ in endpoint and in whether the parsed notes are marked locked.
 */
package app.trading;

import android.content.Context;

import app.config.PreferenceStore;
import app.config.RemoteConfigFetcher;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.config3.AppConfig;
import app.changerequest.ChangeRequest;
import app.changerequest.ChangeRequestGroup;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Logger2;
import app.core.StringUtils;
import app.model2.Address;
import app.model2.Stop;
import app.model2.Trip;
import app.model2.TripDraft;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.HeaderList;

import errors.ApiException;

public class TradingHoursClient {


    /**
     * Performs the JSON POST in both fetch methods and returns the response body as a string.
     */
    private HeaderList helper;
    public static final ArrayList allItems = new ArrayList();


    public TradingHoursClient() {
        helper = new HeaderList();
    }

    /**
     * Takes the text between the first "(" and the next ")" and drops anything from a "+" or "-"
     * on, so the offset is ignored rather than applied: "/Date(1500000000000+0200)/" gives
     * 1500000000000. Empty input or any parse failure returns the default below; a leading minus
     * leaves an empty first part, so it also ends in the default.
     */
    public static long parseJsonDate(String date){

        long time = 978307200000l; /* Mon, 01 Jan 2001 00:00:00 GMT */



        if(!StringUtils.isEmpty(date) )
        {
            try
            {
                String[] datefirststep = date.split("[(]");
                String[] datesecondstep = datefirststep[1].split("[)]");

                if(datesecondstep[0].contains("+"))
                {
                    String[] datethirdstep = datesecondstep[0].split("[+]");
                    time = Long.valueOf(datethirdstep[0]);
                }
                else if(datesecondstep[0].contains("-"))
                {
                    String[] datethirdstep = datesecondstep[0].split("[-]");
                    time = Long.valueOf(datethirdstep[0]);
                }
                else
                {
                    time = Long.valueOf(datesecondstep[0]);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return time;
    }


    /**
     * Renders the array under key from as "HH:MM - HH:MM" rows joined by newlines with no trailing
     * newline, e.g. one slot 08/00/17/30 gives "08:00 - 17:30". The key must hold an array, or
     * length() throws NullPointerException. Values are copied as strings without padding.
     */
    private static String formatOpeningHours(JSONObject obj,String from) {
        JSONArray openingHours = obj.optJSONArray(from);
        int childCount = openingHours.length();

        String result = "";
        String openFromHours = "";
        String openFromMinutes = "";
        String openToHours = "";
        String openToMinutes = "";
        for (int j = 0; j < childCount; j++) {
            JSONObject openingHoursObj = null;
            try {
                openingHoursObj = openingHours.getJSONObject(j);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The four parts are declared outside the loop, so a non-object element repeats the
            // previous row's values, or " : - : " for the first row.
            if (openingHoursObj != null) {
                openFromHours = openingHoursObj.optString("Opening_From_Hours", "");
                openFromMinutes = openingHoursObj.optString("Opening_From_Minutes", "");
                openToHours = openingHoursObj.optString("Opening_To_Hours", "");
                openToMinutes = openingHoursObj.optString("Opening_To_Minutes", "");
            }
            String openHoursRow = openFromHours + ":" + openFromMinutes + " - " + openToHours + ":" + openToMinutes ;

            result += openHoursRow;

            if (j < (childCount - 1)) {
                result += "\n";
            }
        }

        return result;
    }

    /**
     * getBoolean throws JSONException when "HasError" is absent; when it is false the method just
     * returns.
     */
    public static void throwIfHasError(JSONObject object) throws JSONException, ApiException
    {
        if(object.getBoolean("HasError"))
        {

            try
            {
                JSONArray faults = object.getJSONArray("Faults");
                JSONObject faultObj = faults.getJSONObject(0);
                int errorCode = faultObj.getInt("Code");
                // ApiException is not a JSONException, so it passes straight through the catch
                // below.
                throw new ApiException(errorCode);

            }
            catch (JSONException e)
            {
                // "Faults" may also come as a single object instead of an array
                JSONObject faultObj = object.getJSONObject("Faults");
                int errorCode = faultObj.getInt("Code");
                throw new ApiException(errorCode);
            }




        }
    }

    /**
     * Builds the Trip from "ResponseValue": SiteId becomes the name, LastChangedDate the start
     * time, and each "Days" entry one Stop. Error replies are thrown by throwIfHasError before
     * anything is read. Change requests from all days are collected into one list in day order.
     */
    public static Trip parseResponse(Context context, ChangeRequestGroup lockedGroup, String respString)
            throws JSONException, ApiException {
        Trip trip = new Trip();
        List<Stop> steps = new ArrayList<Stop>();
        ArrayList<ChangeRequest> notes = new ArrayList<ChangeRequest>();
        JSONObject jsonObj = new JSONObject(respString);

        throwIfHasError(jsonObj);

        JSONObject obj = jsonObj.optJSONObject("ResponseValue");
        JSONArray steps_api = obj.optJSONArray("Days");
        trip.setName(obj.optString("SiteId", ""));
        try {
            long millis = (parseJsonDate(obj.optString("LastChangedDate")));
            trip.setStartedAt(millis);
        }
        catch (Exception e)
        {
            //Default date
            long millis = (978307200000l);
            trip.setStartedAt(millis);
            e.printStackTrace();
        }

        int childCount = steps_api.length();

        for (int i = 0; i < childCount; i++) {


            Stop step = new Stop();
            Address address = null;
            JSONObject obj2 = steps_api.optJSONObject(i);

            // DayName is read as a number and used 1-based, since step.getId()-1 indexes
            // AppState.weekDays for the change request title; optInt yields 0 when it is missing.
            step.setId(obj2.optInt("DayName"));

            // One failure here stops the remaining change requests of this day only; those already
            // added stay in notes, and the day's opening hours are still parsed.
            try
            {


                if(!obj2.isNull("ChangeRequests"))
                {
                    JSONArray chnageArray = obj2.getJSONArray("ChangeRequests");
                    // ChangeRequests
                    for(int z = 0; z < chnageArray.length(); z++)
                    {
                        ChangeRequest changeRequest;
                        JSONObject chobj = chnageArray.getJSONObject(z);

                        // parseJsonDate strips any offset and falls back to its default, so this
                        // value is always usable; it becomes the end time and the formatted
                        // display date.
                        long ChangeRequestDate       = (parseJsonDate     (chobj.optString("ChangeRequestDate", "")    ));

                        int Status                   = (chobj.optInt      ("Status", -1)                                );
                        String formattedDate         = (StringUtils.formatDate (context,ChangeRequestDate              ));
                        String parsedChangeReqDate   = (AppUtils.parseJsonDate (chobj.optString("LastStatusChangedDate" , ""), true) );
                        String ChangeRequestId       = (chobj.optString   ("ChangeRequestId","")                       );
                        String ChangeRequestUserId   = (chobj.optString   ("ChangeRequestUserId","")                   );
                        String ChangeRequestUserName = (chobj.optString   ("ChangeRequestUserName","")                 );
                        String OpeningHoursNewValue  = (formatOpeningHours(chobj,"NewValue")                           );
                        String OpeningHoursOldValue  = (formatOpeningHours(chobj,"OldValue")                           );

                        String overlaydate = (String) AppState.weekDays.get(step.getId()-1);
                        String   fromStringdate =  chobj.optString("ChangeRequestDate","");
                        String dateinmilliseconds ;
                        try {
                            // strip the "/Date(" prefix and ")/" suffix
                            dateinmilliseconds = fromStringdate.substring(6,fromStringdate.length()-2);
                        } catch (Exception e) {
                            dateinmilliseconds = "-1";
                        }


                        // With the "-1" fallback this is the instant one millisecond before the
                        // epoch.
                        Date Applicabledate = new Date(Long.parseLong(dateinmilliseconds));

                        String formattedStatusChangedDate  = (AppUtils.parseJsonDate (chobj.optString("LastStatusChangedDate" , ""), true) );

                        changeRequest = new ChangeRequest( formattedDate , parsedChangeReqDate, ChangeRequestId,
                                Status,  ChangeRequestUserId,  ChangeRequestUserName,
                                OpeningHoursNewValue, OpeningHoursOldValue,formattedStatusChangedDate);
                        try
                        {
                            // Every change request gets the same localized text; any lookup
                            // failure leaves it empty.
                            changeRequest.setStatusText((LocalizationUtils.getOthersString(context, ConfigKeys.smdOpeningHours)));
                        }
                        catch (Exception ex)
                        {
                            changeRequest.setStatusText("");
                        }

                        changeRequest.setTitle(overlaydate);

                        // Start and end both come from ChangeRequestDate: without an offset they
                        // are equal, and they differ only when the raw string could not be cut.
                        changeRequest.setStartTime(Applicabledate.getTime());
                        changeRequest.setEndTime(ChangeRequestDate);
                        notes.add(changeRequest);




                    }
                }



            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }



            // A missing or non-array "OpeningHours" leaves an empty array, so the day gets no
            // slots instead of failing.
            JSONArray OpeningHoursArray = new JSONArray();
            if(obj2.optJSONArray("OpeningHours")!=null)
            {
                OpeningHoursArray = obj2.getJSONArray("OpeningHours");
            }

            int tot_childCount = OpeningHoursArray.length();

            for (int k = 0; k < tot_childCount; k++) {
                JSONObject openingHoursObj = OpeningHoursArray.optJSONObject(k);

                // Address fields carry one slot's times: street is the opening hour, city the
                // opening minute, region the closing hour, postal code the closing minute. A
                // missing value, the string "null" or "--" becomes "00", as does every field when
                // the element is not an object (the getter then throws).
                address = new Address();
                try {
                    address.setStreet(openingHoursObj.optString("Opening_From_Hours", "null"));
                    if (address.getStreet().equals("null")) {
                        address.setStreet("00");
                    } else if (address.getStreet().equals("--")) {
                        address.setStreet("00");
                    }
                } catch (Exception e) {
                    address.setStreet("00");
                }
                try {
                    address.setCity(openingHoursObj.optString("Opening_From_Minutes", "null"));
                    if (address.getCity().equals("null")) {
                        address.setCity("00");
                    } else if (address.getCity().equals("--")) {
                        address.setCity("00");
                    }
                } catch (Exception e) {
                    address.setCity("00");
                }
                try {
                    address.setRegion(openingHoursObj.optString("Opening_To_Hours", "null"));
                    if (address.getRegion().equals("null")) {
                        address.setRegion("00");
                    } else if (address.getRegion().equals("--")) {
                        address.setRegion("00");
                    }
                } catch (Exception e) {
                    address.setRegion("00");
                }
                try {
                    address.setPostalCode(openingHoursObj.optString("Opening_To_Minutes", "null"));
                    if (address.getPostalCode().equals("null")) {
                        address.setPostalCode("00");
                    } else if (address.getPostalCode().equals("--")) {
                        address.setPostalCode("00");
                    }
                } catch (Exception e) {
                    address.setPostalCode("00");
                }

                step.addAddress(address);

            }

            steps.add(step);

        }

        trip.setSteps(steps);

        try
        {
            // With no change requests neither the group nor the trip notes are touched.
            // setChangeRequests runs first, so if it throws, the trip's notes are not set either.
            if(notes.size() > 0)
            {
                lockedGroup.setChangeRequests(notes.toArray(new ChangeRequest[notes.size()]));
                trip.setNotes(notes);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }



        return trip;
    }


    /**
     * Sends Token from the site details and RequestParam, which is routeToken or "" for null, to
     * GetShellShopTradingHours, then marks every parsed change request locked.
     */
    public Trip fetchTradingHours(Context context, ChangeRequestGroup lockedGroup, String routeToken)
            throws IOException, JSONException, ApiException {
        TripDraft tripDraft = new TripDraft();
        StringBuffer urlBuffer = new StringBuffer();
        JSONObject request = new JSONObject();
        String respString;

        // URL is the base API URL, the endpoint name, "?" and the API key parameter.
        urlBuffer.append(PreferenceStore.getInstance().getBaseApiUrl() + "/GetShellShopTradingHours?" + PreferenceStore.getInstance().getApiKeyParam());

        request.put("Token",  AppState.getSiteDetails().getToken());

        if(routeToken == null  )
        {
            request.put("RequestParam", "");
        }
        else
        {
            request.put("RequestParam", routeToken);
        }




        // While paused the request object and routeToken are not sent; the fixed shop path on the
        // environment's cloud URL is fetched instead.
        if(AppState.isPaused)
        {
            respString = RemoteConfigFetcher.fetchText(AppConfig.protocol+PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.shellShopTradingHoursPath);
        }
        else
        {
            respString = helper.post(urlBuffer.toString(), JSONObjectInstrumentation.toString(request), "application/json", context);
        }

        Logger2.d("TRADING_RES", respString);

        Trip trip = parseResponse(context, lockedGroup, respString);

        ArrayList<ChangeRequest> notes = (ArrayList<ChangeRequest>) trip.getNotes();

        // The same ChangeRequest objects were given to lockedGroup, so the group sees the locked
        // flag too.
        for(ChangeRequest req : notes)
        {
            req.setLocked(true);
        }

        return trip;
    }


    /**
     * Same flow as fetchTradingHours but against GetShellSiteTradingHours and the site path, and
     * the change requests are left unlocked.
     */
    public Trip fetchSiteTradingHours(Context context, ChangeRequestGroup lockedGroup, String routeToken)
            throws IOException, JSONException, ApiException {

        Trip trip = new Trip();
        StringBuffer urlBuffer = new StringBuffer();
        JSONObject request = new JSONObject();
        String respString;

        urlBuffer.append(PreferenceStore.getInstance().getBaseApiUrl() + "/GetShellSiteTradingHours?" + PreferenceStore.getInstance().getApiKeyParam());

        request.put("Token", AppState.getSiteDetails().getToken());

        if(routeToken == null  )
        {
            request.put("RequestParam", "");
        }
        else
        {
            request.put("RequestParam", routeToken);
        }



        if(AppState.isPaused) {
            respString = RemoteConfigFetcher.fetchText(AppConfig.protocol+PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.shellTradingHoursPath);
        }else {
            respString = helper.post(urlBuffer.toString(), JSONObjectInstrumentation.toString(request), "application/json", context);
        }

        Logger2.d("TRADING_RES", respString);

        trip = parseResponse(context, lockedGroup, respString);

        return trip;
    }



}
