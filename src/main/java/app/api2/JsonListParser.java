/*
 * Declares parsing a JSON string into a list, which may throw JSONException.
 */
package app.api2;

import java.util.ArrayList;

import org.json.JSONException;

public interface JsonListParser {
   ArrayList parseArray(String json) throws JSONException;
}
