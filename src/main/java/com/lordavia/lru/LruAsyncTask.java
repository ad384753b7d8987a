/*
 * Marks tasks whose work can run in parallel when it is passed to executeOnExecutor.
 */
package com.lordavia.lru;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * AsyncTask whose execute runs tasks one after another; PARALLEL_EXECUTOR runs them side by side
 * on AsyncTask's thread pool.
 */
public abstract class LruAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Hands each command to AsyncTask's shared pool. Every task started this way competes for the
     * same threads.
     */
    public static final Executor PARALLEL_EXECUTOR = command -> AsyncTask.THREAD_POOL_EXECUTOR.execute(command);
}
