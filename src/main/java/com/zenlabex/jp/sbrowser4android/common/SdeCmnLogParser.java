package com.zenlabex.jp.sbrowser4android.common;

import android.content.Context;

import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Log settings of the app: Config.xml in the password-protected asset Config.zip.
 * <pre>
 * &lt;operationlog&gt; : the operation-transaction log (SdeCmnLogOperation)
 * &lt;nativelog&gt;    : the trace log file (SdeCmnLogTrace)
 * each holding &lt;param name="..." value="..."/&gt; with the names output (1 = on), format,
 * transition, tapBtn, size, maxSize, savePeriod, rotateSpan, baseName, extention, ver.
 * </pre>
 */
public class SdeCmnLogParser {
    private static final String TAG = "SdeCmnLogParser";

    private static final String SECTION_OPERATION_LOG = "operationlog";

    private static volatile SdeLogInfo sOperationLogInfo = new SdeLogInfo();

    /**
     * Reads the log settings from the asset Config.zip.
     *
     * @return False when Config.zip or Config.xml cannot be opened or read
     */
    public static boolean parseConfig(Context context) {
        SdeCmnLogTrace.d(TAG, "parseConfig#IN");
        byte[] xml = null;
        try (InputStream in = context.getAssets().open(SdeUiVarSpec.NAME_CONFIG_FILE_NAME);
             ZipInputStream zin = new ZipInputStream(in,
                     SdeUiVarSpec.NAME_SDK_DECOMPRESSED_CONFIG_FILE_PASS.toCharArray())) {
            LocalFileHeader header;
            while ((header = zin.getNextEntry()) != null) {
                if (SdeUiVarSpec.NAME_SDK_DECOMPRESSED_CONFIG_FILE_NAME.equals(header.getFileName())) {
                    xml = IOUtils.toByteArray(zin);
                    break;
                }
            }
            if (xml == null) {
                SdeCmnLogTrace.e(TAG, "parseConfig#OUT no Config.xml in Config.zip");
                return false;
            }
            SdeLogInfo operation = toLogInfo(SdeCmnUiSdeConfigParser.getParams(xml, SECTION_OPERATION_LOG));
            SdeLogInfo trace = toLogInfo(SdeCmnUiSdeConfigParser.getParams(xml, SdeCmnUiSdeConfigParser.SECTION_NATIVE_LOG));
            sOperationLogInfo = operation;
            SdeCmnLogTrace.setTraceLogInfo(trace);
        } catch (Exception e) {
            SdeCmnLogTrace.e(TAG, "parseConfig#OUT failed", e);
            return false;
        }
        SdeCmnLogTrace.d(TAG, "parseConfig#OUT");
        return true;
    }

    /**
     * @return the operation-log settings; operation log off until parseConfig has read them
     */
    public static SdeLogInfo getOperationLogInfo() {
        return sOperationLogInfo;
    }

    private static SdeLogInfo toLogInfo(HashMap<String, String> p) {
        SdeLogInfo info = new SdeLogInfo();
        if (p == null) {
            return info;
        }
        info.isLogOutput = "1".equals(p.get("output"));
        if (p.containsKey("format")) info.format = p.get("format");
        if (p.containsKey("transition")) info.transition = Integer.parseInt(p.get("transition").trim());
        if (p.containsKey("tapBtn")) info.tapBtn = Integer.parseInt(p.get("tapBtn").trim());
        if (p.containsKey("size")) info.size = Long.parseLong(p.get("size").trim());
        if (p.containsKey("maxSize")) info.maxSize = Integer.parseInt(p.get("maxSize").trim());
        if (p.containsKey("savePeriod")) info.savePeriod = Integer.parseInt(p.get("savePeriod").trim());
        if (p.containsKey("rotateSpan")) info.rotateSpan = Integer.parseInt(p.get("rotateSpan").trim());
        if (p.containsKey("baseName")) info.baseName = p.get("baseName");
        if (p.containsKey("extention")) info.extention = p.get("extention");
        if (p.containsKey("ver")) info.ver = p.get("ver");
        return info;
    }
}
