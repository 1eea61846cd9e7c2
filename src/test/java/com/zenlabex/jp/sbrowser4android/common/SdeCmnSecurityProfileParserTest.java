/*
 * Checks the security profile parser three ways. First, it reads the profile shipped with the app.
 * Second, it reads a profile imported through the TopScreen helper, which writes an AES-encrypted
 * zip into the files folder. Third, it fails with ZipException when that zip has the wrong
 * password or is not a zip at all. A parsed profile stays visible to later parser instances, which
 * read its values without calling xmlParse themselves.
 */
package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import net.lingala.zip4j.exception.ZipException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdeCmnSecurityProfileParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parsesShippedAssetProfile() throws Exception {
        SdeCmnSecurityProfileParser parser = new SdeCmnSecurityProfileParser(context);
        parser.xmlParse(context);
        assertEquals("file:///android_asset/start.html", parser.getInit_url());
        assertEquals(1, parser.getDispfBookmarkBtn());
        // The first favourite entry resolves to the same start page as the initial URL.
        assertEquals("file:///android_asset/start.html", parser.getUrl(parser.getFavorite_List().get(0)));
        // a new instance (as the bookmark screen makes) reads the parsed profile
        assertEquals("URL", new SdeCmnSecurityProfileParser(context).getAddrbar_rule());
    }

    @Test
    public void importedProfileWinsAndStoresSecurityInfo() throws Exception {
        // useProfile encrypts the modified profile with the app's own password and parses it, and
        // the changed value then shows up in the shared security info.
        TopScreen.useProfile(context, "usb_debug_mode", "1");
        assertEquals(1, SdeUiSharedData.getSecurityInfo(context, SdeUiSharedData.SECURITY_PARAMS.USB_DEBUG_MODE));
    }

    @Test
    public void wrongPasswordOrDamagedZipThrowsZipException() throws Exception {
        // Stored under a password the parser does not use, so decrypting it must fail.
        TopScreen.importProfile(context, "usb_debug_mode", "0", "wrong");
        assertThrows(ZipException.class, () -> new SdeCmnSecurityProfileParser(context).xmlParse(context));
        // Overwrites the profile file with plain text, so it is no longer a zip archive and
        // parsing must fail for that reason instead.
        Files.write(new File(context.getFilesDir(), SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_NAME).toPath(),
                "not a zip".getBytes(StandardCharsets.UTF_8));
        assertThrows(ZipException.class, () -> new SdeCmnSecurityProfileParser(context).xmlParse(context));
    }
}
