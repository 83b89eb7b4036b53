/*
 * Asks the server, off the UI thread, whether a camera is online, and reports either a parsed
 * BeanWifiConfigResult or an error to an AsyncTaskDelegate. doInBackground passes the first three
 * parameters to HttpImplement.checkCameraOnline and lets parseJson fill mResult from the reply.
 * onPostExecute then dispatches to the delegate on the UI thread. Here -1, not 0, marks success.
 */
package com.evvavio.http.task;

import android.os.AsyncTask;

import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.AsyncTaskResult;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.HttpInterface;
import com.evvavio.http.JsonUtil;
import com.evvavio.http.ParseJson;
import com.evvavio.http.bean.BeanWifiConfigResult;
import com.evvavio.vsxsetup.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCheckCameraOnline extends AsyncTask<String, Void, AsyncTaskResult<BeanWifiConfigResult>> {

    private AsyncTaskDelegate<BeanWifiConfigResult> mDelegate;

    private BeanWifiConfigResult mResult;

    public TaskCheckCameraOnline(AsyncTaskDelegate<BeanWifiConfigResult> delegate) {
        mDelegate = delegate;
        // Replaced by parseJson on success. On any error this empty bean is never handed to the
        // delegate.
        mResult = new BeanWifiConfigResult();
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    @Override
    protected AsyncTaskResult<BeanWifiConfigResult> doInBackground(String... params) {
        AsyncTaskResult<BeanWifiConfigResult> taskResult;

        HttpInterface httpInterface = new HttpImplement();

        String jsonString;

        try {

            // Needs at least three parameters. Fewer would throw ArrayIndexOutOfBoundsException,
            // which this method does not catch.
            jsonString = httpInterface.checkCameraOnline(params[0] ,params[1] ,params[2]);
            int errCode = parseJson(jsonString);
            // -1 is the success value that parseJson returns after filling mResult.
            if (errCode == -1) {
                taskResult = AsyncTaskResult.createNormalResult(mResult);
            } else {
                taskResult = AsyncTaskResult.createErrorResult(errCode ,null);
            }
        } catch (JSONException e) {
            // Reply text that is not valid JSON is reported as the JSON-format error string.
            taskResult = AsyncTaskResult.createErrorResult(R.string.http_error_json_format ,null);
        }
        return taskResult;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<BeanWifiConfigResult> result) {
        if (result.isError()) {
            // An incorrect username or password goes to onTokenOutOfDate instead of onFailed.
            if (result.getErrorMsg() == R.string.http_error_incorrect_username_password) {
                mDelegate.onTokenOutOfDate();
            } else {
                mDelegate.onFailed(this ,result.getThrowable() ,result.getErrorMsg());
            }
        } else {
            mDelegate.onSuccess(this ,result.getContent());
        }
    }

    private int parseJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // A reply with no error_result key gives -1 and is parsed into the bean. For example,
        // {"error_result":3} instead returns JsonUtil.getErrMsg(3).
        int errCode = object.optInt("error_result", -1);
        if (errCode == -1) {
            mResult = ParseJson.getWifiConfigResult(object);
            return -1;
        } else {
            return JsonUtil.getErrMsg(errCode);
        }
    }

}
