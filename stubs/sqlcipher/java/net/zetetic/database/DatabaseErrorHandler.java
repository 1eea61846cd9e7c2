/*
 * Stand-in for net.zetetic.database.DatabaseErrorHandler of net.zetetic:sqlcipher-android, whose native
 * library cannot load on a JVM host. The app only passes null for it.
 */
package net.zetetic.database;

public interface DatabaseErrorHandler {
}
