/*
 * Holds shared server communication helpers behind a protected constructor, so it is used through
 * subclasses. execute only logs its request and returns a new, empty receive object. Static
 * helpers turn a string map into POST name-value pairs and take a file name from the
 * Content-Disposition header, falling back to the URL. Others map a file name to a numeric
 * content-type code and read an HTTP entity into bytes, passing failures to the error manager. The
 * settings delegate is static, shared by all instances, and can be set only once.
 */
package com.zenlabex.jp.sbrowser4android.comm;

import com.zenlabex.jp.sbrowser4android.comm.receiveobject.SdeCommReceiveObject;
import com.zenlabex.jp.sbrowser4android.comm.sendobject.SdeCommAbstractSendObject;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnErrorManager;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.extend.SdeCommReceiveObjectBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * サーバーとの通信の基本的な機能を持つクラス。
 * <pre>
 * 通信設定は以下メソッドで設定する
 * ・setSettingDelegate
 * </pre>
 */
public class SdeCommServer {
    private static final String TAG = "SdeCommServer";

    /**
     * ヘッダ分割用文字列
     */
    private static final String HEAD_SEPARATOR = ";";

    /**
     * 設定を管理するクラス。
     */
    private static SdeCommSettingDelegate mSettingDelegate;

    /**
     * ファイルダウンロードのバッファサイズ
     */
    private static final int BUFFER_SIZE = 512;

    /**
     * コンストラクタ
     */
    protected SdeCommServer() {

    }

/**
 * 要求に対する受信オブジェクトを返す。
 * <pre>
 * 空の受信オブジェクトを生成して返す。
 * </pre>
 * @param requestData リクエストデータ
 * @return リクエストの結果
 */
protected SdeCommReceiveObjectBase execute(SdeCommAbstractSendObject requestData) {
    SdeCmnLogTrace.d(TAG, "execute#IN requestData:" + requestData);
    SdeCommReceiveObject receiveObj = null;
    
    // The object is built fresh on each call and carries nothing from requestData.
    receiveObj = new SdeCommReceiveObject();
    
    SdeCmnLogTrace.d(TAG, "execute#OUT receiveObj:" + receiveObj);
    return receiveObj;
}


/**
 * リクエストオブジェクトを作成する。
 * @param requestData 送信リクエストデータ
 * @return 常にnull
 */
private Object getRequestObject(SdeCommAbstractSendObject requestData) {
    SdeCmnLogTrace.d(TAG, "getRequestObject#IN requestData:" + requestData);

    SdeCmnLogTrace.d(TAG, "getRequestObject#OUT null");
    return null;
}


/**
 * PostデータのNameValueペアのリストを取得する。
 * @param requestData リクエストデータ
 * @return リクエストデータの各項目からNameValueぺアのリストを作る。
 */
private static List<NameValuePair> getPostValue(Map<String, String> requestData) {
    SdeCmnLogTrace.d(TAG, "getPostValue#IN");

    List<NameValuePair> postValue = new ArrayList<NameValuePair>();
    // A null map gives an empty list, not null, so callers can iterate without a check.
    if (requestData == null) {
        SdeCmnLogTrace.d(TAG, "getPostValue#OUT null value");
        return postValue;
    }

    // Pairs follow the map's own iteration order, and every key and value is also written to the
    // debug log.
    for (Map.Entry<String, String> entry : requestData.entrySet()) {
        postValue.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        SdeCmnLogTrace.d(TAG, "Key:" + entry.getKey() + "Value:" + entry.getValue());
    }

    SdeCmnLogTrace.d(TAG, "getPostValue#OUT");
    return postValue;
}


/**
 * ファイル名を取得する。
 * @param response レスポンスデータ
 * @param strUrl URL
 * @return ファイル名
 */
private static String getFileNm(HttpResponse response, String strUrl) {
    SdeCmnLogTrace.d(TAG, "getFileNm#IN respose:" + response + " url:" + strUrl);

    String filename = null;
    boolean flg = false;
    Header[] header = response.getHeaders("Content-Disposition");

    // The first parameter named filename, in the first header that has one, wins, and the flag
    // stops the outer loop as well.
    for (Header h : header) {
        String[] hArray = h.getValue().trim().split(HEAD_SEPARATOR);
        for (String hTrim : hArray) {
            // For example "attachment; filename=report.xml" yields "filename" and "report.xml". A
            // value that itself contains "=" splits into more than two parts and is rejected,
            // while the parameter name is matched ignoring case.
            String[] filenameArray = hTrim.trim().split("=");
            if ((filenameArray.length == 2) && ("filename".equalsIgnoreCase(filenameArray[0].trim()))) {
                filename = filenameArray[1].trim();
                flg = true;
                break;
            }
        }
        if (flg) {
            break;
        }
    }

    // "filename=" splits into a single element because split drops trailing empty strings. So,
    // like a missing header, it falls back to the whole URL string.
    if ((filename == null) || (filename.length() <= 0)) {
        filename = strUrl;
    }

    SdeCmnLogTrace.d(TAG, "getFileNm#OUT filename:" + filename);
    return filename;
}

/**
 * コンテントタイプを取得する。
 * @param filename ファイル名
 * @return コンテントタイプ（0:XML 1:HTML 2:画像 3:その他）
 */
private static int getResultContentType(String filename) {
    SdeCmnLogTrace.d(TAG, "setResultContentType#IN");

    int contentType = 3;
    // Lower-casing makes the suffix tests ignore case, so "PHOTO.PNG" gives 2. A null filename
    // throws here.
    filename = filename.toLowerCase();
    // html is tested before xml, and suffixes are matched without a dot. So "page.xhtml" gives 1,
    // "dataxml" gives 0, and "a.jpeg" stays 3.
    if (filename.endsWith("html")) {
        contentType = 1;
    } else if (filename.endsWith("xml")) {
        contentType = 0;
    } else if (checkImage(filename)) {
        contentType = 2;
    }

    SdeCmnLogTrace.d(TAG, "setResultContentType#OUT ContentType:" + contentType);
    return contentType;
}

/**
 * 画像ファイルかどうかを判定する。
 * @param filename ファイル名
 * @return コンテントタイプがイメージの場合true
 */
private static Boolean checkImage(String filename) {
    SdeCmnLogTrace.d(TAG, "checkImage#IN");

    Boolean flg = false;
    // Only these lower-case suffixes match, so callers must lower-case the name first.
    if (filename.endsWith("bmp") || filename.endsWith("gif") || filename.endsWith("jpg") || filename.endsWith("png")) {
        flg = true;
    }

    SdeCmnLogTrace.d(TAG, "checkImage#OUT flg:" + flg);
    return flg;
}


    /**
     * Entryをバイト形式にする。
     * @param entity Entity
     * @return バイトデータ（異常時は0バイト）
     */
    private static byte[] getBytes(HttpEntity entity) {
        SdeCmnLogTrace.d(TAG, "getBytes#IN");
        byte[] data = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream os = new BufferedOutputStream(baos);
        BufferedInputStream bis = null;

        try {
            // A null entity throws here, and the catch turns that into an empty array like any
            // read failure.
            bis = new BufferedInputStream(entity.getContent());
            byte[] buff = new byte[BUFFER_SIZE];
            int br;

            // Copies in chunks of BUFFER_SIZE bytes. For example a 1300-byte body is read as 512,
            // 512 and 276 bytes.
            while ((br = bis.read(buff)) != -1) {
                os.write(buff, 0, br);
            }

            // Flushing moves bytes still held in the BufferedOutputStream into baos. Without it,
            // toByteArray could miss the last partial chunk.
            os.flush();

            data = baos.toByteArray();
        } catch (Exception e) {
            SdeCmnLogTrace.e(TAG, e.getMessage());
            HashMap<String, String> eInfo = new HashMap<String, String>();
            eInfo.put("exceptionMsg", e.getMessage());
            SdeCmnErrorManager.handleError(20, 8, eInfo);
            // On failure the caller gets a zero-length array, never null.
            data = new byte[0];
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                HashMap<String, String> eInfo = new HashMap<String, String>();
                eInfo.put("exceptionMsg", e.getMessage());
                SdeCmnErrorManager.handleError(20, 8, eInfo);
                SdeCmnLogTrace.e(TAG, e.getMessage());
                // A close failure also replaces the result with an empty array, even after a
                // complete read.
                data = new byte[0];
            }
            try {
                os.close();
            } catch (IOException e) {
                HashMap<String, String> eInfo = new HashMap<String, String>();
                eInfo.put("exceptionMsg", e.getMessage());
                SdeCmnErrorManager.handleError(20, 8, eInfo);
                SdeCmnLogTrace.e(TAG, e.getMessage());
                data = new byte[0];
            }
        }

        SdeCmnLogTrace.d(TAG, "getBytes#OUT");
        return data;
    }


    /**
     * 通信設定クラスを設定する。
     * 既に設定済みの場合は何もしない。
     * @param settingDelegate 通信設定クラス
     */
    public static void setSettingDelegate(SdeCommSettingDelegate settingDelegate) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        // The first non-null delegate is kept and later calls are ignored. Passing null while none
        // is set leaves the field null, so a later call can still set it.
        if (mSettingDelegate == null) {
            mSettingDelegate = settingDelegate;
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
        }
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
    }
}
