/*
 * Shows the properties of the hub that another screen has placed in the static beanHub field, and
 * lets the user unregister that hub. onCreate binds the text views and fills them only when
 * beanHub is set; otherwise the layout's default text stays. The title bar's right button opens a
 * confirmation dialog. Its OK button calls Unregister with the serial number and token held in
 * MainActivity's static fields. On success, the serial number is cleared in MainActivity, in
 * beanHub and in shared preferences, and then the main UI is shown again.
 */
package com.evvavio.hub;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.common.baselibrary.TitleBar;
import com.common.baselibrary.dialog.IconDialog;
import com.evvavio.BaseActivity;
import com.evvavio.MainActivity;
import com.evvavio.common.SysApplication;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.task.TaskUnregister;
import com.evvavio.vsxsetup.R;

public class HubPropertyActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Static so another activity can hand over the hub before starting this one. It keeps its
     * value across launches until it is overwritten.
     */
    public static BeanHub beanHub;
    private TextView Status;
    private TextView fw_version;

    private TextView SerialNumber;
    private TextView macAddress;

    private TextView ip;
    private TextView port;

    private TextView strength;

    private final static String PREFS_NAME = "VSXSetup3xLOGIC";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hub_property);
        initView();
        // Guards initData, which dereferences beanHub for every field it shows.
        if(beanHub != null)
            initData();
    }

    private void initView() {

        Status = findViewById(R.id.status);
        fw_version = findViewById(R.id.fw_version);

        SerialNumber = findViewById(R.id.SerialNumber);
        macAddress = findViewById(R.id.macAddress);

        ip = findViewById(R.id.ip);
        port = findViewById(R.id.port);
        strength = findViewById(R.id.strength);

        initTiteBar();
    }

    private void initTiteBar() {
        // The color resource comes from the scanner module's R class, not from this app's R.
        BarUtils.setStatusBarColor(this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setRightOneBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new IconDialog.Builder(HubPropertyActivity.this).setMessage(getResources().getString(R.string.unregisterMessage))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Reads the serial number and token when OK is tapped, not when
                                // the dialog is built.
                                Unregister(MainActivity.HubSerialNumber, MainActivity.token);

                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).createDialog().show();


            }
        });
    }

    private void initData(){

        Status.setText(beanHub.getStatus());
        fw_version.setText(beanHub.getFwVersion());


        SerialNumber.setText(beanHub.getSerialNumber());
        macAddress.setText(beanHub.getMacAddress());

        ip.setText(beanHub.getIp());
        port.setText(beanHub.getPort());

        strength.setText(beanHub.getStrength());



    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        }
    }


    /**
     * Runs the unregister request on the shared thread pool, passing the serial number and token
     * as its two string parameters in that order. The progress dialog is shown in willStart and
     * dismissed in each outcome callback.
     */
    private void Unregister(String serialNumber , String token ) {
        new TaskUnregister(new AsyncTaskDelegate<String>() {

            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
                showProgressDialog(HubPropertyActivity.this); // 显示等待框
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, String response) {

                // Clears the in-memory credentials, so the login screen's serial number and
                // password fields start empty.
                MainActivity.HubSerialNumber = "";
                MainActivity.Password = "";

                if (beanHub != null) {
                    beanHub.setSerialNumber("");
                }

                // The persisted serial number is overwritten with an empty string, not removed.
                SPUtils.getInstance().put("SERIAL_NUMBER","");
                dismissProgressDialog();
                ((SysApplication)getApplication()).showMainUI();
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, int errorCode) {
                // 失败回调
                dismissProgressDialog();

                // The error code from the task picks the toast message.
                ToastMessage(HubPropertyActivity.this, errorCode);

            }

            @Override
            public void onTokenOutOfDate() {
                // A stale token only hides the progress dialog; no stored value is reset.
                dismissProgressDialog();
                // token失效回调
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{serialNumber, token});
    }

}
