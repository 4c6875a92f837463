/*
 * Performs blocking HTTP calls through a Volley queue: the calling thread starts a helper thread
 * that enqueues a request, then polls shared one-element arrays every 10 ms for up to 12000
 * rounds, about 120 seconds. The request classes read body, url, extraHeaders and contentType from
 * this object, and their listeners write result, finished, errors and error back. fetchList sends
 * a JSON GET, and when the reply carries an X-CSRF-Token header it first sends a token PATCH,
 * rewrites url and sends a text GET. execute picks a request by method and passes the reply text
 * to session. Failures surface as ServiceException with the HTTP status or -1.
 */
package app.api2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import android.content.Context;

import app.config.PreferenceStore;
import app.config.RemoteConfigFetcher;
import app.core.AppState;
import app.core.Logger2;
import errors.ServiceException;
import app.network.VolleySingleton;

import com.cynovia.sitibv.retailsitemanager.R;



import java.io.IOException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import org.json.JSONException;

public abstract class ApiRequest extends JsonObjectRequest {

    /**
     * Request code read by execute: 1 sends a POST, 2 a DELETE, 4 a PATCH, and any other value
     * sends nothing.
     */
    protected int method;
    protected String url;
    /**
     * Untyped list that each request's getHeaders casts to ArrayList<HttpHeader>; an element of
     * another type fails with ClassCastException when headers are built, and null means no extra
     * headers at all.
     */
    protected ArrayList extraHeaders;
    /**
     * Sent as the Content-Type header only by TokenRequest; the other requests rely on their own
     * getBodyContentType.
     */
    protected String contentType = "application/json";
    /**
     * Body sent by every helper request as UTF-8 bytes; execute, fetchCsrfToken and the token
     * branch of fetchList refill it from session.getToken() before sending.
     */
    protected String body = "";
    /**
     * Supplies the body through getToken() and receives reply text through parseArray2 in execute
     * and fetchCsrfToken.
     */
    protected JsonResponseParser session;
    /**
     * Turns reply text into the list that fetchList returns.
     */
    protected JsonListParser parser;
    public boolean busy = false;
    /**
     * Set by JsonRequest.parseNetworkResponse once a reply body parses as a JSON object; fetchList
     * reads its X-CSRF-Token header, and nothing here resets it between calls.
     */
    NetworkResponse lastResponse;

    /**
     * Only the helper requests built below go onto the queue; this base request gets an empty URL
     * and no listeners and holds the settings they read.
     */
    public ApiRequest() {
        super("", null, null, null);
    }

    /**
     * Keeps the request in headers[0] so fetchList can later read the Authorization header it
     * sent, and gives it a 120000 ms timeout with one retry and backoff 1.0, the same span as
     * 12000 polling rounds of 10 ms.
     */
    private void sendJson(final JsonObjectRequest[] headers, final String[] result, final Boolean[] finished, final VolleyError[] errors, final String[] error, Context context) {
        headers[0] = new JsonRequest(this, Request.Method.GET, url, null, new JsonSuccessListener(this, result, finished), new JsonErrorListener(this, finished, errors, error, context));
        headers[0].setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        VolleySingleton.getInstance(context).addToRequestQueue(headers[0]);
    }

    /**
     * Text GET for the step after the CSRF token; no retry policy is set, so Volley's default
     * applies.
     */
    private void sendText(final String[] result, final Boolean[] finished, final VolleyError[] errors, final String[] error, final Context context) {
        TextRequest jsonObjRequest = new TextRequest(this, Request.Method.GET, url, new TextSuccessListener(this, result, finished), new TextErrorListener(this, finished, errors, error, context));
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjRequest);
    }

    /**
     * POST for execute with method 1, with the same 120000 ms, one-retry policy as the JSON GET.
     */
    private void sendJsonPost(final String[] result, final Boolean[] finished, final VolleyError[] errors, final String[] error, Context context) {
        Request jsonObjRequest = new JsonPostRequest(this, Request.Method.POST, url, new PostSuccessListener(this, result, finished), new PostErrorListener(this, finished, errors, error, context));
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjRequest);
    }

    /**
     * Used by execute for method 2; the request it queues is an HTTP DELETE.
     */
    private void sendPlainPost(final String[] result, final Boolean[] finished, final VolleyError[] errors, final String[] error, Context context) {
        PlainPostRequest jsonObjRequest = new PlainPostRequest(this, Request.Method.DELETE, url, new PlainSuccessListener(this, result, finished), new PlainErrorListener(this, finished, errors, error, context));
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjRequest);
    }

    /**
     * Used by execute for method 4; the request it queues is an HTTP PATCH.
     */
    private void sendGet(final String[] result, final Boolean[] finished, final VolleyError[] errors, final String[] error, final Context context) {
        GetRequest jsonObjRequest = new GetRequest(this, Request.Method.PATCH, url, new GetSuccessListener(this, result, finished), new GetErrorListener(this, finished, errors, error, context));
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjRequest);
    }

    /**
     * Queues a PATCH whose only headers are the given CSRF token, the given Authorization value
     * and contentType.
     */
    private void sendToken(final String[] result, final Boolean[] finished, final VolleyError[] errors, final String[] error, final Context context, final String token, final String bearer) {
        TokenRequest jsonObjRequest = new TokenRequest(this, Request.Method.PATCH, url, new TokenSuccessListener(this, result, finished), new TokenErrorListener(this, finished, errors, error, context), token, bearer);
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjRequest);
    }

    /**
     * Sends the token PATCH and waits for it. It returns true or throws: a ServiceException with
     * the HTTP status when the error listener saw a response body, noResultError when no reply
     * text arrived. Outside the paused path the reply text is not parsed.
     */
    private boolean fetchCsrfToken(String csrfToken, String authToken, Context context) throws IOException, JSONException, ServiceException {

        final String[] error = {""};
        final String[] result = {""};
        final VolleyError[] errors = {null};
        final Boolean[] finished = {false};
        if (session != null) {
            body = session.getToken();
        }
        Logger2.d("HTTP_REQ 5", url);
        Logger2.d("HTTP_REQ 5", body);

        Runnable task = () -> sendToken(result, finished, errors, error, context, csrfToken, authToken);
        Thread backgroundThread = new Thread(task);
        backgroundThread.start();

        // The wait ends as soon as a success listener fills result or an error listener sets
        // finished; 12000 rounds of 10 ms give about 120 s. Example: a reply after 250 ms ends the
        // loop near round 25.
        for (int i = 0; i < 12000; i++) {
            System.out.println(i);
            try {
                if (!result[0].equals("") || finished[0]) {
                    // error[0] is filled only when the error response had a body, so a status is
                    // thrown only then; an error without one breaks out and is reported after the
                    // loop.
                    if (!error[0].equals("") && errors[0].networkResponse != null) {
                        throw new ServiceException(errors[0].networkResponse.statusCode, error[0]);
                    }
                    break;
                } else {
                    Thread.sleep(10);
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is restored here and then cleared by Thread.interrupted()
                // below, so polling carries on after an interrupt.
                Thread.currentThread().interrupt();
                Logger2.d(ApiRequest.class.getSimpleName(), ex.getMessage());
            }
            if (Thread.interrupted()) {
                System.out.println("Thread was interrupted");
            }
        }

        // In paused state the network reply is replaced by text from
        // RemoteConfigFetcher.fetchText(url), which goes to session.
        if (AppState.isPaused) {
            result[0] = RemoteConfigFetcher.fetchText(url);
            if (null != session) {
                session.parseArray2(result[0]);
            }
            return true;
        }
        // An empty result after the wait raises a ServiceException; with no response (a timeout)
        // its message is the localized ErrorMsg resource.
        if (result[0].equals("")) {
            throw noResultError(errors[0], context);
        } else {
            return true;
        }
    }

    @SneakyThrows
    public ArrayList fetchList(Context context) {
        try {
            final String[] error = {""};
            final String[] result = {""};
            final VolleyError[] errors = {null};
            final Boolean[] finished = {false};
            // Filled by sendJson on the helper thread and read after the wait for the
            // Authorization header.
            final JsonObjectRequest[] headers = new JsonObjectRequest[1];
            ArrayList liste = null;

            // Start time in nanoseconds for the HTTP_TIME logs, which print seconds: 1500000000 ns
            // logs 1.5.
            long t = System.nanoTime();

            Logger2.d("HTTP_REQ 3", url);
            if (AppState.isPaused) {
                result[0] = RemoteConfigFetcher.fetchText(url);
                if (null != parser) {
                    liste = parser.parseArray(result[0]);
                }
                return liste;
            } else {
                Runnable task = () -> sendJson(headers, result, finished, errors, error, context);
                Thread backgroundThread = new Thread(task);
                backgroundThread.start();
                // Same polling as in fetchCsrfToken: up to 12000 rounds of 10 ms.
                for (int i = 0; i < 12000; i++) {
                    System.out.println(i);
                    try {
                        if (!result[0].equals("") || finished[0]) {
                            if (!error[0].equals("") && errors[0].networkResponse != null) {
                                throw new ServiceException(errors[0].networkResponse.statusCode, error[0]);
                            }
                            // Returns on the first success, unless the reply hands out a CSRF
                            // token: then the update below is sent with it.
                            if (!result[0].equals("") && (lastResponse == null || lastResponse.headers.get("X-CSRF-Token") == null)) {
                                return parser.parseArray(result[0]);
                            }
                            break;
                        } else {
                            Thread.sleep(10);
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        Logger2.d(ApiRequest.class.getSimpleName(), ex.getMessage());
                    }
                    if (Thread.interrupted()) {
                        System.out.println("Thread was interrupted");
                    }
                }
                // Token step, taken only if the last parsed JSON reply has a non-empty
                // X-CSRF-Token header; it is reached from the break on a success that carried the
                // token or after the loop ends without a success.
                if (null != lastResponse && null != lastResponse.headers.get("X-CSRF-Token") && lastResponse.headers.get("X-CSRF-Token").length() > 0) {
                    Logger2.d("HTTP_REQ 4", "CFRF_TOKEN");
                    // The Authorization value comes from headers[0].getHeaders(), so it exists
                    // only if extraHeaders holds one; otherwise null is passed to TokenRequest.
                    if (!fetchCsrfToken(lastResponse.headers.get("X-CSRF-Token"), headers[0].getHeaders().get("Authorization"), context)) {
                        throw new Exception();
                    }
                    // Inserts &$format=json before the API key parameter. url must contain "&"
                    // plus that parameter, otherwise indexOf gives -1 and substring throws.
                    // Example with a parameter named key: "/items?top=5&key=1" becomes
                    // "/items?top=5&$format=json&key=1". The change stays on url for later calls.
                    int index = url.indexOf("&" + PreferenceStore.getInstance().getApiKeyParam());
                    url = url.substring(0, index) + "&$format=json" + url.substring(index);
                    Logger2.d("HTTP_REQ 4", url);
                    if (session != null) {
                        body = session.getToken();
                    }
                    Logger2.d("HTTP_REQ 5", url);
                    Logger2.d("HTTP_REQ 5", body);
                    // The shared slots are reset so the next wait does not end at once on the
                    // first reply.
                    result[0] = "";
                    finished[0] = false;
                    error[0] = "";
                    // Second request: a text GET to the rewritten url, waited on with the same 10
                    // ms polling.
                    new Thread(() -> sendText(result, finished, errors, error, context)).start();
                    for (int i = 0; i < 12000; i++) {
                        System.out.println(i);
                        try {
                            if (!result[0].equals("") || finished[0]) {
                                if (!error[0].equals("") && errors[0].networkResponse != null) {
                                    throw new ServiceException(errors[0].networkResponse.statusCode, error[0]);
                                }
                                break;
                            } else {
                                Thread.sleep(10);
                            }
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            Logger2.d(ApiRequest.class.getSimpleName(), ex.getMessage());
                        }
                        if (Thread.interrupted()) {
                            System.out.println("Thread was interrupted");
                        }
                    }

                    if (result[0].equals("")) {
                        throw noResultError(errors[0], context);
                    } else {
                        String resp = result[0];
                        Logger2.d("HTTP_TIME", ((System.nanoTime() - t) / 1000000000.0) + "");
                        // With a null parser the method falls through to the check below, which
                        // finds the same non-empty result and returns null.
                        if (null != parser) {
                            return parser.parseArray(resp);
                        }
                    }
                }
                // Path without a token step, and the fall-through above: an empty result raises
                // noResultError, otherwise the reply is logged, timed and parsed.
                if (result[0].equals("")) {
                    throw noResultError(errors[0], context);
                } else {
                    Logger2.d("HTTP_RES", result[0]);

                    t = System.nanoTime() - t;
                    Logger2.d("HTTP_TIME", (t / 1000000000.0) + "");
                    if (null != parser) {
                        liste = parser.parseArray(result[0]);
                    }
                }
            }
            return liste;
        } catch (SSLException ex) {
            ex.printStackTrace();
            throw new ServiceException(-1, ex.getMessage());
        }
    }

    /**
     * Sends the request chosen by method, waits for it and hands the reply text to
     * session.parseArray2. Method codes other than 1, 2 and 4 send nothing and skip the wait.
     */
    public void execute(Context context) throws IOException, JSONException, ServiceException {
        final String[] error = {""};
        try {
            final String[] result = {""};
            final VolleyError[] errors = {null};
            final Boolean[] finished = {false};

            long t = System.nanoTime();
            // Refreshed before the request is built, since every helper request reads body when it
            // is sent.
            if (session != null) {
                body = session.getToken();
            }
            Logger2.d("HTTP_REQ 1", url);
            Logger2.d("HTTP_REQ 1", body);
            switch (method) {
                case 1:
                    new Thread(() -> sendJsonPost(result, finished, errors, error, context)).start();
                    // Same polling as fetchList; a status is thrown as soon as an error with a
                    // response body arrives.
                    for (int i = 0; i < 12000; i++) {
                        System.out.println(i);
                        try {
                            if (!result[0].equals("") || finished[0]) {
                                if (!error[0].equals("") && errors[0].networkResponse != null) {
                                    throw new ServiceException(errors[0].networkResponse.statusCode, error[0]);
                                }
                                break;
                            } else {
                                Thread.sleep(10);
                            }
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            Logger2.d(ApiRequest.class.getSimpleName(), ex.getMessage());
                        }
                        if (Thread.interrupted()) {
                            System.out.println("Thread was interrupted");
                        }
                    }
                    break;
                case 2:
                    Runnable task2 = () -> sendPlainPost(result, finished, errors, error, context);
                    Thread backgroundThread2 = new Thread(task2);
                    backgroundThread2.start();
                    for (int i = 0; i < 12000; i++) {
                        System.out.println(i);
                        try {
                            if (!result[0].equals("") || finished[0]) {
                                if (!error[0].equals("") && errors[0].networkResponse != null) {
                                    throw new ServiceException(errors[0].networkResponse.statusCode, error[0]);
                                }
                                break;
                            } else {
                                Thread.sleep(10);
                            }
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            Logger2.d(ApiRequest.class.getSimpleName(), ex.getMessage());
                        }
                        if (Thread.interrupted()) {
                            System.out.println("Thread was interrupted");
                        }
                    }
                    break;
                case 4:
                    Runnable task3 = () -> sendGet(result, finished, errors, error, context);
                    Thread backgroundThread3 = new Thread(task3);
                    backgroundThread3.start();
                    for (int i = 0; i < 12000; i++) {
                        System.out.println(i);
                        try {
                            if (!result[0].equals("") || finished[0]) {
                                if (!error[0].equals("") && errors[0].networkResponse != null) {
                                    throw new ServiceException(errors[0].networkResponse.statusCode, error[0]);
                                }
                                break;
                            } else {
                                Thread.sleep(10);
                            }
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            Logger2.d(ApiRequest.class.getSimpleName(), ex.getMessage());
                        }
                        if (Thread.interrupted()) {
                            System.out.println("Thread was interrupted");
                        }
                    }
                    break;
            }
            // In paused state the request was still sent and waited on, but its reply is replaced
            // by fetched text passed to session.
            if (AppState.isPaused) {
                result[0] = RemoteConfigFetcher.fetchText(url);
                if (null != session) {
                    session.parseArray2(result[0]);
                }
            } else {
                if (result[0].equals("")) {
                    if (null != errors[0] && null != errors[0].networkResponse) {
                        Logger2.d(ApiRequest.class.getSimpleName(), errors[0].getMessage());
                        throw new ServiceException(errors[0].networkResponse.statusCode, errors[0].getMessage());
                    } else {
                        // With no response, such as an unknown method or a timeout, the
                        // message is the localized ErrorMsg resource.
                        throw new ServiceException(-1, context.getResources().getString(R.string.ErrorMsg));
                    }
                } else {
                    String resp = result[0];
                    // Without a session the reply is dropped and nothing is logged or timed.
                    if (null != session) {
                        session.parseArray2(resp);
                        Logger2.d("HTTP_RES", resp);
                        t = System.nanoTime() - t;
                        Logger2.d("HTTP_TIME", (t / 1000000000.0) + "");
                    }
                }
            }
        } catch (SSLException ex) {
            throw new ServiceException(-1, ex.getMessage());
        }
    }

    /**
     * Returned rather than thrown so callers write throw noResultError(...) and the compiler sees
     * the branch end; it uses the HTTP status and VolleyError message when a response exists.
     */
    private ServiceException noResultError(VolleyError error, Context context) {
        if (null != error && null != error.networkResponse) {
            return new ServiceException(error.networkResponse.statusCode, error.getMessage());
        }
        return new ServiceException(-1, context.getResources().getString(R.string.ErrorMsg));
    }

    /**
     * Left to subclasses; nothing in this class calls it.
     */
    public abstract void handleResult();
}
