/*
 * Callbacks the push service uses for application messages and server-sent error numbers; the
 * constants name known codes.
 */
package com.zenlabex.jp.sde4sd.commons.push;

public interface SdePushServiceListener {
    static final int ERRNO_UNKNOWN = 0;

    static final int ERRNO_INVALID_ACCOUNT = 1;

    static final int ERRNO_UNAVAILABLE = 2;

    static final int ERRNO_KICK_OUT_BY_SERVICE = 3;

    public void onError(int errno);
    public void onMessage(String event, String url, String data);
}
