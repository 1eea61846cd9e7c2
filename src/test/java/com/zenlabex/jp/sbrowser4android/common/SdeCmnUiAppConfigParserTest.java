package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlabex.jp.sbrowser4android.data.SdeDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** common.config/getappparam: the names asked for, from the config data set. */
@RunWith(RobolectricTestRunner.class)
public class SdeCmnUiAppConfigParserTest {

    @Test
    public void answersTheNamesAskedForFromTheConfigDataSet() throws Exception {
        SdeDataManager.setData("sde_smt_sdk_config", "<config><appextension>"
                + "<param name=\"a\" value=\"1\"/><param name=\"b\" value=\"x\"/><param name=\"c\" value=\"3\"/>"
                + "</appextension></config>");
        byte[] config = SdeDataManager.getDataSet("sde_smt_sdk_config").get(0);

        assertTrue(SdeCmnUiAppConfigParser.configParserByNames(new String[] {"a", "b", "z"}, "getappparam", config));
        JSONObject result = new JSONObject(SdeCmnUiAppConfigParser.jasonResult);
        assertEquals(2, result.length());
        assertEquals("1", result.getString("a"));
        assertEquals("x", result.getString("b"));
    }
}
