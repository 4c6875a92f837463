/*
 * Supplies the current RemoteConfig, as RemoteConfigManager does lazily from stored data.
 */
package app.airship;

public interface RemoteConfigProvider {

    RemoteConfig getRemoteConfig();
}
