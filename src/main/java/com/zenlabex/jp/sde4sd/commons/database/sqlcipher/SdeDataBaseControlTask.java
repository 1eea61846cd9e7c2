/*
 * Carries out the initialize operation for the encrypted database as the task() step of
 * SdeExecSqlTaskBase, and returns a JavaScript call string. For the initialize type it drops the
 * shared SdeExecSql.manager, deletes the database file if one exists, and stores a fresh random
 * UUID password in SdeExecSql.encryptedSharedPreference. That preference must already be set by
 * the caller, which SdeExecSql.initialize does after biometric authentication. The status and
 * errormsg pair is serialized with a null-keeping Gson and wrapped as callback(json).
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SdeDataBaseControlTask extends SdeExecSqlTaskBase {

    private static final String LOG_TAG = SdeDataBaseControlTask.class.getSimpleName();

    private final SdeCmnIFParam params;
    private final String execType;
    private final String callback;

    public SdeDataBaseControlTask(final String exectype, final SdeCmnIFParam params, final String callback,SdeUiWidgetWebView web) {
        this.execType = exectype;
        this.params = params;
        this.callback = callback;
        this.setWebview(web);
    }

    @Override
    String task() {
        final Gson gson = new GsonBuilder().serializeNulls().create();
        final Map<String, String> ret = new HashMap<>();
        String returnval = "";
        if (execType.equals(SdeExecSql.EXEC_TYPE_INITIALIZE)) {
            // Clearing the shared manager makes the next information or dbopen call build a new
            // SdeExecSqlManager, which then reads the password stored below.
            if (SdeExecSql.manager != null) {
                SdeExecSql.manager = null;
            }
            final File file = sdeGetContext().getDatabasePath(SdeExecSql.DATABASE_NAME);
            if (file.exists()) {
                // If the delete fails, the result is status.NG and the stored password is not
                // changed, so a password is replaced only once the old file is gone.
                if (file.delete()) {
                    SdeCmnLogTrace.i(LOG_TAG, "DB is deleted");
                    String newPassword = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = SdeExecSql.encryptedSharedPreference.edit();
                    editor.putString(SdeExecSql.DATABASE_PASSWORD_KEY, newPassword);
                    editor.apply();
                    ret.put(SdeExecSql.KEY_STATUS, SdeExecSql.RESULT_SUCCESS);
                    ret.put(SdeExecSql.KEY_ERRORMSG, "");
                } else {
                    SdeCmnLogTrace.i(LOG_TAG, "DB can not delete");
                    ret.put(SdeExecSql.KEY_STATUS, SdeExecSql.RESULT_FAILED);
                    ret.put(SdeExecSql.KEY_ERRORMSG, "");
                }
            } else {
                // When no file exists, a new password is still stored, so the next manager that is
                // built receives it from getDBPasswordNotGenerate.
                String newPassword = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = SdeExecSql.encryptedSharedPreference.edit();
                editor.putString(SdeExecSql.DATABASE_PASSWORD_KEY, newPassword);
                editor.apply();
                ret.put(SdeExecSql.KEY_STATUS, SdeExecSql.RESULT_SUCCESS);
                ret.put(SdeExecSql.KEY_ERRORMSG, "");
            }
            returnval = callback + '(';
            returnval += gson.toJson(ret);
            returnval += ')';
        }
        return returnval;
    }
}
