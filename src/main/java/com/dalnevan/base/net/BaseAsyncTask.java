/*
 * Adapts AsyncTask so background work receives a String array: the generic doInBackground copies
 * its params into a String[] and passes it to the String[] overload, which by default calls
 * runTask.
 */
package com.dalnevan.base.net;

import android.os.AsyncTask;

import java.util.Arrays;

/**
 * An AsyncTask whose params are strings. A subclass does its work in doInBackground(String...)
 * or, by default reached from there, in runTask(String[]); start() runs it on the thread pool and
 * returns at once. Used raw, execute() hands over an Object[], which is copied to a String[] here
 * before the work methods see it.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    protected Result doInBackground(Params... params) {
        // Arrays.copyOf with String[].class builds a new array of the same length whose component
        // type is String, so every param must be a String or the copy throws ArrayStoreException.
        return doInBackground(Arrays.copyOf(params, params.length, String[].class));
    }

    protected Result doInBackground(String[] params) {
        return runTask(params);
    }

    /**
     * The background work of a task started with start(). Does nothing unless overridden.
     */
    protected Result runTask(String[] params) {
        return null;
    }

    /**
     * Runs the task in the background without waiting for it.
     */
    public void start(Params... params) {
        // THREAD_POOL_EXECUTOR lets several tasks run at once, whereas execute() runs tasks one
        // after another on current platforms.
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
