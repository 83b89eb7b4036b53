/*
 * Callbacks an AsyncTask reports through: start, a typed success result, failure with a status
 * code, and an expired token.
 */
package com.evvavio.http;

import android.os.AsyncTask;

public interface AsyncTaskDelegate<Entity> {
    public void onTokenOutOfDate();

    public void willStart(AsyncTask<?, ?, ?> task);

    public void onSuccess(AsyncTask<?, ?, ?> task, Entity result);

    public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, int statusCode);
}
