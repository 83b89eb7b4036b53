/*
 * Sends a device correspondence request off the UI thread and tells an AsyncTaskDelegate whether
 * it succeeded. doInBackground passes two parameters to HttpImplement.Correspond and checks only
 * the reply's error_result. On success the delegate receives an empty string, because no other
 * data is kept from the reply.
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

public class TaskCorrespondDevice extends AsyncTask<String, Void, AsyncTaskResult<String>> {

    private AsyncTaskDelegate<String> mDelegate;
    private String mResult;

    public TaskCorrespondDevice(AsyncTaskDelegate<String> delegate) {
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
            // Uses the first two parameters; a shorter array throws before the request.
            jsonString = httpInterface.Correspond(params[0], params[1]);
            int errCode = parseJson(jsonString);
            // 0 means success; other values come from JsonUtil.getErrMsg and are passed on as the
            // error message.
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
                // An incorrect username or password goes to onTokenOutOfDate rather than onFailed.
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
        // A missing or non-numeric error_result yields 0, which is treated as success.
        int errCode = object.optInt("error_result", 0);
        if (errCode == 0) {
            // The reply body is discarded; only the absence of an error matters.
            mResult = "";
            return 0;
        } else {
            return JsonUtil.getErrMsg(errCode);
        }
    }

}
