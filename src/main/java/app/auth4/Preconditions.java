package app.auth4;

import android.text.TextUtils;

/**
 * Simple static methods to verify arguments.
 */
public abstract class Preconditions {

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into "null" instead of failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method,
     * with a format template
     *
     * @param expression a boolean indicating the result of evaluating a boolean expression
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgumentFormat(
            boolean expression, String format, Object... args) {
        if (!expression) {
            // A format and argument mismatch raises IllegalFormatException in place of the
            // intended exception.
            throw new IllegalArgumentException(String.format(format, args));
        }
    }

    /**
     * Null fails with NullPointerException first; an empty string then fails with
     * IllegalArgumentException.
     */
    public static String checkNotEmpty(String string, Object errorMessage) {
        checkNotNull(string, errorMessage);
        checkArgument(!TextUtils.isEmpty(string), errorMessage);
        return string;
    }

    public static Object requireNonNull(Object o) {
        // throws NullPointerException when o is null
        o.getClass();
        return o;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static Object checkNotNull(Object reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Null passes through unchanged; only a present but empty string is rejected.
     */
    public static String checkNotEmptyIfPresent(
            String string, Object errorMessage) {
        if (string != null) {
            checkNotEmpty(string, errorMessage);
        }
        return string;
    }}
