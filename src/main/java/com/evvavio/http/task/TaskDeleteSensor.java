/*
 * Deletes a sensor on the server as a background task and reports the outcome to a delegate.
 * onPreExecute notifies the delegate on the UI thread, doInBackground sends three string
 * parameters to the HTTP layer and turns the JSON reply into either an empty-string success or an
 * error message resource, and onPostExecute routes that result back on the UI thread. The
 * incorrect username/password message goes to onTokenOutOfDate instead of onFailed.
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

public class TaskDeleteSensor extends AsyncTask<String, Void, AsyncTaskResult<String> > {
	private AsyncTaskDelegate<String> mDelegate;
	private String mResult;

	public TaskDeleteSensor(AsyncTaskDelegate<String> delegate){		
		this.mDelegate = delegate;
		this.mResult = new String();
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	@Override
	protected AsyncTaskResult<String> doInBackground(String... params) {

		AsyncTaskResult<String > result = null;
		HttpInterface httpInterface = new HttpImplement();
		try {
			// Expects at least three parameters, in the order HttpInterface.deleteSensor defines.
			String strJson = httpInterface.deleteSensor(params[0], params[1], params[2]);
			
			// Zero means success; any other value is a string resource id to show the user.
			int errMsg = parseJson(strJson);
			if(errMsg == 0){
				result = AsyncTaskResult.createNormalResult(mResult);
			}else{
				result = AsyncTaskResult.createErrorResult(errMsg, null);
			}
        } catch (JSONException e) {
        		// A reply that cannot be parsed as a JSON object, including an empty body, is
        		// reported as the JSON format message.
        		result = AsyncTaskResult.createErrorResult(R.string.http_error_json_format, null);
        }
		return result;
	}
	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {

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
	
	/**
	 * Returns 0 only when "error_result" is missing and "ErrorCode" is 0. A non-zero "ErrorCode"
	 * gives the generic message from getErrMsg(-1); an "error_result" gives its own message.
	 */
	private int parseJson(String strJson) throws JSONException{
		
		JSONObject jsonObj;
		jsonObj = new JSONObject(strJson);
		// optInt also yields -1 when the value is not numeric, so such a reply falls through to
		// the ErrorCode check.
		int lError_Result = jsonObj.optInt("error_result", -1);
		if(lError_Result == -1){
			// A missing ErrorCode also reads as -1 and therefore fails with the generic message.
			int errorCode = jsonObj.optInt("ErrorCode", -1);
			if(errorCode == 0){
				mResult = "";
			}else{
				return JsonUtil.getErrMsg(-1);
			}
		}else{
			return JsonUtil.getErrMsg(lError_Result);
		}
				
		return 0;
	}
}
