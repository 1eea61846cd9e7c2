/*
 * Loads the security profile XML from an encrypted zip into one process-wide Profile and serves
 * its values through typed getters. xmlParse prefers the imported copy in the files directory over
 * the bundled asset, extracts the XML and parses it into a fresh Profile. Only then is the Profile
 * swapped into the volatile static, so a failed load keeps the previous values. Getters read that
 * static, return "" or 0 for missing keys and hand out copies of lists and maps. The constructor
 * ignores its Context, and every instance sees the same data.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.content.Context;
import android.util.Xml;

import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief セキュリティプロファイル (SecurityProfile.zip 内の SecurityProfile.xml) の読込.
 * 取り込まれたプロファイル (&lt;filesDir&gt;/SecurityProfile.zip) があればそれを、無ければアセットの
 * SecurityProfile.zip を、パスワード SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_PASS で開く.
 * 読み込んだ値はプロセスで共有され、どのインスタンスの getter からも読める.
 */
public class SdeCmnSecurityProfileParser {

    private static final String TAG = "SdeCmnSecurityProfileParser";

    // 一覧の要素 (子要素のテキストを並べる)
    private static final String LIST_WHITELIST = "whitelist";
    private static final String LIST_JS_ALLOW = "js_allow_url";
    private static final String LIST_DEFAULT_BROWSER = "default_browser_url";
    private static final String LIST_EXTENSION = "extension_white_list";
    private static final String LIST_BLOCK_PROCESS = "block_process_list";
    private static final String LIST_FAVORITE = "favorite_list";
    private static final String LIST_AC_DIRECTIVE = "ac_directive_list";
    /**
     * Element names under the root that start a list section; any other child of the root is read
     * as a single text value.
     */
    private static final List<String> LISTS = Arrays.asList(LIST_WHITELIST, LIST_JS_ALLOW,
            LIST_DEFAULT_BROWSER, LIST_EXTENSION, LIST_BLOCK_PROCESS, LIST_FAVORITE, LIST_AC_DIRECTIVE);

    /** 読み込んだプロファイル */
    private static final class Profile {
        /**
         * Single-text settings keyed by element name, stored as trimmed text.
         */
        final Map<String, String> values = new HashMap<>();
        /**
         * List sections by name, each holding the trimmed text of its children in document order.
         */
        final Map<String, List<String>> lists = new HashMap<>();
        /**
         * Maps favorite title to URL in document order; a repeated title keeps its first position
         * but takes the later URL.
         */
        final LinkedHashMap<String, String> favorites = new LinkedHashMap<>();
        /**
         * Maps the lower-cased file extension to its open directive, in document order.
         */
        final LinkedHashMap<String, SdeAcDirective> acDirectives = new LinkedHashMap<>();
    }

    /**
     * xmlParse replaces this as a whole rather than filling it in place, so readers never see a
     * half-parsed profile. Before any load it is empty.
     */
    private static volatile Profile sProfile = new Profile();

    /**
     * @brief ダウンロードファイルを開く際の指示 (拡張子ごと)
     */
    public static class SdeAcDirective {
        private final boolean allowed;
        private final String packageName;

        /**
         * allowed comes from the allow attribute and packageName from the package attribute, which
         * is "" when absent.
         */
        public SdeAcDirective(boolean allowed, String packageName) {
            this.allowed = allowed;
            this.packageName = packageName;
        }

        /** false: この拡張子のファイルは開かない */
        public boolean isAllowed() {
            return allowed;
        }

        /** 開くアプリのパッケージ名 ("": 指定なし) */
        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * Nothing is read here; xmlParse must run once before the getters return profile data.
     */
    public SdeCmnSecurityProfileParser(Context context) {
    }

    /**
     * @brief セキュリティプロファイルを読み込む
     * @throws ZipException zipが開けない(パスワード違い・破損・XMLが無い)場合
     * @throws XmlPullParserException XMLが不正な場合
     */
    public void xmlParse(Context context) throws IOException, XmlPullParserException {
        SdeCmnLogTrace.d(TAG, "xmlParse#IN");
        byte[] xml;
        // A profile imported into the app's files directory takes precedence over the one bundled
        // in the assets.
        File imported = new File(context.getFilesDir(), SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_NAME);
        try (InputStream in = imported.exists() ? new FileInputStream(imported)
                : context.getAssets().open(SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_NAME)) {
            xml = readEntry(in);
        }
        Profile profile = parse(xml);
        // Must come before the SdeUiSharedData calls below, because those getters read sProfile.
        sProfile = profile;
        // These two settings are copied into SdeUiSharedData each time a profile loads.
        SdeUiSharedData.setSecurityInfo(context, SdeUiSharedData.SECURITY_PARAMS.USB_DEBUG_MODE,
                getUsb_debug_mode());
        SdeUiSharedData.setSecurityInfo(context, SdeUiSharedData.SECURITY_PARAMS.REMOVABLE_STORAGE_MONITOR,
                getRemovable_storage_monitor());
        SdeCmnLogTrace.d(TAG, "xmlParse#OUT version = " + getSecurityProfileVersion());
    }

    /** 暗号化zipから SecurityProfile.xml を取り出す */
    private static byte[] readEntry(InputStream in) throws IOException {
        // Only the entry named NAME_SDK_DECOMPRESSED_SECURE_PROFILE_NAME is read; other entries
        // are skipped.
        try (ZipInputStream zin = new ZipInputStream(in,
                SdeUiVarSpec.NAME_SDK_SECURE_PROFILE_PASS.toCharArray())) {
            LocalFileHeader header;
            while ((header = zin.getNextEntry()) != null) {
                if (SdeUiVarSpec.NAME_SDK_DECOMPRESSED_SECURE_PROFILE_NAME.equals(header.getFileName())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int len;
                    // Reads the entry in 8 KB chunks until -1 marks its end.
                    while ((len = zin.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    return out.toByteArray();
                }
            }
        }
        // Reached when no entry has that name; the caller sees this as a ZipException.
        throw new ZipException(SdeUiVarSpec.NAME_SDK_DECOMPRESSED_SECURE_PROFILE_NAME + " not found in profile");
    }

    private static Profile parse(byte[] xml) throws IOException, XmlPullParserException {
        Profile profile = new Profile();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
        String section = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Depth 2 is a direct child of the root element, and depth 3 is a child of one of
                // those.
                if (parser.getDepth() == 2) {
                    if (LISTS.contains(name)) {
                        // section stays set until the next list name appears at depth 2, and a
                        // repeated list name starts its list over.
                        section = name;
                        profile.lists.put(name, new ArrayList<>());
                    } else {
                        // nextText reads the element's text and moves to its end tag; if a name
                        // repeats, the last value is kept.
                        profile.values.put(name, parser.nextText().trim());
                    }
                } else if (parser.getDepth() == 3 && section != null) {
                    if (LIST_FAVORITE.equals(section)) {
                        // A missing title or url attribute becomes "", so entries without a title
                        // all share the "" key.
                        profile.favorites.put(attr(parser, "title"), attr(parser, "url"));
                    } else if (LIST_AC_DIRECTIVE.equals(section)) {
                        // Keys are stored lower-cased. allow is false only for exactly "0", so
                        // allow="1", any other value or no attribute gives true.
                        String ext = attr(parser, "extension").toLowerCase();
                        profile.acDirectives.put(ext, new SdeAcDirective(
                                !"0".equals(attr(parser, "allow")), attr(parser, "package")));
                    } else {
                        // Any other list section collects the trimmed text of each child, for
                        // example whitelist entries in order.
                        profile.lists.get(section).add(parser.nextText().trim());
                    }
                }
            }
            // After nextText the parser sits on that element's end tag, so next() moves on to the
            // following event.
            event = parser.next();
        }
        return profile;
    }

    private static String attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // A missing attribute becomes "" and a present one is trimmed, so callers never get null.
        return value == null ? "" : value.trim();
    }

    private static String str(String key) {
        String value = sProfile.values.get(key);
        // Keys absent from the profile give "", never null.
        return value == null ? "" : value;
    }

    private static int num(String key) {
        try {
            // Missing, empty or non-numeric values give 0. For example, "1 " was already trimmed
            // at parse time and gives 1, while "on" gives 0.
            return Integer.parseInt(str(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> list(String key) {
        List<String> list = sProfile.lists.get(key);
        // Returns a copy, so callers can change the list without touching the shared profile; a
        // missing section gives an empty list.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public String getSecurityProfileVersion() { return str("security_profile_version"); }

    /* URL */
    public String getInit_url() { return str("init_url"); }
    public String getTab_init_url() { return str("tab_init_url"); }
    public String getHome_url() { return str("home_url"); }
    public String getWhitelistErrorUrl() { return str("whitelistErrorUrl"); }
    public String getErr_transition_url() { return str("err_transition_url"); }
    public int getErr_transition() { return num("err_transition"); }

    /* 表示 (1:表示、0:非表示) */
    public int getDispfHomeBtn() { return num("dispf_home_btn"); }
    public int getDispfAddBookmarkBtn() { return num("dispf_add_bookmark_btn"); }
    public int getDispfCloseTabBtn() { return num("dispf_close_tab_btn"); }
    public int getDispfTabListBtn() { return num("dispf_tab_list_btn"); }
    public int getDispfBookmarkBtn() { return num("dispf_bookmark_btn"); }
    public int getDispfOfflineContentsBtn() { return num("dispf_offline_contents_btn"); }
    public int getDispfDownloadHistoryBtn() { return num("dispf_download_history_btn"); }
    public int getDispfSketchBtn() { return num("dispf_sketch_btn"); }
    public int getDispfAppInfoBtn() { return num("dispf_app_info_btn"); }
    public int getDispfAppCloseBtn() { return num("dispf_app_close_btn"); }
    public int getDispf_navigation_menu() { return num("dispf_navigation_menu"); }
    public int getDispf_prev_btn() { return num("dispf_prev_btn"); }
    public int getDispf_next_btn() { return num("dispf_next_btn"); }
    public int getDispf_reload_btn() { return num("dispf_reload_btn"); }
    public int getDispf_addrbar() { return num("dispf_addrbar"); }
    /** "URL" / "TITLE" / "NONE" */
    public String getAddrbar_rule() { return str("addrbar_rule"); }

    /* 制限 */
    public int getCopyPaste() { return num("copyPaste"); }
    public int getScreen_capture() { return num("screen_capture"); }
    public int getScreen_capture_observer() { return num("screen_capture_observer"); }
    public int getClearCache() { return num("clearCache"); }
    public int getUsb_debug_mode() { return num("usb_debug_mode"); }
    public int getRemovable_storage_monitor() { return num("removable_storage_monitor"); }
    public String getEssential_process_name() { return str("essential_process_name"); }
    /** 分、0以下は無効 */
    public int getScreenoff_timeout() { return num("screenoff_timeout"); }
    /** 負値は無制限 */
    public int getMax_tab_num() { return num("max_tab_num"); }
    public String getUseragent() { return str("useragent"); }
    public int getMailto_link() { return num("mailto_link"); }
    public int getTelLink() { return num("telLink"); }
    public int getSsl_security_warning() { return num("ssl_security_warning"); }
    public int getExtension_white_list_setting() { return num("extension_white_list_setting"); }
    public List<String> getExtensionWhiteList() { return list(LIST_EXTENSION); }
    public int getBlockProcessSetting() { return num("block_process_setting"); }
    public List<String> getBlockProcessList() { return list(LIST_BLOCK_PROCESS); }

    /* お気に入り */
    public List<String> getFavorite_List() { return new ArrayList<>(sProfile.favorites.keySet()); }
    /** @return タイトルのURL、無ければnull */
    public String getUrl(String title) { return sProfile.favorites.get(title); }

    public LinkedHashMap<String, SdeAcDirective> getAcDirectiveList() {
        // The copy is shallow: the map can be changed freely, while its SdeAcDirective values are
        // shared and immutable.
        return new LinkedHashMap<>(sProfile.acDirectives);
    }

    /* URLポリシー (SdeCmnWhiteList, SdeCmnJSAllow, SdeCmnDefaultBrowserUrl, SdeCmnProxySettings) */
    List<String> getWhiteList() { return list(LIST_WHITELIST); }
    List<String> getJsAllowList() { return list(LIST_JS_ALLOW); }
    List<String> getDefaultBrowserList() { return list(LIST_DEFAULT_BROWSER); }
    String getProxy_host() { return str("proxy_host"); }
    /**
     * A missing or non-numeric port gives 0; SdeCmnProxySettings checks only the host.
     */
    int getProxy_port() { return num("proxy_port"); }
}
