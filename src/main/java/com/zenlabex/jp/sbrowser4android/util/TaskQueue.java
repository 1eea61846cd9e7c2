package com.zenlabex.jp.sbrowser4android.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Serial job queue. Jobs run on the main thread in the order they were added, one at a time: the
 * next job starts only when the running one completes its source (setResult). A job that throws
 * is completed with that exception so the queue goes on.
 */
public class TaskQueue {
    private static final String TAG = "TaskQueue";

    /** Queue of the JavaScript bridge messages. */
    public static final TaskQueue main = new TaskQueue();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Executor mExecutor = mHandler::post;
    /** Task of the job added last; the next job waits for it. */
    private Task<Void> mTail = Tasks.forResult(null);

    /**
     * Adds a job.
     *
     * @param job receives the source it must complete when it is done
     * @return task completed when the job has completed its source
     */
    public synchronized Task<Void> add(Consumer<TaskCompletionSource<Void>> job) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        mTail.addOnCompleteListener(mExecutor, previous -> {
            try {
                job.accept(source);
            } catch (RuntimeException e) {
                SdeCmnLogTrace.e(TAG, "add# job failed", e);
                source.trySetException(e);
            }
        });
        mTail = source.getTask();
        return mTail;
    }
}
