/*
 * Runs a bound Android service that keeps one push connection alive from a background
 * state-machine thread, and can also run in the foreground. connect() encrypts a fixed text with
 * the caller's key, creates the StateMachine and moves it to STATE_WAIT_CONNECT. The thread then
 * opens an SdePushConnection to one of the given URLs and reacts to its callbacks by reconnecting,
 * rotating URLs or backing off. Every state change goes through setState() under the machine's own
 * monitor, which also wakes the loop. Application messages go to the SdePushServiceListener;
 * disconnect(), onDestroy() or a server disconnect command with an error number move the machine
 * to STATE_SHUTDOWN, after which connect() can create a new one.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import com.zenlabex.jp.sbrowser4android.R;

public class SdePushService extends Service {
    /**
     * Returned from onBind so that a bound client can reach this service instance and call
     * connect(), disconnect() and setPushListener().
     */
    public class PushBinder extends Binder {
        public SdePushService getService() {
            return SdePushService.this;
        }
    }

    /**
     * Owns one push connection at a time and drives it from its own thread. The loop and every
     * callback lock on this object, so mState, mPush, mUrlIndex, mRetryCount and mLastEventId are
     * only changed under that monitor.
     */
    private class StateMachine extends Thread implements SdePushConnectionListener {
        /**
         * Pause before reconnecting after a dead connection.
         */
        private static final int RETRY_INTERVAL = 10000;      // 10[sec]
        /**
         * Number of connect failures in a row allowed before the long back-off; reset by a
         * successful open or after the back-off.
         */
        private static final int RETRY_COUNT = 5;
        /**
         * Back-off wait once RETRY_COUNT failures in a row have been reached.
         */
        private static final int RETRY_LONG_INTERVAL = 600000;     // 10[min]

        static final int STATE_IDLE = 0;
        static final int STATE_CONNECTING = 1;
        static final int STATE_WAIT_CONNECT = 2;
        static final int STATE_CONNECTED = 3;
        static final int STATE_FAIL_CONNECT = 4;
        static final int STATE_DEAD_CONNECTION = 5;
        static final int STATE_WAIT_RETRY = 6;
        static final int STATE_SHUTDOWN = 7;
        /**
         * Candidate server URLs, tried in order; mUrlIndex selects the one for the next connect
         * and wraps to 0 past the end.
         */
        private String[] mUrls;
        private int mUrlIndex;
        private int mState;
        private int mRetryCount;
        /**
         * Id of the last message seen, handed to each new connection.
         */
        private String mLastEventId;
        private String mSecretValue;
        private String mSessionId;

        private SdePushConnection mPush;

        StateMachine(String[] urls, String sessionId, String secretValue) {
            super("PushService_StateMachine");
            mUrls = urls;
            mSessionId = sessionId;
            mSecretValue = secretValue;
            mUrlIndex = 0;
            mRetryCount = 0;
            mState = STATE_IDLE;
            // The thread starts in STATE_IDLE and blocks until setState() moves it on, so the
            // caller still has to set STATE_WAIT_CONNECT.
            start();
        }

        @Override
        public void run() {
            // The whole loop holds the monitor, and wait() releases it so that callbacks and
            // setState() can run. Because mState is re-read under the lock on every pass, a
            // setState() that lands before the thread first waits is not lost.
            synchronized(this) {
                boolean exit = false;
                while (!exit) {
                    try {
                        switch (mState) {
                            case STATE_IDLE:
                                wait();
                                break;
                            case STATE_CONNECTING:
                                wait();
                                break;
                            case STATE_WAIT_CONNECT:
                                // Uses the current URL, the stored last event id and a header
                                // string built from the session id and the encrypted value.
                                String url = mUrls[mUrlIndex];
                                String headers = "sessionId=" + mSessionId + "&secretValue=" + mSecretValue;
                                mPush = new SdePushConnection(url, mLastEventId, this, headers);
                                mPush.setPushConnectionListener(this);
                                mPush.connect();
                                // Marks the attempt as in progress; the loop then waits until
                                // onOpen or onError changes the state.
                                mState = STATE_CONNECTING;
                                break;
                            case STATE_CONNECTED:
                                mRetryCount = 0;
                                wait();
                                break;
                            case STATE_FAIL_CONNECT:
                                // サーバーと接続に失敗
                                mRetryCount++;
                                // Example with two URLs, starting at index 0: failures 1 to 4
                                // switch to index 1, 0, 1, 0. The fifth failure leaves the index
                                // at 0 and enters STATE_WAIT_RETRY, which after ten minutes resets
                                // the count and reconnects to URL 0.
                                if (RETRY_COUNT <= mRetryCount) {
                                    // 既定の試行回数に達した
                                    mState = STATE_WAIT_RETRY;
                                } else {
                                    // 次のURLを使用する
                                    if (mUrls.length <= ++mUrlIndex) {
                                        mUrlIndex = 0;      // 最初のURLに戻す
                                    }
                                    mState = STATE_WAIT_CONNECT;
                                }
                                break;
                            case STATE_DEAD_CONNECTION:
                                // 接続はしたが、サーバーからの応答が無い
                                wait(RETRY_INTERVAL);
                                // The timed wait can also end early through notify(). The state
                                // only advances if nothing else, such as a shutdown, changed it in
                                // the meantime. The same URL is reused and the retry count is not
                                // increased.
                                if (mState == STATE_DEAD_CONNECTION) {
                                    mState = STATE_WAIT_CONNECT;
                                }
                                break;
                            case STATE_WAIT_RETRY:
                                wait(RETRY_LONG_INTERVAL);
                                // Resumes only if no other state was set during the ten-minute
                                // wait; the failure count restarts from zero.
                                if (mState == STATE_WAIT_RETRY) {
                                    mRetryCount = 0;
                                    mState = STATE_WAIT_CONNECT;
                                }
                                break;
                            case STATE_SHUTDOWN:
                                // 終了処理
                                exit = true;
                                // Closes the connection that is still held; a connection already
                                // cleared by onClose or onError is not touched again.
                                if(mPush != null) {
                                    mPush.disconnect();
                                    mPush = null;
                                }
                                break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is ignored and the loop re-checks the current state.
                        ;
                    }
                }
            }
        }

        /**
         * Always notifies, even when STATE_SHUTDOWN blocks the change, so a waiting loop wakes and
         * re-checks.
         */
        public void setState(int state) {
            synchronized(this) {
                // 終了処理に入った後は、接続からの通知で状態を戻さない
                if (mState != STATE_SHUTDOWN) {
                    mState = state;
                }
                notify();
            }
        }

        public void onOpen(SdePushConnection push) {
            synchronized(this) {
                // Callbacks from any connection other than the current mPush, such as one replaced
                // by a reconnect, are ignored; onMessage and onError use the same check.
                if (mPush != push) {
                    return;
                }
                // S4Dサーバーとの接続を確立できたので、接続中状態にする。
                setState(STATE_CONNECTED);
            }
        }

        public void onMessage(SdePushConnection push, String id, String event, String url, String data) {
            SdePushLog.d(TAG, "onMessage#IN id = " + id);
            synchronized(this) {
                if (mPush != push) {
                    return;
                }
                // Only non-null ids update the stored id, so messages without an id keep the
                // previous one.
                if (id != null) {
                    mLastEventId = id;
                }
                if ((event != null) && (data != null) && ("PushSV".equals(event))) {
                    // 内部制御用のメッセージ
                    String[] code = data.split(",", 2);
                    if ("settimeout".equals(code[0])) {
                        int timeout = Integer.parseInt(code[1]);
                        mPush.setTimeout(timeout);
                    } else if ("disconnect".equals(code[0])) {
                        if (code.length == 1) {
                            mPush.disconnect();
                        } else {
                            int errorNumber = Integer.parseInt(code[1]);
                            if (mListener != null) {
                                mListener.onError(errorNumber);
                            }
                            setState(STATE_SHUTDOWN);
                            // Clearing the service's reference lets a later connect() create a new
                            // state machine.
                            mStateMachine = null;
                        }
                    }
                    // Control messages are consumed here and never reach the listener.
                    return;
                } else if (mListener != null) {
                    mListener.onMessage(event, url, data);
                }
            }
            SdePushLog.d(TAG, "onMessage#OUT");
        }

        public void onClose(SdePushConnection push) {
            SdePushLog.d(TAG, "onClose#IN");
            synchronized(this) {
                // Only forgets the connection; a close by itself triggers no state change or
                // retry.
                if (mPush == push) {
                    mPush = null;
                }
            }
            SdePushLog.d(TAG, "onClose#OUT");
        }

        public void onError(SdePushConnection push, int errno) {
            SdePushLog.d(TAG, "onError#IN errno = " + errno);
            synchronized(this) {
                if (mPush != push) {
                    return;
                }
                // The failed connection is dropped before the new state is set, so STATE_SHUTDOWN
                // finds nothing to disconnect for it. An unknown error number leaves the state
                // unchanged, and the loop keeps waiting.
                mPush = null;
                switch (errno) {
                    case ERRNO_DEAD_CONNECTION:
                        setState(STATE_DEAD_CONNECTION);
                        break;
                    case ERRNO_FAIL_CONNECT:
                        setState(STATE_FAIL_CONNECT);
                        break;
                    default:
                        SdePushLog.e(TAG, "onError#unknown error");
                        break;
                }
            }
            SdePushLog.d(TAG, "onError#OUT");
        }
    }

    private final static String TAG = "SdePushService";
    private final IBinder mBinder = new PushBinder();

    private int mStartId;
    /**
     * Non-null while a state machine is running, and connect() does nothing while it is set; it is
     * package-private and is also cleared from inside the machine.
     */
    StateMachine mStateMachine;
    private SdePushServiceListener mListener;
    /**
     * Target class of the self-start intent in onCreate.
     */
    private Class<?> mServiceClass;

    public SdePushService() {
        mServiceClass = SdePushService.class;
    }

    /**
     * Lets a subclass name its own class as the target of the self-start intent.
     */
    public SdePushService(Class<?> serviceClass) {
        mServiceClass = serviceClass;
    }

    @Override
    public void onCreate() {
        // Creating the service also starts it with foreground=true, so onStartCommand promotes it
        // to a foreground service even when it was only bound.
        Intent intent = new Intent(this, mServiceClass);
        intent.putExtra("foreground", true);
        startService(intent);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdePushLog.d(TAG, "onStartCommand#IN flags = " + flags +  ", startId" + startId);
        mStartId = startId;
        // A START_STICKY restart can deliver a null intent, which is skipped here, as is an intent
        // without the extra. foreground=false removes the notification.
        if ((intent != null) && (intent.hasExtra("foreground"))) {
            if (intent.getBooleanExtra("foreground", true)) {
                // Android 8以降はチャネルのない通知ではフォアグラウンドにできない(SdeObserveServiceと同じチャネル)
                NotificationChannel channel = new NotificationChannel("com.zenlabex.jp.sbrowser4android",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
                // Notification id 1 with an empty notification on a channel of importance none.
                startForeground(1, new Notification.Builder(this, channel.getId()).build());
            } else {
                stopForeground(true);
            }
        }
        SdePushLog.d(TAG, "onStartCommand#OUT");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        SdePushLog.d(TAG, "onBind#IN");
        SdePushLog.d(TAG, "onBind#OUT");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SdePushLog.d(TAG, "onUnbind#IN");
        // Stops the service only if mStartId is still the latest start id; a newer start request
        // keeps it running.
        stopSelf(mStartId);
        SdePushLog.d(TAG, "onUnbind#OUT");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Shuts the state machine down so that its thread ends with the service.
        disconnect();
        super.onDestroy();
    }

    public void connect(String urls[], String sessionId, String secretKey) {
        SdePushLog.d(TAG, "connect#IN");
        if (mStateMachine != null) {
            return;
        }
        // The fixed text is encrypted with the caller's key. If the key cannot be used, encryptAes
        // returns null and no machine is created.
        String secretValue = encryptAes("Push", secretKey);
        if(secretValue == null){
            SdePushLog.e(TAG, "connect#secretValue is null.");
            return;
        }
        mStateMachine = new StateMachine(urls, sessionId, secretValue);
        // Moving to STATE_WAIT_CONNECT wakes the new thread and starts the first connection, to
        // mUrls[0].
        mStateMachine.setState(StateMachine.STATE_WAIT_CONNECT);
        SdePushLog.d(TAG, "connect#OUT");
    }

    public void disconnect() {
        SdePushLog.d(TAG, "disconnect#IN");
        if (mStateMachine == null) {
            return;
        }
        // The thread disconnects and exits on its own; this method returns without waiting for it.
        mStateMachine.setState(StateMachine.STATE_SHUTDOWN);
        mStateMachine = null;
        SdePushLog.d(TAG, "disconnect#OUT");
    }

    public void setPushListener(SdePushServiceListener listener) {
        synchronized(this) {
            mListener = listener;
        }
    }

    /**
     * 文字列を暗号化する。（AES/ECB/PKCS5Padding方式）
     *
     * @param       sourceString    暗号化対象となる文字列
     * @param       password        暗号鍵とする文字列
     *
     * @return      暗号化に成功した場合は暗号化文字列
     *              暗号化に失敗した場合はnull
     */
    private String encryptAes(String sourceString, String password) {
        // The key bytes come straight from the password in the platform default charset, so their
        // length must be a valid AES key size such as 16, 24 or 32. Otherwise init throws
        // InvalidKeyException and null is returned. The "AES" transformation uses the provider's
        // default mode and padding.
        SdePushLog.d(TAG, "encryptAes#IN");

        // 暗号化対象の文字列をbyte配列化する。
        byte srcBuff[]= sourceString.getBytes();
        // パスワードをbyte配列化する。
        byte activationKey[] = password.getBytes();
        // パスワードから暗号鍵とするSecretKeyオブジェクトを生成する。
        SecretKeySpec key = new SecretKeySpec(activationKey, "AES");

        String encryptString = null;
        try {
            // AES/ECB/PKCS5Paddingの暗号処理オブジェクトを生成する。
            Cipher cipher = Cipher.getInstance("AES");
            // 暗号化モードへ設定する。
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // AES暗号を作成する。
            byte encBuff[] = cipher.doFinal(srcBuff);
            // Base64エンコードを行う。
            byte output[] = Base64.encodeBase64(encBuff, false);
            // 暗号化した文字列生成する。
            encryptString = new String(output);
        } catch (NoSuchAlgorithmException e) {
            // Every failure is printed and leaves encryptString null.
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        SdePushLog.d(TAG, "encryptAes#OUT");
        return encryptString;
    }
}
