package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import com.zenlabex.jp.sde4sd.commons.push.SdePushLog;

/** The database bridge's development log: the same switch and calls as SdePushLog. */
public class SdeExecSqlLog extends SdePushLog {
}
