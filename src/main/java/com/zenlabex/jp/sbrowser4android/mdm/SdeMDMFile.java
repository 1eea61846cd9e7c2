package com.zenlabex.jp.sbrowser4android.mdm;

import android.content.Context;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import java.io.File;

/**
 * Files the MDM agent distributes (bridge host mdm.file): check asks the agent whether new files
 * wait, update has the agent put them into the contents folder (files/indelible/contents).
 * The agent (see SdeMDMAuth) has boolean hasFileUpdate() and boolean updateFiles(File).
 */
public class SdeMDMFile {
    private static final String TAG = "SdeMDMFile";

    private static SdeMDMFile sInstance = null;

    private static SdeCntlActivity sActivity = null;

    private SdeMDMFile() {
    }

    public static synchronized SdeMDMFile getInstance() {
        if (sInstance == null) {
            sInstance = new SdeMDMFile();
        }
        return sInstance;
    }

    /** Keeps the current screen. */
    public static void setSdeCntlActivity(SdeCntlActivity activity) {
        sActivity = activity;
    }

    static Context getContext() {
        SdeCntlActivity activity = sActivity;
        return (activity != null) ? activity.getApplicationContext() : SdeDataApplication.getContext();
    }

    /**
     * @return "true" when the agent has new files, else "false" (a JavaScript literal)
     */
    public String checkFileUpdate() {
        SdeCmnLogTrace.d(TAG, "checkFileUpdate#IN");
        try {
            Object agent = SdeMDMAuth.newAgent(getContext());
            Object update = agent.getClass().getMethod("hasFileUpdate").invoke(agent);
            return String.valueOf(Boolean.TRUE.equals(update));
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "checkFileUpdate#OUT no MDM agent", e);
            return "false";
        }
    }

    /**
     * @return RESULT_SUCCESSED when the agent delivered its files, else RESULT_FAILED
     */
    public int requestFileUpdate() {
        SdeCmnLogTrace.d(TAG, "requestFileUpdate#IN");
        try {
            Context context = getContext();
            Object agent = SdeMDMAuth.newAgent(context);
            File dest = SdeCmnSettingManagerPub.getContentsDirectory(context);
            Object done = agent.getClass().getMethod("updateFiles", File.class).invoke(agent, dest);
            return Boolean.TRUE.equals(done) ? SdeUiVarSpec.RESULT_SUCCESSED : SdeUiVarSpec.RESULT_FAILED;
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "requestFileUpdate#OUT no MDM agent", e);
            return SdeUiVarSpec.RESULT_FAILED;
        }
    }
}
