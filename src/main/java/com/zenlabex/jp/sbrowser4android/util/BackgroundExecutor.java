package com.zenlabex.jp.sbrowser4android.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread.
 */
public final class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "SdeBackground");
        t.setDaemon(true);
        return t;
    });

    private BackgroundExecutor() {
    }

    /**
     * Runs the task on a background thread.
     *
     * @param task work to run
     * @return future completed when the task has run
     */
    public static CompletableFuture<Void> supplyAsync(Runnable task) {
        return CompletableFuture.runAsync(task, EXECUTOR);
    }
}
