package com.zenlabex.jp.sbrowser4android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/**
 * Checks that a signature permission is defined by a package signed with the expected certificate.
 */
public final class SigPerm {

    private SigPerm() {
    }

    /**
     * @param sigPermName the signature permission's name
     * @param correctHash SHA-512 hex of the certificate the defining package must be signed with
     * @return true if the permission is defined, has signature protection and its package's
     * certificate hash equals correctHash
     */
    public static boolean test(Context ctx, String sigPermName, String correctHash) {
        if (correctHash == null) {
            return false;
        }
        try {
            PermissionInfo info = ctx.getPackageManager().getPermissionInfo(sigPermName, 0);
            if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_SIGNATURE) {
                return false;
            }
            return correctHash.equalsIgnoreCase(PkgCert.hash(ctx, info.packageName));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
