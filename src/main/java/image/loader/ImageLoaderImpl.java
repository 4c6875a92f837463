/*
 * Keeps at most one in-flight ImageRequest for each ImageView and cancels the earlier one when the
 * same view is loaded again, so a stale image cannot arrive later. All requests share one
 * ImageCache built from the constructor's context, and each removes its own map entry when it
 * reports completion through onLoaded.
 */
package image.loader;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Image loader implementation.
 */
public class ImageLoaderImpl implements ImageLoader {

    private final ImageCache downloader;
    /**
     * Weak keys let an ImageView that nothing else references be collected together with its
     * entry.
     */
    private final Map<ImageView, ImageRequest> pendingRequests = new WeakHashMap<>();

    /**
     * Default constructor.
     *
     * @param context The application's context.
     */
    public ImageLoaderImpl(@NonNull Context context) {
        this.downloader = new ImageCache(context);
    }

    private void cancelRequest(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        ImageRequest request = pendingRequests.remove(imageView);
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void load(@NonNull Context context, ImageView imageView, final ImageOptions options) {
        // Cancel any pending request
        cancelRequest(imageView);

        ImageRequest request = new ImageRequest(context, downloader, imageView, options) {
            @Override
            void onLoaded(@Nullable ImageView imageView) {
                if (imageView != null) {
                    pendingRequests.remove(imageView);

                    options.getListener();
                }
            }
        };

        // The entry is stored before load runs because a cache hit completes synchronously inside
        // load, and onLoaded then removes this same entry.
        pendingRequests.put(imageView, request);
        request.load();
    }

}
