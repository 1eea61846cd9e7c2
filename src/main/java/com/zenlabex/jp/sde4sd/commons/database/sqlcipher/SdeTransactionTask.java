/*
 * Runs one database command per instance against the static manager shared through SdeExecSql,
 * then turns the outcome into a JavaScript callback call string. task() runs execSql(), which
 * branches on the command kind fixed at construction, records a failure as an error message, and
 * reads the manager's result set and change count. makeCallbackJS() then writes that SqlResult
 * with Gson as "callback(status[, ...])". Each command checks the open and transaction state left
 * by earlier tasks and reports an error message when it does not fit. The shared manager and
 * encrypted preferences are cleared here after dbclose and after the information probe.
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SQL 非同期実行する実装
 */
public class SdeTransactionTask extends SdeExecSqlTaskBase {
    private static final String LOG_TAG = SdeTransactionTask.class.getSimpleName();

    /**
     * These texts are sent to JavaScript as errormsg together with status.NG, so callers may match
     * on them.
     */
    private static final String ERROR_MESSAGE_NOT_OPEN = "database is not opened";
    private static final String ERROR_MESSAGE_OPEN_FAILED = "failed to open database";
    private static final String ERROR_MESSAGE_IN_TRANSACTION = "database is in transaction";
    private static final String ERROR_MESSAGE_NOT_START = "transaction is not started";
    private static final String ERROR_MESSAGE_ALREADY_OPEN = "database is already opened";
    /**
     * Extra JSON object written only for the information command; because it is an instance field,
     * each task builds its own.
     */
    private Map<String, Object> data = new HashMap<>();
    /**
     * Stays "available" unless the information branch lowers it to "no_database" or "unavailable".
     */
    private String databaseState = "available";
    /**
     * -1 means no duration was read, and makeCallbackJS then leaves the duration key out.
     */
    private int savedDuration = -1;
    private String savedType = "";
    /**
     * Selects the branch in both execSql and makeCallbackJS; an unknown value runs no command and,
     * with no error, yields an empty callback string because the second switch has no default.
     */
    private final String execType;
    private final SdeCmnIFParam params;
    private final String callback;

    /**
     * コンストラクタ
     * @param exectype SQL実行種別
     * @param params JavaScriptから受け取るパラメータ
     * @param callback コールバック関数
     */
    public SdeTransactionTask(String exectype,
                              SdeCmnIFParam params,
                              String callback,
                              SdeUiWidgetWebView webView) {
        execType = exectype;
        this.params = params;
        this.callback = callback;
        setWebview(webView);
    }

    /**
     * Builds the whole reply in one step: run the command, then format its result as a call to the
     * callback.
     */
    @Override
    String task() {
        SdeExecSqlLog.d(LOG_TAG,"transaction task#IN");
        return makeCallbackJS(execSql());
    }

    /**
     * SQLを実行します。<br>
     * @return SQL実行結果
     */
    private SqlResult execSql() {
        // Stays null on success; any non-null value switches makeCallbackJS to the status.NG form.
        String errorMessage = null;
        Map<String, Map<String, Object>> resultSet = null;
        long changes = 0;
        try {
            switch (execType) {
                case "dbopen":
                    // With no manager, dbopen reports a failure rather than creating one.
                    if (SdeExecSql.manager == null) {
                        errorMessage = ERROR_MESSAGE_OPEN_FAILED;
                        break;
                    } else if( !SdeExecSql.manager.dbIsOpen() ) {
                        SdeExecSql.manager.dbOpen();
                    } else {
                        errorMessage = ERROR_MESSAGE_ALREADY_OPEN;
                    }
                    break;
                case "transactionstart" :
                    if ( SdeExecSql.manager!= null && SdeExecSql.manager.dbIsOpen() ) {
                        if( !SdeExecSql.manager.inTransaction() ) {
                            // トランザクションの開始
                            SdeExecSql.manager.transactionStart();
                        } else {
                            errorMessage = ERROR_MESSAGE_IN_TRANSACTION;
                        }
                    } else {
                        errorMessage = ERROR_MESSAGE_NOT_OPEN;
                    }
                    break;
                case "execsql" :
                    // SQL文の実行
                    String execsql = params.getStringParam("execsql");
                    // Bind values are parsed from the exectypevalue string according to the
                    // statement kind detected from the SQL text.
                    List<Map<String, Object>> binddata = SdeExecSqlManager.bindParamList(params.getStringParam("exectypevalue"), SdeExecSqlManager.getSqlType(execsql));
                    SdeExecSql.manager.execute2(execsql, binddata);
                    break;
                case "transactionend" :
                    if ( SdeExecSql.manager!= null && SdeExecSql.manager.inTransaction() ) {
                        // Only the exact text "COMMIT" commits; any other type value ends the
                        // transaction with commit set to false.
                        boolean commit = params.getStringParam("type").equals("COMMIT");
                        SdeExecSql.manager.transactionEnd(commit);
                    } else {
                        errorMessage = ERROR_MESSAGE_NOT_START;
                    }
                    break;
                case "dbclose":
                    if ( SdeExecSql.manager!= null && SdeExecSql.manager.dbIsOpen() ) {
                        if( !SdeExecSql.manager.inTransaction() ) {
                            SdeExecSql.manager.dbClose();
                        } else {
                            errorMessage = ERROR_MESSAGE_IN_TRANSACTION;
                        }
                    } else {
                        errorMessage = ERROR_MESSAGE_NOT_OPEN;
                    }
                    break;
                case "information":
                    if ( SdeExecSql.manager== null || !SdeExecSql.manager.dbIsOpen()) {
                        // The probe runs only while no database is open; otherwise the
                        // already-opened error is returned.
                        SharedPreferences sharedPreferences = sdeGetContext().getSharedPreferences("databaseInformation", Context.MODE_PRIVATE);
                        // A missing key is read as "default", so the default password path is
                        // used.
                        savedType = sharedPreferences.getString("passwordtype", "default");
                        // If the database file is missing, the password check is skipped and
                        // no_database is reported. The manager made for the check is dropped, so
                        // dbopen makes its own with the password generated for the new database.
                        if (!sdeGetContext().getDatabasePath("sdesqlcipher.db").exists()) {
                            databaseState = "no_database";
                            SdeExecSql.manager = null;
                            if(savedType.equals("biometric")){
                                savedDuration = sharedPreferences.getInt("duration", SdeExecSql.INFORMATION_DATABASE_DURATION_DEFAULT);
                            }
                        } else {
                            String password = "";
                            // The default type takes the password from the extras resource under
                            // the key SdeExecSql.password and replaces an empty value with a fixed
                            // literal, so this path never leaves it empty.
                            if (savedType.equals("default")) {
                                password = getResourcesExtras(sdeGetContext().getResources(),
                                        R.xml.sqlite_password).get("SdeExecSql.password").toString();
                                if(password.length() == 0) {
                                    password = "password";
                                }
                            } else {
                                if (savedType.equals("biometric")) {
                                    savedDuration = sharedPreferences.getInt("duration", SdeExecSql.INFORMATION_DATABASE_DURATION_DEFAULT);
                                }
                                // Every other type asks SdeExecSql for the stored password; a
                                // biometric type also reports its saved duration.
                                password = SdeExecSql.getDBPasswordNotGenerate();
                            }

                            // A null or empty password marks the database unavailable without any
                            // attempt to open it.
                            if (password != null && !password.isEmpty()) {
                                // 開閉を試してデータベースが利用可能か確認する
                                try {
                                    // Opening and then closing at once tests whether the file can
                                    // be read; an SQLiteException marks it unavailable. The
                                    // finally block drops the manager and the encrypted
                                    // preferences whatever the result, so a later dbopen starts
                                    // from nothing.
                                    SdeExecSql.manager.dbOpen();
                                    SdeExecSql.manager.dbClose();
                                } catch (SQLiteException e) {
                                    databaseState = "unavailable";
                                } finally {
                                    SdeExecSql.manager = null;
                                    SdeExecSql.encryptedSharedPreference = null;
                                }
                            } else {
                                databaseState = "unavailable";
                            }
                        }
                    } else {
                        errorMessage = ERROR_MESSAGE_ALREADY_OPEN;
                    }
                    break;
                default:
                    break;
            }
            // Results are read after every command whenever a manager exists, so execsql's rows
            // and change count reach the reply; after the information probe the manager is null,
            // so they stay null and 0.
            if (SdeExecSql.manager != null) {
                // SQL実行結果の取得
                resultSet = SdeExecSql.manager.getResultSet();
            }
            if (SdeExecSql.manager != null) {
                // 更新件数の取得
                changes = SdeExecSql.manager.getChanges();
            }
        }  catch (Throwable e) {
            // Any throwable becomes the error message: its message, or its class name when the
            // message is null.
            SdeCmnLogTrace.e(LOG_TAG,"doInBackground# Throwable");
            if (e.getMessage() == null) {
                SdeExecSqlLog.e(LOG_TAG,"sql execute error");
                errorMessage = e.getClass().getName();
            } else {
                SdeExecSqlLog.e(LOG_TAG,"sql execute error: " + e.getMessage());
                errorMessage = e.getMessage();
            }
        } finally {
            // On dbclose the manager is dropped only if the database really closed, so a close
            // refused during a transaction keeps the manager. The encrypted preferences are
            // cleared in both cases.
            if(execType.equals("dbclose")) {
                if (SdeExecSql.manager!= null && !SdeExecSql.manager.dbIsOpen()){
                    SdeExecSql.manager = null;
                }
                if (SdeExecSql.encryptedSharedPreference != null) {
                    SdeExecSql.encryptedSharedPreference = null;
                }
            }
        }
        return new SqlResult(resultSet, changes, errorMessage);
    }

    /**
     * JavaScriptコールバック関数に渡す形式へ変換します。
     * @param result SQL実行結果
     * @return コールバック関数文字列
     */
    private String makeCallbackJS(SqlResult result) {
        // serializeNulls keeps keys whose value is null in the JSON instead of dropping them.
        Gson gson = new GsonBuilder().serializeNulls().create();

        StringWriter writer = new StringWriter();
        Map<String, String> status = new HashMap<>();
        if (result.errorMessage == null) {
            switch (execType) {
                case "dbopen":
                case "transactionstart":
                case "transactionend":
                case "dbclose":
                    status.put("status", "status.OK");
                    status.put("errormsg", "");
                    // For example, with callback cb this gives
                    // cb({"status":"status.OK","errormsg":""}), with the keys in HashMap order.
                    writer.append(callback).append("(").append(gson.toJson(status)).append(")");
                    break;
                case "execsql" :
                    Map<String, Map<String, Object>> resultSet = result.resultSet;
                    long changes = result.changes;
                    status.put("status", "status.OK");
                    status.put("errormsg", "");
                    writer.append(callback).append("(").append(gson.toJson(status));
                    // The SQL is classified again from the parameters so the reply shape matches
                    // the statement kind.
                    String execsql = params.getStringParam("execsql");
                    SdeExecSqlManager.SQLType sqlType = SdeExecSqlManager.getSqlType(execsql);
                    // Inserts and schema statements reply with the status object alone; every
                    // other kind also passes the change count and, if present, the result set.
                    if (  sqlType == SdeExecSqlManager.SQLType.INSERT
                            || sqlType == SdeExecSqlManager.SQLType.CREATE_TABLE
                            || sqlType == SdeExecSqlManager.SQLType.DROP_TABLE
                            || sqlType == SdeExecSqlManager.SQLType.CREATE_TRIGGER
                            || sqlType == SdeExecSqlManager.SQLType.DROP_TRIGGER
                            || sqlType == SdeExecSqlManager.SQLType.CREATE_INDEX
                            || sqlType == SdeExecSqlManager.SQLType.DROP_INDEX
                            || sqlType == SdeExecSqlManager.SQLType.INSERT_OR_IGNORE
                            || sqlType == SdeExecSqlManager.SQLType.CREATE_VIEW
                            || sqlType == SdeExecSqlManager.SQLType.DROP_VIEW) {

                        writer.append(")");

                    } else {

                        if (resultSet != null) {
                            // For example, 3 changes with rows give cb({...},3,{...}), where the
                            // rows are written straight into the writer.
                            writer.append(",").append(String.valueOf(changes)).append(",");
                            GsonUtil.writeMapToJson(resultSet, writer);
                            writer.append(")");
                        } else {
                            // With no result set the reply ends after the count, e.g. cb({...},0).
                            writer.append(",").append(String.valueOf(changes)).append(")");
                        }

                    }
                    break;
                case "information" :
                    status.put("status", "status.OK");
                    status.put("errormsg", "");
                    // The information reply adds a second object holding databaseState and
                    // passwordType, plus duration when one was read.
                    data.put("databaseState", databaseState);
                    data.put("passwordType", savedType);
                    if(savedDuration != -1){
                        data.put("duration", savedDuration);
                    }
                    // Gives callback(status,data), e.g.
                    // cb({...},{"databaseState":"no_database",...}).
                    writer.append(callback).append("(").append(gson.toJson(status)).append(",");
                    writer.append(gson.toJson(data)).append(")");
                    break;
            }


        } else {
            // 失敗時
            status.put("status", "status.NG");
            // Every failure, whatever the command, yields the single-argument form with status.NG
            // and the message.
            status.put("errormsg", result.errorMessage);
            writer.append(callback).append("(").append(gson.toJson(status)).append(")");
        }
        SdeExecSqlLog.d(LOG_TAG,"transaction task#OUT");
        return writer.toString();
    }

    /**
     * XMLからBundle形式へ変換します。
     * @param res リソース
     * @param id XMLのID
     * @return Bundle形式
     * @throws Resources.NotFoundException
     */
    static Bundle getResourcesExtras(Resources res, int id) throws Resources.NotFoundException {
        // Reads an XML resource whose root element is extras into a Bundle; any parse or read
        // failure is reported as Resources.NotFoundException.
        SdeExecSqlLog.d(LOG_TAG,"getResourcesExtras#IN");
        XmlResourceParser parser = res.getXml(id);
        Bundle bundle = new Bundle();
        try {
            int eventType;
            // Skips past prolog events until the first start tag or the end of the document.
            while (true) {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            // A document with no elements at all ends the loop at END_DOCUMENT and is rejected
            // here.
            if (eventType != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            if (!parser.getName().equals("extras")) {
                throw new XmlPullParserException("Unknown start tag. Should be 'extras'");
            }
            // The platform parser fills the bundle from the child extra entries of the root
            // element.
            res.parseBundleExtras(parser, bundle);
        } catch (Exception e) {
            SdeCmnLogTrace.e(LOG_TAG,"getResourcesExtras# Exception", e);
            // The original exception is attached as the cause so the log and caller keep the real
            // reason.
            Resources.NotFoundException rnf = new Resources.NotFoundException();
            rnf.initCause(e);
            throw rnf;
        } finally {
            // The parser is closed on both the success and the failure path.
            parser.close();
        }
        SdeExecSqlLog.d(LOG_TAG,"getResourcesExtras#OUT");
        return bundle;
    }
}
