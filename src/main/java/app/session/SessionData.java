/*
 * Callback for connectivity changes of the open session.
 */
package app.session;

/**
 * The open session as Navigator holds it; told when the device goes online or offline.
 */
public interface SessionData {
    void onConnectivityChanged(boolean online);
}
