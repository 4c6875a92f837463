package app.inapp;

/**
 * Abstract class for a trigger that reports whether it is available and notifies a callback
 * when that may have changed.
 */
public abstract class Trigger {
    /**
     * Null until setCallback; until then, fireCallback does nothing.
     */
    private Callback callback;

    /**
     * Gets whether the trigger is available.
     *
     * @return {@code true} if it is available, otherwise {@code false}.
     */
    public abstract boolean isAvailable();

    /**
     * Called when the request is released.
     *
     * @param message The request.
     */
    public abstract void onReleased(Request message);

    /**
     * Called when the request is acquired.
     *
     * @param message The request.
     */
    public abstract void onAcquired(Request message);

    /**
     * Call the callback about an update in the trigger's availability.
     */
    public final void fireCallback() {
        // Runs on the caller's thread; DelayedTrigger calls it from the main looper.
        if (this.callback != null) {
            this.callback.run();
        }
    }

    /**
     * Set the callback.
     *
     * @param callback The callback.
     */
    void setCallback(Callback callback) {
        // Only one callback is held; a later call replaces the earlier one.
        this.callback = callback;
    }

    /**
     * Callback for availability updates.
     */
    interface Callback {
        void run();
    }

}
