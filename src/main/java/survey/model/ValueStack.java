/*
 * Collects JsonValue entries read from JSON objects in call order; addValue appends one per call,
 * and peekLast returns the newest entry, or null when none has been added.
 */
package survey.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueStack
{
	private ArrayList values;	// values in stack

	public ValueStack()
	{
		values = new ArrayList();
	}

	public ValueStack(JSONObject json, String key) throws JSONException
	{
		this();
		addValue(json, key);

	}

	public void addValue(JSONObject json, String key) throws JSONException
	{
		JsonValue value = new JsonValue();

		// Checked as array, then object, then string; for an absent key optString yields an empty
		// string, so the string branch runs and getString throws JSONException.
		if (json.optJSONArray(key) != null)
		{
			value.setObject(null);
			value.setKey(null);
			value.setArray(json.getJSONArray(key));
			value.setType(JsonValue.ValueKind.JSON_ARRAY);
		}
		else if (json.optJSONObject(key) != null)
		{
			value.setArray(null);
			value.setKey(null);
			value.setObject(json.getJSONObject(key));
			value.setType(JsonValue.ValueKind.JSON_OBJECT);
		}
		else if (json.optString(key) != null)
		{
			value.setObject(null);
			value.setArray(null);
			value.setKey(json.getString(key));
			value.setType(JsonValue.ValueKind.STRING);
		}
		values.add(value);
	}

	/**
	 * Reads the newest entry without removing it.
	 */
	public JsonValue peekLast()
	{
		if (values.size() > 0)
		{
			return (JsonValue)values.get(values.size() - 1);
		}

		return null;
	}
}
