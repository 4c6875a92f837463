/*
 * Stand-in for SQLCipher for Android (its native libraries cannot load on the JVM): the cursor type the app
 * reads query results through. It is Android's own cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
