/*
 * Base for SQL tasks: execute delegates to task, which subclasses override to return their
 * callback JavaScript, and SqlResult carries rows, the change count and the error text between
 * steps.
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;

import java.util.Map;

public class SdeExecSqlTaskBase extends SdeCmnIFBase {
    private static final String LOG_TAG = SdeExecSqlTaskBase.class.getSimpleName();

    String execute() {
        return task();
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    String task() {
        return null;
    }

    protected static class SqlResult {
        Map<String, Map<String, Object>> resultSet;
        long changes;
        String errorMessage;

        SqlResult(Map<String, Map<String, Object>> resultSet, long changes, String errorMessage) {
            this.resultSet = resultSet;
            this.changes = changes;
            this.errorMessage = errorMessage;
        }
    }
}
