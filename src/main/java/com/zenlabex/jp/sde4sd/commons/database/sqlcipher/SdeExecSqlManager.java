/*
 * Runs caller-supplied SQL against a SQLCipher-encrypted database reached through
 * SdeExecSqlOpenHelper, after validateSql has refused unknown statement kinds and any text after
 * the first semicolon. execute is self-contained: it opens a connection, wraps one statement in a
 * transaction, closes the connection and vacuums after drops and deletes. dbOpen,
 * transactionStart, execute2, transactionEnd and dbClose instead share the db field and are meant
 * to be called in that order, with any vacuum deferred to dbClose through isNeedVacuum. Bind
 * values arrive as lists of value/type maps, parsed from JSON by bindParamList, and query rows
 * wait in a field until getResultSet hands them over.
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteStatement;

/**
 * SQL実行マネージャー
 */
public class SdeExecSqlManager {

    /**
     * Databaseに対して制御するSQLの種別
     */
    public enum SQLType {
        /** 1.テーブル作成 */
        CREATE_TABLE,
        /** 2.テーブル削除 */
        DROP_TABLE,
        /** 3.テーブル照会 */
        SELECT,
        /** 4.テーブル追加 */
        INSERT,
        /** 5.テーブル削除 */
        DELETE,
        /** 6.テーブル更新 */
        UPDATE,
        /** 7.テーブル置換 */
        REPLACE,
        /** 8.トリガー作成 */
        CREATE_TRIGGER,
        /** 9.トリガー削除 */
        DROP_TRIGGER,
        /** 10.インデックス作成 **/
        CREATE_INDEX,
        /** 11.インデックス削除 **/
        DROP_INDEX,
        /** 12.重複時無視の追加処理 **/
        INSERT_OR_IGNORE,
        /** 13.ビュー作成 **/
        CREATE_VIEW,
        /** 14.ビュー削除 **/
        DROP_VIEW,
        /** 15.その他 */
        OTHER
    }

    /** ログタグ：クラス名 */
    private static final String LOG_TAG = SdeExecSqlManager.class.getSimpleName();

    /** コンテキスト */
    private Context mContext = null;

    /** SQLCipher Open Helper */
    private final SdeExecSqlOpenHelper mOpenHelper;

    /** データベースインスタンス */
    private SQLiteDatabase db = null;


    /** パスワード保持 */
    private final String mPassword;

    /** SQL発行による変更行数・照会結果行数 */
    private long mChanges;

    /** 照会結果保持 */
    private Map<String, Map<String, Object>> mResultSet;
    
    /** エラーメッセージ */
    private String mErrorMessage;

    /** バキュームの必要性 */
    private boolean isNeedVacuum = false;
    
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param databaseName Database名
     * @param version Databaseバージョン
     * @param password Databaseパスワード
     */
    public SdeExecSqlManager(Context context, String databaseName, int version, String password) {
        SdeExecSqlLog.d(LOG_TAG, "SdeExecSqlManager#IN");
        mContext = context;
        // Loads the native SQLCipher library before the helper is built, since the net.zetetic
        // database classes work through native code.
        System.loadLibrary("sqlcipher");
       
        // mHook is already set here although it is declared below, because Java runs instance
        // field initializers before the constructor body.
        mOpenHelper = new SdeExecSqlOpenHelper(context, databaseName, password, version, mHook);

        mPassword = password;
        mChanges = 0;
        
        SdeExecSqlLog.d(LOG_TAG, "SdeExecSqlManager#OUT");
    }

    /**
     * SQLCipher接続用フック
     */
    private SQLiteDatabaseHook mHook = new SQLiteDatabaseHook(){
        @Override
        public void preKey(SQLiteConnection connection) {
        }

        // Runs on each connection after the key is applied, setting cipher_compatibility to 3 so
        // the file is read and written with SQLCipher 3 settings.
        @Override
        public void postKey(SQLiteConnection connection) {
            connection.executeRaw("PRAGMA cipher_compatibility = 3;", null, null);
        }
    };

    
    
    /**
     * Database接続状態の確認
     * @return 接続状態
     */
    public boolean dbIsOpen() {
        // Reports only the shared db field set by dbOpen; the connections that execute opens are
        // local to that call and never show here.
        boolean ret = false;
        if (db != null) {
            ret = db.isOpen();
        }
        return ret;
    }

    /**
     * パスワードの取得
     *
     * @return パスワード
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * エラーメッセージの取得
     * @return エラーメッセージ 
     */
    public String getErrorMessage() {
        SdeExecSqlLog.d(LOG_TAG, "getErrorMessage#IN");
        
        SdeExecSqlLog.d(LOG_TAG, "getErrorMessage#OUT");
        return mErrorMessage;
    }
    
    /**
     * SQL発行による変更行数・照会結果行数の取得
     *
     * @return SQL発行による変更行数・照会結果行数
     */
    public long getChanges() {
        SdeExecSqlLog.d(LOG_TAG, "getChanges#IN");
        SdeExecSqlLog.d(LOG_TAG, "getChanges#OUT");
        return mChanges;
    }

    /**
     * 照会結果の取得
     *
     * @return 照会結果
     */
    public Map<String, Map<String, Object>> getResultSet() {
        SdeExecSqlLog.d(LOG_TAG, "getResultSet#IN");
        // Hands the rows over once: the field is cleared, so a second call returns null until
        // another SELECT runs.
        Map<String, Map<String, Object>> rs = mResultSet;
        mResultSet = null;
        SdeExecSqlLog.d(LOG_TAG, "getResultSet#OUT");
        return rs;
    }

    /**
     * SQL実行（除くbegin、rollback、commit）
     *
     * @param sql SQL
     * @param bindParamList バインドパラメータリスト
     */
    public void execute(String sql, List<Map<String, Object>> bindParamList) {
        SdeExecSqlLog.d(LOG_TAG, "execute#IN");
        
        // Reset first so that a failing call leaves no count or rows from an earlier statement
        // behind.
        mChanges = 0;
        mResultSet = null;
        
        // Throws IllegalArgumentException for a refused statement before any connection is opened.
        validateSql(mContext, sql);
        SQLType sqlClassType = getSqlType(sql);

        // This local hides the db field, so execute never uses or disturbs a connection opened by
        // dbOpen.
        SQLiteDatabase db = null;
        if (sqlClassType == SQLType.SELECT) {
            db = mOpenHelper.getReadableDatabase();
        } else {
            db = mOpenHelper.getWritableDatabase();
        }
        
        db.execSQL("PRAGMA foreign_keys=ON;");
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // Placeholders are counted outside quoted text, e.g. "update t set a=? where b='?'"
            // gives 1.
            int sqlParamCnt = getSqlParamCnt(sql);

            // Schema statements run as given; bindParamList is ignored for them and mChanges stays
            // 0.
            if (sqlClassType == SQLType.CREATE_TABLE
            || sqlClassType == SQLType.DROP_TABLE
            || sqlClassType == SQLType.CREATE_TRIGGER
            || sqlClassType == SQLType.DROP_TRIGGER
            || sqlClassType == SQLType.CREATE_INDEX
            || sqlClassType == SQLType.DROP_INDEX
            || sqlClassType == SQLType.CREATE_VIEW
            || sqlClassType == SQLType.DROP_VIEW) {

                db.execSQL(sql);

            } else if (sqlClassType == SQLType.INSERT || sqlClassType == SQLType.UPDATE
                       || sqlClassType == SQLType.REPLACE || sqlClassType == SQLType.INSERT_OR_IGNORE) {
                // One compiled statement is re-bound and run once per entry, so a bindParamList of
                // three entries executes three times inside the same transaction.
                SQLiteStatement st = db.compileStatement(sql);

                if (bindParamList != null) {
                    for (Map<String, Object> bindParam : bindParamList) {
                        // Each entry must hold its list of value/type maps under the key
                        // "bindParam".
                        bindParams(st, (List<Map<String, Object>>) bindParam.get("bindParam"), sqlParamCnt);
                        if (sqlClassType == SQLType.INSERT || sqlClassType == SQLType.INSERT_OR_IGNORE) {
                            // Inserted row ids are not counted, so mChanges stays 0 after INSERT
                            // and INSERT OR IGNORE.
                            st.executeInsert();
                        } else {
                            // UPDATE and REPLACE add each execution's affected row count, e.g. two
                            // entries touching 2 and 3 rows give 5.
                            mChanges += st.executeUpdateDelete();
                        }
                    }
                } else if (sqlParamCnt > 0) {
                    throw new IllegalArgumentException(mContext.getResources()
                        .getString(R.string.msg_bind_param_key_is_not_specified));
                } else if (sqlClassType == SQLType.INSERT || sqlClassType == SQLType.INSERT_OR_IGNORE) {
                    st.executeInsert();
                } else {
                    mChanges += st.executeUpdateDelete();
                }
            }  else if (sqlClassType == SQLType.DELETE) {
                SQLiteStatement st = db.compileStatement(sql);

                if (bindParamList != null) {
                    for (Map<String, Object> bindParam : bindParamList) {
                        bindParams(st, (List<Map<String, Object>>) bindParam.get("bindParam"), sqlParamCnt);
                        mChanges += st.executeUpdateDelete();
                    }
                } else if (sqlParamCnt > 0) {
                    throw new IllegalArgumentException(mContext.getResources()
                        .getString(R.string.msg_bind_param_key_is_not_specified));
                } else {
                    mChanges += st.executeUpdateDelete();
                }
            } else {
                // Only SELECT reaches this branch, since validateSql has already refused OTHER and
                // every other type is handled above.
                String[] rawQueryParams = null;
                if (bindParamList != null && sqlParamCnt > 0) {
                    // Each entry overwrites rawQueryParams, so the query runs once with the values
                    // of the last entry; with no placeholders the list is not read and the query
                    // runs without arguments.
                    for (Map<String, Object> bindParam : bindParamList) {
                        rawQueryParams = getRawQueryBindParams((List<Map<String, Object>>) bindParam.get("bindParam"), sqlParamCnt);
                    }
                } else if (bindParamList == null && sqlParamCnt > 0) {
                    throw new IllegalArgumentException(mContext.getResources()
                        .getString(R.string.msg_bind_param_key_is_not_specified));
                }

                cursor = db.rawQuery(sql, rawQueryParams);
                mResultSet = readCursor(cursor);
                // For a query, mChanges holds the number of rows read rather than rows changed.
                mChanges = mResultSet.size();
            }

            // Reached only when nothing above threw, so endTransaction below commits; on an
            // exception it rolls back instead.
            db.setTransactionSuccessful();

        } finally {
            try {
                // The nested finally closes the connection even if ending the transaction throws.
                db.endTransaction();
            } finally {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // Vacuum runs on a new writable connection after the transaction has ended, since SQLite
        // cannot vacuum inside a transaction; it follows every DELETE that completes, even one
        // that removed no rows.
        if (sqlClassType == SQLType.DROP_TABLE
            || sqlClassType == SQLType.DELETE
                || sqlClassType == SQLType.DROP_INDEX
                    || sqlClassType == SQLType.DROP_TRIGGER
                        || sqlClassType == SQLType.DROP_VIEW) {
            db = mOpenHelper.getWritableDatabase();
            try {
                // Databaseサイズ圧縮
                db.execSQL("vacuum");
            } finally {
                db.close();
            }
        }
        
        SdeExecSqlLog.d(LOG_TAG, "execute#OUT");
    }
    
    /**
     * データベース接続
     *
     * @throws SQLiteException SQLiteエラー
     */
    public void dbOpen() throws SQLiteException {
        
        SdeExecSqlLog.d(LOG_TAG, "dbOpen#IN");
        
        // A vacuum still pending from earlier execute2 calls is dropped here rather than run.
        isNeedVacuum = false;
        mChanges = 0;
        mResultSet = null;
        
        if (db != null) {
            // An open transaction is ended without being marked successful, so its changes are
            // rolled back before the old connection closes.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (db.isOpen()) {
                db.close();
            }
        }
        db = null;
        db = mOpenHelper.getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys=ON;");
        
        SdeExecSqlLog.d(LOG_TAG, "dbOpen#OUT");
    }
    
    /**
     * トランザクション開始
     */
    public void transactionStart() {

        SdeExecSqlLog.d(LOG_TAG, "transactionStart#IN");

        mChanges = 0;
        mResultSet = null;
        
        // Does nothing unless dbOpen has set db; a transaction already open is ended unmarked, so
        // its work is rolled back before the new one begins.
        if (db != null) {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.beginTransaction();
        }
        
        SdeExecSqlLog.d(LOG_TAG, "transactionStart#OUT");
    }

    /**
     * SQL実行（除くbegin、rollback、commit）
     *
     * @param sql SQL
     * @param bindParamList バインドパラメータリスト
     */
    public void execute2(String sql, List<Map<String, Object>> bindParamList) {
        // Works on the shared db field and needs dbOpen first; it neither begins nor ends a
        // transaction, so statements join the one opened by transactionStart, or commit on their
        // own when none is open, and the connection stays open for the next call.
        SdeExecSqlLog.d(LOG_TAG, "execute#IN");
        
        mChanges = 0;
        mResultSet = null;
        
        validateSql(mContext, sql);
        SQLType sqlClassType = getSqlType(sql);
        Cursor cursor = null;
        try {
            int sqlParamCnt = getSqlParamCnt(sql);
            
            // The flag is set before the statement runs, so dbClose vacuums even if this statement
            // then fails.
            if (sqlClassType == SQLType.DROP_TABLE
                    || sqlClassType == SQLType.DELETE
                        || sqlClassType == SQLType.DROP_INDEX
                            || sqlClassType == SQLType.DROP_TRIGGER
                                || sqlClassType == SQLType.DROP_VIEW) {
                isNeedVacuum = true;
            }
            
            if (sqlClassType == SQLType.CREATE_TABLE 
            || sqlClassType == SQLType.DROP_TABLE
            || sqlClassType == SQLType.CREATE_TRIGGER
            || sqlClassType == SQLType.DROP_TRIGGER
            || sqlClassType == SQLType.CREATE_INDEX
            || sqlClassType == SQLType.DROP_INDEX
            || sqlClassType == SQLType.CREATE_VIEW
            || sqlClassType == SQLType.DROP_VIEW) {

                // Schema changes here join the open transaction, so transactionEnd(false) undoes
                // them along with the rest.
                db.execSQL(sql);

            } else if (sqlClassType == SQLType.INSERT || sqlClassType == SQLType.UPDATE
                       || sqlClassType == SQLType.REPLACE || sqlClassType == SQLType.INSERT_OR_IGNORE) {
                SQLiteStatement st = db.compileStatement(sql);

                if (bindParamList != null) {
                    for (Map<String, Object> bindParam : bindParamList) {
                        List<Map<String, Object>> bindValues = (List<Map<String, Object>>) bindParam.get("bindParam");
                        bindParams(st, bindValues, sqlParamCnt);
                        // Logs each entry's bound values at debug level.
                        SdeExecSqlLog.d(LOG_TAG, bindValues.toString());
                        if (sqlClassType == SQLType.INSERT || sqlClassType == SQLType.INSERT_OR_IGNORE) {
                            st.executeInsert();
                        } else {
                            mChanges += st.executeUpdateDelete();
                        }
                    }
                } else if (sqlParamCnt > 0) {
                    throw new IllegalArgumentException(mContext.getResources()
                        .getString(R.string.msg_bind_param_key_is_not_specified));
                } else if (sqlClassType == SQLType.INSERT || sqlClassType == SQLType.INSERT_OR_IGNORE) {
                    st.executeInsert();
                } else {
                    mChanges += st.executeUpdateDelete();
                }
            }  else if (sqlClassType == SQLType.DELETE) {
                SQLiteStatement st = db.compileStatement(sql);

                if (bindParamList != null) {
                    for (Map<String, Object> bindParam : bindParamList) {
                        bindParams(st, (List<Map<String, Object>>) bindParam.get("bindParam"), sqlParamCnt);
                        mChanges += st.executeUpdateDelete();
                    }
                } else if (sqlParamCnt > 0) {
                    throw new IllegalArgumentException(mContext.getResources()
                        .getString(R.string.msg_bind_param_key_is_not_specified));
                } else {
                    mChanges += st.executeUpdateDelete();
                }
            } else {
                String[] rawQueryParams = null;
                if (bindParamList != null && sqlParamCnt > 0) {
                    for (Map<String, Object> bindParam : bindParamList) {
                        rawQueryParams = getRawQueryBindParams((List<Map<String, Object>>) bindParam.get("bindParam"), sqlParamCnt);
                    }
                } else if (bindParamList == null && sqlParamCnt > 0) {
                    throw new IllegalArgumentException(mContext.getResources()
                        .getString(R.string.msg_bind_param_key_is_not_specified));
                }

                cursor = db.rawQuery(sql, rawQueryParams);
                mResultSet = readCursor(cursor);
                mChanges = mResultSet.size();
            }

        } finally {
            // Only the cursor is closed; the shared connection and its transaction stay as they
            // are for later calls.
            if (cursor != null) {
                cursor.close();
            }
            
        }
        SdeExecSqlLog.d(LOG_TAG, "execute#OUT");
    }
    
    /**
     * トランザクション終了
     *
     * @param commit コミット有無
     */
    public void transactionEnd(boolean commit) {
        
        SdeExecSqlLog.d(LOG_TAG, "transactionEnd#IN");
        
        mChanges = 0;
        mResultSet = null;
        
        // With commit true the transaction is marked successful so endTransaction commits it; with
        // false endTransaction rolls it back.
        if (db != null) {
            if (commit) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
        
        SdeExecSqlLog.d(LOG_TAG, "transactionEnd#OUT");
    }
    
    /**
     * トランザクション中か判定
     */
    public boolean inTransaction() {
        boolean rtn = false;

        if (db != null) {
            rtn = db.inTransaction();
        }
        
        return rtn;
    }
    
    /**
     * データベース切断
     */
    public void dbClose() {
        SdeExecSqlLog.d(LOG_TAG, "dbClose#IN");
        
        mChanges = 0;
        mResultSet = null;
        
        if (db != null) {
            // A transaction still open here was never marked successful, so ending it rolls its
            // work back.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
        
        // Cleared so that dbIsOpen and inTransaction report false afterwards.
        db = null;
        // Vacuum gets its own connection outside any transaction; the finally clears the flag and
        // the field even if vacuum throws.
        if (isNeedVacuum) {
            db = mOpenHelper.getWritableDatabase();
            try {
            // Databaseサイズ圧縮
            db.execSQL("vacuum");
            } finally {
                isNeedVacuum = false;
                db.close();
                db = null;
            }
        }
        
        SdeExecSqlLog.d(LOG_TAG, "dbClose#OUT");
    }

    /**
     * 入力SQLの検証。不正な記述を検証します
     *
     * @param context コンテキスト
     * @param sql 入力されたSQL
     */
    public static void validateSql(Context context, String sql) {

        SdeExecSqlLog.d(LOG_TAG, "validateSql#IN");

        // Block comments become a space and each -- comment is removed through its newline; a --
        // comment on the last line with no newline after it stays in the text, so "select 1; -- x"
        // is refused by the semicolon check below.
        String s = sql.replaceAll("(/\\*)[\\s\\S]*?(\\*/)", " ").replaceAll("(--)[\\s\\S]*?\n", "");

        SQLType sqlClassType = getSqlType(s);
        if (sqlClassType == SQLType.OTHER) {
            throw new IllegalArgumentException(context.getResources()
                    .getString(R.string.msg_not_allowed_sql_statement));
        }

        // Quoted strings, quoted identifiers and bracketed names are removed so semicolons inside
        // them are not seen, e.g. "insert into t values('a;b')" becomes "insert into t values()".
        Pattern p = Pattern.compile("((?<brackets>[\"'`]).*?(\\k<brackets>)|\\[.*?\\])");
        Matcher m = p.matcher(s);
        s = m.replaceAll("");
        s = s.trim().toLowerCase(Locale.ROOT);

        if (sqlClassType == SQLType.CREATE_TRIGGER) {
            // Trigger bodies carry their own semicolons, so each begin ... end block is removed
            // first: "create trigger g after insert on t begin delete from u; end;" leaves "create
            // trigger g after insert on t ;".
            s = s.replaceAll("(begin)([\\s\\S]+?;\\s*)+?(end)", "");
        }

        // Only one statement is allowed: after trimming, nothing may follow the first semicolon,
        // so "select 1;" and "select 1" pass while "select 1; select 2" is refused.
        int len = s.indexOf(";");
        if (len > 0) {
            s = s.substring(len + 1);
            if (s.length() != 0) {
                throw new IllegalArgumentException(context.getResources()
                        .getString(R.string.msg_not_allowed_sql_statement));
            }
        }

        SdeExecSqlLog.d(LOG_TAG, "validateSql#OUT");
    }

    /**
     * SQL種別取得
     *
     * @param sql 入力されたSQL
     * @return SQLCLASSYPE
     */
    public static SQLType getSqlType(String sql) {

        SdeExecSqlLog.d(LOG_TAG, "getSqlType#IN");

        String s = sql.replaceAll("(/\\*)[\\s\\S]*?(\\*/)", " ").replaceAll("(--)[\\s\\S]*?\n", "");

        s = s.trim().toLowerCase(Locale.ROOT);

        SQLType rtn = null;
        // Order of tests matters: "insert or replace" and "insert or ignore" fail the "insert
        // into" pattern and fall through to REPLACE and INSERT_OR_IGNORE; "replace into t" is also
        // REPLACE.
        if (s.matches("^(create)\\s+(table)[\\s\\S]*")) {
            rtn = SQLType.CREATE_TABLE;
        } else if (s.matches("^(drop)\\s+(table)[\\s\\S]*")) {
            rtn = SQLType.DROP_TABLE;
        } else if (s.matches("^(select)\\s[\\s\\S]*")) {
            rtn = SQLType.SELECT;
        } else if (s.matches("^(insert)\\s+(into)[\\s\\S]*")) {
            rtn = SQLType.INSERT;
        } else if (s.matches("^(update)\\s[\\s\\S]*")) {
            rtn = SQLType.UPDATE;
        } else if (s.matches("^(delete)\\s[\\s\\S]*")) {
            rtn = SQLType.DELETE;
        } else if (s.matches("^(insert)\\s+(or)\\s+(replace)[\\s\\S]*")
                || s.matches("^(replace)\\s+[\\s\\S]*")) {
            rtn = SQLType.REPLACE;
        } else if (s.matches("^(create)\\s+(trigger)[\\s\\S]*")) {
            rtn = SQLType.CREATE_TRIGGER;
        } else if (s.matches("^(drop)\\s+(trigger)[\\s\\S]*")) {
            rtn = SQLType.DROP_TRIGGER;
        } else if (s.matches("^(create)\\s+(index)[\\s\\S]*")) {
            rtn = SQLType.CREATE_INDEX;
        } else if (s.matches("^(drop)\\s+(index)[\\s\\S]*")) {
            rtn = SQLType.DROP_INDEX;
        } else if (s.matches("^(insert)\\s+(or)\\s+(ignore)[\\s\\S]*")) {
            rtn = SQLType.INSERT_OR_IGNORE;
        } else if (s.matches("^(create)\\s+(view)[\\s\\S]*")) {
            rtn = SQLType.CREATE_VIEW;
        } else if (s.matches("^(drop)\\s+(view)[\\s\\S]*")) {
            rtn = SQLType.DROP_VIEW;
        } else {
            rtn = SQLType.OTHER;
            SdeExecSqlLog.d(LOG_TAG, "getSqlType#OUT");
        }

        return rtn;
    }

    /**
     * プレースホルダ個数取得
     *
     * @param sql SQL
     * @return プレースホルダ個数
     */
    public static int getSqlParamCnt(String sql) {

        SdeExecSqlLog.d(LOG_TAG, "getSqlParamCnt#IN");

        // 文字列リテラル・引用識別子の中の ? は数えない
        String s = sql.replaceAll("((?<brackets>[\"'`]).*?(\\k<brackets>)|\\[.*?\\])", "");
        // The raw SQL still holds its comments, so a ? inside a comment is counted; only the bare
        // character counts, so "?1" gives 1 and ":name" gives 0.
        int cnt = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '?') {
                cnt++;
            }
        }

        SdeExecSqlLog.d(LOG_TAG, "getSqlParamCnt#OUT");

        return cnt;
    }

    /**
     * SQLBindパラメータ設定
     *
     * @param statement SQLiteStatement
     * @param bindParamList バインドパラメータリスト
     * @param sqlParamCnt プレースホルダ個数
     */
    @SuppressWarnings("unchecked")
    private void bindParams(SQLiteStatement statement, List<Map<String, Object>> bindParamList, int sqlParamCnt) {

        SdeExecSqlLog.d(LOG_TAG, "bindParams#IN");
        
        // Placeholder indexes are 1-based, so the n-th map in the list binds the n-th placeholder.
        int i = 1;
        for (Map<String, Object> bindParam : bindParamList) {
            Object value = bindParam.get("value");
            value = SdeExecSql.fromJsValue(value);

            // A null value binds NULL without consulting "type".
            if (null == value) {
                statement.bindNull(i);
            } else {
                String type = (String) SdeExecSql.fromJsValue(bindParam.get("type"));

                if ("INTEGER".equals(type)) {
                    try {
                        double valD = Double.parseDouble(value.toString());
                        // Whole numbers pass, while fractional or out-of-int-range ones reach
                        // Integer.parseInt, which throws: "3.0" binds 3, but "3.5" and
                        // "5000000000" are refused.
                        if (valD != (int) valD) {
                            Integer.parseInt(value.toString());
                        }
                    } catch (NumberFormatException e) {
                        SdeCmnLogTrace.e(LOG_TAG, "bindParams# NumberFormatException", e);
                        SdeExecSqlLog.e(LOG_TAG, "Paser int format exception");
                        throw new IllegalArgumentException(mContext.getResources()
                                .getString(R.string.msg_integer_type_value_key_is_invalid));
                    }
                    // Parsing through Double lets decimal spellings such as "7.0" bind as the long
                    // 7.
                    statement.bindLong(i, Double.valueOf(value.toString()).longValue());
                } else if ("TEXT".equals(type)) {
                    statement.bindString(i, value.toString());
                } else if ("REAL".equals(type)) {
                    try {
                        Double.parseDouble(value.toString());
                    } catch (NumberFormatException e) {
                        SdeCmnLogTrace.e(LOG_TAG, "bindParams# NumberFormatException", e);
                        SdeExecSqlLog.e(LOG_TAG, "Paser double format exception");
                        throw new IllegalArgumentException(mContext.getResources()
                                .getString(R.string.msg_real_type_value_key_is_invalid));
                    }
                    statement.bindDouble(i, Double.valueOf(value.toString()));
                } else if ("BLOB".equals(type)) {
                    try {
                        // Android Base64.decode throws IllegalArgumentException on malformed
                        // input, which is replaced by the localized BLOB error.
                        statement.bindBlob(i, Base64.decode(value.toString(), Base64.DEFAULT));
                    } catch (IllegalArgumentException e) {
                        SdeCmnLogTrace.e(LOG_TAG, "bindParams# IllegalArgumentException", e);
                        SdeExecSqlLog.e(LOG_TAG, "Paser blob format exception");
                        throw new IllegalArgumentException(mContext.getResources()
                                .getString(R.string.msg_blob_type_value_key_is_invalid));
                    }
                } else {
                    // A missing or unrecognised type is refused; it must be exactly one of the
                    // four upper-case names.
                    throw new IllegalArgumentException(mContext.getResources()
                            .getString(R.string.msg_type_key_is_invalid));
                }
            }
            i++;
        }
        
        // i is stepped back to the number of maps bound, e.g. two maps leave i at 3 and then 2;
        // fewer maps than placeholders raises an error.
        i--;
        if (!(sqlParamCnt <= i)) {
            throw new IllegalArgumentException(mContext.getResources()
                .getString(R.string.msg_bind_param_key_is_not_specified));
        }

        SdeExecSqlLog.d(LOG_TAG, "bindParams#OUT");
    }

    /**
     * rawQuery取得
     *
     * @param bindParamList バインドパラメータリスト
     * @param sqlParamCnt プレースホルダ個数
     * @return プレースホルダ数分の文字列配列
     */
    @SuppressWarnings("unchecked")
    private String[] getRawQueryBindParams(List<Map<String, Object>> bindParamList, int sqlParamCnt) {

        SdeExecSqlLog.d(LOG_TAG, "getRawQueryBindParams#IN");

        // Values reach rawQuery as strings, so they are only checked here, not converted; a BLOB
        // is passed on as its Base64 text, not decoded bytes, and TEXT is not checked at all.
        String[] rawQueryParams = new String[bindParamList.size()];

        int i = 0;
        for (Map<String, Object> bindParam : bindParamList) {
            Object value = bindParam.get("value");
            value = SdeExecSql.fromJsValue(value);

            // A null value drops the whole array and stops; the query then runs with no arguments,
            // unless fewer than sqlParamCnt values were taken before it, in which case the check
            // below throws.
            if (null == value) {
                rawQueryParams = null;
                break;
            } else {
                String type = (String) SdeExecSql.fromJsValue(bindParam.get("type"));
                if ("INTEGER".equals(type)) {
                    try {
                        double valD = Double.parseDouble(value.toString());
                        if (valD != (int) valD) {
                            Integer.parseInt(value.toString());
                        }
                        
                    } catch (NumberFormatException e) {
                        SdeCmnLogTrace.e(LOG_TAG, "getRawQueryBindParams# NumberFormatException", e);
                        SdeExecSqlLog.e(LOG_TAG, "Paser int format exception");
                        throw new IllegalArgumentException(mContext.getResources()
                                .getString(R.string.msg_integer_type_value_key_is_invalid));
                    }
                } else if ("REAL".equals(type)) {
                    try {
                        Double.parseDouble(value.toString());
                    } catch (NumberFormatException e) {
                        SdeCmnLogTrace.e(LOG_TAG, "getRawQueryBindParams# NumberFormatException", e);
                        SdeExecSqlLog.e(LOG_TAG, "Paser double format exception");
                        throw new IllegalArgumentException(mContext.getResources()
                                .getString(R.string.msg_real_type_value_key_is_invalid));
                    }
                } else if ("BLOB".equals(type)) {
                    try {
                        Base64.decode(value.toString(), Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        SdeCmnLogTrace.e(LOG_TAG, "getRawQueryBindParams# IllegalArgumentException", e);
                        SdeExecSqlLog.e(LOG_TAG, "Paser blob format exception");
                        throw new IllegalArgumentException(mContext.getResources()
                                .getString(R.string.msg_blob_type_value_key_is_invalid));
                    }
                }
                // Any other type likewise discards the array and stops, with the same count check
                // applied to the values taken before it.
                if ("INTEGER".equals(type) || "TEXT".equals(type) || "REAL".equals(type) || "BLOB".equals(type)) {
                    rawQueryParams[i] = value.toString();
                    i++;
                } else {
                    rawQueryParams = null;
                    break;
                }
            }
         }

       // e.g. two placeholders and a list of one map leave i at 1, which throws.
       if (!(sqlParamCnt <= i)) {
           throw new IllegalArgumentException(mContext.getResources()
               .getString(R.string.msg_bind_param_key_is_not_specified));
       }

        SdeExecSqlLog.d(LOG_TAG, "getRawQueryBindParams#OUT");

        return rawQueryParams;
    }

    /**
     * カーソル読み込み
     *
     * @param cursor Cursor
     * @return resultSet
     */
    private Map<String, Map<String, Object>> readCursor(Cursor cursor) {

        SdeExecSqlLog.d(LOG_TAG, "readCursor#IN");

        // Rows are keyed "1", "2", ... in cursor order, each mapping column name to value; with
        // two columns of the same name, such as two "id" columns from a join, the later value
        // replaces the earlier.
        int colCnt = cursor.getColumnCount();
        String colKeys[] = cursor.getColumnNames();
        Map<String, Map<String, Object>> resultSet = new LinkedHashMap<String, Map<String, Object>>();

        int row = 1;
        while (cursor.moveToNext()) {
            Map<String, Object> columns = new LinkedHashMap<String, Object>();
            for (int col = 0; col < colCnt; col++) {
                int type = cursor.getType(col);

                if (Cursor.FIELD_TYPE_INTEGER == type) {
                    // Values keep their SQLite storage class: INTEGER as Long, FLOAT as Double and
                    // BLOB as Base64 text without line breaks, the same encoding bindParams
                    // decodes; an empty result gives an empty map.
                    columns.put(colKeys[col], cursor.getLong(col));
                } else if (Cursor.FIELD_TYPE_STRING == type) {
                    columns.put(colKeys[col], cursor.getString(col));
                } else if (Cursor.FIELD_TYPE_FLOAT == type) {
                    columns.put(colKeys[col], cursor.getDouble(col));
                } else if (Cursor.FIELD_TYPE_BLOB == type) {
                    columns.put(colKeys[col], Base64.encodeToString(cursor.getBlob(col), Base64.NO_WRAP));
                } else if (Cursor.FIELD_TYPE_NULL == type) {
                    columns.put(colKeys[col], null);
                }
            }

            resultSet.put(String.valueOf(row), columns);
            row++;
        }

        SdeExecSqlLog.d(LOG_TAG, "readCursor#OUT");

        return resultSet;
    }

    /**
     * Parses JSON shaped as {"bindParamList":[{"bindParam":[{"value":..,"type":"TEXT"}]}]} into
     * the list that execute and execute2 take; null or blank input yields null.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> bindParamList(String param, SQLType sqlType) {

        Gson gson = new GsonBuilder().serializeNulls().create();

        List<Map<String, Object>> bindParamList = null;

        if (null != param && !param.trim().isEmpty()) {
            // Parsing into a raw HashMap leaves Gson to choose the nested types, so JSON numbers
            // come back as Double and objects as Gson's own Map implementation.
            Map<String, List<Map<String, Object>>> execTypeValue = gson.fromJson(param, new HashMap<String, List<Map<String, Object>>>().getClass());
            bindParamList = execTypeValue.get("bindParamList");

            // Entries are compared as whole maps, so for SELECT, UPDATE and DELETE two entries
            // with identical values and types throw, while other statement types may repeat
            // entries.
            if (sqlType == SQLType.DELETE || sqlType == SQLType.SELECT || sqlType == SQLType.UPDATE){
                // SELECT/UPDATE/DELETEは、同一のbindParamsが指定された場合エラーとする。
                if (null != bindParamList) {
                    for (int i = 0 ; i  < bindParamList.size(); i++){
                        Map<String, Object> bindParam = bindParamList.get(i);
                        for (int j = i+1 ; j  < bindParamList.size(); j++){
                            if(bindParam.equals(bindParamList.get(j))) {
                                throw new IllegalArgumentException("bindParamキーの指定が複数あります。");
                            }
                        }
                    }
                }
            }
        }
        return bindParamList;
    }
}
