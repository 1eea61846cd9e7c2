/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteDatabaseHook (sqlcipher-android): called around
 * keying a connection.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
