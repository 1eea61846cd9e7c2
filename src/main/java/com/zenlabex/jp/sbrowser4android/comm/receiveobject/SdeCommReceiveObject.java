package com.zenlabex.jp.sbrowser4android.comm.receiveobject;

import com.zenlabex.jp.sbrowser4android.extend.SdeCommReceiveObjectBase;

/**
 * Object received for a request to the server.
 */
public class SdeCommReceiveObject extends SdeCommReceiveObjectBase {
}
