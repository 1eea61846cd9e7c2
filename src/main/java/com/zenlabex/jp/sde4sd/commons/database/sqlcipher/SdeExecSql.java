/*
 * Bridges script calls to an encrypted SQLite database. Each public entry point puts a task on one
 * static queue and returns true at once; the result reaches the page only through the named
 * callback. Some entry points first run biometricAuth on the top activity, whose non-null result
 * is the encrypted preferences holding the database password. The database work runs as a task
 * object on a single lazily started background HandlerThread. Its returned script string is posted
 * to the main looper and passed to sdeCallBackJavaScript, and then the queue task gets
 * setResult(null). A plain preferences file records the chosen password type and duration between
 * calls.
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.google.gson.GsonBuilder;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class SdeExecSql extends SdeCmnIFBase {
    private static final String LOG_TAG = SdeExecSql.class.getSimpleName();

    public static final String EXEC_TYPE_DB_OPEN = "dbopen";
    public static final String EXEC_TYPE_DB_CLOSE = "dbclose";
    public static final String EXEC_TYPE_TRANSACTION_START = "transactionstart";
    public static final String EXEC_TYPE_TRANSACTION_END = "transactionend";
    public static final String EXEC_TYPE_SQL = "execsql";
    public static final String EXEC_TYPE_INFORMATION = "information";
    public static final String EXEC_TYPE_INITIALIZE = "initialize";

    public static final String TYPE_TRANSACTION_COMMIT = "COMMIT";
    public static final String TYPE_TRANSACTION_ROLLBACK = "ROLLBACK";

    public static final String KEY_TRANSACTION_TYPE = "type";
    public static final String KEY_SQL = "execsql";
    public static final String KEY_ERRORMSG = "errormsg";
    public static final String KEY_STATUS = "status";

    public static final String INFORMATION_DATABASE_TYPE_DEFAULT = "default";
    public static final String INFORMATION_DATABASE_TYPE_SECURE = "secure";
    public static final String INFORMATION_DATABASE_TYPE_BIOMETRIC = "biometric";

    /**
     * Serves two purposes in initialize: it is the duration stored for the secure type and for
     * biometric calls without a duration, and it is the smallest duration accepted.
     */
    public static final int INFORMATION_DATABASE_DURATION_DEFAULT = 2;

    public static final String RESULT_SUCCESS = "status.OK";
    public static final String RESULT_FAILED = "status.NG";

    public static final String KEY_INITIALIZE_PASSWORDTYPE_FOR_CALLBACK = "passwordType";

    // SQLCipher
    public static final String DATABASE_PASSWORD_FILE_NAME = "sqlitePassword";
    /**
     * Evaluates to "SdeExecSql.password". The same key looks up the password both in the encrypted
     * preferences and in the R.xml.sqlite_password resource.
     */
    public static final String DATABASE_PASSWORD_KEY = LOG_TAG + "." + "password";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "sdesqlcipher.db";
    public static final String ANDROID_KEYSTORE_ALIAS = "sqlcipheralias";

    /**
     * Names a plain private preferences file holding the password type and duration. When it has
     * no password type, dbopen and execsql treat the database as never initialized.
     */
    public static final String DATABASE_INFORMATION_PREF_NAME = "databaseInformation";
    public static final String KEY_INITIALIZE_PASSWORDTYPE = "passwordtype";
    public static final String KEY_INITIALIZE_DURATION = "duration";

    static final String KEY_VALUE = "value";
    public static final String KEY_TYPEVALUE = "exectypevalue";
    static final String KEY_TYPE = "type";
    static final String KEY_INFORMATION_DATABASE_STATE = "databaseState";
    static final String KEY_BINDPARAMLIST = "bindParamList";
    static final String KEY_BINDPARAM = "bindParam";
    static final String TYPE_LONG = "INTEGER";
    static final String TYPE_STRING = "TEXT";
    static final String TYPE_BLOB = "BLOB";
    static final String TYPE_REAL = "REAL";
    static final String INFORMATION_DATABASE_STATE_AVAILABLE = "available";
    static final String INFORMATION_DATABASE_STATE_NO_DATABASE = "no_database";
    static final String INFORMATION_DATABASE_STATE_UNAVAILABLE = "unavailable";

    /**
     * Static, so these are shared by every instance. encryptedSharedPreference is replaced after
     * each successful biometricAuth, and manager is built on first need and kept for later calls.
     */
    static public SharedPreferences encryptedSharedPreference;
    public static SdeExecSqlManager manager;
    /**
     * Every task put on this queue ends each of its paths, including early error replies, with
     * task.setResult(null).
     */
    private static final SdeExecSqlTaskQueue execSqlTaskQueue;

    static {
        execSqlTaskQueue = new SdeExecSqlTaskQueue();
    }

    /**
     * Turns the script's textual "null" or "undefined" (any letter case) into Java null. For
     * example, "Undefined" gives null, while "cb" and a real null come back unchanged.
     */
    static <T> T fromJsValue(T value) {
        String methodName = "fromJsValue";
        SdeExecSqlLog.d(LOG_TAG, methodName + "#IN");
        if (null != value) {
            String param = value.toString();
            if ("null".equalsIgnoreCase(param) || "undefined".equalsIgnoreCase(param)) {
                return null;
            }
        }
        SdeExecSqlLog.d(LOG_TAG, methodName + "#OUT");
        return value;
    }

    /**
     * Bound to the main looper, so every callback posted through runOnUiThread reaches
     * sdeCallBackJavaScript on the main thread, even when the result was computed on the
     * background thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds a script call with the Gson JSON of ret as its only argument, for example
     * onOpen({"status":"status.NG","errormsg":"..."}). serializeNulls keeps keys whose value is
     * null in the output.
     */
    private void returnResult(String callback, Map<String, Object> ret) {
        sdeCallBackJavaScript(callback + "(" + new GsonBuilder().serializeNulls().create().toJson(ret) + ")");
    }

    /**
     * Needs a successful biometricAuth. A null preferences result is answered with the bio_cancel
     * failure message; otherwise the information query runs in the background. Unlike dbopen, it
     * does not tag a first-use database with a password type.
     */
    public boolean information(SdeCmnIFParam params) {
        execSqlTaskQueue.add(task -> {
            SdeCntlTopActivity context = (SdeCntlTopActivity) sdeGetContext();
            context.biometricAuth(preferences -> {
                String callbackForInformation = fromJsValue(params.getStringParam("callback"));
                if (preferences == null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(KEY_STATUS, SdeExecSql.RESULT_FAILED);
                    map.put(KEY_ERRORMSG, sdeGetContext().getResources().getString(R.string.secure_db_error_message_bio_cancel));
                    returnResult(callbackForInformation, map);
                    task.setResult(null);
                    return;
                }
                encryptedSharedPreference = preferences;
                if (manager == null) {
                    // Uses the password stored in the encrypted preferences. When none is stored,
                    // or it is empty, it falls back to the resource password used for the
                    // "default" type.
                    String password = getDBPasswordNotGenerate();
                    if (password == null || password.isEmpty()) {
                        password = getDefaultPassword(sdeGetContext());
                    }
                    manager = new SdeExecSqlManager(sdeGetContext(), DATABASE_NAME, DATABASE_VERSION, password);
                }
                runOnBackgroundThread(() -> {
                    // The callback name is passed into the task, and the task returns the complete
                    // script string to run, so no wrapping happens here.
                    String returnval = new SdeTransactionTask(EXEC_TYPE_INFORMATION, params, callbackForInformation, getWebview()).execute();
                    runOnUiThread(() -> {
                        sdeCallBackJavaScript(returnval);
                        task.setResult(null);
                    });
                });
            });
        });
        return true;
    }

    private void saveInitializeValue(String type, int duration) {
        // Writes type and duration in one editor so they are stored together; apply updates the
        // in-memory values at once and writes to disk later.
        sdeGetContext().getSharedPreferences(DATABASE_INFORMATION_PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_INITIALIZE_PASSWORDTYPE, type).putInt(KEY_INITIALIZE_DURATION, duration).apply();
    }

    /**
     * Always wipes the information file: type and duration are cleared, then the XML file is
     * deleted. With isInitialize it also wipes the password preferences file and the
     * AndroidKeyStore entry. Failures are only logged, so the caller always goes on.
     */
    private void resetDBPasswordAndKeyStore(boolean isInitialize) {
        sdeGetContext().getSharedPreferences(DATABASE_INFORMATION_PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        // getFilesDir().getParent() is the app's data directory, so this is <data
        // dir>/shared_prefs/databaseInformation.xml, where Android keeps that preferences file.
        String prefFilePathOfInformation = sdeGetContext().getFilesDir().getParent() + "/shared_prefs/" + DATABASE_INFORMATION_PREF_NAME + ".xml";
        File prefFileOfInformation = new File(prefFilePathOfInformation);
        if (!prefFileOfInformation.delete()) {
            SdeCmnLogTrace.i(LOG_TAG, "failed to delete DB information file");
        }
        // DB PW も初期化
        if (isInitialize) {
            sdeGetContext().getSharedPreferences(DATABASE_PASSWORD_FILE_NAME, Context.MODE_PRIVATE).edit().clear().apply();
            String prefFilePath = sdeGetContext().getFilesDir().getParent() + "/shared_prefs/" + DATABASE_PASSWORD_FILE_NAME + ".xml";
            File prefFile = new File(prefFilePath);
            if (!prefFile.delete()) {
                SdeCmnLogTrace.i(LOG_TAG, "failed to delete DB PW file");
            }

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The AndroidKeyStore must be loaded, with a null parameter, before containsAlias
                // or deleteEntry can be used.
                keyStore.load(null);
                if (keyStore.containsAlias(ANDROID_KEYSTORE_ALIAS)) {
                    // キーストアからエントリーを削除する
                    keyStore.deleteEntry(ANDROID_KEYSTORE_ALIAS);
                }
            } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
                SdeCmnLogTrace.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Checks the input in order: password type present, password type allowed, then the duration
     * (biometric only). It then wipes the old password and key, saves the new settings and asks
     * for biometricAuth. Each failed check replies with its own error message and stops.
     */
    public boolean initialize(SdeCmnIFParam params) {
        execSqlTaskQueue.add(task -> {
            Map<String, Object> returnValues = new HashMap<>();
            String callbackForInitialize = fromJsValue(params.getStringParam("callback"));
            String paramPasswordType = fromJsValue(params.getStringParam(KEY_INITIALIZE_PASSWORDTYPE.toLowerCase()));

            // 1. パラメータ入力チェック passwordtype
            if (paramPasswordType == null) {
                // Reached when the "passwordtype" parameter is missing, or when fromJsValue turned
                // "null" or "undefined" into null.
                returnValues.put(KEY_STATUS, RESULT_FAILED);
                returnValues.put(KEY_ERRORMSG, sdeGetContext().getResources().getString(R.string.secure_db_error_message_invalid_input));
                returnResult(callbackForInitialize, returnValues);
                task.setResult(null);
                return;
            }

            // Duration is read only for the biometric type; for "secure" any duration parameter is
            // ignored.
            String durationString = null;
            if (paramPasswordType.equals(SdeExecSql.INFORMATION_DATABASE_TYPE_BIOMETRIC)) {
                durationString = fromJsValue(params.getStringParam(KEY_INITIALIZE_DURATION));
            }

            // 2. passwordType
            if (!paramPasswordType.equals(SdeExecSql.INFORMATION_DATABASE_TYPE_BIOMETRIC) && !paramPasswordType.equals(SdeExecSql.INFORMATION_DATABASE_TYPE_SECURE)) {
                // Only "biometric" and "secure" pass this check, so "default" is rejected here
                // even though dbopen can save it.
                returnValues.put(KEY_STATUS, RESULT_FAILED);
                returnValues.put(KEY_ERRORMSG, sdeGetContext().getResources().getString(R.string.secure_db_error_message_invalid_type));
                returnResult(callbackForInitialize, returnValues);
                task.setResult(null);
                return;
            }

            int duration = SdeExecSql.INFORMATION_DATABASE_DURATION_DEFAULT;
            // Only ASCII digits pass the pattern, so "-5" and "3a" fail with invalid_duration. An
            // empty string passes the pattern, but parseInt throws, so it becomes 0; "99999999999"
            // overflows int and also becomes 0. Then the lower bound applies: "1" is rejected,
            // while "2" and "30" are kept.
            if (durationString != null) {
                // 3. duration 半角数字
                if (!Pattern.matches("^[0-9]*$", durationString)) {
                    returnValues.put(KEY_STATUS, RESULT_FAILED);
                    returnValues.put(KEY_ERRORMSG, sdeGetContext().getResources().getString(R.string.secure_db_error_message_invalid_duration));
                    returnResult(callbackForInitialize, returnValues);
                    task.setResult(null);
                    return;
                }

                try {
                    duration = Integer.parseInt(durationString);
                } catch (NumberFormatException e) {
                    // 空文字・int範囲外は下限チェックで不正とする
                    duration = 0;
                }

                // 4. duration 下限チェック
                if (duration < SdeExecSql.INFORMATION_DATABASE_DURATION_DEFAULT) {
                    returnValues.put(KEY_STATUS, RESULT_FAILED);
                    returnValues.put(KEY_ERRORMSG, sdeGetContext().getResources().getString(R.string.secure_db_error_message_invalid_duration));
                    returnResult(callbackForInitialize, returnValues);
                    task.setResult(null);
                    return;
                }
            }

            // 5. PW削除
            resetDBPasswordAndKeyStore(true);

            // 6. Data保存
            saveInitializeValue(paramPasswordType, duration);

            // By now the password file and keystore entry are gone and the new type and duration
            // are saved. Saving had to follow the reset, because the reset clears the information
            // file.
            SdeCntlTopActivity context = (SdeCntlTopActivity) sdeGetContext();
            context.biometricAuth(preferences -> {
                if (preferences == null) {
                    // If biometricAuth is cancelled, it resets again, which also removes the type
                    // just saved, and deletes the database file. A later dbopen then sees no type
                    // and no file and sets up a fresh "secure" database.
                    resetDBPasswordAndKeyStore(true);

                    File file = sdeGetContext().getDatabasePath(SdeExecSql.DATABASE_NAME);
                    if (file.exists()) {
                        if (!file.delete()) {
                            SdeCmnLogTrace.i(LOG_TAG, "Failed to delete DB file");
                        }
                    }

                    returnValues.put(KEY_STATUS, RESULT_FAILED);
                    returnValues.put(KEY_ERRORMSG, sdeGetContext().getResources().getString(R.string.secure_db_error_message_bio_cancel_initialize));
                    returnResult(callbackForInitialize, returnValues);
                    task.setResult(null);
                    return;
                }
                encryptedSharedPreference = preferences;
                runOnBackgroundThread(() -> {
                    // Initialize runs SdeDataBaseControlTask, while the other entry points use
                    // SdeTransactionTask or SdeExecSqlTask.
                    final String returnval = new SdeDataBaseControlTask(EXEC_TYPE_INITIALIZE, params, callbackForInitialize, getWebview()).execute();
                    runOnUiThread(() -> {
                        sdeCallBackJavaScript(returnval);
                        task.setResult(null);
                    });
                });

                String methodName = "begintransaction";
                SdeExecSqlLog.d(LOG_TAG, methodName + "#OUT");
            });
        });
        return true;
    }

    /**
     * Opening always asks for biometricAuth, even if manager already exists. The first call on a
     * device with no saved password type also tags the database type before the open task runs.
     */
    public boolean dbopen(SdeCmnIFParam params) {
        String methodName = "dbopen";
        SdeExecSqlLog.d(LOG_TAG, methodName + "#IN");

        execSqlTaskQueue.add(task -> {
            SdeCmnLogTrace.d(LOG_TAG, "open start");

            SdeCntlTopActivity context = (SdeCntlTopActivity) sdeGetContext();
            context.biometricAuth(preferences -> {
                final String callbackForDbOpen = fromJsValue(params.getStringParam("callback"));
                if (preferences == null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(KEY_STATUS, RESULT_FAILED);
                    map.put(KEY_ERRORMSG, sdeGetContext().getResources().getString(R.string.secure_db_error_message_bio_cancel));
                    returnResult(callbackForDbOpen, map);
                    task.setResult(null);
                    return;
                }
                encryptedSharedPreference = preferences;
                // A null type means initialize never saved a type here, or the information file
                // was reset.
                String type = sdeGetContext().getSharedPreferences(DATABASE_INFORMATION_PREF_NAME, Context.MODE_PRIVATE).getString(KEY_INITIALIZE_PASSWORDTYPE, null);
                if (type == null){
                    File file = sdeGetContext().getDatabasePath(SdeExecSql.DATABASE_NAME);
                    if (file.exists()) {
                        // A database file that exists without a saved type is tagged "default"
                        // with duration 0. reset(false) leaves the password file and keystore
                        // alone, so a password stored earlier still wins over the resource
                        // password.
                        resetDBPasswordAndKeyStore(false);
                        saveInitializeValue(SdeExecSql.INFORMATION_DATABASE_TYPE_DEFAULT, 0);
                    } else {
                        resetDBPasswordAndKeyStore(false);
                        // With no database file, the type becomes "secure" and a random UUID
                        // password is stored unless one already exists. apply updates the
                        // in-memory value at once, so getDBPasswordNotGenerate on the background
                        // thread already sees it.
                        saveInitializeValue(SdeExecSql.INFORMATION_DATABASE_TYPE_SECURE, 0);
                        String password = encryptedSharedPreference.getString(DATABASE_PASSWORD_KEY, null);
                        if (password == null) {
                            String uuidPw = UUID.randomUUID().toString();
                            SharedPreferences.Editor editor = encryptedSharedPreference.edit();
                            editor.putString(DATABASE_PASSWORD_KEY, uuidPw);
                            editor.apply();
                        }
                    }
                }
                runOnBackgroundThread(() -> {
                    // Builds manager only once, with the same stored-or-resource password choice
                    // as information, before the open task needs it.
                    if (manager == null && encryptedSharedPreference != null) {
                        String password = getDBPasswordNotGenerate();
                        if (password == null || password.isEmpty()) {
                            password = getDefaultPassword(sdeGetContext());
                        }
                        manager = new SdeExecSqlManager(sdeGetContext(), DATABASE_NAME, DATABASE_VERSION, password);
                    }
                    String returnval = new SdeTransactionTask(EXEC_TYPE_DB_OPEN, params, callbackForDbOpen, getWebview()).execute();
                    runOnUiThread(() -> {
                        sdeCallBackJavaScript(returnval);
                        task.setResult(null);
                    });
                });

                SdeExecSqlLog.d(LOG_TAG, methodName + "#OUT");
            });
        });
        return true;
    }

    /**
     * トランザクション開始.
     *
     * @param params パラメータ
     */
    public boolean transactionstart(SdeCmnIFParam params) {
        // No biometricAuth here; this relies on manager and preferences set up by an earlier
        // dbopen, information or initialize call.
        String methodName = "begintransaction";
        SdeExecSqlLog.d(LOG_TAG, methodName + "#IN");
        execSqlTaskQueue.add(task -> {
            final String callbackForTransactionStart = fromJsValue(params.getStringParam("callback"));
            runOnBackgroundThread(() -> {
                final String returnval = new SdeTransactionTask(EXEC_TYPE_TRANSACTION_START, params, callbackForTransactionStart, getWebview()).execute();
                runOnUiThread(() -> {
                    sdeCallBackJavaScript(returnval);
                    task.setResult(null);
                });
            });

            SdeExecSqlLog.d(LOG_TAG, methodName + "#OUT");
        });

        return true;
    }

    /**
     * SQL実行.
     *
     * @param params パラメータ
     */
    public boolean execsql(SdeCmnIFParam params) {
        // If an open manager already exists, the SQL runs at once. Otherwise it goes through
        // biometricAuth and the same first-use tagging as dbopen.
        String methodName = "execsql";
        SdeExecSqlLog.d(LOG_TAG, methodName + "#IN");

        execSqlTaskQueue.add(task -> {
            final String callbackForExecSql = fromJsValue(params.getStringParam("callback"));
            if (manager != null && manager.dbIsOpen()) {
                SdeCmnLogTrace.d(LOG_TAG, "execsql start");
                runOnBackgroundThread(() -> {
                    // When the database is already open, the SQL runs through SdeTransactionTask
                    // with the execsql type.
                    String returnval = new SdeTransactionTask(EXEC_TYPE_SQL, params, callbackForExecSql, getWebview()).execute();
                    runOnUiThread(() -> {
                        sdeCallBackJavaScript(returnval);
                        task.setResult(null);
                    });
                });
            } else {
                SdeCntlTopActivity context = (SdeCntlTopActivity) sdeGetContext();
                context.biometricAuth(preferences -> {
                    if (preferences == null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put(KEY_STATUS, RESULT_FAILED);
                        map.put(KEY_ERRORMSG, sdeGetContext().getResources().getString(R.string.secure_db_error_message_bio_cancel));
                        returnResult(callbackForExecSql, map);
                        task.setResult(null);
                        return;
                    }
                    encryptedSharedPreference = preferences;
                    String type = sdeGetContext().getSharedPreferences(DATABASE_INFORMATION_PREF_NAME, Context.MODE_PRIVATE).getString(KEY_INITIALIZE_PASSWORDTYPE, null);
                    if (type == null){
                        File file = sdeGetContext().getDatabasePath(SdeExecSql.DATABASE_NAME);
                        if (file.exists()) {
                            resetDBPasswordAndKeyStore(false);
                            saveInitializeValue(SdeExecSql.INFORMATION_DATABASE_TYPE_DEFAULT, 0);
                        } else {
                            resetDBPasswordAndKeyStore(false);
                            saveInitializeValue(SdeExecSql.INFORMATION_DATABASE_TYPE_SECURE, 0);
                            String password = encryptedSharedPreference.getString(DATABASE_PASSWORD_KEY, null);
                            if (password == null) {
                                String uuidPw = UUID.randomUUID().toString();
                                SharedPreferences.Editor editor = encryptedSharedPreference.edit();
                                editor.putString(DATABASE_PASSWORD_KEY, uuidPw);
                                editor.apply();
                            }
                        }
                    }
                    runOnBackgroundThread(() -> {
                        // After authentication, the SQL runs through SdeExecSqlTask instead. This
                        // path does not create manager itself.
                        final String returnval = new SdeExecSqlTask(params, callbackForExecSql, getWebview()).execute();
                        runOnUiThread(() -> {
                            sdeCallBackJavaScript(returnval);
                            task.setResult(null);
                        });
                    });

                    SdeExecSqlLog.d(LOG_TAG, methodName + "#OUT");
                });
            }
        });
        return true;
    }

    /**
     * トランザクション終了.
     * <pre>
     * COMMIT または ROLLBACK を選択可能
     *  COMMIT:トランザクションの変更をDBに反映します。
     *  ROLLBACK:トランザクションの変更を破棄します。
     *      </pre>
     *
     * @param params パラメータ
     */
    public boolean transactionend(SdeCmnIFParam params) {
        // Like transactionstart, there is no biometricAuth. The task reads whether to commit or
        // roll back from params.
        String methodName = "transactionend";
        SdeExecSqlLog.d(LOG_TAG, methodName + "#IN");

        execSqlTaskQueue.add(task -> {
            SdeCmnLogTrace.d(LOG_TAG, "tranend start");
            final String callbackForTranEnd = fromJsValue(params.getStringParam("callback"));
            runOnBackgroundThread(() -> {
                final String returnval = new SdeTransactionTask(EXEC_TYPE_TRANSACTION_END, params, callbackForTranEnd, getWebview()).execute();
                runOnUiThread(() -> {
                    sdeCallBackJavaScript(returnval);
                    task.setResult(null);
                });
            });

            SdeExecSqlLog.d(LOG_TAG, methodName + "#OUT");
        });

        return true;
    }

    /**
     * データベース閉じる.
     * <pre>
     * データベースクローズを行う。
     * </pre>
     *
     * @param params パラメータ
     */
    public boolean dbclose(SdeCmnIFParam params) {
        // Runs the close task without biometricAuth.
        String methodName = "dbclose";
        SdeExecSqlLog.d(LOG_TAG, methodName + "#IN");
        execSqlTaskQueue.add(task -> {
            SdeCmnLogTrace.d(LOG_TAG, "close start");
            final String callbackForDbClose = fromJsValue(params.getStringParam("callback"));

            runOnBackgroundThread(() -> {
                final String returnval = new SdeTransactionTask(EXEC_TYPE_DB_CLOSE, params, callbackForDbClose, getWebview()).execute();
                runOnUiThread(() -> {
                    sdeCallBackJavaScript(returnval);
                    task.setResult(null);
                });
            });

            SdeExecSqlLog.d(LOG_TAG, methodName + "#OUT");
        });

        return true;
    }

    /**
     * Only reads the stored password and never creates one. It returns null before any successful
     * biometricAuth has set the preferences, or when no password was stored yet.
     */
    public static String getDBPasswordNotGenerate() {
        if (encryptedSharedPreference == null) {
            SdeCmnLogTrace.d(LOG_TAG, "preferences is null");
            return null;
        } else {
            return encryptedSharedPreference.getString(DATABASE_PASSWORD_KEY, null);
        }
    }

    /**
     * "default" パスワード種別のパスワード (R.xml.sqlite_password の設定値).
     * その種別のデータベースと、パスワードがまだ生成されていないときに使う。
     */
    public static String getDefaultPassword(Context context) {
        // Looks up DATABASE_PASSWORD_KEY among the extras that
        // SdeTransactionTask.getResourcesExtras reads from the R.xml.sqlite_password resource.
        return SdeTransactionTask.getResourcesExtras(context.getResources(), R.xml.sqlite_password).getString(DATABASE_PASSWORD_KEY);
    }

    private void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Static and created on the first runOnBackgroundThread call, so every instance shares one
     * worker thread.
     */
    private static Handler backgroundHandler = null;

    private void runOnBackgroundThread(Runnable runnable) {
        if (backgroundHandler == null) {
            // Priority is raised inside run before the looper starts, so every posted task runs at
            // THREAD_PRIORITY_MORE_FAVORABLE.
            HandlerThread thread = new HandlerThread("SdeExecSqlTask") {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    super.run();
                }
            };
            thread.start();
            // getLooper waits until the started thread has prepared its looper, so the handler is
            // valid at once.
            backgroundHandler = new Handler(thread.getLooper());
        }
        // Runnables on one looper run one after another in post order, so background database
        // tasks never overlap.
        backgroundHandler.post(runnable);
    }
}
