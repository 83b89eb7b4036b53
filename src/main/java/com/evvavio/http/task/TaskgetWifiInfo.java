/*
 * Fetches Wi-Fi settings on a background thread and hands them to an AsyncTaskDelegate as a
 * WifiSettingBean. The flow matches the unregister task: willStart before the request, then
 * GetWifiSettingInfo with the two string arguments, then parsing. onPostExecute splits the result
 * into onSuccess, onTokenOutOfDate for the incorrect-credentials error, or onFailed. parseJson
 * replaces mResult, and doInBackground returns that bean on success.
 */
package com.evvavio.http.task;

import android.os.AsyncTask;

import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.AsyncTaskResult;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.HttpInterface;
import com.evvavio.http.JsonUtil;
import com.evvavio.http.ParseJson;
import com.evvavio.hub.WifiSettingBean;
import com.evvavio.vsxsetup.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskgetWifiInfo extends AsyncTask<String, Void, AsyncTaskResult<WifiSettingBean>> {

    private AsyncTaskDelegate<WifiSettingBean> mDelegate;
    private WifiSettingBean mResult;

    public TaskgetWifiInfo(AsyncTaskDelegate<WifiSettingBean> delegate) {
        mDelegate = delegate;
        mResult = new WifiSettingBean();
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    @Override
    protected AsyncTaskResult<WifiSettingBean> doInBackground(String... strings) {

        int err_no;
        AsyncTaskResult<WifiSettingBean> atRlt;
        HttpInterface net = new HttpImplement();
        try {
            // Expects at least two arguments, passed in order. Only a malformed JSON reply is
            // caught, and it maps to http_error_json_format.
            err_no = parseJson(net.GetWifiSettingInfo( strings[0], strings[1]));
            if (err_no == 0) {
                atRlt = AsyncTaskResult.createNormalResult(mResult);
            } else {
                atRlt = AsyncTaskResult.createErrorResult(err_no, null);
            }
        } catch (JSONException e) {
            atRlt = AsyncTaskResult.createErrorResult(R.string.http_error_json_format, null);
        }
        return atRlt;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<WifiSettingBean> result) {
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

    private int parseJson(String jsonString) throws JSONException {

        JSONObject jsonObject = new JSONObject(jsonString);
        // This replaces the bean made in the constructor. A null from ParseJson is the only
        // failure case here, and it becomes getErrMsg(-1), the same call the unregister task uses
        // when a reply lacks error_result and has a non-zero ErrorCode.
        mResult = ParseJson.getWifiSettingInfo(jsonObject);
        if(mResult != null) {
            return 0;
        } else {
            return JsonUtil.getErrMsg(-1);
        }
    }
}
