package com.zenlabex.jp.sbrowser4android.extend;

/**
 * Base of the objects SdeCommServer returns for a request.
 */
public class SdeCommReceiveObjectBase {
}
