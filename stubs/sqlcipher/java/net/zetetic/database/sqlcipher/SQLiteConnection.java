/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteConnection (sqlcipher-android) on Android's own
 * android.database.sqlite. There is no cipher here, so the cipher pragmas are skipped.
 */
package net.zetetic.database.sqlcipher;

import android.os.CancellationSignal;

import java.util.regex.Pattern;

public final class SQLiteConnection {
    private static final Pattern CIPHER_PRAGMA =
            Pattern.compile("^\\s*PRAGMA\\s+(cipher|key|rekey)", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void executeRaw(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        if (CIPHER_PRAGMA.matcher(sql).find()) {
            return;
        }
        db.execSQL(sql, bindArgs == null ? new Object[0] : bindArgs);
    }
}
