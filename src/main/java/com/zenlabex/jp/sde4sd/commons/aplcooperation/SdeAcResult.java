package com.zenlabex.jp.sde4sd.commons.aplcooperation;

/**
 * ファイル連携の結果
 */
public enum SdeAcResult {
    /** 他アプリでファイルを開いた */
    SUCCESS,
    /** ファイルを開くアプリがない */
    NOT_FOUND_APL,
    /** アクセス制御によりファイルを開くことが制限されている */
    OPEN_RESTRICTED_FILE,
    /** その他のエラー（ファイルがない、URIを作れない等） */
    ERROR
}
