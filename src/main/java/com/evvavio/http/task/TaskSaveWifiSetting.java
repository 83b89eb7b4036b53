/*
 * Saves Wi-Fi settings on the server in the background and returns the raw reply text to a
 * delegate. doInBackground sends five parameters. parseJson only confirms that the reply parses as
 * a JSON object and keeps the string. onPostExecute on the UI thread calls onSuccess with that
 * text, onFailed, or onTokenOutOfDate for the credentials message.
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

public class TaskSaveWifiSetting extends AsyncTask<String, Void, AsyncTaskResult<String> > {
	
	private AsyncTaskDelegate<String> mDelegate;
	/**
	 * Left null until parseJson stores the reply text.
	 */
	private String mResult;
	
	public TaskSaveWifiSetting(AsyncTaskDelegate<String> delegate){		
		this.mDelegate = delegate;
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	@Override
	protected AsyncTaskResult<String> doInBackground(String... params) {
		
		AsyncTaskResult<String> result = null;
		HttpInterface httpInterface = new HttpImplement();
		try {
			// Requires at least five parameters, in the order HttpInterface.SaveWifiInfo defines.
			String strJson = httpInterface.SaveWifiInfo(params[0], params[1], params[2], params[3], params[4]);
			
			int errMsg = parseJson(strJson);
			if(errMsg == 0){
				// Any reply that parses as a JSON object gets here, and any reading of its fields
				// is left to the delegate.
				result = AsyncTaskResult.createNormalResult(mResult);
			}else{
				result = AsyncTaskResult.createErrorResult(errMsg, null);
			}
        } catch (JSONException e) {
        		// A reply that is not a JSON object throws in parseJson and ends here.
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
	
	private int parseJson(String strJson) throws JSONException{
		// Parsed only to verify that the response is valid JSON.
		new JSONObject(strJson);
		mResult = strJson;
		if(mResult != null){
			return 0;
		}else{
			return JsonUtil.getErrMsg(-1);
		}
	}

}
