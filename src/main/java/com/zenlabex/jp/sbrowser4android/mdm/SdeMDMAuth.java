package com.zenlabex.jp.sbrowser4android.mdm;

import android.content.Context;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnDicUtility;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;

import java.util.HashMap;
import java.util.Map;

/**
 * Authentication info of the MDM agent for the page (bridge host mdm.auth).
 * The agent is the class SdeCmnSettingManagerPub.getMdmInfo() names, loaded by name; it has a
 * (Context) constructor and Map&lt;String,String&gt; getAuthInfo().
 */
public class SdeMDMAuth {
    private static final String TAG = "SdeMDMAuth";

    private static SdeMDMAuth sInstance = null;

    private SdeMDMAuth() {
    }

    public static synchronized SdeMDMAuth getInstance() {
        if (sInstance == null) {
            sInstance = new SdeMDMAuth();
        }
        return sInstance;
    }

    /**
     * @return the agent's authentication info as a JavaScript object literal, or "null" when no
     *         agent answers
     */
    @SuppressWarnings("unchecked")
    public String getAuth() {
        SdeCmnLogTrace.d(TAG, "getAuth#IN");
        try {
            Object agent = newAgent(SdeMDMFile.getContext());
            Map<String, String> auth = (Map<String, String>) agent.getClass().getMethod("getAuthInfo").invoke(agent);
            return SdeCmnDicUtility.hashToArrayString(auth == null ? null : new HashMap<String, String>(auth));
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "getAuth#OUT no MDM agent", e);
            return "null";
        }
    }

    /** Creates the MDM agent named by the settings. */
    static Object newAgent(Context context) throws Exception {
        Class<?> agentClass = Class.forName(SdeCmnSettingManagerPub.getMdmInfo());
        return agentClass.getConstructor(Context.class).newInstance(context);
    }
}
