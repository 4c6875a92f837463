/*
 * Sends POST requests with a caller-given content type and returns the response text, logging the
 * URL and then the status and body. post turns I/O failures into a ServiceException. send does the
 * connection work and adds auth headers from AppState when an ID token is present.
 */
package app.http;

import android.content.Context;

import app.core.AppState;
import app.core.Logger2;
import app.core.StringUtils;
import errors.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP client for the backend's POST calls that carry their token in the body. An error
 * status still returns the body, whose error fields the callers read.
 */
public class HeaderList {

    /**
     * Two minutes, used for both connecting and reading.
     */
    private static final int TIMEOUT_MILLIS = 120000;

    /**
     * A failed connection becomes a ServiceException with code -1 and the failure's message.
     */
    public String post(String url, String body, String contentType, Context context) throws ServiceException {
        try {
            return send(url, body, contentType);
        } catch (IOException e) {
            throw new ServiceException(-1, e.getMessage());
        }
    }

    private String send(String url, String body, String contentType) throws IOException {
        Logger2.d("HTTP_POST", url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        // ID-TOKEN and countryCode are added only when hasIdToken is set and an auth state exists;
        // otherwise the request is sent without them.
        if (AppState.hasIdToken && AppState.authState != null) {
            conn.setRequestProperty("ID-TOKEN", AppState.authState.getIdToken());
            conn.setRequestProperty("countryCode", AppState.countryCode);
        }
        try (OutputStream out = conn.getOutputStream()) {
            // The body is encoded as UTF-8 whatever charset contentType names.
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // Statuses of 400 and above read the error stream, so callers get the server's error text
        // rather than an exception; a missing stream gives an empty string.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        String response = in == null ? "" : StringUtils.readStream(in);
        conn.disconnect();
        // The whole response body is logged along with the status.
        Logger2.d("HTTP_POST", status + " " + response);
        return response;
    }
}
