/*
 * Lets a user type or scan a hub serial number and a password, then checks the serial with a
 * background account task before going on. Text watchers on the three fields call inputCallback,
 * which runs checkInput without toasts to enable or disable the submit button. A click on submit
 * runs checkInput with toasts and then CheckAccount. An empty task result leads to login(false),
 * and a non-empty one to a confirm dialog whose OK leads to login(true). Both paths of login start
 * a child activity under REQUEST_ADD, and a RESULT_OK from it is passed back to this activity's
 * caller before this screen finishes.
 */
package com.evvavio.hub;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.common.baselibrary.dialog.ConfirmDialog;
import com.google.zxing.client.android.CaptureActivity;
import com.evvavio.BaseActivity;
import com.evvavio.MainActivity;
import com.evvavio.common.RuntimePermissionUtils;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.Base64;
import com.evvavio.http.task.TaskCheckAccount;
import com.evvavio.vsxsetup.R;

public class CreateAccountActivity extends BaseActivity implements View.OnClickListener, RuntimePermissionUtils.GrantedToDo {

    /**
     * Request code for the barcode scanner; onActivityResult reads its "SCAN_RESULT" extra.
     */
    private static final int REQUEST_CODE = 500;
    /**
     * Request code shared by the LoginActivity and WebHubActivity launches in login.
     */
    private static final int REQUEST_ADD = 501;
    /**
     * Cleared when the scanner is launched, so a second grant before returning cannot start it
     * again; onStart sets it back.
     */
    private boolean isCanScan = true;

    private ProgressBar pbWaiting;
    private EditText serialNumber;
    private EditText password;
    private EditText password_confirm;
    /**
     * Shown when the check task reports the serial as already existing, and hidden again when a
     * new check starts.
     */
    private TextView tv_exist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        BarUtils.setStatusBarColor(this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));

        pbWaiting   = findViewById(R.id.pbWaiting);
        tv_exist = findViewById(R.id.tv_exist);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        // The submit button starts disabled; only inputCallback enables it, once no required field
        // is empty.
        findViewById(R.id.btn_working5).setEnabled(false);
        findViewById(R.id.btn_working5).setOnClickListener(this);

        serialNumber = findViewById(R.id.et_serialNumber);
        password = findViewById(R.id.et_password);
        password_confirm = findViewById(R.id.et_password_confirm);

        // Prefills the serial from the value held in MainActivity, which login(false) also writes.
        serialNumber.setText(MainActivity.HubSerialNumber);

        EditInputListener.OnCallbackListener callback = new EditInputListener.OnCallbackListener() {
            @Override
            public void onCallBack() {
                inputCallback();
            }
        };

        // Every watcher gets the same callback, so an edit in any field re-evaluates the submit
        // button.
        serialNumber.addTextChangedListener(new EditChangedListener(serialNumber, callback, null));
        password.addTextChangedListener(new EditInputListener(callback));
        password_confirm.addTextChangedListener(new EditInputListener(callback));

        // The same limit value, 31, is passed for all three fields.
        setEditTextInhibitInputSpeChat(serialNumber, 31);
        setEditTextInhibitInputSpeChat(password, 31);
        setEditTextInhibitInputSpeChat(password_confirm, 31);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back from the scanner restarts this activity, which allows scanning again.
        isCanScan = true;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_scan:
                RuntimePermissionUtils.getInstance().grantPermission(this, Manifest.permission.CAMERA,
                        RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA, this);
                break;

            case R.id.btn_working5:
                // checkInput returns true when the input is rejected; with isToast true it has
                // already shown the reason.
                if (checkInput(true)) {
                    return;
                }
                String strSerialNumber = serialNumber.getText().toString();
                CheckAccount(strSerialNumber);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_CODE:
                if (resultCode != RESULT_OK) {
                    return;
                }

                if (data == null) return;
                String scanResult = data.getStringExtra("SCAN_RESULT");
                if (scanResult != null) {
                    // A scan result that fails the serial format check leaves the field unchanged
                    // and only shows a message.
                    if (EditChangedListener.isSerialNumber(scanResult)) {
                        serialNumber.setText(scanResult);
                    } else {
                        ToastMessage(this, R.string.error_serialNumber_format);
                    }
                }
                break;
            case REQUEST_ADD:
                // Any other result from the child leaves this screen open for another attempt.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Shows a short toast for a string resource id, centered on the screen.
     */
    public void ToastMessage(int id) {
        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(id),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns true when the form must not be submitted. Emptiness of the serial, the password and,
     * when visible, the confirmation is checked in that order, and the first hit wins. With
     * isToast false the method stops there, so the button state depends only on emptiness. With
     * isToast true it goes on to check the serial format, the password rule and that the visible
     * confirmation equals the password, compared without trimming.
     */
    private boolean checkInput(boolean isToast) {
        if (serialNumber.getText().toString().trim().isEmpty()) {
            if (isToast) {
                ToastMessage(R.string.error_serial);
            }
            return true;
        } else if (password.getText().toString().trim().isEmpty()) {
            if (isToast) {
                ToastMessage(R.string.password_empty);
            }
            return true;
        } else if (password_confirm.getVisibility() == View.VISIBLE && password_confirm.getText().toString().trim().isEmpty()) {
            if (isToast) {
                ToastMessage(this, R.string.error_serialNumber_format);
            }
            return true;
        }
        if (!isToast) {
            return false;
        }
        if (!EditChangedListener.isSerialNumber(serialNumber.getText().toString().trim())) {
            ToastMessage(this, R.string.error_serialNumber_format);
            return true;
        } else if (!EditChangedListener.isValidPassword(password.getText().toString().trim())) {
            ToastMessage(this, R.string.invalid_password);
            return true;
        } else if (password_confirm.getVisibility() == View.VISIBLE && !password_confirm.getText().toString().equals(password.getText().toString())) {
            ToastMessage(R.string.error_confirm_password);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA:
                // Only one permission is requested under this code, so only the first result is
                // read. A denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onGrantedPermission(RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onGrantedPermission(int requestCode) {
        switch (requestCode) {
            case RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA:
                if (isCanScan) {
                    isCanScan = false;
                    Intent intentScan = new Intent();
                    intentScan.putExtra("isQRCode", false);
                    intentScan.putExtra("FROM_ACTIVITY_KEY", "FROM_VSXSETUP_APP_HUB");
                    intentScan.setClass(this, CaptureActivity.class);
                    startActivityForResult(intentScan, REQUEST_CODE);
                }
                break;
        }
    }

    /**
     * Runs TaskCheckAccount on the thread pool with the given serial, and the delegate callbacks
     * update the UI. The parameter shadows the field, which is why the callbacks use
     * CreateAccountActivity.this.serialNumber.
     */
    private void CheckAccount(final String serialNumber) {
        TaskCheckAccount taskCheckAccount = new TaskCheckAccount(new AsyncTaskDelegate<String>() {

            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                showProgressDialog(CreateAccountActivity.this);
                // Clears the marking from a previous check so the result reflects only this
                // serial.
                tv_exist.setVisibility(View.GONE);
                CreateAccountActivity.this.serialNumber.setTextColor(getResources().getColor(R.color.black));
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask, String result) {
                dismissProgressDialog();
                // An empty result means the serial was not found, so the entered credentials are
                // saved and the install page opens.
                if (result.isEmpty()) {
                    login(false);
                } else {
                    // A non-empty result marks the serial in the wrong color and asks whether to
                    // go on with the existing account; Cancel does nothing more.
                    tv_exist.setVisibility(View.VISIBLE);
                    CreateAccountActivity.this.serialNumber.setTextColor(getResources().getColor(R.color.wrong));

                    new ConfirmDialog.Builder(CreateAccountActivity.this)
                            .setMessage(getString(R.string.serialNumberExistMessage))
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    login(true);
                                }
                            })
                            .createDialog().show();
                }
                // Runs right after the dialog is shown, not after it is answered.
                inputCallback();
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, int errorCode) {
                dismissProgressDialog();
                // A failure reveals the confirmation field and relabels the button Submit, so from
                // then on checkInput also requires the confirmation.
                findViewById(R.id.tv_password_confirm).setVisibility(View.VISIBLE);
                password_confirm.setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btn_working5)).setText(R.string.Submit);
                inputCallback();
                // The errorCode is passed on as the message argument.
                ToastMessage(CreateAccountActivity.this, errorCode);
            }

            @Override
            public void onTokenOutOfDate() {
                dismissProgressDialog();
                // Re-enables submit so the user can try again.
                findViewById(R.id.btn_working5).setEnabled(true);
            }
        });

        taskCheckAccount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serialNumber);
    }

    /**
     * Maps checkInput(false) to the button state: any empty required field disables it.
     */
    private void inputCallback() {
        if (checkInput(false)) {
            findViewById(R.id.btn_working5).setEnabled(false);
        } else {
            findViewById(R.id.btn_working5).setEnabled(true);
        }
    }

    /**
     * Base install URL; login appends "&serial_number=" plus the field text, which joins the query
     * string already present.
     */
    public static final String url = "https://api.scoutalarm.com/partners/v1/install?authorization=YOUR_PARTNER_AUTHORIZATION";
    /**
     * With existing false, credentials are stored in MainActivity statics and the serial is saved
     * under "SERIAL_NUMBER". With existing true, LoginActivity opens only if MainActivity's serial
     * equals the stored one; otherwise the web install page opens for the serial in the field. The
     * stored value is read before this call writes it.
     */
    private void login(boolean existing) {
        // Read before the writes below, so with existing true it holds the serial saved by an
        // earlier run.
        String hubSerialNumber = SPUtils.getInstance().getString("SERIAL_NUMBER", "");

        if (!existing) {
            // The token is Base64 of a colon followed by the password, with no user part before
            // the colon; it is kept in memory and stored under "TOKEN".
            MainActivity.token = Base64.encode(":" + password.getText().toString()).trim();
            SPUtils.getInstance().put("TOKEN", MainActivity.token);
            MainActivity.HubSerialNumber = serialNumber.getText().toString();
            MainActivity.Password = password.getText().toString();

            SPUtils.getInstance().put("SERIAL_NUMBER", MainActivity.HubSerialNumber);
        }

        // Example: stored "H1" with MainActivity.HubSerialNumber "H1" opens LoginActivity, while a
        // static value of "H2" opens the web page with the field's serial. With existing false
        // this branch is never taken.
        if (existing && MainActivity.HubSerialNumber.equals(hubSerialNumber)) {
            Bundle bundle = new Bundle();
            bundle.putString("FromActivity", "CreateAccountActivity");
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(this, LoginActivity.class);
            // Both launches use REQUEST_ADD, so a RESULT_OK from either one finishes this screen.
            startActivityForResult(intent, REQUEST_ADD);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("url", url + "&serial_number=" + serialNumber.getText().toString());
            bundle.putString(WebHubActivity.TITLE, getString(R.string.AddAlarmHub));
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(this, WebHubActivity.class);
            startActivityForResult(intent, REQUEST_ADD);
        }
    }
}
