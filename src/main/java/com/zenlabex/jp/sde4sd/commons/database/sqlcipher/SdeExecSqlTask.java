/*
 * Runs one SQL statement, taken from the interface parameters, against the SQLCipher database
 * "sdesqlcipher.db". It turns the outcome into a JavaScript call string for the web view. task()
 * chains execSql, which opens the database and collects rows, change count and any error into a
 * SqlResult, with makeCallbackJS, which formats the call according to the statement type.
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class SdeExecSqlTask extends SdeExecSqlTaskBase {
    private static final String LOG_TAG = SdeExecSqlTask.class.getSimpleName();
    /**
     * Name of the JavaScript function that receives the result; it is placed verbatim at the start
     * of the generated call.
     */
    private final String callback;
    private final SdeCmnIFParam params;

    public SdeExecSqlTask(SdeCmnIFParam params, String callback, SdeUiWidgetWebView wv) {
        this.params = params;
        this.callback = callback;
        setWebview(wv);
    }

    @Override
    String task() {
        SdeExecSqlLog.d(LOG_TAG, "task.doInBackground#IN");
        // execSql catches every Throwable, so makeCallbackJS always gets a SqlResult to format.
        return makeCallbackJS(execSql());
    }

    /**
     * SQLを実行する
     * 
     * @return SQL結果
     */
    private SqlResult execSql() {
        
        // DB名
        String dbName = "sdesqlcipher.db";
        
        // バージョン
        int version = SdeExecSql.DATABASE_VERSION;
        
        // DBパスワード
        String dbPassword = SdeExecSql.getDBPasswordNotGenerate();
        // Uses the default password when no stored password exists or the stored one is empty.
        if (dbPassword == null || dbPassword.isEmpty()) {
            dbPassword = SdeExecSql.getDefaultPassword(sdeGetContext());
        }

        SdeExecSqlManager execSqlManager = new SdeExecSqlManager(sdeGetContext(), dbName, version, dbPassword);

        // 例外発生時はステータスNGのみで返す
        String errorMessage = null;
        try {
            // "execsql" holds the statement, and "exectypevalue" holds the parameter values, which
            // are bound according to the statement's detected type.
            String sql = params.getStringParam("execsql");
            String paramsValue = params.getStringParam("exectypevalue");

            execSqlManager.execute(sql, SdeExecSqlManager.bindParamList(paramsValue, SdeExecSqlManager.getSqlType(sql)));

        } catch (Throwable t) {

            SdeCmnLogTrace.e(LOG_TAG, "doInBackground# Throwable");

            // SQL実行エラー
            if (t.getMessage() == null) {
                SdeExecSqlLog.e(LOG_TAG, "sql execute error");
                // Some throwables carry no message, so the class name is used instead;
                // errorMessage must be non-null for makeCallbackJS to choose the NG branch.
                errorMessage = t.getClass().getName();
            } else {
                SdeExecSqlLog.e(LOG_TAG, "sql execute error: " + t.getMessage());
                errorMessage = t.getMessage();
            }
        }
        // The result set and change count are read even after a failure, but the NG branch ignores
        // them.
        return new SqlResult(execSqlManager.getResultSet(), execSqlManager.getChanges(), errorMessage);
    }

    /**
     * JSを実行する文字列を作成する
     * 
     * @param sqlResult SQL結果
     */
    private String makeCallbackJS(SqlResult sqlResult) {

        // serializeNulls makes Gson write null map entries instead of dropping them.
        Gson gson = new GsonBuilder().serializeNulls().create();
        StringWriter sw = new StringWriter();
        Map<String, Object> map = new HashMap<>();

        if (sqlResult.errorMessage == null) {

            // 正常
            Map<String, Map<String, Object>> resultSet = sqlResult.resultSet;
            long changes = sqlResult.changes;

            map.put("status", "status.OK");
            map.put("errormsg", "");

            sw.append(callback).append("(").append(gson.toJson(map));
            // The type is derived again from the same "execsql" string that was executed.
            SdeExecSqlManager.SQLType targetSqlType = SdeExecSqlManager.getSqlType(params.getStringParam("execsql"));

            // For INSERT and the listed CREATE and DROP types the call gets only the status
            // object, for example cb({status, errormsg}); UPDATE, DELETE and all other types fall
            // through to the branch that appends the change count.
            if (targetSqlType == SdeExecSqlManager.SQLType.INSERT || targetSqlType == SdeExecSqlManager.SQLType.CREATE_TABLE
                || targetSqlType == SdeExecSqlManager.SQLType.DROP_TABLE || targetSqlType == SdeExecSqlManager.SQLType.CREATE_TRIGGER
                || targetSqlType == SdeExecSqlManager.SQLType.DROP_TRIGGER || targetSqlType == SdeExecSqlManager.SQLType.CREATE_INDEX
                || targetSqlType == SdeExecSqlManager.SQLType.DROP_INDEX || targetSqlType == SdeExecSqlManager.SQLType.INSERT_OR_IGNORE
                || targetSqlType == SdeExecSqlManager.SQLType.CREATE_VIEW || targetSqlType == SdeExecSqlManager.SQLType.DROP_VIEW) {
                sw.append(")");
            } else {
                // SELECT系の場合
                if (resultSet != null) {
                    // 問い合わせ結果がnullでない場合
                    sw.append(",").append(String.valueOf(changes)).append(",");
                    // With rows the call becomes cb({status, errormsg}, changes, rows), for
                    // example cb({...},0,{...}) for a SELECT.
                    GsonUtil.writeMapToJson(resultSet, sw);
                    sw.append(")");
                } else {
                    // With no result set the call has two arguments, for example cb({...},3).
                    sw.append(",").append(String.valueOf(changes)).append(")");
                }
            }
        } else {
            // エラー
            map.put("status", "status.NG");
            map.put("errormsg", sqlResult.errorMessage);

            // On failure the call has only the status object, with "status.NG" and the error text,
            // whatever the statement type.
            sw.append(callback).append("(").append(gson.toJson(map)).append(")");
        }
        SdeExecSqlLog.d(LOG_TAG, "task.doInBackground#OUT");
        return sw.toString();
    }
}
