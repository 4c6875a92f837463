/*
 * Holds three fixed int identifiers as compile-time constants.
 */
package app.res2;

public abstract class ResourceIds {
    public static final int resIdFirst = 2131296855;
    public static final int resIdSecond = 2131297553;
    public static final int resIdThird = 2131297875;
}
