/*
 * Connects to a server over its HTTP API and reads its network-interface XML to take the MAC
 * address as the device serial. doInBackground copies the address, port and password into a
 * VigilDvr. login() requests the interfaces URL through HttpRequest and parses the stream, and
 * onPostExecute passes the filled VigilDvr or an error resource to the delegate. Cancellation is
 * checked before and after the request, so a cancelled task returns null.
 */
package com.evvavio.http.task;

import android.os.AsyncTask;

import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.AsyncTaskResult;
import com.evvavio.http.HttpRequest;
import com.evvavio.http.ParseXml;
import com.evvavio.http.bean.VigilDvr;
import com.evvavio.vsxsetup.R;

import java.io.InputStream;
import java.util.Vector;

public class TaskLoginVIGILServer extends AsyncTask <String, Void, AsyncTaskResult<VigilDvr> > {

	private VigilDvr mResult;
	private AsyncTaskDelegate<VigilDvr> mDelegate;

	public TaskLoginVIGILServer(AsyncTaskDelegate<VigilDvr> delegate){
		this.mDelegate = delegate;
		this.mResult = new VigilDvr();
	}
	@Override
	protected void onPreExecute() {

		mDelegate.willStart(this);
	}
	@Override
	protected AsyncTaskResult<VigilDvr> doInBackground(String... params) {
		if(isCancelled())
			return null;
		AsyncTaskResult<VigilDvr> result;
		String  ip = params[0];
		String  port = params[1];
		// Reads indexes 0, 1 and 3, so the caller must pass at least four parameters.
		String  pwd = params[3];
		
		// These setters must run before login(), which builds the URL from the IP and port and
		// hands mResult to HttpRequest.
		mResult.setIP(ip);
		mResult.setPort(port);
		mResult.setPassword(pwd);

		int errMsg = login();
		if(errMsg == 0){
			result = AsyncTaskResult.createNormalResult(mResult);
		}else{
			result = AsyncTaskResult.createErrorResult(errMsg, null);
		}
		
		if(isCancelled()){
			return null;
		}
		
		return result;
	}
    @Override
    protected void onPostExecute(AsyncTaskResult<VigilDvr> result) {
        if (isCancelled()) {
            return;
        }
        if(result.isError()){
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		}else{
			mDelegate.onSuccess(this, result.getContent());
		}
    }

    // Reads the network interfaces of the server to obtain its MAC address as serial.
    private int login(){
    	String  loginUrl = "";
    	int errMsg = 0;
    	// The IP and port are joined with a colon ahead of the path, and no scheme is added here.
    	loginUrl = mResult.getIP()+":"+mResult.getPort()+"/ISAPI/System/Network/interfaces";
		HttpRequest httpRequest = new HttpRequest(mResult);
		
		Vector<Object> result = httpRequest.getInputStream(loginUrl);
		// The first element is a status code; when it is 0, the second is the response stream.
		errMsg = (Integer) result.get(0);
		if(errMsg==0){
			mResult = ParseXml.getMACAddressFromXml((InputStream) result.get(1), mResult);
			// A null or empty serial after parsing means no MAC address was found.
			if(mResult.getSerial()==null||mResult.getSerial().isEmpty()){
				errMsg = R.string.error_get_mac;
			}
		} else if(errMsg<0) {
			errMsg = R.string.error_config_wifi;
		}
		// Runs on every path, releasing the request after any stream has been parsed.
		httpRequest.abortRequest();
		
		return errMsg;
    }

	
}
