package app.inapp;

import app.events.AppEventListener;

/**
 * Marker interface extending {@link AppEventListener}.
 */
public interface InAppMessageListener extends AppEventListener {
}
