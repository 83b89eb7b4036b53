/*
 * Collects a hub serial number and password, checks them, and sends the device-info request to log
 * in. The login button is enabled only while both fields hold non-blank text, and inputCallback
 * rechecks this on every text change; the full format check with toasts runs only when the button
 * is tapped. The scan button asks for camera permission and then opens the barcode capture screen.
 * Its result fills the serial number field if it passes the format check. A successful request
 * stores the token, serial number and password in MainActivity's static fields, and the serial
 * number in preferences. It then opens either the web install page (when launched from account
 * creation) or the device list, both for result.
 */
package com.evvavio.hub;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.zxing.client.android.CaptureActivity;
import com.evvavio.BaseActivity;
import com.evvavio.MainActivity;
import com.evvavio.common.FastDoubleClickUtil;
import com.evvavio.common.RuntimePermissionUtils;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.Base64;
import com.evvavio.http.task.TaskGetDevicesInfo;
import com.evvavio.vsxsetup.R;

public class LoginActivity extends BaseActivity implements View.OnClickListener, RuntimePermissionUtils.GrantedToDo {

    /**
     * Request code for the scanner screen, handled in onActivityResult.
     */
    private static final int REQUEST_CODE = 500;
    /**
     * Request code for the screen opened after a successful login. Any result for it finishes this
     * activity.
     */
    private static final int REQUEST_LOGIN = 501;
    private EditText serialNumber;
    private EditText password;

    private final static String PREFS_NAME = "VSXSetup3xLOGIC";

    private SharedPreferences prefs;

    private ProgressDialog _progressDialog;

    /**
     * Only the extra value "CreateAccountActivity" changes this default; any other value, or no
     * extra at all, keeps "MainActivity".
     */
    private String fromActivity = "MainActivity";

    /**
     * Cleared when the scanner is launched and set again in onStart, so a second grant callback
     * before this screen is visible again opens nothing.
     */
    private boolean isCanScan = true; // 防止多次打开扫描

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        BarUtils.setStatusBarColor(this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String from = bundle.getString("FromActivity");
            if (from != null) {
                 if(from.equals("CreateAccountActivity")){
                     fromActivity = from;
                }
            }
        }

        initView();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-arms scanning each time the activity becomes visible again, for example after the
        // capture screen closes.
        isCanScan = true;
    }

    private void initView(){
        serialNumber = findViewById(R.id.et_serialNumber);
        password = findViewById(R.id.et_password);
        serialNumber.setText(MainActivity.HubSerialNumber);
        // Both fields get the same input filter with the same argument, 31.
        setEditTextInhibitInputSpeChat(serialNumber, 31);
        setEditTextInhibitInputSpeChat(password, 31);
        // The account-creation flow always starts with an empty password. Otherwise the last
        // password kept in MainActivity is shown.
        if (fromActivity.equals("CreateAccountActivity"))
            password.setText("");
        else
            password.setText(MainActivity.Password);
        // Sets the login button state for the prefilled values before any text listener is
        // attached.
        inputCallback();
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        serialNumber.setText(MainActivity.HubSerialNumber);

        // Listeners are added after the fields are prefilled, so prefilling does not fire them.
        serialNumber.addTextChangedListener(new EditChangedListener(serialNumber));


        EditInputListener.OnCallbackListener loginListener = new EditInputListener.OnCallbackListener() {
            @Override
            public void onCallBack() {
                inputCallback();
            }
        };

        serialNumber.addTextChangedListener(new EditInputListener(loginListener));
        password.addTextChangedListener(new EditInputListener(loginListener));
    }

    @Override
    public void onClick(View v) {
        // Ignores taps that come too soon after the previous one, so a quick double tap cannot
        // send two logins.
        if(FastDoubleClickUtil.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_scan) {
            RuntimePermissionUtils.getInstance().grantPermission(LoginActivity.this, Manifest.permission.CAMERA, RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA, this);
        } else if (id == R.id.btn_login) {
            // checkInput returns true when the input is rejected, so a failed check shows its
            // toast and returns here.
            if (checkInput(true)) {
                return;
            }

            KeyboardUtils.hideSoftInput(this);

            // TOKEN 是 ":" + password 的base64 编码结果
            String token = Base64.encode(":" + password.getText().toString()).trim();
            // The token is saved before the request runs, so it stays stored even if login fails.
            SPUtils.getInstance().put("TOKEN", token);

            Login(serialNumber.getText().toString(), token);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE: // 扫描返回
                // A missing result intent ends the handling without a message.
                if (data == null) {
                    return;
                }
                switch (resultCode) {
                    case RESULT_OK:
                        String scanResult = data.getStringExtra("SCAN_RESULT");
                        if(scanResult != null){
                            // 主要做序列号的格式 检查
                            if(EditChangedListener.isSerialNumber(scanResult))
                                serialNumber.setText(scanResult);
                            else
                                ToastMessage(this, R.string.error_serialNumber_format);

                        }
                        break;
                    case RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
                break;
            case REQUEST_LOGIN:
                // Only the account-creation flow passes RESULT_OK back to its caller. In both
                // flows this activity then finishes.
                if (fromActivity.equals("CreateAccountActivity")){
                    if (resultCode == RESULT_OK)
                        setResult(RESULT_OK);
                }
                finish();
        }
    }

    /**
     * Returns true when the input is rejected. With toast false, it only checks that both trimmed
     * fields are non-empty; for example, a serial number of "  " trims to empty and returns true.
     * With toast true, it also checks the serial number format and the password rule, and each
     * failure shows its own message.
     */
    private boolean checkInput(boolean toast) {

        if (serialNumber.getText().toString().trim().isEmpty()) {
            if (toast) {
                ToastMessage(this, R.string.error_serial);
            }
            return true;
        }

        if (password.getText().toString().trim().isEmpty()) {
            if (toast) {
                ToastMessage(this, R.string.password_empty);
            }
            return true;
        }

        // Format checks run only with toast true, so the button can be enabled for text that a tap
        // later rejects.
        if (toast) {
            // serialNumber format check
            String sn = serialNumber.getText().toString().trim();
            if(!EditChangedListener.isSerialNumber(sn)){
                ToastMessage(this, R.string.error_serialNumber_format);
                return true;
            }
            String pwd = password.getText().toString().trim();
            if(!EditChangedListener.isValidPassword(pwd)){
                ToastMessage(this, R.string.password_invalid);
                return true;
            }

        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA: {
                // Opens the scanner only when the first result is a grant; a denial does nothing
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onGrantedPermission(RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onGrantedPermission(int whichGroup) {
        switch (whichGroup) {
            case RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA:
                // Returns early if a scan was already launched and the screen has not been shown
                // again since.
                if (!isCanScan) {
                    return;
                }

                isCanScan = false;

                // 打开扫描条
                Intent intent = new Intent();
                intent.putExtra("isQRCode",false);
                intent.putExtra("FROM_ACTIVITY_KEY","FROM_VSXSETUP_APP_HUB");
                intent.setClass(this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
        }
    }

    // 调用登录接口
    public void Login(String serialNumber , String token ) {
        // Sends the serial number and token as the task's two string parameters on the thread
        // pool. The result is a BeanDevices that holds the hub and its sensors.
        new TaskGetDevicesInfo(new AsyncTaskDelegate<BeanDevices>() {

            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
                showProgressDialog(LoginActivity.this);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, BeanDevices beanDevices) {

                dismissProgressDialog();
                // Reads the fields again when the response arrives. If either is now empty,
                // nothing is stored or opened and the user stays on this screen.
                if(StringUtils.isEmpty(LoginActivity.this.serialNumber.getText().toString()) || StringUtils.isEmpty(LoginActivity.this.password.getText().toString())){

                }else{
                    // Stores the token passed to Login, which was built from the password when the
                    // button was tapped.
                    MainActivity.token = token;
                    MainActivity.HubSerialNumber = LoginActivity.this.serialNumber.getText().toString();
                    MainActivity.Password = LoginActivity.this.password.getText().toString();

                    SPUtils.getInstance().put("SERIAL_NUMBER", LoginActivity.this.serialNumber.getText().toString());
                    if (fromActivity.equals("CreateAccountActivity")) {

                        Bundle bundle = new Bundle();
                        // The hub serial number is appended without encoding as the last query
                        // parameter.
                        bundle.putString("url","https://api.scoutalarm.com/partners/v1/install?" +
                                "authorization=YOUR_PARTNER_AUTHORIZATION" +
                                "&serial_number=" + MainActivity.HubSerialNumber);
                        bundle.putString(WebHubActivity.TITLE,"Add Alarm Hub");

                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(LoginActivity.this, WebHubActivity.class);
                        startActivityForResult(intent, REQUEST_LOGIN);
                    } else {

                        Intent intent = new Intent();
                        // Hands the sensors and the hub to the next screens through static fields.
                        // These must be set before those activities start.
                        DeviceListActivity._data = beanDevices.getSensors();
                        HubPropertyActivity.beanHub = beanDevices.getHub();

                        intent.setClass(LoginActivity.this, DeviceListActivity.class);
                        startActivityForResult(intent, REQUEST_LOGIN);
                    }
                }
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, int errorCode) {
                // 失败回调
                dismissProgressDialog();
                ToastMessage(LoginActivity.this, errorCode);

            }

            @Override
            public void onTokenOutOfDate() {
                dismissProgressDialog();
                // token失效回调
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{serialNumber, token});
    }

    /**
     * Enables the login button only when checkInput(false) finds both fields non-blank.
     */
    private void inputCallback() {
        if (checkInput(false)) {
            findViewById(R.id.btn_login).setEnabled(false);
        } else {
            findViewById(R.id.btn_login).setEnabled(true);
        }
    }

}
