/*
 * Callback contract for changes to the cached record count and the sync state.
 */
package app.cache;

public interface CacheListener {
	void onCountChanged(int recordsCount);
	void onSyncChanged(boolean sync);
}
