/*
 * Turns service responses, each holding its records in a "d" array, into app model objects: types
 * with nested subtypes, one site record with its first NPS entry, and touch points with questions
 * grouped by program. Each method is static and throws JSONException when a required array is
 * absent. After parsing, subtypes are sorted by name, types by Sequence and touch points by name.
 * parseTouchPoints keeps the current program list in a static field shared by all calls.
 */
package survey.parser;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.trading.TradingHoursClient;
import app.site.SiteListResult;
import model.DetailRecord;
import model.ExtendedRecordData;
import model.ItemInfo;
import model.RecordData;
import model.ResultHolder;
import model.ValueRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseParser
{
	/**
	 * Carries the program list between lookup and the map put in parseTouchPoints; the map holds
	 * the real reference afterwards.
	 */
	private static ArrayList programQuestions;

	public static ArrayList parseTypes(Context ctx, JSONObject json) throws JSONException
	{
		JSONArray records = json.getJSONArray("d");
		ArrayList typeList = new ArrayList();
		JSONObject record = null;

		// Field names map to differently named setters, e.g. SiteID to sequence and Sequence to
		// limit, which the final sort uses.
		for (int r = 0; r < records.length(); ++r)
		{
			DetailRecord rec = new DetailRecord();
			record = records.getJSONObject(r);
			rec.setSequence(record.optInt("SiteID"));
			rec.setLabel(record.optString("TypeName", ""));
			rec.setNote(record.optString("Description", ""));
			rec.setPriority(record.optInt("TypeID"));
			rec.setLimit(record.optInt("Sequence"));

			// optDouble gives NaN, not -1, for a missing or non-numeric TypeScore, so -1 remains
			// only if the call throws.
			double score = -1;
			try
			{
				score = record.optDouble("TypeScore");
			}
			catch (Exception ex)
			{

			}

			rec.setWeight(score);
			JSONArray subTypes = record.getJSONArray("SubTypes");
			ArrayList subList = new ArrayList();
			// getJSONArray throws JSONException when "SubTypes" is missing, so such a record
			// aborts the list as a required nested array.
			for (int sub = 0; sub < subTypes.length(); ++sub)
			{
				ValueRecord subRecord = new ValueRecord();
				JSONObject subObject = subTypes.getJSONObject(sub);
				subRecord.setQuantity(subObject.optInt("SubTypeId"));
				// Here the default is explicit, so a missing SubTypeScore gives -1.
				subRecord.setPrice(subObject.optDouble("SubTypeScore", -1));
				subRecord.setUnit(subObject.optString("SubTypeName", ""));
				subRecord.setCurrency(subObject.optString("Description", ""));
				subList.add(subRecord);
			}
			// Case-sensitive String.compareTo on SubTypeName; a missing name is "" and sorts
			// first.
			Collections.sort(subList, new Comparator<ValueRecord>()
			{
				@Override
				public int compare(ValueRecord first, ValueRecord second)
				{
					return first.getUnit().compareTo(second.getUnit());
				}
			});
			rec.setEntries(subList);
			rec.setOffset(record.optInt("LCID", 1033));
			typeList.add(rec);
		}

		// Ascending by the Sequence value stored as limit; Collections.sort is stable, so
		// sequences 3, 1, 3 become 1, 3, 3 with both 3s in response order.
		Collections.sort(typeList, new Comparator<DetailRecord>()
		{
			@Override
			public int compare(DetailRecord lhs, DetailRecord rhs)
			{
				if (lhs.getLimit() < rhs.getLimit())
				{
					return -1;
				}
				else if (lhs.getLimit() > rhs.getLimit())
				{
					return 1;
				}

				return 0;
			}
		});
		return typeList;
	}

	public static ResultHolder parseSiteInfo(Context ctx, JSONObject json) throws JSONException
	{
		JSONArray jsonResult = json.getJSONArray("d");
		// Only the first element is read; an empty "d" array throws JSONException.
		JSONObject record = jsonResult.getJSONObject(0);
		ResultHolder result = new ResultHolder();

		result.setName(record.optString("SiteName", ""));
		try
		{
			result.setSize(record.optInt("LCID", 1033));
		}
		catch (Exception ex)
		{

		}

		try
		{
			// Date parsing is skipped when the field is absent or JSON null; if parsing throws,
			// the fixed fallback below is stored instead.
			if (!record.isNull("LastUpdatedDateTime"))
			{
				result.setTimestamp(TradingHoursClient.parseJsonDate(record.optString("LastUpdatedDateTime")));
			}
		}
		catch (Exception ex)
		{
			result.setTimestamp(978307200000L);
		}

		// getJSONArray throws when "NPS" is absent or not an array; only its first entry is read.
		JSONArray jsonArray = record.getJSONArray("NPS");
        ItemInfo info = new ItemInfo();
		if (jsonArray != null && jsonArray.length() > 0)
		{
			JSONObject npsRecord = jsonArray.getJSONObject(0);
			info.setCode(npsRecord.optInt("NPSID" ));
			info.setCount(npsRecord.optInt("NPSValue", -1));
			info.setTotal(npsRecord.optInt("NPSTotalCount", -1));
			info.setTitle(npsRecord.optString("NPSProgram", ""));
			info.setDescription(npsRecord.optString("NPSQuestion", ""));
			result.setPageNumber(npsRecord.optInt("SiteID"));
		}
        else
        {
            // Same -1 values used as defaults when the NPS fields are missing.
            info.setCount(-1);
            info.setTotal(-1);
        }

		// Runs after the NPS branch, so the page number comes from the site record's ID even when
		// NPS supplied a SiteID.
		result.setPageNumber(record.optInt("ID"));
		result.setInfo(info);

		return result;
	}

	public static SiteListResult parseTouchPoints(Context ctx, JSONObject json) throws JSONException
	{
		SiteListResult result = new SiteListResult();
		JSONArray jsonResult = json.getJSONArray("d");
		JSONObject record = null;
		ArrayList touchPoints = new ArrayList();

		// The same list is assigned again at the end, so callers see every touch point added in
		// the loop.
		result.items = touchPoints;
		for (int i = 0; i < jsonResult.length(); i++)
		{
			ExtendedRecordData touchPoint = new ExtendedRecordData();
			record = jsonResult.getJSONObject(i);
			touchPoint.index = record.optInt("TouchPointID");
			touchPoint.name = record.optString("TouchPointName", "");
			touchPoint.code = record.optString("Description", "");
			touchPoint.flags = record.optInt("SubTypeId");
			touchPoint.amount = record.optDouble("TouchPointScore", -1);
			// "Questions" is required; a touch point without it throws JSONException.
			JSONArray jsonDetail = record.getJSONArray("Questions");
			touchPoint.attributes = new HashMap();
			for (int k = 0; k < jsonDetail.length(); k++)
			{
				// Becomes true once any touch point has a question and is not reset here.
				result.hasMore = true;
				JSONObject detail = jsonDetail.getJSONObject(k);
				RecordData item = new RecordData();
				item.index = detail.optInt("QuestionID");
				item.amount = detail.optDouble("QuestionScore", -1);

				String program = detail.optString("QuestionProgram", "");
				// An empty or missing program groups the question under "Other".
				if (program == null || program.equals(""))
				{
					program = "Other";
				}
				item.code = program;
				item.name = detail.optString("QuestionText", "");

				// An existing program list is extended, otherwise a new one is made, and the put
				// stores it either way; programs A, "", A give A with two questions and Other with
				// one.
				if (touchPoint.attributes.containsKey(item.code))
				{
					programQuestions = (ArrayList)touchPoint.attributes.get(item.code);
					programQuestions.add(item);
				}
				else
				{
					programQuestions = new ArrayList();
					programQuestions.add(item);
				}
				touchPoint.attributes.put(item.code, programQuestions);
			}

			touchPoints.add(touchPoint);
			// Re-sorts by name after each addition; the final order matches a single sort at the
			// end.
			Collections.sort(touchPoints, new Comparator<ExtendedRecordData>()
			{
				@Override
				public int compare(ExtendedRecordData lhs, ExtendedRecordData rhs)
				{
					return lhs.name.compareTo(rhs.name);
				}
			});
		}

		result.items = touchPoints;

		return result;
	}
}
