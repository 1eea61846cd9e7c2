/*
 * Hashes the signing certificate of an installed package. The package manager's signature list is
 * read, the last entry's encoded bytes are digested with SHA-512, and the 64-byte digest becomes
 * 128 uppercase hex characters.
 */
package com.zenlabex.jp.sbrowser4android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-512 of a package's signing certificate, as a hex string.
 */
public final class PkgCert {

    private PkgCert() {
    }

    /**
     * @return the hash of the package's (last) signing certificate, or null if there is none
     */
    public static String hash(Context ctx, String pkgName) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            // A package that is missing or has no signatures yields null instead of an exception.
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            return byte2hex(computeSHA512(info.signatures[info.signatures.length - 1].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static byte[] computeSHA512(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-512").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // This null passes through byte2hex, so hash also returns null when SHA-512 is
            // unavailable.
            return null;
        }
    }

    public static String byte2hex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xff makes the byte unsigned, so byte -1 prints as FF and byte 10 as
            // 0A.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
