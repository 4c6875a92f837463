/*
 * Receives the outcome of an enqueued call; both methods also get the ApiCall that produced it.
 */
package app.http;

/**
 * Result of an ApiCall started with enqueue; called on the main thread.
 */
public interface ApiCallback {
    void onResponse(ApiCall call, ApiResponse response);

    void onFailure(ApiCall call, Throwable t);
}
