package com.evvavio.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.evvavio.vsxsetup.R;

/**
 * Registers itself with SysApplication in onCreate and removes itself in onDestroy. Subclasses
 * must call super for both.
 */
public class StopAppActivity extends FragmentActivity {

    public boolean _isMainActivity = false; // 是否为mainActivity

    private static final String TAG = "ActivityName";

    private SysApplication _app = null;
    /**
     * A single static toast, so a new message replaces the one showing. It holds the application
     * context, so no screen is kept alive by it.
     */
    private static Toast _toast;
    private ProgressDialog _progressDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _app = (SysApplication) this.getApplication();
        _app.addActivity(this);
        Log.d(TAG, "ActivityName: " + getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _app.removeActivity(this);
    }


    protected void setTitle(int view_id, int resource_id) {
        ((TextView) findViewById(view_id)).setText(resource_id);
    }

    protected void ToastMessage(Context ctx, int resource_id) {
        if(_toast == null) {
            _toast = Toast.makeText(ctx.getApplicationContext(), ctx.getResources().getString(resource_id), Toast.LENGTH_SHORT);
            _toast.setGravity(Gravity.CENTER, 0, 0);
        }
        String showMessage = ctx.getResources().getString(resource_id);
        _toast.setText(showMessage);
        _toast.show();
    }
    protected void showProgressDialog(Context context){
        // Each call makes a new dialog and closes the one still showing, so dismissProgressDialog
        // always closes the dialog on screen.
        if (_progressDialog != null) {
            _progressDialog.cancel();
        }
        _progressDialog = new ProgressDialog(context);
        _progressDialog.setMessage(getResources().getString(R.string.waitForLoading));
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(true);
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Clearing the field on back-press cancel makes isShowingProgressDialog return
                // false. A dialog that a newer one has replaced leaves the field alone.
                if (_progressDialog == dialogInterface) {
                    _progressDialog = null;
                }
            }
        });
        _progressDialog.show();
    }
    public void setProgressDialogMessage(int textResId){
        if(_progressDialog != null){
            _progressDialog.setMessage(getString(textResId));
        }
    }
    public boolean isShowingProgressDialog(){
        return _progressDialog != null;
    }
    public void dismissProgressDialog(){
        if(_progressDialog != null){
            _progressDialog.cancel();
            // cancel also fires the cancel listener. Clearing the field here makes the state
            // change immediate.
            _progressDialog = null;
        }
    }
    protected void setCopyrightVersion(int version_id) {
        try {
            ((TextView) findViewById(version_id)).setText(getString(R.string.copy_right,getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
