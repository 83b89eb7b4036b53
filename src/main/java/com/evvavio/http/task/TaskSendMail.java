/*
 * Sends mail through the HTTP layer in the background to the address list given at construction
 * and reports the outcome to a delegate. doInBackground treats only the exact reply "true" as
 * success and turns any exception into a failure. onPostExecute on the UI thread routes the
 * result, passing an empty string on success.
 */
package com.evvavio.http.task;

import android.os.AsyncTask;

import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.AsyncTaskResult;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.HttpInterface;
import com.evvavio.vsxsetup.R;

import java.util.List;

public class TaskSendMail extends AsyncTask<String, Void, AsyncTaskResult<String>> {
	private AsyncTaskDelegate<String> mDelegate;
	private String mResult;
	/**
	 * Held from the constructor and passed as the recipient list on each execution.
	 */
	private List<String> mailAddress;

	public TaskSendMail(List<String> mail, AsyncTaskDelegate<String> delegate) {
		this.mDelegate = delegate;
		this.mResult = "";
		this.mailAddress = mail;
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
			// "true".equals(...) also handles a null reply without throwing and treats it as
			// failure.
			if ("true".equals(httpInterface.sendMail(mailAddress, params[0],
					params[1], params[2]))) {
				result = AsyncTaskResult.createNormalResult(mResult);
			} else {
				// This failure carries 0 as its message value rather than a string resource.
				result = AsyncTaskResult.createErrorResult(0, null);
			}
		} catch (Exception e) {
			// Any exception, not only a JSON one, is reported with the JSON format message.
			result = AsyncTaskResult.createErrorResult(
					R.string.http_error_json_format, null);
		}
		return result;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {

		if (result.isError()) {
			if (result.getErrorMsg() == R.string.http_error_incorrect_username_password) {
				mDelegate.onTokenOutOfDate();
			} else {
				mDelegate.onFailed(this, result.getThrowable(),
						result.getErrorMsg());
			}
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}

}
