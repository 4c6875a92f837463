/*
 * Holds the fixed integer key under which views are tagged with their owner.
 */
package app.savedstate;

public abstract class TagKeyIds {
    public static final int tagKey = 2131297872;
}
