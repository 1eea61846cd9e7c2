/*
 * Callbacks from SdePushConnection, made while it holds its lock. ERRNO_FAIL_CONNECT means the
 * connection never opened, and ERRNO_DEAD_CONNECTION means an open stream ended.
 */
package com.zenlabex.jp.sde4sd.commons.push;

public interface SdePushConnectionListener {
	static final int ERRNO_FAIL_CONNECT = 0;
	static final int ERRNO_DEAD_CONNECTION = 1;

	void onOpen(SdePushConnection connection);
	void onMessage(SdePushConnection connection, String id, String event, String url, String message);
	void onError(SdePushConnection connection, int errno);
	void onClose(SdePushConnection connection);
}
