/*
 * Saves cellular settings on the server in the background and returns the raw reply text to a
 * delegate. doInBackground sends three parameters. parseJson checks only that the reply parses as
 * a JSON object and keeps the whole string. onPostExecute on the UI thread calls onSuccess with
 * that string, onFailed, or onTokenOutOfDate for the credentials message.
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

public class TaskSaveCellularSetting extends AsyncTask<String, Void, AsyncTaskResult<String> > {
	
	private AsyncTaskDelegate<String> mDelegate;
	/**
	 * Not set in the constructor; it holds the raw reply once parseJson has run.
	 */
	private String mResult;
	
	public TaskSaveCellularSetting(AsyncTaskDelegate<String> delegate){		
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
			// Requires at least three parameters, in the order HttpInterface.SaveCellularInfo
			// defines.
			String strJson = httpInterface.SaveCellularInfo(params[0], params[1], params[2]);
			
			int errMsg = parseJson(strJson);
			// Any reply that parses as a JSON object reaches this branch, and the delegate
			// receives its text to interpret.
			if(errMsg == 0){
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
