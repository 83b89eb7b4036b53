/*
 * Renames a sensor on the server as a background task and reports the outcome to a delegate.
 * doInBackground sends four parameters to the HTTP layer, and parseJson reads "error_result" and
 * then "ErrorCode" from the reply. onPostExecute delivers an empty string on success or an error
 * resource, routing the credentials message to onTokenOutOfDate.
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

public class TaskRenameSensor extends AsyncTask<String, Void, AsyncTaskResult<String> > {
	private AsyncTaskDelegate<String> mDelegate;
	private String mResult;

	public TaskRenameSensor(AsyncTaskDelegate<String> delegate){		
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
			// Requires at least four parameters, in the order HttpInterface.RenameSensor defines.
			String strJson = httpInterface.RenameSensor(params[0], params[1], params[2], params[3]);
			
			int errMsg = parseJson(strJson);
			if(errMsg == 0){
				result = AsyncTaskResult.createNormalResult(mResult);
			}else{
				result = AsyncTaskResult.createErrorResult(errMsg, null);
			}
        } catch (JSONException e) {
        		// Malformed or non-JSON replies become the JSON format message.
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
		
		JSONObject jsonObj;
		jsonObj = new JSONObject(strJson);
		// -1 means absent or non-numeric, and only then is ErrorCode consulted, so {"ErrorCode":0}
		// returns 0 while {"ErrorCode":2} or {} returns the generic getErrMsg(-1).
		int lError_Result = jsonObj.optInt("error_result", -1);
		if(lError_Result == -1){
			int errorCode = jsonObj.optInt("ErrorCode", -1);
			if(errorCode == 0){
				mResult = "";
			}else{
				return JsonUtil.getErrMsg(-1);
			}
		}else{
			// A real "error_result" value gives its own message.
			return JsonUtil.getErrMsg(lError_Result);
		}
				
		return 0;
	}
}
