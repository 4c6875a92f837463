package app.airship;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;

/**
 * Immutable set of service URLs built through RemoteConfigBuilder. Any URL may be null.
 */
public class RemoteConfig {

    /**
     * Config change listener for remote config.
     */
    public interface ConfigChangeListener {
        void onConfigChanged();
    }

    @NonNull
    public static RemoteConfigBuilder builder() {
        return new RemoteConfigBuilder();
    }

    private final String deviceUrl;
    private final String landingUrl;
    private final String chatUrl;
    private final String walletUrl;
    private final String helpUrl;
    private final String analyticsUrl;

    /**
     * Returns a new UrlBuilder instance for the landing URL.
     *
     * @return The UrlBuilder instance for the landing URL.
     */
    @NonNull
    public UrlBuilder getLandingUrl() {
        // Every call returns a new UrlBuilder, so appending to it never changes this config. A
        // null URL gives a builder whose build() returns null.
        return new UrlBuilder(this.landingUrl);
    }

    /**
     * Returns a new UrlBuilder instance for the device URL.
     *
     * @return The UrlBuilder instance for the device URL.
     */
    @NonNull
    public UrlBuilder getDeviceUrl() {
        return new UrlBuilder(this.deviceUrl);
    }

    /**
     * Returns a new UrlBuilder instance for the wallet URL.
     *
     * @return The UrlBuilder instance for the wallet URL.
     */
    @NonNull
    public UrlBuilder getWalletUrl() {
        return new UrlBuilder(this.walletUrl);
    }


    /**
     * Equality compares all six URLs and treats null as equal to null. RemoteConfigManager uses
     * this to decide whether listeners are notified.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteConfig that = (RemoteConfig) o;

        return ObjectsCompat.equals(this.landingUrl, that.landingUrl) &&
                ObjectsCompat.equals(this.deviceUrl, that.deviceUrl) &&
                ObjectsCompat.equals(this.walletUrl, that.walletUrl) &&
                ObjectsCompat.equals(this.chatUrl, that.chatUrl) &&
                ObjectsCompat.equals(this.helpUrl, that.helpUrl) &&
                ObjectsCompat.equals(this.analyticsUrl, that.analyticsUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps the two consistent.
        return ObjectsCompat.hash(landingUrl, deviceUrl, walletUrl, chatUrl, helpUrl, analyticsUrl);
    }

    /**
     * Copies the builder's fields, so changing the builder afterwards does not affect a built
     * config.
     */
    private RemoteConfig(RemoteConfigBuilder builder) {
        this.deviceUrl = builder.deviceUrl;
        this.landingUrl = builder.landingUrl;
        this.chatUrl = builder.chatUrl;
        this.walletUrl = builder.walletUrl;
        this.helpUrl = builder.helpUrl;
        this.analyticsUrl = builder.analyticsUrl;
    }

    /**
     * Fields left unset stay null. Each build() returns a separate config holding the values at
     * that moment.
     */
    public static class RemoteConfigBuilder {

        private String deviceUrl;
        private String landingUrl;
        private String chatUrl;
        private String walletUrl;
        private String helpUrl;
        private String analyticsUrl;

        public RemoteConfig build() {
            return new RemoteConfig(this);
        }

        /**
         * Set the Landing URL.
         *
         * @param landingUrl The Landing URL.
         * @return The builder instance.
         */
        public RemoteConfigBuilder setLandingUrl(String landingUrl) {
            this.landingUrl = landingUrl;
            return this;
        }

        /**
         * Sets the Analytics URL.
         *
         * @param analyticsUrl The Analytics URL.
         * @return The builder instance.
         */
        public RemoteConfigBuilder setAnalyticsUrl(String analyticsUrl) {
            this.analyticsUrl = analyticsUrl;
            return this;
        }

        /**
         * Sets the Help URL.
         *
         * @param helpUrl The Help URL.
         * @return The builder instance.
         */
        public RemoteConfigBuilder setHelpUrl(String helpUrl) {
            this.helpUrl = helpUrl;
            return this;
        }

        /**
         * Sets the Device URL.
         *
         * @param deviceUrl The Device URL.
         * @return The builder instance.
         */
        public RemoteConfigBuilder setDeviceUrl(String deviceUrl) {
            this.deviceUrl = deviceUrl;
            return this;
        }

        /**
         * Sets the Wallet URL.
         *
         * @param walletUrl The Wallet URL.
         * @return The builder instance.
         */
        public RemoteConfigBuilder setWalletUrl(String walletUrl) {
            this.walletUrl = walletUrl;
            return this;
        }

        /**
         * Sets the Chat URL.
         *
         * @param chatUrl The Chat URL.
         * @return The builder instance.
         */
        public RemoteConfigBuilder setChatUrl(String chatUrl) {
            this.chatUrl = chatUrl;
            return this;
        }
    }
}
