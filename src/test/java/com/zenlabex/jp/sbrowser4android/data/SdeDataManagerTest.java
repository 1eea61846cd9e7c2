/*
 * Drives data.download through the bridge of a launched top screen against a local server set up
 * by TopScreen.serve, then reads the named data set back with SdeDataManager. A set call puts the
 * fetched body first. An append from a path never registered with serve still adds an entry, an
 * empty array, so the set grows to two.
 */
package com.zenlabex.jp.sbrowser4android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** data.download as a page calls it, read back through SdeDataManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeDataManagerTest {

    @Test
    public void downloadSetIsReadBackAndAFailedFetchStillEnds() throws Exception {
        byte[] body = "<a/>".getBytes(StandardCharsets.UTF_8);
        String base = TopScreen.serve("/a.xml", body, null);
        SdeCntlTopActivityPub top = TopScreen.launch();

        TopScreen.call(top, "data.download/set?name=t&url=" + base + "/a.xml");
        assertArrayEquals(body, SdeDataManager.getDataSetWait("t").get(0));

        // /none was never registered with serve, so this fetch fails; the empty second entry shows
        // that a failed fetch still ends with an entry.
        TopScreen.call(top, "data.download/append?name=t&url=" + base + "/none");
        ArrayList<byte[]> data = SdeDataManager.getDataSetWait("t");
        assertEquals(2, data.size());
        assertEquals(0, data.get(1).length);
    }
}
