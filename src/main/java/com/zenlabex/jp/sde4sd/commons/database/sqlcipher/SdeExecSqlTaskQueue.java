package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import com.zenlabex.jp.sbrowser4android.util.TaskQueue;

/**
 * Queue of the database requests: one at a time in arrival order, each on the main thread; the next
 * starts when the running one calls setResult.
 */
public class SdeExecSqlTaskQueue extends TaskQueue {
}
