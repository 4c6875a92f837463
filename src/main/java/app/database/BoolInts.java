/*
 * Converts booleans to 1/0 ints and back; only 1 reads as true.
 */
package app.database;

public abstract class BoolInts {
    public BoolInts() {
    }

    public static int toInt(boolean bool) {
        return bool ? 1 : 0;
    }

    public static boolean toBoolean(int anInt) {
        return anInt == 1;
    }
}
