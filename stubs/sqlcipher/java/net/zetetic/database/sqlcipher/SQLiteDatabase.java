/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteDatabase (sqlcipher-android): the members the app
 * calls, done by Android's own android.database.sqlite.SQLiteDatabase.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;

public final class SQLiteDatabase {
    /** Cursor factory type of the open helper's constructor (the app passes null). */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void close() {
        db.close();
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }
}
