/*
 * Groups fixed int arrays and small int constants as static members for other code to read;
 * nothing in this class computes or changes them at run time.
 */
package app.res2;

public abstract class StyleableAttrs {
    public static final int[] attrsPrimary = new int[] {
        16843173,
        16843551,
        16844359,
        2130968620,
        2130969166
    };
    public static final int[] attrsSecondary = new int[] {
        2130969069,
        2130969070,
        2130969071,
        2130969072,
        2130969073,
        2130969074,
        2130969075
    };
    public static final int[] attrsTertiary = new int[] {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130969067,
        2130969076,
        2130969077,
        2130969078,
        2130969734
    };
    public static final int[] attrsQuaternary = new int[] {
        16842755,
        16842960,
        16842961
    };
    /**
     * attrsCompat repeats the first and last entries of attrsQuaternary in the same order, so the
     * two arrays share those values.
     */
    public static final int[] attrsCompat = new int[] {
        16842755,
        16842961
    };
    public static final int[] attrsExtended = new int[] {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };
    public static final int[] attrsLegacy = new int[] {
        16843173,
        16844052
    };
    /**
     * modeNone, modeFirst and modeSecond cover the range 0 to 2, and altNone and altFirst cover 0
     * to 1. As compile-time constants they are inlined where used.
     */
    public static final int modeNone = 0;
    public static final int modeFirst = 1;
    public static final int modeSecond = 2;
    public static final int altNone = 0;
    public static final int altFirst = 1;

}
