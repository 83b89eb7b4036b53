/*
 * Sends an unregister request on a background thread and reports the outcome to an
 * AsyncTaskDelegate. onPreExecute calls willStart on the UI thread. doInBackground passes its two
 * string arguments to HttpImplement.Unregister and uses parseJson to turn the JSON reply into 0 or
 * an error code. onPostExecute then routes the result to onSuccess, onTokenOutOfDate or onFailed.
 * parseJson writes mResult on the worker thread, and doInBackground reads it after a success.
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

public class TaskUnregister extends AsyncTask<String, Void, AsyncTaskResult<String>> {

    private AsyncTaskDelegate<String> mDelegate;
    private String mResult;

    public TaskUnregister(AsyncTaskDelegate<String> delegate) {
        mDelegate = delegate;
        mResult = new String();
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(String... strings) {

        int err_no;
        AsyncTaskResult<String> atRlt;
        HttpInterface net = new HttpImplement();
        try {
            // At least two arguments are required, and they go to Unregister in order. Only
            // JSONException is caught, so any other exception from the request or the parsing
            // escapes doInBackground.
            err_no = parseJson(net.Unregister( strings[0], strings[1]));
            if (err_no == 0) {
                // On success parseJson has set mResult to an empty string, so onSuccess always
                // receives "" from this task.
                atRlt = AsyncTaskResult.createNormalResult(mResult);
            } else {
                atRlt = AsyncTaskResult.createErrorResult(err_no, null);
            }
        } catch (JSONException e) {
            // The error slot carries a string resource id, the same kind of value onPostExecute
            // compares against.
            atRlt = AsyncTaskResult.createErrorResult(R.string.http_error_json_format, null);
        }
        return atRlt;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<String> result) {
        if (result.isError()) {
            // The incorrect-credentials error goes to onTokenOutOfDate instead of onFailed, and
            // onFailed is not called for it.
            if (result.getErrorMsg() == R.string.http_error_incorrect_username_password) {
                mDelegate.onTokenOutOfDate();
            } else {
                mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
            }
        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

    /**
     * Returns 0 on success, which doInBackground treats as the only success value. Success needs
     * "error_result" to be missing or -1, and "ErrorCode" to be 0. Every other case returns
     * JsonUtil.getErrMsg, of the server's error_result where there is one.
     */
    private int parseJson(String jsonString) throws JSONException {

        JSONObject jsonObject = new JSONObject(jsonString);

        int errRlt = jsonObject.optInt("error_result", -1);

        if (errRlt == -1) {
            int errCode = jsonObject.optInt("ErrorCode", -1);
            if(errCode == 0) {
                mResult = "";
                return 0;
            } else {
                // errRlt is still -1 on this branch, so a non-zero or missing ErrorCode becomes
                // getErrMsg(-1).
                return JsonUtil.getErrMsg(errRlt);
            }

        } else {
            return JsonUtil.getErrMsg(errRlt);
        }
    }
}
