package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.stub.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The database bridge as a page calls it: sde-smt-fw:// URL in, callback JavaScript out. */
@RunWith(RobolectricTestRunner.class)
public class SdeExecSqlBridgeTest {
    /**
     * Every reply starts with this status object; results follow it as extra arguments.
     */
    private static final String OK = "{\"errormsg\":\"\",\"status\":\"status.OK\"}";

    private SdeCntlTopActivityPub top;
    /**
     * Makes each callback name unique, so awaitCallback picks the reply to the current call and
     * not an earlier one.
     */
    private int calls;

    @BeforeClass
    public static void keystore() {
        AndroidKeyStoreProvider.install();
    }

    @Before
    public void startTop() {
        // Static fields outlive a test in the same JVM; clearing them makes each launch start with
        // no manager and no stored preferences.
        SdeExecSql.manager = null;
        SdeExecSql.encryptedSharedPreference = null;
        top = TopScreen.launch();
    }

    /** Sends one bridge request as the page's navigation and returns the callback the app runs. */
    private String call(String function, String query) throws InterruptedException {
        String callback = "cb" + (++calls);
        TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.database.sqlcipher.sdeexecsql/" + function
                + "?callback=" + callback + query);
        // Strips the callback name, so cb3({...}) becomes ({...}) for comparison.
        return TopScreen.awaitCallback(top, callback).substring(callback.length());
    }

    private String sql(String statement, String bindJson) throws InterruptedException {
        // Statement and bind JSON are URI-encoded because they hold spaces, quotes, braces and
        // brackets.
        return call("execsql", "&execsql=" + Uri.encode(statement)
                + (bindJson == null ? "" : "&exectypevalue=" + Uri.encode(bindJson)));
    }

    private String ng(int message) {
        return "({\"errormsg\":\"" + top.getString(message) + "\",\"status\":\"status.NG\"})";
    }

    @Test
    public void informationAndInitialize() throws Exception {
        assertEquals("(" + OK + ",{\"databaseState\":\"no_database\",\"passwordType\":\"default\"})",
                call("information", ""));
        // default is refused as an initialize type even though information reports it. For
        // biometric, a duration of 1 and an empty duration are both refused.
        assertEquals(ng(R.string.secure_db_error_message_invalid_type), call("initialize", "&passwordtype=default"));
        assertEquals(ng(R.string.secure_db_error_message_invalid_duration),
                call("initialize", "&passwordtype=biometric&duration=1"));
        assertEquals(ng(R.string.secure_db_error_message_invalid_duration),
                call("initialize", "&passwordtype=biometric&duration="));
        assertEquals("(" + OK + ")", call("initialize", "&passwordtype=secure"));
    }

    @Test
    public void freshInstallKeysTheDatabaseWithTheGeneratedPassword() throws Exception {
        TopScreen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sbrowser://LSS0117.html")));
        assertEquals("(" + OK + ",{\"databaseState\":\"no_database\",\"passwordType\":\"default\"})",
                call("information", ""));
        call("dbopen", "");
        call("dbclose", "");
        // The reopen after close returns OK, so the key the first open used is found again.
        assertEquals("(" + OK + ")", call("dbopen", ""));
    }

    @Test
    public void deleteRunsForEachBindSetAndIntegersKeepTheirSize() throws Exception {
        // Two bind sets of one INTEGER each; the statement runs once per set, so the insert adds
        // rows 1 and 2 and the delete reports 2.
        String ids = "{\"bindParamList\":[{\"bindParam\":[{\"type\":\"INTEGER\",\"value\":\"1\"}]},"
                + "{\"bindParam\":[{\"type\":\"INTEGER\",\"value\":\"2\"}]}]}";
        sql("CREATE TABLE t (id INTEGER)", null);
        sql("INSERT INTO t VALUES (?)", ids);
        assertEquals("(" + OK + ",2)", sql("DELETE FROM t WHERE id = ?", ids));
        call("dbopen", "");
        sql("INSERT INTO t VALUES (?)", ids);
        // The same insert and delete are repeated after an explicit dbopen, and nothing is logged
        // under the tag TAG meanwhile.
        assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());
        assertEquals("(" + OK + ",2)", sql("DELETE FROM t WHERE id = ?", ids));
        sql("INSERT INTO t VALUES (1700000000000)", null);
        // 1700000000000 is above the int limit of 2147483647 and still comes back whole; rows are
        // keyed from "1".
        assertEquals("(" + OK + ",1,{\"1\":{\"id\":1700000000000}})", sql("SELECT id FROM t", null));
    }

    @Test
    public void sessionWithTransactionsThenInformation() throws Exception {
        assertEquals("(" + OK + ")", call("initialize", "&passwordtype=secure"));
        assertEquals("(" + OK + ")", call("dbopen", ""));
        assertEquals("(" + OK + ")", sql("CREATE TABLE t (id INTEGER, name TEXT)", null));
        assertEquals("(" + OK + ")", sql("INSERT INTO t VALUES (1, 'a')", null));
        assertEquals("(" + OK + ")", sql("INSERT INTO t VALUES (?, ?)",
                "{\"bindParamList\":[{\"bindParam\":[{\"type\":\"INTEGER\",\"value\":\"2\"},{\"type\":\"TEXT\",\"value\":\"b\"}]}]}"));
        assertEquals("(" + OK + ",1)", sql("UPDATE t SET name = 'z' WHERE id = 1", null));
        assertEquals("(" + OK + ")", call("transactionstart", ""));
        sql("INSERT INTO t VALUES (3, 'c')", null);
        assertEquals("(" + OK + ")", call("transactionend", "&type=COMMIT"));
        call("transactionstart", "");
        sql("INSERT INTO t VALUES (4, 'd')", null);
        // Row 3 was committed and row 4 rolled back, so the select below finds exactly 3 rows,
        // with row 1 showing the updated name.
        assertEquals("(" + OK + ")", call("transactionend", "&type=ROLLBACK"));
        assertEquals("(" + OK + ",3,{\"1\":{\"id\":1,\"name\":\"z\"},\"2\":{\"id\":2,\"name\":\"b\"},\"3\":{\"id\":3,\"name\":\"c\"}})",
                sql("SELECT id, name FROM t ORDER BY id", null));
        assertEquals(ng(R.string.msg_not_allowed_sql_statement), sql("PRAGMA user_version = 3", null));
        assertEquals("(" + OK + ")", call("dbclose", ""));
        // After close, the state is available and the password type is the secure one set by
        // initialize.
        assertEquals("(" + OK + ",{\"databaseState\":\"available\",\"passwordType\":\"secure\"})",
                call("information", ""));
    }

    @Test
    public void loginCheckOfTheTopScreenReadsLoginInfo() throws Exception {
        call("dbopen", "");
        sql("CREATE TABLE LOGIN_INFO (mailAddress TEXT, password TEXT)", null);
        sql("INSERT INTO LOGIN_INFO VALUES ('a@example.com', 'pw')", null);

        TopScreen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sbrowser://LSS0117.html")));
        // Runs the work the link posts, including the login check against LOGIN_INFO, before the
        // last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("file:///android_asset/LS_JS/LSS0117.html", shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());
    }
}
