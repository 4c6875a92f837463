/*
 * Holds three public int constants in a non-instantiable abstract class.
 */
package app.res;

public abstract class ResourceIds {
    public static final int firstResId = 0x7f04002c;
    public static final int secondResId = 0x7f04024e;
    public static final int thirdResId = 0x7f04033e;
}
