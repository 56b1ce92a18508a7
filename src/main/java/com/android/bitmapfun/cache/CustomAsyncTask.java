package com.android.bitmapfun.cache;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The image cache's background task: the platform AsyncTask, with the executor that image loads
 * run on.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Loads run side by side on the platform's pool, not one by one on AsyncTask's serial default. */
    public static final Executor DEFAULT_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
}
