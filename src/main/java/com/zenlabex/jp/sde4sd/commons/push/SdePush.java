/*
 * Bridges script calls to Firebase Cloud Messaging: it sets up the default FirebaseApp, fetches
 * and deletes the registration token, subscribes and unsubscribes topics, and hands over queued
 * push messages. Each public entry point first runs requestPermissionIfNeeded, then adds work to
 * the shared static taskQueue and returns true at once. The real outcome reaches the page later,
 * through notifyResult, as a call to the script function named by the "callback" parameter. Every
 * queued task calls source.setResult(null) on each of its paths, including failures, and the
 * permission request itself is queued the same way.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.util.TaskQueue;

public class SdePush extends SdeCmnIFBase {
    private static final String TAG = "SdePush";
    private static final String RESULT_SUCCESS = "status.OK";
    private static final String RESULT_FAILED = "status.NG";
    /**
     * Static, so every SdePush instance adds its Firebase and permission work to this one queue.
     */
    private static TaskQueue taskQueue = new TaskQueue();
    /**
     * Holds the pending notification-permission request so that repeated calls do not queue a
     * second prompt while the first is still incomplete.
     */
    private Task<?> requestPermissionTask = null;

    /**
     * Replaces any existing default FirebaseApp with one built from the page's parameters, then
     * queues a token fetch. The script gets no callback for the initialisation itself, only the
     * token result.
     */
    public boolean initializeApp(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG, "initializeApp#IN");
        requestPermissionIfNeeded();

        // Of these values, only projectId, applicationId and apiKey are passed into the
        // FirebaseOptions below.
        String projectId = param.getStringParam("projectid");
        String applicationId = param.getStringParam("appid_android");
        String apiKey = param.getStringParam("apikey");
        String storageBucket = param.getStringParam("storagebucket");
        String databaseUrl = param.getStringParam("databaseurl");
        String gcmSenderId = param.getStringParam("gcmsenderid");
        String gaTrackingId = param.getStringParam("gatrackingid");

        taskQueue.add(source -> {
            try {
                // FirebaseApp.getInstance() throws IllegalStateException when no default app
                // exists yet. On a first call that exception is the normal path and is only
                // logged.
                FirebaseApp firebaseApp = FirebaseApp.getInstance();
                if (firebaseApp != null) {
                    SdeCmnLogTrace.d(TAG, "FirebaseApp instance is already exist");
                    firebaseApp.delete();
                }
            } catch (IllegalStateException ex) {
                SdeCmnLogTrace.d(TAG, ex.getMessage());
            }

            try {
                // Throwing here routes a missing permission into the same catch block as Firebase
                // failures, so no app is created without permission.
                if (!isPermissionGranted()) {
                    throw new SecurityException("Permission is Denied.");
                }

                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setProjectId(projectId)
                        .setApplicationId(applicationId)
                        .setApiKey(apiKey)
                        .build();
                FirebaseApp.initializeApp(sdeGetContext(), options);
                FirebaseSharedPreferences.write(options, sdeGetContext());
            } catch (SecurityException | IllegalStateException ex) {
                SdeCmnLogTrace.e(TAG, ex.getMessage(), ex);
            }

            // Signals task completion whether initialisation succeeded or not, since failures
            // above are only logged.
            source.setResult(null);
        });
        // Reuses the same param, so the "callback" given to initializeApp receives the token. Its
        // task is added after the initialisation task above.
        getToken(param);
        SdeCmnLogTrace.d(TAG, "initializeApp#OUT");
        return true;
    }

    /**
     * Only logs entry and exit and always reports true.
     */
    public boolean onMessage(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG, "onMessage#IN");
        SdeCmnLogTrace.d(TAG, "onMessage#OUT");
        return true;
    }

    public boolean pullMessages(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG, "pullMessages#IN");
        String callback = param.getStringParam("callback");
        // Drains the queued messages. Gson serialises the array to a JSON array string, which is
        // passed as the callback's second argument.
        PushMessage[] pushMessages = PushMessageQueue.pullAll();
        String pushMessagesJson = new Gson().toJson(pushMessages);
        notifyResult(callback, RESULT_SUCCESS, pushMessagesJson, "");
        SdeCmnLogTrace.d(TAG, "pullMessages#OUT");
        return true;
    }

    public boolean subscribeToTopic(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG, "subscribeToTopic#IN");
        requestPermissionIfNeeded();

        String callback = param.getStringParam("callback");
        String topic = param.getStringParam("topic");

        taskQueue.add(source -> {
            try {
                if (!isPermissionGranted()) {
                    throw new SecurityException("Permission is Denied.");
                }

                // FirebaseMessaging.getInstance() throws IllegalStateException when no default
                // FirebaseApp exists, which lands in the catch below as a failed result.
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                        .addOnCompleteListener(task -> {
                            String result = task.isSuccessful() ? RESULT_SUCCESS : RESULT_FAILED;
                            if (!task.isSuccessful()) {
                                SdeCmnLogTrace.w(TAG, "Subscribe To Topic failed", task.getException());
                            }

                            // The topic is echoed back on both success and failure so the script
                            // can tell which request finished.
                            notifyResult(callback, result, topic, "");
                            source.setResult(null);
                        });
            } catch (SecurityException | IllegalStateException ex) {
                // Failures raised before the Firebase call still notify the script, reporting
                // status.NG with the topic, and complete the task.
                SdeCmnLogTrace.e(TAG, ex.getMessage(), ex);
                notifyResult(callback, RESULT_FAILED, topic, "");
                source.setResult(null);
            }
        });

        SdeCmnLogTrace.d(TAG, "subscribeToTopic#OUT");
        return true;
    }

    public boolean unsubscribeFromTopic(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG, "unsubscribeFromTopic#IN");
        requestPermissionIfNeeded();

        String callback = param.getStringParam("callback");
        String topic = param.getStringParam("topic");

        taskQueue.add(source -> {
            try {
                if (!isPermissionGranted()) {
                    throw new SecurityException("Permission is Denied.");
                }

                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                        .addOnCompleteListener(task -> {
                            String result = task.isSuccessful() ? RESULT_SUCCESS : RESULT_FAILED;
                            if (!task.isSuccessful()) {
                                SdeCmnLogTrace.w(TAG, "Unsubscribe To Topic failed", task.getException());
                            }

                            notifyResult(callback, result, topic, "");
                            source.setResult(null);
                        });
            } catch (SecurityException | IllegalStateException ex) {
                SdeCmnLogTrace.e(TAG, ex.getMessage(), ex);
                notifyResult(callback, RESULT_FAILED, topic, "");
                source.setResult(null);
            }
        });

        SdeCmnLogTrace.d(TAG, "unsubscribeFromTopic#OUT");
        return true;
    }

    /**
     * Fetches the current registration token and reports it as the callback's second argument, or
     * "" with status.NG on failure.
     */
    public boolean getToken(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG, "getToken#IN");
        requestPermissionIfNeeded();

        String callback = param.getStringParam("callback");

        taskQueue.add(source -> {
            try {
                if (!isPermissionGranted()) {
                    throw new SecurityException("Permission is Denied.");
                }

                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            // A failed task has no usable result, so the token falls back to ""
                            // instead of calling getResult().
                            String token = task.isSuccessful() ? task.getResult() : "";
                            String result = task.isSuccessful() ? RESULT_SUCCESS : RESULT_FAILED;
                            if (!task.isSuccessful()) {
                                SdeCmnLogTrace.w(TAG, "Fetching FCM registration token failed", task.getException());
                            }

                            SdeCmnLogTrace.d(TAG, "FCM Token " + token);
                            notifyResult(callback, result, token, "");
                            source.setResult(null);
                        });
            } catch (SecurityException | IllegalStateException ex) {
                SdeCmnLogTrace.e(TAG, ex.getMessage(), ex);
                notifyResult(callback, RESULT_FAILED, "", "");
                source.setResult(null);
            }
        });

        SdeCmnLogTrace.d(TAG, "getToken#OUT");
        return true;
    }

    /**
     * Deletes the registration token. Both success and failure report an empty result string, so
     * only the status tells them apart.
     */
    public boolean deleteToken(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG, "deleteToken#IN");
        requestPermissionIfNeeded();

        String callback = param.getStringParam("callback");

        taskQueue.add(source -> {
            try {
                if (!isPermissionGranted()) {
                    throw new SecurityException("Permission is Denied");
                }

                FirebaseMessaging.getInstance().deleteToken()
                        .addOnCompleteListener(task -> {
                            String result = task.isSuccessful() ? RESULT_SUCCESS : RESULT_FAILED;
                            if (!task.isSuccessful()) {
                                SdeCmnLogTrace.w(TAG, "Deleting FCM token failed", task.getException());
                            }

                            notifyResult(callback, result, "", "");
                            source.setResult(null);
                        });
            } catch (SecurityException | IllegalStateException ex) {
                SdeCmnLogTrace.e(TAG, ex.getMessage(), ex);
                notifyResult(callback, RESULT_FAILED, "", "");
                source.setResult(null);
            }
        });

        SdeCmnLogTrace.d(TAG, "deleteToken#OUT");
        return true;
    }

    /**
     * Builds and runs a script call of the form callback(statusObject,'resultParam'). For example,
     * callback "onTok", result status.OK and token "abc" produce
     * onTok({'status':'status.OK','errormsg':''},'abc'). Nothing runs when callbackFunc is null.
     */
    private void notifyResult(
            String callbackFunc,
            String result,
            String resultParam,
            String errorParam
    ) {
        // A null result would otherwise be spliced in as the text "null".
        if (resultParam == null) {
            resultParam = "";
        }
        String javaScript = "";
        SdeCmnLogTrace.d(TAG, "notifyResult#IN (" + result + ", " + errorParam + ", " + resultParam + ")");
        if (callbackFunc != null) {
            // Doubles backslashes so escape sequences in the value, such as those inside Gson's
            // JSON, survive being parsed as a script string literal.
            String resultParamString = resultParam.replace("\\", "\\\\");
            String param = "({'status':'" + result +
                    "','errormsg':'" + errorParam + "'}" +
                    ",'" + resultParamString + "')";
            javaScript = callbackFunc + param;
            sdeCallBackJavaScript(javaScript);
        }
        SdeCmnLogTrace.d(TAG, "notifyResult#OUT");
    }

    /**
     * The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU), so older
     * versions always count as granted.
     */
    private boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        boolean ret = ContextCompat.checkSelfPermission(sdeGetContext(),
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        SdeCmnLogTrace.d(TAG, "isPermissionGranted " + ret);
        return ret;
    }

    /**
     * Queues a permission prompt only on Android 13 and later, only while the permission is
     * missing, and only if no earlier prompt task is still incomplete.
     */
    private void requestPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (isPermissionGranted()) {
            return;
        }

        if (requestPermissionTask != null && !requestPermissionTask.isComplete()) {
            return;
        }

        SdeCmnLogTrace.d(TAG, "requestPermissionIfNeeded requestPermissions");
        requestPermissionTask = taskQueue.add(source -> {
            // Requires sdeGetContext() to be an Activity. Any other context type fails this cast.
            Activity activity = (Activity)sdeGetContext();
            // When Android advises showing a rationale, a non-cancelable dialog explains the
            // request first. The task then completes only through its OK or Cancel button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle(R.string.conf);
                final String text = activity.getString(R.string.permision_type_msg, "Notifications");
                builder.setMessage(text);
                builder.setPositiveButton(R.string.okay, (dialog, which) -> {
                    // The granted flag is ignored. Each queued operation re-checks the permission
                    // itself through isPermissionGranted.
                    PermissionRequest.requestPermissions(sdeGetContext(),
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            granted -> source.setResult(null));
                });
                // Declining completes the task without asking, so the queued operations that
                // follow fail their permission check and report status.NG.
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    source.setResult(null);
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                PermissionRequest.requestPermissions(sdeGetContext(),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        granted -> source.setResult(null));
            }
        });
    }
}
