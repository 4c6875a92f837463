/*
 * Wraps one HTTP request, given as method, URL, optional JSON body and timeouts, and sends it with
 * HttpURLConnection. execute runs the request synchronously and returns the status with the body
 * text. enqueue runs execute on a shared thread pool and posts the outcome to the main looper, so
 * callback code may touch the UI. HTTP error statuses arrive through onResponse; only IOExceptions
 * reach onFailure.
 */
package app.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One prepared HTTP request of ApiClient's service. enqueue sends it on a worker thread and hands
 * the answer (any status) or the failure to the callback on the main thread.
 */
public class ApiCall {
    /**
     * One cached pool shared by all calls: idle threads are reused, and a new thread starts
     * whenever all are busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String method;
    private final String url;
    private final String body;
    private final int connectTimeout;
    private final int readTimeout;

    public ApiCall(String method, String url, String body, long connectTimeout, long readTimeout) {
        this.method = method;
        this.url = url;
        this.body = body;
        // Timeouts are in milliseconds and narrowed to int, as HttpURLConnection takes them; a
        // value above Integer.MAX_VALUE would wrap.
        this.connectTimeout = (int) connectTimeout;
        this.readTimeout = (int) readTimeout;
    }

    public String getUrl() {
        return url;
    }

    public void enqueue(final ApiCallback callback) {
        // Bound to the main looper, so posted work runs on the UI thread whichever thread calls
        // enqueue.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    final ApiResponse response = execute();
                    // The response is built completely on the worker thread; only the callback
                    // runs on the main thread.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResponse(ApiCall.this, response);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onFailure(ApiCall.this, e);
                        }
                    });
                }
            }
        });
    }

    /** Sends the request on the calling thread. */
    public ApiResponse execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // Without a body, no output stream is opened and no Content-Type is sent, as for a
            // GET.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // A status of 400 or above is read from the error stream, so a 404, for example, gives
            // ApiResponse(404, error text). A null stream becomes an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ApiResponse(code, in == null ? "" : read(in));
        } finally {
            // Runs after the body is read, and also when reading throws, so the connection is
            // released in both cases.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Copies the stream in 4096-byte chunks until its end, then decodes all the bytes at once
        // as UTF-8, so a multi-byte character split across two chunks stays intact.
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
