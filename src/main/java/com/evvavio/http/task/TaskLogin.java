/*
 * Logs in to the server with two string parameters in the background and reports success or a
 * message resource to a delegate. doInBackground fetches the JSON reply and parseJson checks its
 * "error_result" field. onPostExecute runs on the UI thread and calls onSuccess with an empty
 * string, onFailed, or onTokenOutOfDate when the message is the incorrect username/password text.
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

public class TaskLogin extends AsyncTask<String, Void, AsyncTaskResult<String> > {
	private AsyncTaskDelegate<String> mDelegate;
	private String mResult;

	public TaskLogin(AsyncTaskDelegate<String> delegate){		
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
			// Requires at least two parameters, in the order HttpInterface.logIn expects.
			String strJson = httpInterface.logIn(params[0], params[1]);
			
			int errMsg = parseJson(strJson);
			if(errMsg == 0){
				result = AsyncTaskResult.createNormalResult(mResult);
			}else{
				result = AsyncTaskResult.createErrorResult(errMsg, null);
			}
        } catch (JSONException e) {
        		// A body that is not a JSON object ends here with the JSON format message.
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
		// Unlike the sensor tasks, a missing or non-numeric "error_result" defaults to 0 and
		// counts as success, so {} succeeds while {"error_result":7} returns getErrMsg(7).
		int lError_Result = jsonObj.optInt("error_result", 0);
		if(lError_Result == 0){
			mResult = "";
		} else {
			// A non-zero server code gives its own message.
			return JsonUtil.getErrMsg(lError_Result);
		}
				
		return 0;
	}
}
