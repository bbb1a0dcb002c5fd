/*
 * Starts a task with its parameters on AsyncTask.THREAD_POOL_EXECUTOR, so tasks started this way
 * may run concurrently and finish in any order.
 */
package com.evtetia.groupup.utils;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the thread pool, so they don't wait behind each other on the serial executor.
 */
public class AsyncTaskTools {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
