/*
 * Wraps an Android Uri.Builder started from a base URL and chains path and query additions onto
 * it, tolerating a null base.
 */
package app.airship;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UrlBuilder {

    /**
     * Null only when the base URL was null; each append then does nothing and build returns null.
     */
    private Uri.Builder builder;

    public UrlBuilder(@Nullable String baseUrl) {
        if (baseUrl != null) {
            builder = Uri.parse(baseUrl).buildUpon();
        }
    }

    public UrlBuilder appendEncodedPath(String path) {
        if (builder != null) {
            builder.appendEncodedPath(path);
        }
        return this;
    }

    public UrlBuilder appendPath(String path) {
        if (builder != null) {
            builder.appendPath(path);
        }
        return this;
    }

    public UrlBuilder appendQueryParameter(@NonNull String name, @NonNull String value) {
        if (builder != null) {
            builder.appendQueryParameter(name, value);
        }
        return this;
    }

    public Uri build() {
        return builder == null ? null : builder.build();
    }
}
