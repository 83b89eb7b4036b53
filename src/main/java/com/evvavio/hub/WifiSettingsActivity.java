/*
 * Lets the user view and change a hub's Wi-Fi credentials and its Wi-Fi and cellular switches
 * through background server tasks. On creation the current settings are fetched, and the result
 * fills the form and is cached in SPUtils under WIFI_SSID and WIFI_PASSWORD. The cache then serves
 * as the baseline that decides whether Save is enabled, and as the source of credentials resent
 * when the Wi-Fi switch is flipped. Each request shows a progress dialog and dismisses it on
 * success, failure or token expiry. When a save fails, the switch concerned is set back to its
 * previous position.
 */
package com.evvavio.hub;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.evvavio.BaseActivity;
import com.evvavio.MainActivity;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.task.TaskSaveCellularSetting;
import com.evvavio.http.task.TaskSaveWifiSetting;
import com.evvavio.http.task.TaskgetWifiInfo;
import com.evvavio.vsxsetup.R;


public class WifiSettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Button mBtnSave;
    private Switch mSwCellular;
    private Switch mCbWifiSw;
    private LinearLayout mWifiLl;
    private EditText mSsidEt;
    private EditText mPasswordEt;
    private ImageButton mIbVisiblePwd;

    /**
     * Starts false, so the password begins masked; each tap on the eye button flips it.
     */
    private boolean mIsVisiblePwd;

    private static final String TAG = "WifiSettingsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView looks up the views, and the views must exist
        // before the fetch callbacks write to them.
        setContentView(R.layout.activity_wifi_settings);
        initView();
        BarUtils.setStatusBarColor(this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
        // The hub serial number comes from MainActivity, and the authorization token is read from
        // SPUtils under TOKEN.
        getWifiInfo(MainActivity.HubSerialNumber, SPUtils.getInstance().getString("TOKEN"));
    }

    private void initView() {
        mWifiLl = findViewById(R.id.wifi_ll_apha);
        mSsidEt = findViewById(R.id.et_ssid);
        mPasswordEt = findViewById(R.id.et_password);
        setEditTextInhibitInputSpeChat(mPasswordEt, 31);
        setEditTextInhibitInputSpeChat(mSsidEt, 64);
        mBtnSave = findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);
        mSwCellular = findViewById(R.id.cb_cellular_sw);
        mSwCellular.setOnCheckedChangeListener(this);
        mIbVisiblePwd = findViewById(R.id.id_ib_visible_pwd);
        mIbVisiblePwd.setOnClickListener(this);
        EditInputListener.OnCallbackListener listener = new EditInputListener.OnCallbackListener() {
            @Override
            public void onCallBack() {
                WifiSettingsActivity.this.inputCallback();
            }
        };


        // Both fields share one callback, so an edit in either re-runs inputCallback and
        // re-evaluates the Save button against the cached credentials.
        mSsidEt.addTextChangedListener(new EditInputListener(listener));

        mPasswordEt.addTextChangedListener(new EditInputListener(listener));
        mCbWifiSw = findViewById(R.id.cb_wifi_sw);
        mCbWifiSw.setOnCheckedChangeListener(this);
        // The Wi-Fi controls stay disabled and dimmed until getWifiInfo reports stored credentials
        // or the user turns Wi-Fi on.
        setComponentEnable(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_save) {
            if (checkInput(true)) {
                return;
            }
            // The save button always sends enableWifi 1 and isFromBtn 1, so a failed save leaves
            // the form enabled rather than reverting the switch.
            saveWifiSetting(MainActivity.HubSerialNumber, SPUtils.getInstance().getString("TOKEN"), mSsidEt.getText().toString().trim(), mPasswordEt.getText().toString().trim(), 1, 1);
        } else if (id == R.id.id_ib_visible_pwd) {
            mIsVisiblePwd = !mIsVisiblePwd;
            if (!mIsVisiblePwd) {
                mPasswordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mIbVisiblePwd.setImageResource(R.drawable.eye_close);
            } else {
                mPasswordEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mIbVisiblePwd.setImageResource(R.drawable.eye_open);
            }
            // Moves the cursor to the end of the text after the input type changes.
            mPasswordEt.setSelection(mPasswordEt.getText().length());
        }
    }

    /**
     * Returns true when the form should not be saved. This happens when either field is empty
     * after trimming, or when both fields equal the cached values. With toast false, used while
     * typing, it stops before the format checks, so live edits only test emptiness and change.
     * With toast true, it also checks both formats through EditChangedListener and shows a message
     * for the first problem found.
     */
    private boolean checkInput(boolean toast) {
        String password = SPUtils.getInstance().getString("WIFI_PASSWORD");
        String ssid = SPUtils.getInstance().getString("WIFI_SSID");
        if (mSsidEt.getText().toString().trim().isEmpty()) {
            if (toast) {
                ToastMessage(this, R.string.username_empty);
            }
            return true;

        }

        if (mPasswordEt.getText().toString().trim().isEmpty()) {
            if (toast) {
                ToastMessage(this, R.string.password_empty);
            }
            return true;
        }

        // This case shows no toast, so pressing Save on unchanged credentials does nothing
        // visible.
        if (mPasswordEt.getText().toString().trim().equals(password) && mSsidEt.getText().toString().trim().equals(ssid)) {
            return true;
        }

        if (!toast) {
            return false;
        }

        if (!EditChangedListener.isValidUsername(mSsidEt.getText().toString().trim())) {
            ToastMessage(this, R.string.ssid_invalid);
            return true;
        }

        if (!EditChangedListener.isValidPassword(mPasswordEt.getText().toString().trim())) {
            ToastMessage(this, R.string.password_invalid);
            return true;
        }
        return false;
    }

    /**
     * enableCellular is 1 for on and 0 for off. Any reply whose Success field is not exactly "1"
     * counts as a failure.
     */
    public void saveCellularSetting(String hubSerialNumber, String authorization, int enableCellular) {
        TaskSaveCellularSetting task = new TaskSaveCellularSetting(new AsyncTaskDelegate<String>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
                WifiSettingsActivity.this.showProgressDialog(WifiSettingsActivity.this);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, String response) {
                Log.i(TAG, "onSuccess: saveCellularSetting");
                WifiSettingsActivity.this.dismissProgressDialog();
                String successFlag = JsonUtils.getString(response, "Success");

                if (StringUtils.isEmpty(successFlag) || !successFlag.equals("1")) {
                    // Undoes the user's toggle. For example, turning cellular on sends 1, and on
                    // failure 1 != 1 is false, so the switch goes back to off. This programmatic
                    // change is not pressed, so onCheckedChanged sends no new request.
                    setCellularSwitch(enableCellular != 1);
                    ToastUtils.showShort(R.string.configuration_failed);
                } else {
                    ToastUtils.showShort(R.string.configuration_success);
                }
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, int code) {
                setCellularSwitch(enableCellular != 1);
                ToastUtils.showShort(R.string.configuration_failed);
                WifiSettingsActivity.this.dismissProgressDialog();
            }

            @Override
            public void onTokenOutOfDate() {
                WifiSettingsActivity.this.dismissProgressDialog();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hubSerialNumber, authorization, String.valueOf(enableCellular));

    }

    /**
     * isFromBtn is 1 when the call comes from the Save button and 0 when it comes from the Wi-Fi
     * switch. It only affects how the form is restored after a failure.
     */
    public void saveWifiSetting(String hubSerialNumber, String authorization, String ssid, String psw, int enableWifi, int isFromBtn) {

        //密码少于8位，则不保存

        if (!StringUtils.isEmpty(psw) && psw.length() >= 8) {
            // The password length is checked here, before any request is built, so a password
            // shorter than 8 characters never reaches the server.
            TaskSaveWifiSetting task = new TaskSaveWifiSetting(new AsyncTaskDelegate<String>() {
                @Override
                public void willStart(AsyncTask<?, ?, ?> task) {
                    WifiSettingsActivity.this.showProgressDialog(WifiSettingsActivity.this);
                }

                @Override
                public void onSuccess(AsyncTask<?, ?, ?> task, String response) {
                    WifiSettingsActivity.this.dismissProgressDialog();
                    String successFlag = JsonUtils.getString(response, "Success");
                    if (StringUtils.isEmpty(successFlag) || !successFlag.equals("1")) {
                        // Restores the form after a failure. From the button (isFromBtn 1) the
                        // result is true, so the form stays enabled. When the switch turned Wi-Fi
                        // on (1, 0) the result is false, so the switch goes back off. When the
                        // switch turned it off (0, 0) the result is true, so it comes back on.
                        setComponentEnable(isFromBtn == 1 || enableWifi != 1);
                        ToastUtils.showShort(R.string.configuration_failed);
                    } else {
                        ToastUtils.showShort(R.string.configuration_success);
                        setSaveBtnEnable(false);
                        // Caches the current field text rather than the ssid and psw arguments. In
                        // the switch path, the fields were filled with those same cached values
                        // just before the call.
                        SPUtils.getInstance().put("WIFI_SSID", mSsidEt.getText().toString().trim());
                        SPUtils.getInstance().put("WIFI_PASSWORD", mPasswordEt.getText().toString().trim());
                    }
                }

                @Override
                public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, int code) {

                    setComponentEnable(isFromBtn == 1 || enableWifi != 1);
                    ToastUtils.showShort(R.string.configuration_failed);
                    WifiSettingsActivity.this.dismissProgressDialog();
                }

                @Override
                public void onTokenOutOfDate() {
                    WifiSettingsActivity.this.dismissProgressDialog();
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hubSerialNumber, authorization, ssid, psw, String.valueOf(enableWifi));
        } else {
            // The rest of the form keeps its current state; only a toast is shown.
            ToastUtils.showShort(getString(R.string.password_less_than_8));

        }


    }


    public void getWifiInfo(String hubSerialNumber, String authorization) {
        Log.d(TAG, "getWifiInfo: ");
        TaskgetWifiInfo task = new TaskgetWifiInfo(new AsyncTaskDelegate<WifiSettingBean>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
                WifiSettingsActivity.this.showProgressDialog(WifiSettingsActivity.this);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, WifiSettingBean wifiSetting) {
                // If the bean is empty, only the dialog is dismissed and the form keeps its
                // initial disabled state.
                if (ObjectUtils.isEmpty(wifiSetting)) {
                    WifiSettingsActivity.this.dismissProgressDialog();
                    return;
                }
                // The bean carries the Wi-Fi password, so it is not logged
                Log.d(TAG, "onSuccess: getWifiInfo");
                // A missing value or the literal text "null" in either field counts as having no
                // credentials. In that case only the cellular switch is applied, the Wi-Fi
                // controls are disabled, and the cache is cleared. Clearing the cache means a
                // later Wi-Fi toggle sends nothing.
                if (ObjectUtils.isEmpty(wifiSetting.getWifiSsid()) || wifiSetting.getWifiSsid().equals("null") || ObjectUtils.isEmpty(wifiSetting.getWifiPassword()) || wifiSetting.getWifiPassword().equals("null")) {
                    mSwCellular.setChecked(wifiSetting.getEnableCellular() == 1 ? true : false);
                    setComponentEnable(false);
                    SPUtils.getInstance().put("WIFI_SSID", "");
                    SPUtils.getInstance().put("WIFI_PASSWORD", "");

                } else {
                    setWifiInfo(wifiSetting);
                }
                WifiSettingsActivity.this.dismissProgressDialog();
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, int code) {
                WifiSettingsActivity.this.dismissProgressDialog();
            }

            @Override
            public void onTokenOutOfDate() {
                WifiSettingsActivity.this.dismissProgressDialog();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hubSerialNumber, authorization);
    }

    /**
     * Enables Save only when checkInput, run without toasts, accepts the fields.
     */
    private void inputCallback() {
        if (checkInput(false)) {
            setSaveBtnEnable(false);
        } else {
            setSaveBtnEnable(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This first part runs for both user and programmatic changes, so the Wi-Fi controls
        // follow the switch even when code calls setChecked.
        if (buttonView == mCbWifiSw) {
            setComponentEnable(isChecked);
        } else if (buttonView == mSwCellular) {
            mSwCellular.setChecked(isChecked);
        }

        //判断按钮触发人是否为用户
        if (!buttonView.isPressed()) {
            return;
        }

        if (buttonView == mCbWifiSw) {
            setComponentEnable(isChecked);
            // Turning Wi-Fi on or off resends the cached credentials with the new enable flag. If
            // nothing is cached, the change stays local to the form.
            String pwd = SPUtils.getInstance().getString("WIFI_PASSWORD");
            String ssid = SPUtils.getInstance().getString("WIFI_SSID");
            if (StringUtils.isEmpty(pwd) || StringUtils.isEmpty(ssid)) {
                return;
            }
            mSsidEt.setText(ssid);
            mPasswordEt.setText(pwd);
            // enableWifi is 1 or 0 to match the switch. isFromBtn is 0, so a failure moves the
            // switch back.
            saveWifiSetting(MainActivity.HubSerialNumber, SPUtils.getInstance().getString("TOKEN"), ssid, pwd, isChecked ? 1 : 0, 0);
        } else if (buttonView == mSwCellular) {
            saveCellularSetting(MainActivity.HubSerialNumber, SPUtils.getInstance().getString("TOKEN"), isChecked ? 1 : 0);
        }
    }


    //SaveButton controller
    private void setSaveBtnEnable(boolean enable) {
        if (enable) {
            mBtnSave.setEnabled(true);
        } else {
            mBtnSave.setEnabled(false);
        }
    }

    //ALL components controller
    private void setComponentEnable(boolean enable) {
        // setChecked only notifies the listener when the state changes. The nested call from
        // onCheckedChanged therefore sees the same state and does not recurse further.
        if (enable) {
            mCbWifiSw.setChecked(true);
            mSsidEt.setEnabled(true);
            mPasswordEt.setEnabled(true);
            mIbVisiblePwd.setEnabled(true);
            // Rather than turning Save on unconditionally, the button is re-evaluated against the
            // fields, so an unchanged or empty form stays unsavable.
            inputCallback();
            if (mWifiLl != null) {
                mWifiLl.setAlpha(1.0f);
            }
        } else {
            mCbWifiSw.setChecked(false);
            mSsidEt.setEnabled(false);
            mPasswordEt.setEnabled(false);
            // Disabling the form always disables Save. Enabling the form leaves Save to
            // inputCallback.
            mBtnSave.setEnabled(false);
            mIbVisiblePwd.setEnabled(false);
            if (mWifiLl != null) {
                mWifiLl.setAlpha(0.5f);
            }
        }
    }

    //工具方法
    private void setWifiInfo(WifiSettingBean wifiSetting) {
        if (ObjectUtils.isEmpty(wifiSetting)) {
            return;
        }
        // setText and setChecked can fire the text watchers and onCheckedChanged while the cache
        // still holds the old values. Save is therefore disabled explicitly afterwards, once the
        // form matches the server.
        mSsidEt.setText(wifiSetting.getWifiSsid());
        mPasswordEt.setText(wifiSetting.getWifiPassword());
        mCbWifiSw.setChecked(wifiSetting.getEnableWifi() == 1 ? true : false);
        mSwCellular.setChecked(wifiSetting.getEnableCellular() == 1 ? true : false);
        setSaveBtnEnable(false);
        // The cache is written last, so checkInput now treats these server values as unchanged.
        SPUtils.getInstance().put("WIFI_SSID", wifiSetting.getWifiSsid());
        SPUtils.getInstance().put("WIFI_PASSWORD", wifiSetting.getWifiPassword());
    }

    /**
     * Used only to revert the cellular switch after a failed save. Being programmatic, it is
     * filtered out by the isPressed check in onCheckedChanged.
     */
    private void setCellularSwitch(boolean enable) {
        mSwCellular.setChecked(enable);
    }
}
