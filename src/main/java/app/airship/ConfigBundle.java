/*
 * Holds the Airship config options together with a platform provider and a remote config provider.
 * It returns the options as stored and forwards platform and remote-config queries to those
 * providers on each call.
 */
package app.airship;

import com.urbanairship.AirshipConfigOptions;

public class ConfigBundle {

    private final PlatformProvider platformProvider;
    private final AirshipConfigOptions options;
    private final RemoteConfigProvider configProvider;

    public ConfigBundle(PlatformProvider platformProvider,
                        AirshipConfigOptions options,
                        RemoteConfigProvider configProvider) {

        this.platformProvider = platformProvider;
        this.options = options;
        this.configProvider = configProvider;
    }

    public AirshipConfigOptions getOptions() {
        return this.options;
    }

    public int getPlatformId() {
        // Nothing is cached here: each call asks the provider again, as getRemoteConfig does.
        return this.platformProvider.getPlatform();
    }

    public RemoteConfig getRemoteConfig() {
        return this.configProvider.getRemoteConfig();
    }
}
