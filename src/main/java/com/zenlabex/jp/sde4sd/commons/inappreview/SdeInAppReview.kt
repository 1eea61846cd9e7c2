package com.zenlabex.jp.sde4sd.commons.inappreview

import android.app.Activity
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace
import java.util.HashMap

/**
 * Shows the Google Play in-app review flow and reports the result to JavaScript.
 */
class SdeInAppReview : SdeCmnIFBase() {

    companion object {
        /** Log tag */
        private const val TAG = "InAppReview"

        /** Key of result status */
        private const val KEY_RESULT_STATUS = "status"
        /** Key of result error message */
        private const val KEY_RESULT_ERRMESSAGE = "errormsg"

        /** Value of result : 'Failed' */
        private const val RESULT_FAILED = "status.NG"
        /** Value of result : 'Success' */
        private const val RESULT_SUCCESS = "status.OK"
    }

    /** Callback function name for JS */
    private var sCallBack: String? = null

    /**
     * Show a review request popup to the user
     *
     * @param param SdeCmnIFParam
     */
    fun show(param: SdeCmnIFParam) {
        // This is stored per call, so a later show() redirects any still-pending result to the
        // newer callback.
        sCallBack = param.getStringParam("callback")
        // The context must be an Activity for the cast and launchReviewFlow.
        val activity = sdeGetContext() as Activity
        val manager = ReviewManagerFactory.create(activity)

        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result

                val flow = manager.launchReviewFlow(activity, reviewInfo)
                // This listener reports success whenever the flow completes, so the result does
                // not tell whether the user actually left a review.
                flow.addOnCompleteListener {
                    activity.runOnUiThread {
                        notifyResult(RESULT_SUCCESS, "")
                    }
                }
            } else {
                // The failure is assumed to be a ReviewException, and its numeric error code
                // becomes the errormsg text.
                val reviewErrorCode = (task.exception as ReviewException).errorCode
                activity.runOnUiThread {
                    notifyResult(RESULT_FAILED, reviewErrorCode.toString())
                }
            }
        }
    }

    /**
     * Notifies the result to the CallBack function
     *
     * @param result Value of the process result
     * @param errormsg Error code text when there is an error
     */
    private fun notifyResult(result: String, errormsg: String) {
        // Without a callback name, the result is dropped and only the exit is logged.
        if (null == sCallBack) {
            SdeCmnLogTrace.d(TAG, "notifyResult#OUT")
            return
        }
        val gson = Gson()
        // For callback "cb" this calls cb({"status":"status.OK","errormsg":""}); key order may
        // vary.
        sdeCallBackJavaScript(sCallBack.toString() + "(" +
                gson.toJson(createStatusHashMap(result, errormsg)) + ")")
        SdeCmnLogTrace.d(TAG, "notifyResult#OUT")
    }

    /**
     * Creates object to be passed to the callback function
     *
     * @param result Value of the process result
     * @param errormsg Error code text when there is an error
     * @return Object to be passed to the callback function
     */
    private fun createStatusHashMap(result: String, errormsg: String): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        hashMap[KEY_RESULT_STATUS] = result
        hashMap[KEY_RESULT_ERRMESSAGE] = errormsg
        return hashMap
    }
}
