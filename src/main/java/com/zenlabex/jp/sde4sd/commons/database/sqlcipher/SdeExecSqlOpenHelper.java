/*
 * Opens the SQLCipher database with the given password and hook, and leaves schema creation and
 * upgrades to the SQL that callers run.
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import android.content.Context;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * SQLCipher固有のオーバーライドメソッドの実装クラス
 */
public class SdeExecSqlOpenHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = SdeExecSqlOpenHelper.class.getSimpleName();

    public SdeExecSqlOpenHelper(Context context, String databaseName, String password, int version, SQLiteDatabaseHook hook) {
        // Passes the password and hook to the SQLCipher helper; the remaining arguments are null,
        // zero or false.
        super(context, databaseName, password, null, version, 0, null, hook, false);
        SdeExecSqlLog.d(LOG_TAG, "SdeExecSqlOpenHelper#IN");
        // NOP
        SdeExecSqlLog.d(LOG_TAG, "SdeExecSqlOpenHelper#OUT");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SdeExecSqlLog.d(LOG_TAG, "onCreate#IN");
        // NOP
        SdeExecSqlLog.d(LOG_TAG, "onCreate#OUT");
    }

    /**
     * A version change does nothing here, so existing tables are kept as they are when the version
     * number rises.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SdeExecSqlLog.d(LOG_TAG, "onUpgrade#IN");
        // NOP
        SdeExecSqlLog.d(LOG_TAG, "onUpgrade#OUT");
    }
}
