package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdeCmnSecurityProfileParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The repo's readable profile. */
    static String shippedXml() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/profile/SecurityProfile.xml")), StandardCharsets.UTF_8);
    }

    /** Imports a profile as the receivers do: an encrypted zip at <filesDir>/SecurityProfile.zip. */
    static void importProfile(Context context, String xml, String password) throws Exception {
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setFileNameInZip(SdeUiVarSpec.NAME_SDK_DECOMPRESSED_SECURE_PROFILE_NAME);
        File zip = new File(context.getFilesDir(), SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_NAME);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), password.toCharArray())) {
            out.putNextEntry(params);
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    @Test
    public void parsesShippedAssetProfile() throws Exception {
        SdeCmnSecurityProfileParser parser = new SdeCmnSecurityProfileParser(context);
        parser.xmlParse(context);
        assertEquals("file:///android_asset/start.html", parser.getInit_url());
        assertEquals(1, parser.getDispfBookmarkBtn());
        assertEquals("file:///android_asset/start.html", parser.getUrl(parser.getFavorite_List().get(0)));
        // a new instance (as the bookmark screen makes) reads the parsed profile
        assertEquals("URL", new SdeCmnSecurityProfileParser(context).getAddrbar_rule());
    }

    @Test
    public void importedProfileWinsAndStoresSecurityInfo() throws Exception {
        importProfile(context, shippedXml().replace("<usb_debug_mode>0<", "<usb_debug_mode>1<"),
                SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_PASS);
        new SdeCmnSecurityProfileParser(context).xmlParse(context);
        assertEquals(1, SdeUiSharedData.getSecurityInfo(context, SdeUiSharedData.SECURITY_PARAMS.USB_DEBUG_MODE));
    }

    @Test
    public void wrongPasswordOrDamagedZipThrowsZipException() throws Exception {
        importProfile(context, shippedXml(), "wrong");
        assertThrows(ZipException.class, () -> new SdeCmnSecurityProfileParser(context).xmlParse(context));
        Files.write(new File(context.getFilesDir(), SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_NAME).toPath(),
                "not a zip".getBytes(StandardCharsets.UTF_8));
        assertThrows(ZipException.class, () -> new SdeCmnSecurityProfileParser(context).xmlParse(context));
    }
}
