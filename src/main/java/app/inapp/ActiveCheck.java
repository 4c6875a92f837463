package app.inapp;

import android.content.Context;

/**
 * Returns whether any activity is currently registered.
 */
public abstract class ActiveCheck implements Store {
    @Override
    public boolean isActive(Context ctx) {
        // Active means at least one activity is registered.
        return !ActivityRegistry.getInstance(ctx).getActivities().isEmpty();
    }
}
