/*
 * Turns server result sets found under "d" → "results" into EventEntry objects and writes them
 * through TankEventDao, and builds the JSON bodies sent back for event submissions and orders.
 * parseStockEntries calls deleteAll before its loop, then picks a DAO save method for each entry
 * by its type. buildSubmitPayload wraps entries in an Atom-style envelope with "d:" property
 * names, while buildOrderPayload sends a flat "content" array; both add the session token from
 * AppState at the top level.
 */
package app.stock.json;

import android.content.Context;

import app.core.AppState;

import app.core.StringUtils;

import app.data.TankEventDao;

import app.event.EventEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StockJson {

	public static ArrayList parseStockEntries(Context context, JSONObject resultObject) throws JSONException {
		TankEventDao dao = new TankEventDao(context);
		dao.deleteAll();

		// getJSONObject throws JSONException when "d" is missing or is not an object, and that
		// exception passes on to the caller.
		JSONArray array = resultObject.getJSONObject("d").optJSONArray("results");
		ArrayList list = new ArrayList();

		dao.deleteAll();

		for (int i = 0; i < array.length(); i++) {
			JSONObject e = array.optJSONObject(i);

			EventEntry event = new EventEntry();

			// Each field is read with an opt call and a fallback, so a missing key yields "" or 0
			// instead of throwing; key case varies from field to field and must match exactly.
			event.setAcceptedBy(e.optString("accepted_By", ""));
			event.setAcceptedComments(e.optString("accepted_comments", ""));
			event.setAcceptedDate(StringUtils.toMillis(e.optString("accepted_date", "")));
			event.setAverageDailySales(e.optString("average_daily_sales", "0"));
			event.setCapacityVolume(e.optLong("Capacity_Volume", 0));
			event.setCountryCode(e.optString("Country_Code", ""));
			event.setEventStartTimestamp(StringUtils.toMillis(e.optString("event_start_timestamp", "")));



			// a blank finish time means "still open" (-1); an unparseable one falls back to 2001-01-01 UTC
			try{
				// A single space counts as blank, like an empty or missing value;
				// buildSubmitPayload writes that " " for finish times below 1, so an open event
				// keeps -1 through a round trip.
				if(e.optString("event_finish_timestamp").equalsIgnoreCase(" ") || StringUtils.isEmpty(e.optString("event_finish_timestamp"))){
					event.setEventFinishTimestamp(-1);
				}else{
						event.setEventFinishTimestamp(StringUtils.toMillis(e.optString("event_finish_timestamp")));

				}
			}catch (Exception ex){
				event.setEventFinishTimestamp(978307200000L);
			}
			event.setLoggedBy(e.optString("logged_by"));
			event.setLoggedDate(StringUtils.toMillis(e.optString("logged_date")));
			event.setOrderNumber(e.optString("order_number", ""));
			event.setOtherInformation(e.optString("other_information", ""));
			event.setProductCode(e.optString("Product_Code", ""));
			event.setProductName(e.optString("Product_Name", ""));
			event.setReasonCode(e.optString("reason_code", ""));
			event.setSiteId(e.optString("Site_ID", ""));
			event.setSiteName(e.optString("site_name", ""));
			event.setTankId(e.optString("tank_id", ""));
			event.setTimestamp(StringUtils.toMillis(e.optString("thetimestamp", "")));
			event.setType(e.optString("thetype", ""));
			event.setVolume(e.optLong("thevolume", 0));

			list.add(event);

			// The type is never null here because optString fell back to "", and the match is
			// case-sensitive: "STOCK" goes to saveEventByTank, "DELIVERY" to saveEvent, and
			// anything else, including "", to insertEvent.
			if(event.getType().equals("STOCK")){
				dao.saveEventByTank(event);
			}else if(event.getType().equals("DELIVERY")){
				dao.saveEvent(event);
			}else {
				dao.insertEvent(event);
			}
		}

		return list;
	}

	/**
	 * Unlike parseStockEntries, this uses getJSONArray and getJSONObject, so a missing "results"
	 * key or a non-object element throws, and it calls no deleteAll before inserting. Each entry
	 * gets only product and tank fields, the caller's siteId and the type STOCK, and is stored
	 * with insertEvent.
	 */
	public static ArrayList parseTankStock(Context context, JSONObject resultObject, String siteId) throws JSONException {
		TankEventDao dao = new TankEventDao(context);
		JSONArray array = resultObject.getJSONObject("d").getJSONArray("results");
		ArrayList list = new ArrayList();

		for (int i = 0; i < array.length(); i++) {
			JSONObject e = array.getJSONObject(i);

			EventEntry event = new EventEntry();

			event.setProductCode(e.optString("Product_Code", ""));
			event.setProductName(e.optString("Product_Name", ""));
			event.setTankId(e.optString("tank_id", ""));
			event.setType("STOCK");
			event.setSiteId(siteId);
			list.add(event);
			dao.insertEvent(event);
		}

		return list;
	}

	public static JSONObject buildSubmitPayload( ArrayList eventList ) throws JSONException {
		JSONObject payload = new JSONObject();
		JSONArray array = new JSONArray();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		// Formatted once, before the loop, in the device's default time zone, so every entry in
		// one payload carries the same logged_date.
		String locDef = format.format(System.currentTimeMillis());

		for ( int X = 0; X < eventList.size(); X++ ) {
			JSONObject eventFocused = new JSONObject();

			eventFocused.put( "d:reason_code",              ((EventEntry) eventList.get( X )).getReasonCode() );
			eventFocused.put( "d:event_start_timestamp",    format.format( ((EventEntry) eventList.get( X )).getEventStartTimestamp() ) );
			// The finish time is formatted first and then replaced when it is below 1: -1 from an
			// open event would format as a moment just before the 1970 epoch, so the check below
			// swaps it for " ".
			eventFocused.put( "d:event_finish_timestamp",   format.format( ((EventEntry) eventList.get( X )).getEventFinishTimestamp() ) );

			if(((EventEntry) eventList.get( X )).getEventFinishTimestamp() < 1){
				eventFocused.put( "d:event_finish_timestamp",   " " );
			}

			eventFocused.put( "d:average_daily_sales",      ((EventEntry) eventList.get( X )).getAverageDailySales() );
			eventFocused.put( "d:source_system_code",       "RSMA" );
			eventFocused.put( "d:logged_date",              locDef );
			// logged_by comes from the current site details, not from the entry, so each entry is
			// sent under the current user.
			eventFocused.put( "d:logged_by",                AppState.getSiteDetails().getUserName() );
			eventFocused.put( "d:message_type",             ((EventEntry) eventList.get( X )).getType() );
			eventFocused.put( "d:product_code",             ((EventEntry) eventList.get( X )).getProductCode() );
			eventFocused.put( "d:product_name",             ((EventEntry) eventList.get( X )).getProductName() );
			eventFocused.put( "d:site_id",                  ((EventEntry) eventList.get( X )).getSiteId() );
			eventFocused.put( "d:tank_id",                  ((EventEntry) eventList.get( X )).getTankId() );
			eventFocused.put( "d:other_information",        ((EventEntry) eventList.get( X )).getOtherInformation() );

			array.put( eventFocused );
		}

		// These prefixes declare the "m" and "d" names used by "m:properties" and by each "d:" key
		// above.
		JSONObject namespaces = new JSONObject();
		namespaces.put( "m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata" );
		namespaces.put( "d", "http://schemas.microsoft.com/ado/2007/08/dataservices" );
		namespaces.put( "$default", "http://www.w3.org/2005/Atom" );

		JSONObject content = new JSONObject();
		content.put( "#namespaces", namespaces );
		content.put( "m:properties", array );
		payload.put( "entry", content );
		payload.put( "Token", AppState.getSiteDetails().getToken() );

		return payload;
	}

	public static JSONObject buildOrderPayload( ArrayList _orderList ) throws JSONException {
		JSONObject payload = new JSONObject();
		JSONArray array = new JSONArray();

		for ( int X = 0; X < _orderList.size(); X++ ) {
			// The timestamp is split into a "yyyy-MM-dd" date and an "HH:mm" time in the device's
			// default time zone, and seconds are dropped: 14:05:59 local is sent as "14:05".
			Date orderDate  = new Date( ((EventEntry) _orderList.get( X )).getTimestamp() );
			String format   = "yyyy-MM-dd";
			String theDate  = new SimpleDateFormat( format ).format(orderDate);


			String orderTime  = new SimpleDateFormat( "HH:mm" ).format(orderDate);
			JSONObject orderFocused = new JSONObject();

			orderFocused.put( "thedate",                                                    theDate );
			orderFocused.put( "thetime",                                                    orderTime );
			orderFocused.put( "Country_Code",                   ((EventEntry) _orderList.get( X )).getCountryCode() );
			// Volume goes out as text, so a volume of 5000 is sent as "5000".
			orderFocused.put( "thevolume",           "" + ((EventEntry) _orderList.get( X )).getVolume() );
			orderFocused.put( "thetype",                              ((EventEntry) _orderList.get( X )).getType() );
			orderFocused.put( "Product_Code",        "" + ((EventEntry) _orderList.get( X )).getProductCode() );
			orderFocused.put( "Product_Name",                ((EventEntry) _orderList.get( X )).getProductName() );
			orderFocused.put( "Site_ID",                       ((EventEntry) _orderList.get( X )).getSiteId() );
			orderFocused.put( "site_name",                     ((EventEntry) _orderList.get( X )).getSiteName() );
			orderFocused.put( "tank_id",                       ((EventEntry) _orderList.get( X )).getTankId() );

			// A DELIVERY with an empty order number gets "0" written into the entry itself, so the
			// caller's list keeps that change after the call; other types keep their number as it
			// is.
			if(((EventEntry) _orderList.get( X )).getType().equals("DELIVERY") && ((EventEntry) _orderList.get( X )).getOrderNumber().equals("")){
				((EventEntry) _orderList.get( X )).updateOrderNumber("0");
			}

			orderFocused.put( "order_number",                  ((EventEntry) _orderList.get( X )).getOrderNumber() );

			array.put( orderFocused );
		}

		payload.put( "content", array );
		payload.put( "Token", AppState.getSiteDetails().getToken() );

		return payload;
	}

}
