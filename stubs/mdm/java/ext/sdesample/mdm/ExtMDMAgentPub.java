/*
 * Stand-in for the MDM agent client that SdeCmnSettingManagerPub.getMdmInfo() names
 * (ext.sdesample.mdm.ExtMDMAgentPub). A real agent talks to a device-management server; this one
 * answers from the device itself:
 *  - authentication info: the app's managed configuration (app restrictions, which an MDM sets),
 *    its string entries;
 *  - distributed files: whatever lies in <filesDir>/mdm/inbox (put there by hand or by a test),
 *    moved into the destination folder on update.
 * It has only the members SdeMDMAuth and SdeMDMFile call.
 */
package ext.sdesample.mdm;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExtMDMAgentPub {
    private final Context mContext;

    public ExtMDMAgentPub(Context context) {
        mContext = context;
    }

    public Map<String, String> getAuthInfo() {
        Map<String, String> info = new HashMap<String, String>();
        RestrictionsManager rm = (RestrictionsManager) mContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle b = (rm == null) ? null : rm.getApplicationRestrictions();
        if (b != null) {
            for (String key : b.keySet()) {
                Object v = b.get(key);
                if (v instanceof String) {
                    info.put(key, (String) v);
                }
            }
        }
        return info;
    }

    public boolean hasFileUpdate() {
        File[] files = inbox().listFiles();
        return files != null && files.length > 0;
    }

    public boolean updateFiles(File dest) {
        File[] files = inbox().listFiles();
        if (files == null) {
            return true;
        }
        if (!dest.isDirectory() && !dest.mkdirs()) {
            return false;
        }
        boolean ok = true;
        for (File f : files) {
            File to = new File(dest, f.getName());
            deleteTree(to);
            ok &= f.renameTo(to);
        }
        return ok;
    }

    private File inbox() {
        return new File(new File(mContext.getFilesDir(), "mdm"), "inbox");
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
