/*
 * Thin wrappers over Android's Log. log, d and debug all write at debug level, trace at verbose
 * and info at info level; the one-argument forms use the RSM tag.
 */
package app.core;

import android.util.Log;

/**
 * The app's debug log: every line goes to logcat under the given tag (or "RSM").
 */
public final class Logger2 {

    private static final String TAG = "RSM";

    private Logger2() {
    }

    public static void log(String message) {
        // String.valueOf turns a null message into "null", so Log never receives null.
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void trace(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
