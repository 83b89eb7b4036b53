/*
 * Fetches device information from the server in the background and hands a BeanDevices to a
 * delegate. doInBackground calls the HTTP layer with two parameters, and parseJson fills mResult
 * through ParseJson.getDevicesInfo. A non-null bean means success; otherwise the reply's
 * "error_result" picks the message. onPostExecute runs on the UI thread and sends the credentials
 * message to onTokenOutOfDate, other errors to onFailed and the bean to onSuccess.
 */
package com.evvavio.http.task;

import android.os.AsyncTask;

import com.blankj.utilcode.util.StringUtils;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.AsyncTaskResult;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.HttpInterface;
import com.evvavio.http.JsonUtil;
import com.evvavio.http.ParseJson;
import com.evvavio.hub.BeanDevices;
import com.evvavio.vsxsetup.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetDevicesInfo extends AsyncTask<String, Void, AsyncTaskResult<BeanDevices> > {
	private AsyncTaskDelegate<BeanDevices> mDelegate;
	/**
	 * Overwritten by parseJson, so onSuccess receives whatever ParseJson.getDevicesInfo returned.
	 */
	private BeanDevices mResult;

	public TaskGetDevicesInfo(AsyncTaskDelegate<BeanDevices> delegate){		
		this.mDelegate = delegate;
		this.mResult = new BeanDevices();
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	@Override
	protected AsyncTaskResult<BeanDevices> doInBackground(String... params) {

		AsyncTaskResult<BeanDevices > result = null;
		HttpInterface httpInterface = new HttpImplement();
		try {
			String strJson = httpInterface.GetDevicesInfo(params[0], params[1]);
			
			int errMsg = parseJson(strJson);
			if(errMsg == 0){
				result = AsyncTaskResult.createNormalResult(mResult);
			}else{
				result = AsyncTaskResult.createErrorResult(errMsg, null);
			}
        } catch (JSONException e) {
        		result = AsyncTaskResult.createErrorResult(R.string.http_error_json_format, null);
        }
		return result;
	}
	@Override
	protected void onPostExecute(AsyncTaskResult<BeanDevices> result) {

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
		// A null return from the parser signals that the reply carries an error rather than device
		// data.
		mResult = ParseJson.getDevicesInfo(jsonObj);
		
		if(mResult != null){
			return 0;
		}else{
			// getString throws JSONException when the key is absent, and doInBackground turns that
			// into the JSON format message.
			String lError_Result = jsonObj.getString("error_result");
			// For example, "error_result":"3" gives getErrMsg(3), while an empty string gives the
			// generic getErrMsg(-1).
			if (!StringUtils.isEmpty(lError_Result)) {
				return JsonUtil.getErrMsg(Integer.parseInt(lError_Result));
			} else {
				return JsonUtil.getErrMsg(-1);
			}	
		}
	}
}
