/*
 * Contract for loading the image described by ImageOptions into an ImageView. Callback declares no
 * methods.
 */
package image.loader;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * Image loader.
 */
public interface ImageLoader {

    /**
     * The callback interface.
     */
    interface Callback {
    }

    void load(@NonNull Context context, ImageView imageView, ImageOptions options);
}
