/*
 * Keeps small pieces of app state in four private SharedPreferences files: bookmarks mapping a
 * string key to a URL, integer security values keyed by enum constant name, device flags for USB
 * connection, USB broadcast received and external storage mounted, and per-download metadata.
 * Every accessor reopens its file through pref, which always goes through the application context,
 * so the result does not depend on which Context the caller passes. Every write uses commit, so
 * each setter blocks until the change is stored. Download metadata is two keys per saved file
 * name, so setter, getter and delete must be given the same file name.
 */
package com.zenlabex.jp.sbrowser4android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief 共有データ (SharedPreferences): ブックマーク、セキュリティ情報、端末状態、ダウンロードファイル管理情報
 */
public class SdeUiSharedData {

    /** ブックマーク ("タイムスタンプ!!!タイトル" -> URL) */
    private static final String PREF_BOOKMARK = "bookmark";
    /** セキュリティプロファイルの値 */
    private static final String PREF_SECURITY_INFO = "security_info";
    /** 端末状態 */
    private static final String PREF_DEVICE_STATE = "device_state";
    /** ダウンロードファイル管理情報 (保存ファイル名 -> 元ファイル名, MIMEタイプ) */
    private static final String PREF_DL_FILE_MNG = "dl_file_mng";

    /**
     * Keys inside the device_state file; each flag reads as false until it is first written.
     */
    private static final String KEY_USB_CONNECT = "usb_connect";
    private static final String KEY_RECEIVED_USB_BROADCAST = "received_usb_broadcast";
    private static final String KEY_EXTERNAL_STORAGE = "external_storage";
    /**
     * Appended to a saved file name to form its two keys in dl_file_mng; "a.pdf" becomes
     * "a.pdf.name" and "a.pdf.mime".
     */
    private static final String SUFFIX_NAME = ".name";
    private static final String SUFFIX_MIME = ".mime";

    /** セキュリティ情報の項目 */
    public enum SECURITY_PARAMS {
        /**
         * The constant names themselves are the preference keys through name(), so renaming a
         * constant leaves its saved value unreachable.
         */
        USB_DEBUG_MODE,
        REMOVABLE_STORAGE_MONITOR
    }

    private static SharedPreferences pref(Context context, String name) {
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /* ブックマーク */

    public static Map<String, String> getBookmarkAllKey(Context context) {
        // Copies every entry into a new map, turning each value into text with String.valueOf, so
        // callers can change the result without touching the stored bookmarks; with none saved it
        // is empty.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : pref(context, PREF_BOOKMARK).getAll().entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return map;
    }

    public static String getBookmarkUrl(Context context, String key) {
        // Null when the key was never added or has been removed.
        return pref(context, PREF_BOOKMARK).getString(key, null);
    }

    public static void addBookmark(Context context, String key, String url) {
        // Adding an existing key replaces its URL, so one key holds at most one bookmark.
        pref(context, PREF_BOOKMARK).edit().putString(key, url).commit();
    }

    public static void removeBookmark(Context context, String key) {
        pref(context, PREF_BOOKMARK).edit().remove(key).commit();
    }

    /** ログアウト時: 共有のブックマークを消去する */
    public static void clearSP(Context context) {
        // Only the bookmark file is wiped; security info, device state and download info are kept.
        pref(context, PREF_BOOKMARK).edit().clear().commit();
    }

    /* セキュリティ情報 (セキュリティプロファイル読込時に保存) */

    public static int getSecurityInfo(Context context, SECURITY_PARAMS param) {
        // A parameter never set reads as 0.
        return pref(context, PREF_SECURITY_INFO).getInt(param.name(), 0);
    }

    public static void setSecurityInfo(Context context, SECURITY_PARAMS param, int value) {
        pref(context, PREF_SECURITY_INFO).edit().putInt(param.name(), value).commit();
    }

    /* 端末状態 */

    public static boolean getUsbConnectState(Context context) {
        return pref(context, PREF_DEVICE_STATE).getBoolean(KEY_USB_CONNECT, false);
    }

    public static void setUsbConnectState(Context context, boolean connected) {
        pref(context, PREF_DEVICE_STATE).edit().putBoolean(KEY_USB_CONNECT, connected).commit();
    }

    public static boolean getReceivedUsbBroadcast(Context context) {
        return pref(context, PREF_DEVICE_STATE).getBoolean(KEY_RECEIVED_USB_BROADCAST, false);
    }

    public static void setReceivedUsbBroadcast(Context context, boolean received) {
        pref(context, PREF_DEVICE_STATE).edit().putBoolean(KEY_RECEIVED_USB_BROADCAST, received).commit();
    }

    public static void setExternalStorageState(Context context, boolean mounted) {
        pref(context, PREF_DEVICE_STATE).edit().putBoolean(KEY_EXTERNAL_STORAGE, mounted).commit();
    }

    public static void clearDeviceStatePref(Context context) {
        // Clears all three device flags at once, so each reads false again.
        pref(context, PREF_DEVICE_STATE).edit().clear().commit();
    }

    /** 画面キャプチャの保存先ディレクトリ */
    public static String getScreenDir(Context context) {
        // The context is not used; the path is the external storage root with
        // DEFAULT_SCREENSHOT_PATH appended as is, with no separator added.
        return Environment.getExternalStorageDirectory().getPath() + SdeUiVarSpec.DEFAULT_SCREENSHOT_PATH;
    }

    /* ダウンロードファイル管理情報 */

    /**
     * @brief ダウンロードしたファイルの情報を保存する
     * @param fileName 保存したファイル名
     * @param originalName 元のファイル名
     * @param mimeType MIMEタイプ
     */
    public static void setDlFileMngInfo(Context context, String fileName, String originalName, String mimeType) {
        // Both keys go through one editor and one commit, so name and MIME type are stored
        // together; the same fileName again overwrites both.
        pref(context, PREF_DL_FILE_MNG).edit()
                .putString(fileName + SUFFIX_NAME, originalName)
                .putString(fileName + SUFFIX_MIME, mimeType)
                .commit();
    }

    /**
     * @return (元のファイル名, MIMEタイプ)。未登録の場合は (保存ファイル名, null)
     */
    public static Pair<String, String> getDlFileMngInfo(Context context, String fileName) {
        SharedPreferences sp = pref(context, PREF_DL_FILE_MNG);
        // For "x.bin" with nothing stored, the name lookup falls back to "x.bin" itself and the
        // MIME lookup to null, giving ("x.bin", null).
        return new Pair<>(sp.getString(fileName + SUFFIX_NAME, fileName), sp.getString(fileName + SUFFIX_MIME, null));
    }

    public static void deleteDlFileMngInfo(Context context, String fileName) {
        // Removes both keys in one commit; a name never registered leaves the file as it was.
        pref(context, PREF_DL_FILE_MNG).edit()
                .remove(fileName + SUFFIX_NAME)
                .remove(fileName + SUFFIX_MIME)
                .commit();
    }
}
