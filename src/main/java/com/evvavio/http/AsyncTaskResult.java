package com.evvavio.http;

/**
 * What a task hands from doInBackground to onPostExecute: the content, or an error given as a
 * message resource id with its cause.
 */
public class AsyncTaskResult<T> {
    private final T content;
    private final int errorMsg;
    private final Throwable throwable;
    private final boolean error;

    private AsyncTaskResult(T content, int errorMsg, Throwable throwable, boolean error) {
        this.content = content;
        this.errorMsg = errorMsg;
        this.throwable = throwable;
        this.error = error;
    }

    public static <T> AsyncTaskResult<T> createNormalResult(T content) {
        return new AsyncTaskResult<>(content, 0, null, false);
    }

    public static <T> AsyncTaskResult<T> createErrorResult(int errorMsg, Throwable throwable) {
        return new AsyncTaskResult<>(null, errorMsg, throwable, true);
    }

    public boolean isError() {
        return error;
    }

    public int getErrorMsg() {
        return errorMsg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public T getContent() {
        return content;
    }
}
