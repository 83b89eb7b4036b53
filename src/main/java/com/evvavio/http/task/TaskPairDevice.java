/*
 * Pairs a device through the server in the background and hands the parsed BeanPairResult to a
 * delegate. doInBackground sends four parameters. parseJson treats a non-empty "jid" in the reply
 * as success and builds the result with ParseJson.getPairResult. onPostExecute on the UI thread
 * then chooses onSuccess, onFailed or onTokenOutOfDate.
 */
package com.evvavio.http.task;

import android.os.AsyncTask;

import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.AsyncTaskResult;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.HttpInterface;
import com.evvavio.http.JsonUtil;
import com.evvavio.http.ParseJson;
import com.evvavio.http.bean.BeanPairResult;
import com.evvavio.vsxsetup.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskPairDevice extends AsyncTask<String, Void, AsyncTaskResult<BeanPairResult> > {
	private AsyncTaskDelegate<BeanPairResult> mDelegate;
	private BeanPairResult mResult;
	
	public TaskPairDevice(AsyncTaskDelegate<BeanPairResult> delegate){		
		this.mDelegate = delegate;
		this.mResult = new BeanPairResult();
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	@Override
	protected AsyncTaskResult<BeanPairResult> doInBackground(String... params) {

		AsyncTaskResult<BeanPairResult> result = null;
		HttpInterface httpInterface = new HttpImplement();
		try {
			String strJson = httpInterface.pairDevice(params[0], params[1], params[2], params[3]);

			int errMsg = parseJson(strJson);
			// Success is -1 here rather than 0, matching what parseJson returns for a reply with a
			// jid.
			if(errMsg == -1){
				result = AsyncTaskResult.createNormalResult(mResult);
			}else{
				result = AsyncTaskResult.createErrorResult(errMsg, null);
			}
        } catch (JSONException e) {
        		// A body that is not a JSON object is reported as the JSON format message.
        		result = AsyncTaskResult.createErrorResult(R.string.http_error_json_format, null);
        }
		return result;
	}
	@Override
	protected void onPostExecute(AsyncTaskResult<BeanPairResult> result) {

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
	
	// Returns -1 on success, otherwise an error message resource.
	private int parseJson(String strJson) throws JSONException{
		
		JSONObject jsonObj = new JSONObject(strJson);
		// A missing "jid" reads as empty, so {"jid":"abc"} succeeds while {} or {"jid":""} fails
		// with the generic getErrMsg(-1) message.
		String jid = jsonObj.optString("jid", "");
		if(!jid.isEmpty()){
			// Replaces the constructor's empty bean only on success; error paths leave it
			// untouched.
			mResult = ParseJson.getPairResult(jsonObj);
			return -1;
		}else{
			return JsonUtil.getErrMsg(-1);
		}
	}
}
