/*
 * Turns JSON payloads into lists of RouteTrack records, each holding a list of TankRecord products
 * in its tags field. parseCustomers reads one record per element of the top-level "value" array.
 * parseCompetitorSites walks the same array but emits one record per entry of each element's
 * nested "AssignedCompetitorSites" array, stamping it with the parent's ShipTo and LegacyCode.
 * parseSiteList does the same per-site mapping for an array and parent values supplied by the
 * caller. All three map the same string fields, replace the literal text null with empty, and call
 * parseProducts with the record's trimmed title so each product is tagged with its site. Most
 * per-field failures fall back to a default instead of aborting, so a malformed element can still
 * yield a record.
 */
package app.sales;

import app.core.DateUtils;

import java.util.ArrayList;
import java.util.Collection;

import app.track.RouteTrack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.Record;

import app.stock.model.TankRecord;

/**
 * Holds only static methods; being abstract, the class cannot be instantiated itself.
 */
public abstract class SalesDataParser {

    /**
     * Returns one record per element of jsonObject's "value" array, in array order, so an empty
     * array gives an empty list. It expects jsonObject to contain a "value" array.
     */
    public static ArrayList parseCustomers(JSONObject jsonObject)
    {
        JSONArray jsonArray = jsonObject.optJSONArray("value");
        ArrayList customerList = new ArrayList();
        for(int i =0;i<jsonArray.length();i++)
        {
            // Declared as Record but built as a RouteTrack; the steps below fill it through
            // Record's setters and its tags field.
            Record record = new RouteTrack();
            // Each field sits in its own try and calls getJSONObject(i) again. If element i is not
            // a JSON object, or the read fails in another way, only that field takes its fallback
            // and the loop goes on to the next field.
            try
            {
                record.setLabel(jsonArray.getJSONObject(i).optString("Brand","").toString());
                // A stored value that is the literal text null is treated as absent and replaced
                // with empty, the same as a missing key.
                if(record.getLabel().equals("null"))
                    record.setLabel("");
            }
            catch(Exception e)
            {
                record.setLabel("");
            }
            try
            {
                record.setCategory(jsonArray.getJSONObject(i).optString("Name","").toString());
                if(record.getCategory().equals("null"))
                    record.setCategory("");
            }
            catch(Exception e)
            {
                record.setCategory("");
            }
            try
            {
                // Only the title is trimmed. It must be set before the products step, because
                // parseProducts tags each product with it: ShipTo "  S1 " gives the title "S1" and
                // a siteId of "S1" on every product.
                record.setTitle(jsonArray.getJSONObject(i).optString("ShipTo","").toString().trim());
                if(record.getTitle().equals("null"))
                    record.setTitle("");
            }
            catch(Exception e)
            {
                record.setTitle("");
            }
            try
            {
                // tags receives a new ArrayList copied from the collection that parseProducts
                // returns. A missing Products key makes parseProducts return an empty collection,
                // so tags is an empty list.
                ArrayList TankList = new ArrayList(parseProducts(jsonArray.getJSONObject(i).optJSONArray("Products"),record.getTitle()));
                record.tags = TankList;
            }

            catch(JSONException e)
            {
                // Reached when getJSONObject(i) throws JSONException, so a non-object element
                // still ends up with an empty, non-null tags list.
                ArrayList TankList = new ArrayList();
                record.tags = TankList;
            }
            try
            {
                // If DateUtils.parseDate throws for a missing or malformed date, the catch stores
                // a fixed fallback timestamp instead.
                record.setModifiedAt(DateUtils.parseDate(jsonArray.getJSONObject(i).optString("MasterDataChangedDate")));
            }
            catch(Exception e)
            {
                record.setModifiedAt(978307200000l);
            }
            try
            {
                // optInt already gives 0 when Status is missing or not numeric, which is the same
                // value the catch uses.
                record.setRank(jsonArray.getJSONObject(i).optInt("Status",0));
            }
            catch(Exception e)
            {
                record.setRank(0);
            }
            try
            {
                // LegacyCode is stored as the subtitle; parseCompetitorSites also copies the
                // parent's LegacyCode into summary2.
                record.setSubtitle(jsonArray.getJSONObject(i).optString("LegacyCode","").toString());
                if(record.getSubtitle().equals("null"))
                    record.setSubtitle("");
            }
            catch(Exception e)
            {
                record.setSubtitle("");
            }
            try
            {
                record.setExtra(jsonArray.getJSONObject(i).optString("Currency","").toString());
                if(record.getExtra().equals("null"))
                    record.setExtra("");
            }
            catch(Exception e)
            {
                record.setExtra("");
            }
            try
            {
                record.setSummary(jsonArray.getJSONObject(i).optString("City","").toString());
                if(record.getSummary().equals("null"))
                    record.setSummary("");
            }
            catch(Exception e)
            {
                record.setSummary("");
            }
            try
            {
                record.setDetails(jsonArray.getJSONObject(i).optString("Country","").toString());
                if(record.getDetails().equals("null"))
                    record.setDetails("");
            }
            catch(Exception e)
            {
                record.setDetails("");
            }
            try
            {
                record.setCode(jsonArray.getJSONObject(i).optString("Street","").toString());
                if(record.getCode().equals("null"))
                    record.setCode("");
            }
            catch(Exception e)
            {
                record.setCode("");
            }
            try
            {
                record.setColor(jsonArray.getJSONObject(i).optString("ZipCode","").toString());
                if(record.getColor().equals("null"))
                    record.setColor("");
            }
            catch(Exception e)
            {
                record.setColor("");
            }
            try
            {
                // Unlike the other fields, a thrown exception here stores "0", while a missing key
                // or the literal text null still gives empty.
                record.setRegion(jsonArray.getJSONObject(i).optString("UnitOfPrice","").toString());
                if(record.getRegion().equals("null"))
                    record.setRegion("");
            }
            catch(Exception e)
            {
                record.setRegion("0");
            }
            // The record is added even when every field fell back to its default, so the list
            // length always equals the array length.
            customerList.add(record);
        }
        return customerList;
    }

    /**
     * Flattens nested sites. For each element of "value", each entry of its
     * AssignedCompetitorSites array becomes one record, so parents with 3 and 0 sites give 3
     * records, and a parent with no such array is skipped. Unlike parseCustomers, a JSONException
     * thrown while reading a parent element or during the products step is not caught. It leaves
     * the method, and the records gathered so far are discarded.
     */
    public static ArrayList parseCompetitorSites(JSONObject jsonObject)throws JSONException {
        JSONArray jsonArray = jsonObject.optJSONArray("value");
        ArrayList competitorSiteList = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            // A parent element that is not a JSON object throws here and ends the whole call.
            JSONArray AssignedCompetitorSitesArray = jsonArray.getJSONObject(i).optJSONArray("AssignedCompetitorSites");
            if(AssignedCompetitorSitesArray!=null) {
                for (int j = 0; j < AssignedCompetitorSitesArray.length(); j++) {
                    RouteTrack record = new RouteTrack();
                    // label2 and summary2 take the parent's ShipTo and LegacyCode rather than the
                    // site's own values, which keeps each site tied to the entry it was listed
                    // under.
                    record.label2 = jsonArray.getJSONObject(i).optString("ShipTo", "");
                    record.summary2 = jsonArray.getJSONObject(i).optString("LegacyCode", "");

                    try {
                        record.setLabel(AssignedCompetitorSitesArray.getJSONObject(j).optString("Brand", "").toString());
                        if (record.getLabel().equals("null"))
                            record.setLabel("");
                    } catch (Exception e) {
                        record.setLabel("");
                    }
                    try {
                        record.setCategory(AssignedCompetitorSitesArray.getJSONObject(j).optString("Name", "").toString());
                        if (record.getCategory().equals("null"))
                            record.setCategory("");
                    } catch (Exception e) {
                        record.setCategory("");
                    }
                    try {
                        // The trimmed title is passed to parseProducts below as the products'
                        // siteId, so it has to be set first.
                        record.setTitle(AssignedCompetitorSitesArray.getJSONObject(j).optString("ShipTo", "").toString().trim());
                        if (record.getTitle().equals("null"))
                            record.setTitle("");
                    } catch (Exception e) {
                        record.setTitle("");
                    }

                    // This step has no try. If entry j is not a JSON object, the per-field catches
                    // above have already blanked those fields, but here getJSONObject(j) throws
                    // and the JSONException propagates to the caller.
                    ArrayList TankList = new ArrayList(parseProducts(AssignedCompetitorSitesArray.getJSONObject(j).optJSONArray("Products"), record.getTitle()));
                    record.tags = TankList;

                    try {
                        record.setModifiedAt(DateUtils.parseDate(AssignedCompetitorSitesArray.getJSONObject(j).optString("MasterDataChangedDate")));
                    } catch (Exception e) {
                        // The same fixed fallback timestamp that parseCustomers uses when the date
                        // cannot be parsed.
                        record.setModifiedAt(978307200000l);
                    }
                    try {
                        record.setRank(AssignedCompetitorSitesArray.getJSONObject(j).optInt("Status", 0));
                    } catch (Exception e) {
                        record.setRank(0);
                    }
                    try {
                        record.setSubtitle(AssignedCompetitorSitesArray.getJSONObject(j).optString("LegacyCode", "").toString());
                        if (record.getSubtitle().equals("null"))
                            record.setSubtitle("");
                    } catch (Exception e) {
                        record.setSubtitle("");
                    }
                    try {
                        record.setExtra(AssignedCompetitorSitesArray.getJSONObject(j).optString("Currency", "").toString());
                        if (record.getExtra().equals("null"))
                            record.setExtra("");
                    } catch (Exception e) {
                        record.setExtra("");
                    }
                    try {
                        record.setSummary(AssignedCompetitorSitesArray.getJSONObject(j).optString("City", "").toString());
                        if (record.getSummary().equals("null"))
                            record.setSummary("");
                    } catch (Exception e) {
                        record.setSummary("");
                    }
                    try {
                        record.setDetails(AssignedCompetitorSitesArray.getJSONObject(j).optString("Country", "").toString());
                        if (record.getDetails().equals("null"))
                            record.setDetails("");
                    } catch (Exception e) {
                        record.setDetails("");
                    }
                    try {
                        record.setCode(AssignedCompetitorSitesArray.getJSONObject(j).optString("Street", "").toString());
                        if (record.getCode().equals("null"))
                            record.setCode("");
                    } catch (Exception e) {
                        record.setCode("");
                    }
                    try {
                        record.setColor(AssignedCompetitorSitesArray.getJSONObject(j).optString("ZipCode", "").toString());
                        if (record.getColor().equals("null"))
                            record.setColor("");
                    } catch (Exception e) {
                        record.setColor("");
                    }
                    try {
                        // As in parseCustomers, only the catch branch stores "0"; a missing key or
                        // the literal text null gives empty.
                        record.setRegion(AssignedCompetitorSitesArray.getJSONObject(j).optString("UnitOfPrice", "").toString());
                        if (record.getRegion().equals("null"))
                            record.setRegion("");
                    } catch (Exception e) {
                        record.setRegion("0");
                    }

                    // One record per site entry; the parent element itself never becomes a record
                    // here.
                    competitorSiteList.add(record);
                }
            }
        }
        return competitorSiteList;
    }

    /**
     * Builds one TankRecord per element and tags each with siteId. A null array gives an empty
     * collection. If any element is not a
     * JSON object, the loop stops there and returns only the products read so far.
     */
    private static Collection parseProducts(JSONArray jsonArray,String siteId)
    {
        Collection TankList = new ArrayList();
        if(jsonArray == null)
            return TankList;
        try
        {
            for(int i =0;i<jsonArray.length();i++)
            {
                TankRecord tankRecord = new TankRecord();
                // siteId comes from the caller, which passes the owning record's trimmed title,
                // and is never read from the product JSON.
                tankRecord.siteId = siteId;
                // The first three string fields have their own catch, so a non-object element only
                // blanks them before the unguarded reads below.
                try
                {
                    tankRecord.productName = jsonArray.getJSONObject(i).optString("Key","").toString();
                    if(tankRecord.productName.equals("null"))
                        tankRecord.productName= "";
                }
                catch(Exception e)
                {
                    tankRecord.productName= "";
                }
                try
                {
                    tankRecord.productCode = jsonArray.getJSONObject(i).optString("ProCode","").toString();
                    if(tankRecord.productCode.equals("null"))
                        tankRecord.productCode= "";
                }
                catch(Exception e)
                {
                    tankRecord.productCode= "";
                }
                try
                {
                    tankRecord.siteName = jsonArray.getJSONObject(i).optString("Name","").toString();
                    if(tankRecord.siteName.equals("null"))
                        tankRecord.siteName= "";
                }
                catch(Exception e)
                {
                    tankRecord.siteName= "";
                }
                // These reads have no per-field try. A non-object element throws here, before add,
                // and the exception jumps to the outer catch. For the array [obj, 5, obj], this
                // gives a single product and never reaches the third element.
                tankRecord.remark = jsonArray.getJSONObject(i).optString("UnitOfMeasurement","");
                // When the key is missing or not numeric, these two doubles and the two longs
                // below default to -1, while SortOrder and Mandatory fall back to 0 and false.
                tankRecord.minLevel = jsonArray.getJSONObject(i).optDouble("MaxPrice",-1);
                tankRecord.maxLevel = jsonArray.getJSONObject(i).optDouble("MinPrice",-1);
                tankRecord.unitCount = jsonArray.getJSONObject(i).optInt("SortOrder");
                tankRecord.locked = jsonArray.getJSONObject(i).optBoolean("Mandatory");
                tankRecord.endTime = jsonArray.getJSONObject(i).optLong("PastDataLimit",-1l);
                tankRecord.startTime = jsonArray.getJSONObject(i).optLong("FutureDataLimit",-1l);
                // Products keep their array order. Every added product has all its fields set,
                // including the defaults.
                TankList.add(tankRecord);
            }
        }
        catch(JSONException e)
        {
            // The exception is only printed. The caller still receives the partial collection and
            // cannot tell that it was cut short.
            e.printStackTrace();
        }
        return TankList;
    }

    /**
     * Maps each element of a caller-supplied array to one record. The given label2 and summary2
     * take the place of the parent values that parseCompetitorSites reads from the enclosing
     * entry. A null array gives an empty list, but a non-object element throws JSONException out
     * of the method.
     */
    public static ArrayList parseSiteList(JSONArray jsonArray, String label2, String summary2)throws JSONException {
        ArrayList competitorSiteList = new ArrayList();
        if(jsonArray!=null){
            for (int i = 0; i < jsonArray.length(); i++) {
                RouteTrack record = new RouteTrack();
                // The same pair of values is stamped on every record built from this array.
                record.label2 = label2;
                record.summary2 = summary2;

                // These field blocks follow the same pattern as in the other two methods: a
                // missing key or the literal text null gives empty, and an exception gives the
                // fallback.
                try {
                    record.setLabel(jsonArray.getJSONObject(i).optString("Brand", "").toString());
                    if (record.getLabel().equals("null"))
                        record.setLabel("");
                } catch (Exception e) {
                    record.setLabel("");
                }
                try {
                    record.setCategory(jsonArray.getJSONObject(i).optString("Name", "").toString());
                    if (record.getCategory().equals("null"))
                        record.setCategory("");
                } catch (Exception e) {
                    record.setCategory("");
                }
                try {
                    // The trimmed title has to be set before the products step, because it becomes
                    // each product's siteId.
                    record.setTitle(jsonArray.getJSONObject(i).optString("ShipTo", "").toString().trim());
                    if (record.getTitle().equals("null"))
                        record.setTitle("");
                } catch (Exception e) {
                    record.setTitle("");
                }

                // This check guards the call to parseProducts. When
                // "Products" is absent, tags stays as RouteTrack leaves it rather than becoming an
                // empty list.
                if(jsonArray.getJSONObject(i).optJSONArray("Products") != null){
                    ArrayList TankList = new ArrayList(parseProducts(jsonArray.getJSONObject(i).optJSONArray("Products"), record.getTitle()));
                    record.tags = TankList;
                }

                try {
                    // If parsing throws, the record gets the shared fixed fallback timestamp.
                    record.setModifiedAt(DateUtils.parseDate(jsonArray.getJSONObject(i).optString("MasterDataChangedDate")));
                } catch (Exception e) {
                    record.setModifiedAt(978307200000l);
                }
                try {
                    // A missing or non-numeric Status gives 0, both from optInt and from the
                    // catch.
                    record.setRank(jsonArray.getJSONObject(i).optInt("Status", 0));
                } catch (Exception e) {
                    record.setRank(0);
                }
                try {
                    record.setSubtitle(jsonArray.getJSONObject(i).optString("LegacyCode", "").toString());
                    if (record.getSubtitle().equals("null"))
                        record.setSubtitle("");
                } catch (Exception e) {
                    record.setSubtitle("");
                }
                try {
                    record.setExtra(jsonArray.getJSONObject(i).optString("Currency", "").toString());
                    if (record.getExtra().equals("null"))
                        record.setExtra("");
                } catch (Exception e) {
                    record.setExtra("");
                }
                try {
                    record.setSummary(jsonArray.getJSONObject(i).optString("City", "").toString());
                    if (record.getSummary().equals("null"))
                        record.setSummary("");
                } catch (Exception e) {
                    record.setSummary("");
                }
                try {
                    record.setDetails(jsonArray.getJSONObject(i).optString("Country", "").toString());
                    if (record.getDetails().equals("null"))
                        record.setDetails("");
                } catch (Exception e) {
                    record.setDetails("");
                }
                try {
                    record.setCode(jsonArray.getJSONObject(i).optString("Street", "").toString());
                    if (record.getCode().equals("null"))
                        record.setCode("");
                } catch (Exception e) {
                    record.setCode("");
                }
                try {
                    record.setColor(jsonArray.getJSONObject(i).optString("ZipCode", "").toString());
                    if (record.getColor().equals("null"))
                        record.setColor("");
                } catch (Exception e) {
                    record.setColor("");
                }
                try {
                    // A thrown exception stores "0" here, unlike every other string field.
                    record.setRegion(jsonArray.getJSONObject(i).optString("UnitOfPrice", "").toString());
                    if (record.getRegion().equals("null"))
                        record.setRegion("");
                } catch (Exception e) {
                    record.setRegion("0");
                }

                // Records are added in array order, one per element, whether or not the Products
                // step ran.
                competitorSiteList.add(record);
            }
        }
        return competitorSiteList;
    }
}
