/*
 * Shared screen behaviour for the app's activities: one tracked progress dialog, an input filter
 * for text fields, an exit dialog that asks for confirmation and a press-twice-to-exit check. The
 * progress dialog lives in a single field, so each show first closes the previous dialog and
 * dismiss clears the field. finishApp keeps the time of the last press between calls. Both exit
 * paths call the application object's exit method.
 */
package com.evvavio;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.common.baselibrary.dialog.IconDialog;
import com.common.baselibrary.dialog.ProgressDialog;
import com.evvavio.common.FastDoubleClickUtil;
import com.evvavio.common.StopAppActivity;
import com.evvavio.common.SysApplication;
import com.evvavio.vsxsetup.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseActivity extends StopAppActivity {

	
	/**
	 * Time in milliseconds of the last press that showed the exit tip. It starts at zero, so with
	 * any real clock reading the first press shows the tip.
	 */
	private long mPressedTime = 0;
	private ProgressDialog _progressDialog;
   	@Override
   	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the shared timer that MainActivity.onClick checks through isFastDoubleClick. Each
		// activity does this when it is created.
		FastDoubleClickUtil.resetTime();
	}
   	
   	@Override
	protected void showProgressDialog(Context context) {
   		// A dialog still showing is closed first, so dismissProgressDialog closes the one on screen.
   		dismissProgressDialog();
   		_progressDialog = new ProgressDialog.Builder(this).createDialog();
		_progressDialog.show();
	}
   	
   	protected void showProgressDialog(Context context, String msg) {
   		dismissProgressDialog();
   		_progressDialog = new ProgressDialog.Builder(this).setMessage(msg).createDialog();
		_progressDialog.show();
	}
	
   	/**
   	 * Resolves the string resource and then takes the message path, so it also replaces any dialog
   	 * already showing.
   	 */
   	protected void showProgressDialog(Context context, int msgId) {
   		showProgressDialog(context, getResources().getString(msgId));
	}
	
	@Override
	public void dismissProgressDialog() {
		// The field is null after a dismiss, so calling this when nothing is showing does nothing.
		if (_progressDialog != null) {
			_progressDialog.cancel();
			_progressDialog = null;
		}
	}
	
	// Rejects {}:'"/\ characters and a single space, and limits the length to maxlen
	public static void setEditTextInhibitInputSpeChat(EditText editText,int maxlen) {
		InputFilter inputFilter = new InputFilter() {
			@Override	
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// The whole inserted chunk is checked at once. One forbidden character anywhere in
				// a typed or pasted run rejects all of it by returning the empty string, and null
				// keeps the input as typed. A lone space is rejected, but a space inside longer
				// pasted text passes.
				Pattern pattern = Pattern.compile("[{}/'\":\\/\\\\]");//{}:'"/\
				Matcher matcher = pattern.matcher(source.toString());
				if (matcher.find() || source.equals(" ")) {
					return "";
				}
				return null;
			}
		};
		// Filters run in array order, so the length cap applies to text that has already passed
		// the character check.
		editText.setFilters(new InputFilter[]{inputFilter,new InputFilter.LengthFilter(maxlen)});
	}

	/**
	 * Asks for confirmation first. No leaves the app running, and only Yes calls the application's
	 * exit.
	 */
	public void exitApp() {
		new IconDialog.Builder(this)
				.setMessage(getString(R.string.exit))
				.setNegativeButton(getString(R.string.btnNo),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//do nothing.
							}
						})
				.setPositiveButton(getString(R.string.btnYes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The cast requires the manifest to name SysApplication as the
								// application class; otherwise it throws ClassCastException.
								SysApplication app = (SysApplication) getApplication();
								app.exit();
							}
						}).createDialog().show();
	}
	
	public void finishApp(){
		// Example: with mPressedTime at 10000, a press at 11500 gives a gap of 1500 and exits. A
		// press at 12500 gives 2500, which shows the tip again and restarts the window from 12500.
		long currentTime=System.currentTimeMillis();
		//如果两次按键时间间隔大于2000毫秒，则不退出
		if(currentTime-mPressedTime>2000){
			ToastUtils.showShort(R.string.exit_app_tip);
			mPressedTime=currentTime;//更新mPressedTime
		}else{//两次按键小于2秒时，退出应用
			SysApplication app = (SysApplication) getApplication();
			app.exit();
		}
	}
}
