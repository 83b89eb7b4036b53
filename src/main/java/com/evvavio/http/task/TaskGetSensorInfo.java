/*
 * Loads one sensor's details from the server off the UI thread and delivers them as a Device to a
 * delegate. doInBackground passes three parameters to the HTTP layer, and parseJson builds the
 * Device with ParseJson.getSensorInfo. onPostExecute then calls onSuccess or onFailed, or
 * onTokenOutOfDate for the credentials message.
 */
package com.evvavio.http.task;

import android.os.AsyncTask;

import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.AsyncTaskResult;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.HttpInterface;
import com.evvavio.http.JsonUtil;
import com.evvavio.http.ParseJson;
import com.evvavio.hub.Device;
import com.evvavio.vsxsetup.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetSensorInfo extends AsyncTask<String, Void, AsyncTaskResult<Device> > {
	private AsyncTaskDelegate<Device> mDelegate;
	/**
	 * Overwritten by parseJson with the parser's result, which is what onSuccess receives.
	 */
	private Device mDev;
	
	public TaskGetSensorInfo(AsyncTaskDelegate<Device> delegate){		
		this.mDelegate = delegate;
		this.mDev = new Device();
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	@Override
	protected AsyncTaskResult<Device> doInBackground(String... params) {

		AsyncTaskResult<Device> result = null;
		HttpInterface httpInterface = new HttpImplement();
		try {
			// Requires at least three parameters, in the order HttpInterface.GetSensorInfo
			// defines.
			String strJson = httpInterface.GetSensorInfo(params[0], params[1], params[2]);

			int errMsg = parseJson(strJson);
			if(errMsg == 0){
				result = AsyncTaskResult.createNormalResult(mDev);
			}else{
				result = AsyncTaskResult.createErrorResult(errMsg, null);
			}
        } catch (JSONException e) {
        		result = AsyncTaskResult.createErrorResult(R.string.http_error_json_format, null);
        }
		return result;
	}
	@Override
	protected void onPostExecute(AsyncTaskResult<Device> result) {

		if(result.isError()){
			if(result.getErrorMsg() == R.string.http_error_incorrect_username_password){
				mDelegate.onTokenOutOfDate();
			}else{
				mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
			}
		}else{
			mDelegate.onSuccess(this, result.getContent());
		}
	}
	
	private int parseJson(String strJson) throws JSONException{
		JSONObject jsonObj = new JSONObject(strJson);
		// Any reply the parser cannot turn into a Device yields null and so the generic message;
		// the server's own error fields are not read here.
		mDev = ParseJson.getSensorInfo(jsonObj);
		if(mDev != null){
			return 0;
		}
		
		return JsonUtil.getErrMsg(-1);
	}
}
