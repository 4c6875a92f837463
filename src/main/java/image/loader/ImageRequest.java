/*
 * Loads one image URL into one ImageView. load reads the view's size and, if it is not yet
 * measured, waits for a pre-draw pass. It serves a cached drawable at once when the size-specific
 * key hits; otherwise it shows a placeholder and runs FetchTask on the shared executor. FetchTask
 * decodes through BitmapLoader at the measured size, caches the result, and hands a DeliverTask to
 * the CancelToken, which fades the drawable in and calls onLoaded. The view is held weakly and the
 * token is checked at each stage, so cancel stops work still pending.
 */
package image.loader;

import android.content.Context;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.Executor;

import concurrent.CancelToken;
import concurrent.ThreadPools;
import bitmap.BitmapLoader;

/**
 * Image request.
 */
abstract class ImageRequest {

    private final Context context;
    private final Executor executor = ThreadPools.EXECUTOR;
    private final CancelToken canceler = new CancelToken();
    private final ImageOptions options;
    private final WeakReference<ImageView> target;
    private final ImageCache cache;

    /**
     * Set in load and reused by fetchDrawable and cacheKey, so the same URL shown at different
     * view sizes is decoded and cached separately.
     */
    private int targetHeight;
    private int targetWidth;

    private android.view.ViewTreeObserver.OnPreDrawListener preDrawListener;

    abstract void onLoaded(@Nullable ImageView imageView);

    ImageRequest(Context context, ImageCache cache, ImageView imageView, ImageOptions options) {
        this.context = context;
        this.cache = cache;
        this.options = options;
        this.target = new WeakReference<>(imageView);
    }

    /**
     * Layers the drawable over a transparent ColorDrawable in a TransitionDrawable and fades it in
     * over 200 ms. On API 28 and above, animated drawables are also started. It does nothing if
     * the drawable is null or the view has been collected.
     */
    final void setDrawableWithFade(@Nullable Drawable drawable) {
        ImageView imageView = target.get();
        if (drawable == null || imageView == null) {
            return;
        }

        ColorDrawable transparentDrawable = new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent));

        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                transparentDrawable,
                drawable
        });

        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(200);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).start();
            }
        }
    }

    /**
     * Runs on the executor thread. It returns null if the view has been collected, the URL is
     * null, or BitmapLoader yields nothing. Only a successful result is cached, under the
     * size-specific key with its reported size. A malformed URL throws an IOException subclass,
     * which FetchTask catches.
     */
    final Drawable fetchDrawable() throws IOException {
        cache.prepare();

        ImageView imageView = target.get();
        if (imageView == null) {
            return null;
        }

        if (options.getUrl() == null) {
            return null;
        }

        BitmapLoader.BitmapResult result = BitmapLoader.load(context, new URL(options.getUrl()), targetWidth, targetHeight);
        if (result == null) {
            return null;
        }

        // Cache the drawable
        cache.put(cacheKey(), result.drawable, result.size);

        return result.drawable;
    }

    private String cacheKey() {
        if (options.getUrl() == null) {
            return "";
        }

        // For example, URL u with a 300x200 view gives the key "u,size(300x200)".
        return options.getUrl() + ",size(" + targetWidth + "x" + targetHeight + ")";
    }

    /**
     * Cancels the image load request.
     */
    void cancel() {
        // The listener is removed and the reference cleared only when the view still exists and a
        // pre-draw listener was installed. The token is cancelled in every case, so later runs of
        // load, FetchTask or DeliverTask return early.
        ImageView imageView = target.get();
        if (imageView != null && preDrawListener != null) {
            imageView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            target.clear();
        }

        canceler.cancel();
    }

    void load() {
        if (canceler.isCancelled()) {
            return;
        }

        // A collected view reports completion with null right away, so the owner can drop its
        // entry.
        final ImageView imageView = target.get();
        if (imageView == null) {
            onLoaded(null);
            return;
        }

        targetWidth = imageView.getWidth();
        targetHeight = imageView.getHeight();

        /*
         * If the image view has yet to measure, wait for a pre-draw pass
         * before loading.
         */
        if (targetWidth == 0 && targetHeight == 0) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so it fires only once. If the view still
                    // measures 0x0 after a draw pass, the request completes without loading rather
                    // than waiting again; otherwise load reruns with the new size. Returning true
                    // lets the draw proceed.
                    ImageView imageView = target.get();
                    if (imageView != null) {
                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (imageView.getViewTreeObserver().isAlive()) {
                            if (imageView.getHeight() == 0 && imageView.getWidth() == 0) {
                                ImageRequest.this.onLoaded(imageView);
                            } else {
                                ImageRequest.this.load();
                            }
                        }
                    }
                    return true;
                }
            };
            imageView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            return;
        }

        /*
         * Attempt to pull a bitmap from the cache. If a bitmap drawable is found,
         * update the view and deliver the callback immediately.
         */
        Drawable drawable = cache.get(cacheKey());
        // A cache hit is set directly, without the fade, and onLoaded fires synchronously inside
        // load.
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            this.onLoaded(imageView);
            return;
        }

        /*
         * The bitmap was not in the cache. Go ahead and clear the bitmap (or set
         * to a placeholder if one is available) and execute the fetch task in
         * a background thread.
         */
        if (options.getPlaceholderResId() != 0) {
            imageView.setImageResource(options.getPlaceholderResId());
        } else {
            imageView.setImageDrawable(null);
        }

        // Fetch the drawable in the background
        executor.execute(new FetchTask(imageView));
    }

    /**
     * Holds the view strongly only for the final onLoaded call, while the fade goes through the
     * weak target. If the target has been cleared, the image is skipped but completion is still
     * reported.
     */
    class FetchTask implements Runnable {

        final ImageView imageView;

        FetchTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // Checked before any network or decode work starts.
            if (canceler.isCancelled()) {
                return;
            }

            try {
                Drawable drawable = fetchDrawable();
                // A null result ends the task without calling onLoaded. The owner's pending entry
                // then stays until the view is loaded again or collected.
                if (drawable == null) {
                    // Drawable was not fetched
                    return;
                }

                // Deliver the bitmap that was fetched
                canceler.addOnRun(new DeliverTask(drawable));
                // Delivery goes through the token so that a cancel between fetch and delivery is
                // honoured. DeliverTask also checks the token again itself before touching the
                // view.
                canceler.run();
            } catch (IOException e) {
                com.urbanairship.e_2.b(e, "Unable to fetch bitmap");
            }
        }

        class DeliverTask implements Runnable {

            final Drawable drawable;

            DeliverTask(@NonNull Drawable drawable) {
                this.drawable = drawable;
            }

            @Override
            public void run() {
                if (canceler.isCancelled()) {
                    return;
                }

                setDrawableWithFade(drawable);
                onLoaded(imageView);
            }

        }

    }
}
