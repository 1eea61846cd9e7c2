package com.zenlabex.jp.sbrowser4android.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** Area E tests' driver of the top screen: start it, tap its side-menu entries, follow the screens it starts. */
public class ETopScreen {

    public static SdeCntlTopActivityPub launch() {
        SdeCntlTopActivityPub top = Robolectric.buildActivity(SdeCntlTopActivityPub.class).setup().get();
        settle();
        return top;
    }

    /** Runs the main looper, animations included. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the side-menu entry with this menu number (SdeCntlTopActivity.MENU_*). */
    public static void tapMenu(Activity top, int menuNo) {
        ListView menu = top.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((SdeCntlMenuInfo) menu.getItemAtPosition(i)).getNo() == menuNo) {
                menu.getOnItemClickListener().onItemClick(menu, null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + menuNo);
    }

    /** Starts the screen the top screen asked for (for a result) and returns it. */
    public static <T extends Activity> T openStarted(Activity top, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (!type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("started " + started.intent.getComponent());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
        settle();
        return controller.get();
    }

    /** Hands a finished screen's result back to the top screen. */
    public static void returnResult(Activity top, Activity screen, Class<?> type) {
        Intent data = shadowOf(screen).getResultIntent();
        shadowOf(top).receiveResult(new Intent(top, type), shadowOf(screen).getResultCode(), data);
        settle();
    }

    /** Imports the shipped profile with one text replaced (as a profile update would) and parses it. */
    public static void useProfile(Activity top, String from, String to) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/profile/SecurityProfile.xml")), StandardCharsets.UTF_8);
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setFileNameInZip(SdeUiVarSpec.NAME_SDK_DECOMPRESSED_SECURE_PROFILE_NAME);
        File zip = new File(top.getFilesDir(), SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_NAME);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip),
                SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_PASS.toCharArray())) {
            out.putNextEntry(params);
            out.write(xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        new SdeCmnSecurityProfileParser(top).xmlParse(top);
    }
}
