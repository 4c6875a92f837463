/*
 * Keeps the current RemoteConfig, built from remote data with empty URLs filled from the Airship
 * options, and notifies listeners when it changes. Data comes in through onRemoteConfigUpdated, or
 * is read back from preferences on the first getRemoteConfig call and after disableUrlFallback.
 * Every path ends in applyRemoteConfig, which swaps the cached value under lock.
 */
package app.airship;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.remoteconfig.RemoteConfigData;
import app.remoteconfig.RemoteConfigListener;
import app.util.TextUtil;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.h_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteConfigManager implements RemoteConfigProvider, RemoteConfigListener {
    private final AirshipConfigOptions options;
    private final h_2 preferences;

    private final Object lock = new Object();
    /**
     * Copy-on-write, so the notification loop iterates a snapshot while addListener may run on
     * another thread.
     */
    private final List<RemoteConfig.ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    private RemoteConfig currentConfig;

    public RemoteConfigManager(@NonNull AirshipConfigOptions options, @NonNull h_2 preferences) {
        this.options = options;
        this.preferences = preferences;
    }

    /**
     * Returns the first argument that is not empty, or null.
     */
    @Nullable
    private static String firstNonEmpty(String... args) {
        // Arguments are scanned in order, so the remote value wins over the options value passed
        // after it; the result is null only when every argument is judged empty.
        for (String s : args) {
            if (!TextUtil.isEmpty(s)) {
                return s;
            }
        }
        return null;
    }

    private void applyStoredConfig() {
        RemoteConfigData config = RemoteConfigData.fromJson(preferences.h("com.urbanairship.config.REMOTE_CONFIG_KEY"));
        this.applyRemoteConfig(config);
    }

    private void applyRemoteConfig(RemoteConfigData remoteConfig) {
        // Wallet, help and analytics URLs always fall back to options.e, options.g and options.h
        // when the remote value is empty.
        RemoteConfig.RemoteConfigBuilder builder = RemoteConfig.builder()
                .setWalletUrl(firstNonEmpty(remoteConfig.getWalletUrl(), options.e))
                .setHelpUrl(firstNonEmpty(remoteConfig.getHelpUrl(), options.g))
                .setAnalyticsUrl(firstNonEmpty(remoteConfig.getAnalyticsUrl(), options.h));

        // disableUrlFallback passes true to preferences.v under this same key. When this check is
        // true, chat, landing and device URLs take the remote values alone and may stay empty or
        // null.
        if (preferences.f("com.urbanairship.config.DISABLE_URL_FALLBACK_KEY", options.C)) {
            builder.setChatUrl(remoteConfig.getChatUrl())
                    .setLandingUrl(remoteConfig.getLandingUrl())
                    .setDeviceUrl(remoteConfig.getDeviceUrl());
        } else {
            builder.setChatUrl(firstNonEmpty(remoteConfig.getChatUrl(), options.f))
                    .setLandingUrl(firstNonEmpty(remoteConfig.getLandingUrl(), options.d))
                    .setDeviceUrl(firstNonEmpty(remoteConfig.getDeviceUrl(), options.c));
        }


        RemoteConfig newConfig = builder.build();
        boolean changed;

        // Java monitors are reentrant, so this block is entered even when getRemoteConfig already
        // holds lock.
        synchronized (lock) {
            // On the first apply currentConfig is null, so equals returns false and listeners are
            // notified even then.
            changed = !newConfig.equals(this.currentConfig);
            this.currentConfig = newConfig;
        }

        if (changed) {
            for (RemoteConfig.ConfigChangeListener listener : listeners) {
                listener.onConfigChanged();
            }
        }
    }

    @NonNull
    @Override
    public RemoteConfig getRemoteConfig() {
        synchronized (lock) {
            if (currentConfig == null) {
                applyStoredConfig();
            }
            return currentConfig;
        }
    }

    @Override
    public void onRemoteConfigUpdated(@NonNull RemoteConfigData remoteConfig) {
        applyRemoteConfig(remoteConfig);
        // The data is applied before it is stored, and it is stored under the key that
        // applyStoredConfig reads, so a later disableUrlFallback rebuilds from this same data.
        preferences.t("com.urbanairship.config.REMOTE_CONFIG_KEY", remoteConfig);
    }

    public void addListener(@NonNull RemoteConfig.ConfigChangeListener listener) {
        listeners.add(listener);
    }

    public void disableUrlFallback() {
        preferences.v("com.urbanairship.config.DISABLE_URL_FALLBACK_KEY", true);
        this.applyStoredConfig();
    }
}
