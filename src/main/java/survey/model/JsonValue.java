/*
 * Wraps one JSON value as either a string key, a JSONObject or a JSONArray, with a kind tag
 * telling which field holds it; a new instance has an empty object and array, a null key and kind
 * NONE.
 */
package survey.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonValue
{
	public enum ValueKind{NONE, STRING, JSON_OBJECT, JSON_ARRAY};

	private String key;	// string value

	private JSONObject object;	// JSON object

	private JSONArray array;	// JSON array

	private ValueKind type;	// Kind of value

	public JsonValue()
	{
		object = new JSONObject();
		array = new JSONArray();
		type = ValueKind.NONE;
	}

	public ValueKind getType()
	{
		return type;
	}

	public JSONArray getArray()
	{
		return array;
	}

	public JSONObject getObject()
	{
		return object;
	}

	public String getKey()
	{
		return key;
	}

	public void setType(ValueKind value)
	{
		type = value;
	}

	public void setArray(JSONArray value)
	{
		array = value;
	}

	public void setObject(JSONObject value)
	{
		object = value;
	}

	public void setKey(String value)
	{
		key = value;
	}

	/**
	 * Copies field references, not contents, so the copy shares the source's JSONObject and
	 * JSONArray; a null source leaves the defaults set by this().
	 */
	public JsonValue(JsonValue item)
	{
		this();
		if (item != null)
		{
			this.setKey(item.getKey());
			this.setObject(item.getObject());
			this.setArray((item.getArray()));
			this.setType(item.getType());
		}
	}
}
