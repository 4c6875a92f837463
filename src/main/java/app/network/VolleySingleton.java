/*
 * Keeps one lazily created Volley RequestQueue for the whole process and lets callers add requests
 * to it.
 */
package app.network;

import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.concurrent.Executors;

/**
 * The app's one Volley request queue. Responses are delivered on a thread of their own: ApiRequest
 * waits for them on a worker thread, which may itself be waited on by the main thread.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton() {
        // The queue has no cache and four network threads. It delivers results through a
        // single-thread executor, so callbacks run one at a time off the main thread.
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 4,
                new ExecutorDelivery(Executors.newSingleThreadExecutor()));
        // The queue must be started before any requests added to it are processed.
        requestQueue.start();
    }

    /**
     * Synchronized, so concurrent first calls create only one queue. The context argument is not
     * used.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
