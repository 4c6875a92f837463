/*
 * Mutable sync metadata; version is package-private, so only app.store code reaches it.
 */
package app.store;

public class SyncInfo {
    int version;
    public String source;
    public long lastSyncTime;
}
