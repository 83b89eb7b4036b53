/*
 * Runs one account check off the UI thread and reports the outcome to an AsyncTaskDelegate.
 * onPreExecute notifies the delegate, then doInBackground calls HttpImplement.CheckAccount with
 * the first parameter and classifies the reply through parseJson. onPostExecute then routes the
 * result back on the UI thread. parseJson stores the raw reply in mResult, which doInBackground
 * then wraps, so the two steps must run in that order.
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

public class TaskCheckAccount extends AsyncTask<String, Void, AsyncTaskResult<String>> {

    private AsyncTaskDelegate<String> mDelegate;
    private String mResult;

    public TaskCheckAccount(AsyncTaskDelegate<String> delegate) {
        mDelegate = delegate;
        // Starts empty so mResult is not null before parseJson replaces it with the reply.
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
            jsonString = httpInterface.CheckAccount(params[0]);
            // Zero means success. Any other value is whatever JsonUtil.getErrMsg returned, and it
            // is passed on as the error message.
            int errCode = parseJson(jsonString);
            if (errCode == 0) {
                taskResult = AsyncTaskResult.createNormalResult(mResult);
            } else {
                taskResult = AsyncTaskResult.createErrorResult(errCode ,null);
            }
        } catch (JSONException e) {
            taskResult = AsyncTaskResult.createErrorResult(R.string.http_error_json_format ,null);
        }
        return taskResult;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<String> result) {
        if (result.isError()) {
          // An incorrect username or password is reported as an out-of-date token rather than as a
          // general failure.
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
        // The check is a plain substring test, so a reply that never mentions error_result is
        // returned whole as success without being parsed as JSON.
        if(json.contains("error_result")){
            JSONObject object = new JSONObject(json);
            // If error_result is absent or not a number, optInt yields 0 and the reply counts as
            // success. For example, {"error_result":5} returns JsonUtil.getErrMsg(5).
            int errCode = object.optInt("error_result", 0);
            if (errCode == 0) {
                mResult = json;
                return 0;
            } else {
                return JsonUtil.getErrMsg(errCode);
            }
        }else{
            mResult = json;
            return 0;
        }
    }

}
