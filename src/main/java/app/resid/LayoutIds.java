/*
 * Holds two fixed integer resource ids as compile-time constants.
 */
package app.resid;

public abstract class LayoutIds {
                 public static final int firstId = 2131099711;
                 public static final int secondId = 2131099712;
}
