package app.inapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Trigger that becomes available again a set amount of time after the request is released.
 */
class DelayedTrigger extends Trigger {

    private long delayMillis;
    private Request current = null;
    private boolean attached = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs only if no request was acquired meanwhile; it then clears attached, so isAvailable
     * turns true.
     */
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (current == null) {
                attached = false;
                fireCallback();
            }
        }
    };

    /**
     * Trigger constructor.
     *
     * @param delayMillis The delay in milliseconds.
     */
    DelayedTrigger(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public boolean isAvailable() {
        if (current != null) {
            return false;
        }
        return !attached;
    }

    @Override
    public void onReleased(Request request) {
        current = null;
        // Availability returns delayMillis after release, posted on the main looper.
        handler.postDelayed(retryTask, delayMillis);
    }

    @Override
    public void onAcquired(Request request) {
        current = request;
        attached = true;
        // Drops a pending retry, so the next release restarts the full delay.
        handler.removeCallbacks(retryTask);
    }
}
