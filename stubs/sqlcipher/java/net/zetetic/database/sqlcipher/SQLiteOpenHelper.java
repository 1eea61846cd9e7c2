/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteOpenHelper (sqlcipher-android), whose native
 * library cannot load on a JVM host. It opens the database with Android's own android.database.sqlite
 * (no encryption) and keeps SQLCipher's key rule: the file remembers a check of the key that made it
 * (its header's application_id), and opening it with another key fails as SQLCipher does
 * ("file is not a database"), leaving the file in place.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import net.zetetic.database.DatabaseErrorHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int keyCheck;
    private final SQLiteDatabaseHook hook;
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private boolean creating;

    public SQLiteOpenHelper(Context context, String name, String password, SQLiteDatabase.CursorFactory factory,
                            int version, int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
                            SQLiteDatabaseHook databaseHook, boolean enableWriteAheadLogging) {
        this.context = context;
        this.name = name;
        this.keyCheck = keyCheck(password);
        this.hook = databaseHook;
        // SQLCipher keeps the file when a key does not fit, so corruption must not delete it either.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version, dbObj -> { }) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                key(db);
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
        helper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase() {
        return new SQLiteDatabase(open(true));
    }

    public SQLiteDatabase getReadableDatabase() {
        return new SQLiteDatabase(open(false));
    }

    private synchronized android.database.sqlite.SQLiteDatabase open(boolean writable) {
        File file = context.getDatabasePath(name);
        creating = !file.exists() || file.length() == 0;
        return writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
    }

    private void key(android.database.sqlite.SQLiteDatabase db) {
        SQLiteConnection connection = new SQLiteConnection(db);
        if (hook != null) {
            hook.preKey(connection);
        }
        if (creating) {
            db.execSQL("PRAGMA application_id = " + keyCheck);
        } else {
            int stored;
            try (Cursor c = db.rawQuery("PRAGMA application_id", null)) {
                stored = c.moveToFirst() ? c.getInt(0) : 0;
            }
            if (stored != keyCheck) {
                throw new SQLiteDatabaseCorruptException("file is not a database (code 26 SQLITE_NOTADB)");
            }
        }
        if (hook != null) {
            hook.postKey(connection);
        }
    }

    private static int keyCheck(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            int check = ByteBuffer.wrap(digest).getInt();
            return check == 0 ? 1 : check;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
