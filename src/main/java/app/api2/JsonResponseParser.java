/*
 * Declares reading a token and parsing a JSON string into a list; both may throw JSONException.
 */
package app.api2;

import java.util.ArrayList;

import org.json.JSONException;

public interface JsonResponseParser {
    String getToken() throws JSONException;

    ArrayList parseArray2(String json) throws JSONException;
}
