package image.loader;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

/**
 * Image options.
 */
public class ImageOptions {

    /**
     * Immutable. Instances come only from forUrl(...).build().
     */
    @NonNull
    private final String url;

    /**
     * Stays 0 unless set. ImageRequest treats 0 as no placeholder.
     */
    @DrawableRes
    private final int placeholderResId;

    /**
     * Returns a builder.
     *
     * @param url The image URL.
     * @return The builder.
     */
    public static Builder forUrl(@NonNull String url) {
        return new Builder(url);
    }

    /**
     * Always returns null. No callback is carried.
     */
    public ImageLoader.Callback getListener() {
        return null;
    }

    @DrawableRes
    public int getPlaceholderResId() {
        return placeholderResId;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * Copies the builder's values, so later builder changes do not reach a built instance.
     */
    private ImageOptions(Builder builder) {
        this.url = builder.url;
        this.placeholderResId = builder.placeholderResId;
    }

    /**
     * The image options builder.
     */
    public static class Builder {

        @NonNull
        private final String url;

        @DrawableRes
        private int placeholderResId;

        /**
         * Sets the image's URL.
         *
         * @param url The image's URL.
         */
        private Builder(@NonNull String url) {
            this.url = url;
        }

        /**
         * Sets the placeholder image.
         *
         * @param placeholderResId The placeholder image's resource id.
         * @return The builder instance.
         */
        public Builder setPlaceholderResId(@DrawableRes int placeholderResId) {
            // Optional. Returns the builder so calls can be chained.
            this.placeholderResId = placeholderResId;
            return this;
        }

        /**
         * Builds ImageOptions.
         *
         * @return The ImageOptions instance.
         */
        public ImageOptions build() {
            return new ImageOptions(this);
        }

    }

}
