/*
 * Holds one fixed integer resource id as a compile-time constant.
 */
package app.resid;

public abstract class ThemeIds {
                   public static final int resourceId = 2131886374;
}
