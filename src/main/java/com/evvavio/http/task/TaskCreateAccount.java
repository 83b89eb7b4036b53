/*
 * Creates an account off the UI thread and reports success or an error to an AsyncTaskDelegate.
 * doInBackground passes four parameters to HttpImplement.createAccount and lets parseJson check
 * two error fields in turn. On success the delegate receives an empty string; onPostExecute routes
 * the outcome on the UI thread.
 */
package com.evvavio.http.task;

import android.os.AsyncTask;

import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.AsyncTaskResult;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.HttpInterface;
import com.evvavio.http.JsonUtil;
import com.evvavio.vsxsetup.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCreateAccount extends AsyncTask<String, Void, AsyncTaskResult<String>> {

    private AsyncTaskDelegate<String> mDelegate;
    private String mResult;

    public TaskCreateAccount(AsyncTaskDelegate<String> delegate) {
        mDelegate = delegate;
        // Starts empty; on success parseJson also sets it to an empty string.
        mResult = new String();
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(String... params) {

        AsyncTaskResult<String> taskResult;

        HttpInterface httpInterface = new HttpImplement();

        String jsonString = null;

        try {
            // Uses the first four parameters, in order; fewer would throw before the request is
            // made.
            jsonString = httpInterface.createAccount(params[0], params[1], params[2], params[3]);
            int errCode = parseJson(jsonString);
            if (errCode == 0) {
                taskResult = AsyncTaskResult.createNormalResult(mResult);
            } else {
                taskResult = AsyncTaskResult.createErrorResult(errCode, null);
            }
        } catch (JSONException e) {
            taskResult = AsyncTaskResult.createErrorResult(R.string.http_error_json_format, null);
        }
        return taskResult;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<String> result) {
        if (result.isError()) {
            if (result.getErrorMsg() == R.string.http_error_incorrect_username_password) {
                mDelegate.onTokenOutOfDate();
            } else {
                mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
            }
        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

    private int parseJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // The first check reads error_result, where absent means 0 and counts as no error so far.
        int errCode = object.optInt("error_result", 0);
        if (errCode == 0) {
            // Only when error_result is 0 or absent is ErrorCode consulted; both must be 0 for
            // success.
            errCode = object.optInt("ErrorCode", 0);
            if (errCode == 0) {
                mResult = "";
                return 0;
            } else {
                // Any non-zero ErrorCode is collapsed to JsonUtil.getErrMsg(-1). For example,
                // ErrorCode 7 and ErrorCode 9 give the same message.
                return JsonUtil.getErrMsg(-1);
            }
        } else {
            // A non-zero error_result keeps its own mapping; ErrorCode is then never read.
            return JsonUtil.getErrMsg(errCode);
        }
    }

}
