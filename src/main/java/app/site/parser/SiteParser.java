/*
 * Static helpers that turn JSON responses into site and product records. parseSiteList reads full
 * site entries into ChangeRequestGroup objects. It attaches competitor sites and a permission bit
 * mask, and rebuilds the shared AppState.valueEntries list with one entry per site. parseSites
 * reads lighter entries whose Products become TankRecord tags through parseProducts. Fields are
 * read with opt methods, so missing keys give defaults, and a few string fields also turn a JSON
 * null into a default.
 */
package app.site.parser;

import android.content.Context;

import app.changerequest.ChangeRequestGroup;
import app.core.AppState;
import app.core.DateUtils;
import app.model.ValueEntry;
import app.model2.Record;
import app.sales.SalesDataParser;
import app.stock.model.TankRecord;
import app.track.RouteTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public abstract class SiteParser {

    // Combines the enabled site permissions into a bit mask.
    private static int parsePermissions(JSONObject response) throws JSONException {
        // Each known name below adds its own bit only when present and true; absent or false names
        // leave it clear. With only CanMaintainSiteDetailsForSite and CanViewPumpPricesForSite
        // enabled, the result is 2 | 0x80 = 0x82, or 130.
        int scope = 0;

        JSONArray data = response.getJSONArray("SitePermissionList");

        // A later entry with the same name overwrites an earlier one; an entry without
        // PermissionName is stored under the empty string and matches no check below.
        HashMap<String, Boolean> permissions = new LinkedHashMap<String, Boolean>();

        for(int i = 0 ; i < data.length() ; i++) {
            // A missing or non-boolean Enabled throws JSONException, which leaves this method and
            // stops parseSiteList.
            boolean enabled = data.optJSONObject(i).getBoolean("Enabled");

            permissions.put(data.optJSONObject(i).optString("PermissionName",""), new Boolean(enabled));
        }

        Boolean canMaintainSiteDetailsForSite = permissions.get("CanMaintainSiteDetailsForSite");
        if (canMaintainSiteDetailsForSite != null && canMaintainSiteDetailsForSite) {
            scope |= 2;
        } else {
            canMaintainSiteDetailsForSite = new Boolean(false);
        }

        Boolean canReceiveCommunicationForSite = permissions.get("CanReceiveCommunicationMessagesForSite");
        if (canReceiveCommunicationForSite != null && canReceiveCommunicationForSite) {
            scope |= 4;
        } else {
            canReceiveCommunicationForSite = new Boolean(false);
        }

        Boolean canReceivePushNotificationForNSIPPrices = permissions.get("CanReceivePushNotificationforNSIPForSite");
        if (canReceivePushNotificationForNSIPPrices != null &&canReceivePushNotificationForNSIPPrices) {
            scope |= 0x1000;
        }

        Boolean canReceivePushNotificationForNewDeliveries = permissions.get("CanReceivePushNotificationForNewDeliveriesForSite");
        if (canReceivePushNotificationForNewDeliveries != null && canReceivePushNotificationForNewDeliveries) {
            scope |= 0x200000;
        }

        Boolean canReceivePushNotificationForRsop = permissions.get("CanReceivePushNotificationforRSOPForSite");
        if (canReceivePushNotificationForRsop != null && canReceivePushNotificationForRsop) {
            scope |= 0x800;
        }

        Boolean canViewRsopForSite = permissions.get("CanViewRSOPricesForSite");
        if (canViewRsopForSite != null && canViewRsopForSite) {
            scope |= 8;
        } else {
            canViewRsopForSite = new Boolean(false);
        }

        Boolean canReportCompetitorForSite = permissions.get("CanReportCompetitorPricesForSite");
        if (canReportCompetitorForSite != null && canReportCompetitorForSite) {
            scope |= 0x100;
        } else {
            canReportCompetitorForSite = new Boolean(false);
        }

        Boolean canViewCompetitorPricesForSite = permissions.get("CanViewCompetitorPricesForSite");
        if (canViewCompetitorPricesForSite != null && canViewCompetitorPricesForSite) {
            scope |= 0x20;
        } else {
            canViewCompetitorPricesForSite = new Boolean(false);
        }

        Boolean canReportPumpPricesForSite = permissions.get("CanReportPumpPricesForSite");
        if (canReportPumpPricesForSite != null && canReportPumpPricesForSite) {
            scope |= 0x400;
        } else {
            canReportPumpPricesForSite = new Boolean(false);
        }

        Boolean canViewPumpPricesForSite = permissions.get("CanViewPumpPricesForSite");
        if (canViewPumpPricesForSite != null && canViewPumpPricesForSite) {
            scope |= 0x80;
        } else {
            canViewPumpPricesForSite = new Boolean(false);
        }

        Boolean canViewPumpVolumesForSite = permissions.get("CanViewPumpVolumesForSite");
        if (canViewPumpVolumesForSite != null && canViewPumpVolumesForSite) {
            scope |= 0x40;
        } else {
            canViewPumpVolumesForSite = new Boolean(false);
        }

        Boolean canReportPumpVolumesForSite = permissions.get("CanReportPumpVolumesForSite");
        if (canReportPumpVolumesForSite != null && canReportPumpVolumesForSite) {
            scope |= 0x200;
        } else {
            canReportPumpVolumesForSite = new Boolean(false);
        }

        Boolean canViewNSIPricesForSite = permissions.get("CanViewNSIPricesForSite");
        if (canViewNSIPricesForSite != null && canViewNSIPricesForSite) {
            scope |= 0x10;
        }

        Boolean canViewPelraRioForSite = permissions.get("CanViewPelraRioForSite");
        if (canViewPelraRioForSite != null && canViewPelraRioForSite) {
            scope |= 0x2000;
        }

        Boolean canReportPelraRioForSite = permissions.get("CanReportPelraRioForSite");
        if (canReportPelraRioForSite != null && canReportPelraRioForSite) {
            scope |= 0x4000;
        }

        Boolean canViewWelleRelForSite = permissions.get("CanViewWelleRelForSite");
        if (canViewWelleRelForSite != null && canViewWelleRelForSite) {
            scope |= 0x8000;
        }

        Boolean canReportWelleRelForSite = permissions.get("CanReportWelleRelForSite");
        if (canReportWelleRelForSite != null && canReportWelleRelForSite) {
            scope |= 0x10000;
        }

        // 0x20000 is the diagnostic tool bit the home screen and the diagnostic screens test.
        Boolean canViewDiagnosticsForSite = permissions.get("CanViewDiagnosticsForSite");
        if (canViewDiagnosticsForSite != null && canViewDiagnosticsForSite) {
            scope |= 0x20000;
        }

        Boolean canMaintainCompetitorMasterDataForSite = permissions.get("CanMaintainCompetitorMasterDataForSite");
        if (canMaintainCompetitorMasterDataForSite != null && canMaintainCompetitorMasterDataForSite) {
            scope |= 0x40000;
        }

        Boolean canMaintainCompetitorRankingForSite = permissions.get("CanMaintainCompetitorRankingForSite");
        if (canMaintainCompetitorRankingForSite != null && canMaintainCompetitorRankingForSite) {
            scope |= 0x80000;
        }

        Boolean canViewCustomerFeedbackForSite = permissions.get("CanViewCustomerFeedbackForSite");
        if (canViewCustomerFeedbackForSite != null && canViewCustomerFeedbackForSite) {
            scope |= 0x100000;
        }

        // The 21 bits tested are distinct and the value 1 is never set, so each permission can be
        // tested on its own and the mask is always even.
        return scope;
    }

    /**
     * Builds one TankRecord per array element, in array order, each tagged with the given siteId.
     */
    public static ArrayList parseProducts(Context context, JSONArray products, String siteId) {
        ArrayList<TankRecord> tanks = new ArrayList<TankRecord>();

        try{
            // A null products array yields an empty list.
            for (int j = 0; products != null && j < products.length(); j++) {
                TankRecord tank = new TankRecord();
                tank.siteId = siteId;

                try {
                    tank.productName = products.getJSONObject(j).optString("Key", "").toString();
                    // optString can give back a JSON null as the text "null", so that text becomes
                    // the empty string.
                    if (tank.productName.equals("null")) {
                        tank.productName = "";
                    }
                } catch (Exception e) {
                    tank.productName = "";
                }

                try{
                    tank.productCode=products.getJSONObject(j).optString("ProCode", "").toString();
                    if (tank.productCode.equals("null")) {
                        tank.productCode = "";
                    }
                } catch (Exception e) {
                    tank.productCode = "";
                }

                try {
                    tank.siteName = products.getJSONObject(j).optString("Name", "").toString();
                    if (tank.siteName.equals("null")) {
                        tank.siteName = "";
                    }
                } catch (Exception e) {
                    tank.siteName = "";
                }

                // Unlike the names above, these reads sit outside any inner try: an element that
                // is not an object throws here, the outer catch ends the loop, and the records
                // built so far are returned. Absent numbers default to -1, SortOrder to 0 and
                // Mandatory to false.
                tank.remark = products.getJSONObject(j).optString("UnitOfMeasurement", "");
                tank.minLevel = products.getJSONObject(j).optDouble("MaxPrice",-1);
                tank.maxLevel = products.getJSONObject(j).optDouble("MinPrice", -1);
                tank.unitCount = products.getJSONObject(j).optInt("SortOrder");
                tank.locked = products.getJSONObject(j).optBoolean("Mandatory");
                tank.endTime=products.getJSONObject(j).optLong("PastDataLimit",-1);
                tank.startTime=products.getJSONObject(j).optLong("FutureDataLimit",-1);

                tanks.add(tank);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tanks;
    }

    /**
     * Builds one ChangeRequestGroup per element of the response's value array, titled by ShipTo,
     * with that element's products as tags. A missing value array throws JSONException.
     */
    public static ArrayList parseSites(Context context, JSONObject response) throws JSONException {
        JSONArray data = response.getJSONArray("value");
        // The shared permission entries are reset, and nothing in this method adds to them, so
        // they stay empty after this call.
        AppState.valueEntries = new ArrayList<>();

        ArrayList siteList = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            Record site = new ChangeRequestGroup();

            try {
                site.setTitle(data.getJSONObject(i).optString("ShipTo", "").toString());
                if (site.getTitle().equals("null")) {
                    site.setTitle("");
                }
            }catch (Exception e){
                site.setTitle("");
            }

            // optJSONArray gives null for a missing Products key, which parseProducts turns into
            // an empty tag list; each product's siteId is the title.
            site.tags = new ArrayList<>(parseProducts(context, data.getJSONObject(i).optJSONArray("Products"), site.getTitle()));
            siteList.add(site);
        }
        return siteList;
    }

    public static ArrayList parseSiteList(JSONArray data, String currentUser) throws JSONException {
        // Rebuilt with one ValueEntry per site in the same order as siteList. A JSONException from
        // any site stops the loop and leaves only the entries added so far.
        AppState.valueEntries = new ArrayList<>();

        ArrayList siteList = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            ChangeRequestGroup site = new ChangeRequestGroup();

            try {
                site.setTitle(data.getJSONObject(i).optString("ShipTo", "").toString());
                if (site.getTitle().equals("null")) {
                    site.setTitle("");
                }
            }catch (Exception e){
                site.setTitle("");
            }

            site.tags = new ArrayList<>();
            try {
                // A missing Status gives rank 0.
                site.setRank(data.getJSONObject(i).optInt("Status",0));
            }catch (Exception e){
                site.setRank(0);
            }

            try {
                // An empty or missing date is passed to DateUtils.parseDate as the empty string;
                // if parsing throws, the fixed fallback timestamp below is used.
                site.setModifiedAt(DateUtils.parseDate(data.getJSONObject(i).optString("MasterDataChangedDate", "")));
            }catch (Exception e){
                site.setModifiedAt(978307200000L);
            }
            // Missing keys give empty strings here, but these fields have no "null" check, so they
            // keep whatever text optString returns.
            site.setLabel(data.getJSONObject(i).optString("Brand", "").toString());
            site.setCategory(data.getJSONObject(i).optString("Name", "").toString());
            site.setSubtitle(data.getJSONObject(i).optString("LegacyCode", "").toString());
            site.setExtra(data.getJSONObject(i).optString("Currency", "").toString());
            site.setSummary(data.getJSONObject(i).optString("City", "").toString());
            site.setDetails(data.getJSONObject(i).optString("Country", "").toString());
            site.setColor(data.getJSONObject(i).optString("ZipCode", "").toString());
            site.setCode(data.getJSONObject(i).optString("Street", "").toString());

            try {
                // Defaults to "0" when missing, and a JSON null also becomes "0".
                site.setRegion(data.getJSONObject(i).optString("UnitOfPrice", "0").toString());
                if (site.getRegion().equals("null")) {
                    site.setRegion("0");
                }
            }catch (Exception e){
                site.setRegion("0");
            }

            ValueEntry fValue = new ValueEntry();
            fValue.value = site.getTitle();
            // The mask comes from this site entry's own SitePermissionList, and the entry pairs it
            // with the site title and currentUser.
            fValue.position = parsePermissions(data.getJSONObject(i));
            fValue.label = currentUser;

            AppState.valueEntries.add(fValue);
            site.setFilter(fValue);

            // Competitor sites are parsed with this site's title and legacy code, then stored as
            // an array sized to the parsed list.
            ArrayList attachments = SalesDataParser.parseSiteList(data.getJSONObject(i).optJSONArray("AssignedCompetitorSites"), site.getTitle(), site.getSubtitle());
            RouteTrack[] list = new RouteTrack[attachments.size()];
            attachments.toArray(list);
            site.setAttachments(list);

            siteList.add(site);
        }

        return siteList;
    }
}
