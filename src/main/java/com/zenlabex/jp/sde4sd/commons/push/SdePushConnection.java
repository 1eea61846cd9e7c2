/*
 * Reads a server-sent event stream over an HTTP POST and passes each parsed event to a
 * SdePushConnectionListener. connect() starts two threads. Network opens the connection, sends
 * mPostParam, parses lines and dispatches events, while Watch closes the connection once no line
 * has arrived within mTimeout. The caller-supplied lock guards the listener and connection state,
 * so every listener callback runs while holding it. Timeouts and the listener should be set before
 * connect(). Both threads are created in initSetting, and a Java Thread can be started only once.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SdePushConnection {
	private SdePushConnectionListener mListener;
	private String mUrl;
	private String mLastEventId;
	/**
	 * Supplied by the caller and shared with it, so listener callbacks are serialised with the
	 * caller's own code that holds the same lock.
	 */
	private Object mLock;

	private HttpURLConnection mHttp;
	private Watch mWatch;
	private Network mNetwork;
	/**
	 * Time of the last line read, in epoch milliseconds. Network writes it and Watch reads it to
	 * measure idle time.
	 */
	private volatile long mLastRead;
	private volatile boolean mIsActive;
	private String mPostParam = "";

	private static final String TAG = "SdePushConnection";

	/**
	 * Read timeout in milliseconds. Zero disables both the socket read timeout and Watch's idle
	 * check.
	 */
	private volatile int mTimeout = 0;
	private int mConnectTimeout = 0;

	public SdePushConnection(String url, String lastEventId, Object lock){
		SdePushLog.d(TAG, "SdePushConnection#IN lastEventId = " + lastEventId);
		initSetting(url, lastEventId, lock);
		SdePushLog.d(TAG, "SdePushConnection#OUT");
	}

	public SdePushConnection(String url, String lastEventId, Object lock, String postParam){
		SdePushLog.d(TAG, "SdePushConnection#IN lastEventId = " + lastEventId + "postParam = " + postParam);
		initSetting(url, lastEventId, lock, postParam);
		SdePushLog.d(TAG, "SdePushConnection#OUT");
	}

	public void initSetting(String url, String lastEventId, Object lock) {
		mLock = lock;
		mUrl = url;
		mLastEventId = lastEventId;
		mNetwork = new Network();
		mWatch = new Watch();
	}

	public void initSetting(String url, String lastEventId, Object lock, String postParam) {
		mPostParam = postParam;
		initSetting(url, lastEventId, lock);
	}

	public void setPushConnectionListener(SdePushConnectionListener listener) {
		synchronized (mLock) {
			mListener = listener;
		}
	}

	private void notifyOpen() {
		synchronized (mLock) {
			if(mListener != null){
				mListener.onOpen(this);
			}
		}
	}

	private void notifyMessage(String id, String event, String url, String data) {
		SdePushLog.d(TAG, "notifyMessage#IN id = " + id + ", event = " + event + ", url = " + url);
		synchronized (mLock) {
			if(mListener != null){
				mListener.onMessage(this, id, event, url, data);
			}
		}
		SdePushLog.d(TAG, "notifyMessage#OUT");
	}

	private void notifyClose() {
		SdePushLog.d(TAG, "notifyClose#IN");
		synchronized (mLock) {
			if(mListener != null){
				mListener.onClose(this);
			}
		}
		SdePushLog.d(TAG, "notifyClose#OUT");
	}

	/**
	 * Errors are dropped once mIsActive is false, so a connection ended by disconnect() reports no
	 * error.
	 */
	private void notifyError(int errno) {
		SdePushLog.d(TAG, "notifyError#IN errno = " + errno);
		synchronized (mLock) {
			if (mIsActive && mListener != null) {
				mListener.onError(this, errno);
			}
		}
		SdePushLog.d(TAG, "notifyError#OUT");
	}

	/**
	 * Starts both threads only on the first call while inactive. Later calls during an active
	 * connection do nothing.
	 */
	public void connect() {
		SdePushLog.d(TAG, "connect#IN");
		synchronized (mLock) {
			if (!mIsActive) {
				mLastRead = System.currentTimeMillis();
				mIsActive = true;
				mNetwork.start();
				mWatch.start();
			}
		}
		SdePushLog.d(TAG, "connect#OUT");
	}

	/**
	 * Closing mHttp makes the blocked read in Network fail, and the interrupt wakes Watch from its
	 * sleep so that it sees mIsActive is false. If mHttp does not exist yet, Network's check after
	 * connecting handles the stop.
	 */
	public void disconnect() {
		SdePushLog.d(TAG, "disconnect#IN");
		synchronized (mLock) {
			mIsActive = false;
			if (mHttp != null) {
				mHttp.disconnect();
				mWatch.interrupt();
			}
		}
		SdePushLog.d(TAG, "disconnect#OUT");
	}

	/**
	 * Takes effect on the socket only if it is called before Network connects. After that it
	 * changes only Watch's idle limit.
	 */
	public void setTimeout(int timeout) {
		SdePushLog.d(TAG, "setTimeout#IN timeout = " + timeout);
		mTimeout = timeout;
		SdePushLog.d(TAG, "setTimeout#OUT");
	}

	public void setConnectTimeout(int timeout) {
		SdePushLog.d(TAG, "setConnectTimeout#IN timeout = " + timeout);
		mConnectTimeout = timeout;
		SdePushLog.d(TAG, "setConnectTimeout#OUT");
	}

	private class Network extends Thread {
		public Network() {
			super("PushConnection_Network");
		}

		@Override
		public void run() {
			try {
				connect();
			} catch (IOException e) {
				SdePushLog.i(TAG, "run#err = " + e.getMessage());
				// A failed connect reports ERRNO_FAIL_CONNECT and returns without calling
				// notifyClose.
				notifyError(SdePushConnectionListener.ERRNO_FAIL_CONNECT);
				return;
			}

			synchronized (mLock) {
				if (!mIsActive) {
					// 接続中にdisconnectされた
					mHttp.disconnect();
					return;
				}
			}

			notifyOpen();

			try {
				loop();
			} catch (IOException e) {
				SdePushLog.i(TAG, "run#loop err = " + e.getMessage());
			}

			SdePushLog.i(TAG, "run#dead connection");

			// This is reported before mIsActive is cleared, so a stream that ends on its own still
			// reaches onError. A user disconnect has already cleared the flag, so it does not.
			notifyError(SdePushConnectionListener.ERRNO_DEAD_CONNECTION);
			mIsActive = false;
			notifyClose();
		}

		private void connect() throws IOException {
			URL url = new URL(mUrl);
			mHttp = (HttpURLConnection) url.openConnection();
			mHttp.setConnectTimeout(mConnectTimeout);
			mHttp.setReadTimeout(mTimeout);
			mHttp.addRequestProperty("Accept", "text/event-stream");
			if(mLastEventId != null){
				// Lets the server resume the stream after the last event the client has seen.
				mHttp.addRequestProperty("Last-Event-ID", mLastEventId);
			}
			mHttp.setRequestMethod("POST");
			mHttp.setDoOutput(true);
			mHttp.connect();

			// Send the POST body
			PrintStream out = new PrintStream(mHttp.getOutputStream());
			out.print(mPostParam);
			out.close();
		}

		private void loop() throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(mHttp.getInputStream()));
			String id = null;
			String event = "message";
			String url = null;
			String data = null;

			String line;
			while ((line = reader.readLine()) != null) {
				mLastRead = System.currentTimeMillis();
				// A blank line ends an event, but only if at least one data line came in. The id
				// and event fields then reset, while url is kept for later events.
				if (line.equals("") && data != null) {
					notifyMessage(id, event, url, data);
					data = null;
					id = null;
					event = "message";
				} else if (!line.equals(":")) {
					// A field with no colon gets an empty value, and comment lines like ": ping"
					// have an empty field name that matches nothing. Lines "data: a" then "data:b"
					// then "" yield "a\nb", because one leading space is dropped and lines are
					// joined with a newline.
					String[] parts = line.split(":", 2);
					if (parts.length == 1) {
						parts = new String[] { parts[0], "" };
					}

					if (parts[0].equals("id")) {
						id = parts[1].trim();
					} else if (parts[0].equals("event")) {
						event = parts[1].trim();
					} else if (parts[0].equals("url")) {
						url = parts[1].trim();
					} else if (parts[0].equals("data")) {
						if (data == null) {
							data = "";
						}

						if (data.length() != 0) {
							data += "\n";
						}

						if (parts[1].startsWith(" ")) {
							data += parts[1].substring(1);
						} else {
							data += parts[1];
						}
					}
				}
			}
		}
	}

	private class Watch extends Thread {
		public Watch() {
			super("PushConnection_Watch");
		}

		@Override
		public void run() {
			while (mIsActive) {
				try {
					// Polls at a third of the timeout, so 9000 ms gives a check every 3000 ms.
					// With no timeout set it polls every 1000 ms without ever closing.
					sleep(0 < mTimeout ? mTimeout / 3 : 1000);
				} catch (InterruptedException e) {
					// An interrupt comes from disconnect(), so the loop re-tests mIsActive and
					// exits.
					continue;
				}

				long idle = System.currentTimeMillis() - mLastRead;
				if (0 < mTimeout && mTimeout < idle) {
					synchronized (mLock) {
						if (mHttp != null) {
							// Closing the connection makes Network's readLine fail, which ends its
							// loop and reports a dead connection.
							mHttp.disconnect();
						}
					}
					return;
				}
			}
		}
	}

}
