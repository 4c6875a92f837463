/* Stand-in for SQLCipher for Android (its native libraries cannot load on the JVM): hooks run around keying. */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
