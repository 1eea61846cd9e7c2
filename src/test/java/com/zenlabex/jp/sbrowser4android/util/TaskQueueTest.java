/*
 * Checks that TaskQueue runs jobs one at a time on the main looper. The next job starts only once
 * the running job's TaskCompletionSource gets a result. A job that throws does not stop the queue.
 */
package com.zenlabex.jp.sbrowser4android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskQueueTest {

    @Test
    public void nextJobStartsWhenTheRunningOneSetsItsResultEvenAfterAJobThrew() {
        TaskQueue queue = new TaskQueue();
        List<String> ran = new ArrayList<>();
        AtomicReference<TaskCompletionSource<Void>> first = new AtomicReference<>();
        // The first job keeps its source open, holding back the jobs after it until the test sets
        // its result.
        queue.add(source -> { ran.add("1"); first.set(source); });
        // Throws without setting a result, yet the queue still moves on to job 3.
        queue.add(source -> { ran.add("2"); throw new IllegalStateException("job failed"); });
        Task<Void> third = queue.add(source -> { ran.add("3"); source.setResult(null); });

        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs only job 1, since its result is still unset.
        assertEquals(Arrays.asList("1"), ran);

        first.get().setResult(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1", "2", "3"), ran);
        // The Task returned by add completes once its own job sets a result on its source.
        assertTrue(third.isComplete());
    }
}
