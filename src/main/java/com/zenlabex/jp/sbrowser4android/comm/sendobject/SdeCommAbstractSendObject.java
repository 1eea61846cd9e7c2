package com.zenlabex.jp.sbrowser4android.comm.sendobject;

/**
 * Base of the request data sent to the server.
 */
public abstract class SdeCommAbstractSendObject {
}
