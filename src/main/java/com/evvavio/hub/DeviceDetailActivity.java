/*
 * Shows one sensor of a hub and lets the user change its name prefix, change its free-text name,
 * or delete it. onCreate seeds a Device from intent extras, builds the views with initView, then
 * asks the server for fresh details with GetSensorInfo; when that succeeds, sensor is replaced and
 * initView runs again. The prefix is picked from a popup list of free codes (a two-letter type
 * code plus a number), and the name is set in an edit dialog. Either change sets dataIsChange, so
 * back press offers to save through Rename. Rename and deleteSensor run as background tasks that
 * report through delegate callbacks and finish with RESULT_OK on success.
 */
package com.evvavio.hub;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.common.baselibrary.TitleBar;
import com.common.baselibrary.dialog.ConfirmDialog;
import com.common.baselibrary.dialog.EditDialog;
import com.common.baselibrary.dialog.EditInterface;
import com.common.baselibrary.dialog.IconDialog;
import com.evvavio.BaseActivity;
import com.evvavio.MainActivity;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.task.TaskDeleteSensor;
import com.evvavio.http.task.TaskGetSensorInfo;
import com.evvavio.http.task.TaskRenameSensor;
import com.evvavio.vsxsetup.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SensorActivity";
    /**
     * The sensor being shown; it starts from intent extras and is replaced by the server copy once
     * GetSensorInfo succeeds.
     */
    private Device sensor;
    private TextView name_sensor, version, type, name_value, sensor_value, statusTv;
    private ImageView iv_image;
    /**
     * Free-text part of the name, without the prefix and hyphen, shown in name_value.
     */
    private String sensorName;
    private String beforeText = "";
    private Spinner spinner1;
    private ImageButton edit_sensor_name, select_sensor;
    private TextWatcher textWatcher;
    private String spinnerName;

    private PopupWindow mPrefixPop;
    private SensorTypeAdapter mAdapter;
    /**
     * Backing list for the prefix popup; SensorTypeAdapter is given this same list object, and
     * initView clears and refills it on each pass.
     */
    private List<String> sensorList = new ArrayList<>();
    /**
     * Position in sensorList of the code the sensor's current name starts with, or -1 when none
     * does.
     */
    private int prefixIndex;
    private View popView, rootView;
    private EditDialog editDialog = null;
    private IconDialog confirmDialog = null;
    /**
     * Set when the prefix or name is edited, and also when a rename or delete starts; while true,
     * back press shows the save prompt instead of leaving.
     */
    private boolean dataIsChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sensor = new Device();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensor);

        // getStringExtra returns null for a missing extra, so any field here may start as null.
        sensor.setId(this.getIntent().getStringExtra("SensorId"));
        sensor.setFwVersion(this.getIntent().getStringExtra("FwVersion"));
        sensor.setStatus(this.getIntent().getStringExtra("status"));
        sensor.setTrigger(this.getIntent().getStringExtra("Trigger"));
        sensor.setName(this.getIntent().getStringExtra("name"));
        sensor.setType(this.getIntent().getStringExtra("type"));


        initTiteBar();
        initView();
        // Runs after the first initView, so the screen shows the intent data until the server
        // answer arrives and rebuilds it.
        GetSensorInfo(MainActivity.HubSerialNumber, sensor.getId(), MainActivity.token);

    }


    private void initView() {

        spinner1 = findViewById(R.id.spinner1);
        name_sensor = findViewById(R.id.name_sensor);
        iv_image = findViewById(R.id.iv_image);
        // Keeps the trimmed text after the first hyphen, so "MO03 - Hallway" gives "Hallway"; with
        // no hyphen, indexOf gives -1, the start becomes 0 and the whole name is kept.
        sensorName = sensor.getName().substring(sensor.getName().indexOf("-")+1).trim();

        statusTv = findViewById(R.id.status);
        version = findViewById(R.id.fw_version);

        type = findViewById(R.id.SerialNumber);

        select_sensor = findViewById(R.id.select_sensor);
        edit_sensor_name = findViewById(R.id.edit_sensor_name);
        select_sensor.setOnClickListener(this);
        edit_sensor_name.setOnClickListener(this);
        sensor_value = findViewById(R.id.sensor_value);
        name_value = findViewById(R.id.name_value);
        name_value.setText(sensorName);
        rootView = findViewById(R.id.root_view);
        rootView.setOnClickListener(this);

        String triggerSuffix = "";
        // The trigger is appended only when it is present, non-blank and not the literal text
        // "null"; status "A" with trigger "B" shows as "A (B)".
        if (sensor.getTrigger()!= null && !sensor.getTrigger().equals("null") && !sensor.getTrigger().trim().isEmpty()) {
            triggerSuffix = " ("+sensor.getTrigger()+")";
        }
        // A status equal to the literal text "null" shows as blank, and the trigger is dropped
        // with it.
        statusTv.setText(sensor.getStatus().equals("null") ? "" : sensor.getStatus()+ triggerSuffix);

        if (sensor.getFwVersion() != null && !sensor.getFwVersion().isEmpty() && !sensor.getFwVersion().equals("null") ) {
            version.setText(sensor.getFwVersion());
        }
        else {
            version.setText("");
        }
        // Two-letter code that heads every name prefix of this type; it stays empty for an unknown
        // type, so the candidates become just "01" to "20".
        String sensorType = "";
        // Each known type sets the type label, the picture, the rename title and the two-letter
        // code together.
        switch (sensor.getType()) {
            case "panic_button":
                type.setText(getString(R.string.panic_button));
                iv_image.setImageResource(R.drawable.detail_panic_sensor);
                sensorType = "PB";
                name_sensor.setText(R.string.rename_panic_button);
                break;
            case "repeater":
                type.setText(getString(R.string.repeater));
                iv_image.setImageResource(R.drawable.detail_siren);
                sensorType = "RE";
                name_sensor.setText(R.string.rename_Repeater);
                break;
            case "access_sensor":
                type.setText(getString(R.string.AccessSensor));
                iv_image.setImageResource(R.drawable.detail_access_sensor);
                sensorType = "DC";
                name_sensor.setText(R.string.rename_access);
                break;
            case "motion_sensor":
                type.setText(getString(R.string.motion_sensor));
                iv_image.setImageResource(R.drawable.detail_motion_sensor);
                sensorType = "MO";
                name_sensor.setText(R.string.rename_motion);
                break;
            case "glass_break":
                type.setText(getString(R.string.glass_break));
                iv_image.setImageResource(R.drawable.detail_unknown);
                sensorType = "GB";
                name_sensor.setText(R.string.rename_glass);
                break;
            case "water_sensor":
                type.setText(getString(R.string.water_sensor));
                iv_image.setImageResource(R.drawable.detail_water_sensor);
                sensorType = "WS";
                name_sensor.setText(R.string.rename_water);
                break;
            case "smoke_alarm":
                type.setText(getString(R.string.smoke_alarm));
                iv_image.setImageResource(R.drawable.detail_unknown);
                sensorType = "SC";
                name_sensor.setText(R.string.rename_smoke);
                break;
            case "universal_transmitter":
                type.setText(getString(R.string.universal_transmitter));
                iv_image.setImageResource(R.drawable.detail_uni_tran);
                sensorType = "US";
                name_sensor.setText(R.string.rename_universal_transmitter);
                break;
            case "temperature":
                type.setText(getString(R.string.temperature));
                iv_image.setImageResource(R.drawable.detail_temperature);
                sensorType = "TS";
                name_sensor.setText(R.string.rename_temperature);
                break;
            // Unknown type: only the label is cleared; the picture and rename title keep whatever
            // the layout or an earlier pass set.
            default:
                type.setText("");
                break;
        }
        // Candidate name prefixes, e.g. MO01..MO20
        Vector<String> candidates = new Vector<>();
        // Builds 20 codes with "%02d" zero padding: for motion sensors, i=0 gives MO01 and i=19
        // gives MO20.
        for (int i = 0; i < 20; i++) {
            candidates.add( sensorType + String.format("%02d",i+1));
        }
        Log.d(TAG, "initView: candidates = " + candidates.toString());

        // Drop prefixes already taken by other sensors of the same type
        for (int i = 0; i < DeviceListActivity._data.size(); i++) {
            // Only other sensors of the same type count; a device whose full name equals this
            // sensor's is skipped, so this sensor's own prefix stays on offer.
            if (DeviceListActivity._data.get(i).getType().equals(sensor.getType())
                && !DeviceListActivity._data.get(i).getName().equals(sensor.getName())) {
                for (int j = 0; j < candidates.size(); j++) {
                    // Each matching device removes at most one candidate, the first its name
                    // starts with, and the break stops the scan right after removal so shifted
                    // indexes are not read; "MO02 - Kitchen" removes MO02 and leaves MO01, MO03
                    // and so on.
                    if (DeviceListActivity._data.get(i).getName().startsWith(candidates.get(j))) {
                        candidates.remove(j);
                        break;
                    }
                }
            }
        }

        prefixIndex = -1;
        // Cleared first because initView runs a second time after GetSensorInfo; without this, the
        // list would hold each code twice.
        sensorList.clear();
        for (int i = 0; i < candidates.size(); i++) {
            sensorList.add(candidates.get(i));
            Log.d(TAG, "initView: sensor.getName() = " + sensor.getName());

            // Fixed two-digit prefixes mean at most one candidate can match. If none matches,
            // prefixIndex stays -1 and the prefix field is left as it was.
            if (sensor.getName().startsWith(candidates.get(i))) {
                prefixIndex = i;
            }
        }

        if (prefixIndex != -1) {
            // Shows the matched code in the prefix field; this is also the value Rename later
            // sends.
            sensor_value.setText(sensorList.get(prefixIndex));
        }

        // Each initView pass builds a new popup and adapter bound to the refreshed sensorList.
        initPopWindow();

    }

    private void initList(RecyclerView rv) {
        // Sets up the popup's list over sensorList, with prefixIndex highlighted at first.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mAdapter = new SensorTypeAdapter(this, sensorList);
        mAdapter.setSelectedSesor(prefixIndex);
        rv.setAdapter(mAdapter);
        mAdapter.setOnItemListener(new SensorTypeAdapter.OnitemClick() {
            @Override
            public void onItemClick(int pos) {
                // Picking a non-empty code puts it in the prefix field, marks the data changed and
                // closes the popup; the server only learns of it through Rename.
                String sel = sensorList.get(pos);
                if (!StringUtils.isEmpty(sel)) {
                    dataIsChange = true;
                    sensor_value.setText(sel);
                    mPrefixPop.dismiss();
                }

            }
        });
    }

    private void initTiteBar() {
        // Colours the status bar and makes the title bar's right button start the delete
        // confirmation, closing any open prefix popup first.
        BarUtils.setStatusBarColor(this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
        TitleBar titleBar = findViewById(R.id.title_bar);

        titleBar.setRightOneBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmMessage();
                if (mPrefixPop != null && mPrefixPop.isShowing()) {
                    mPrefixPop.dismiss();
                }
            }
        });
    }
    private void initPopWindow() {
        // The popup is 120 by 188 dp and ignores outside touches; it is closed instead by a pick,
        // a second tap on select_sensor, a tap on root_view, the title bar button or onDestroy.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popView = layoutInflater.inflate(R.layout.pop_listview, null);
        RecyclerView rv = popView.findViewById(R.id.rv);
        initList(rv);
        mPrefixPop = new PopupWindow(popView, ConvertUtils.dp2px(120), ConvertUtils.dp2px(188));
        mPrefixPop.setOutsideTouchable(false);
        mPrefixPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the drop-down arrow that openPop swaps for an up arrow while the list
                // is open.
                select_sensor.setImageResource(R.drawable.xiala_edit);
            }
        });

    }

    private void openPop() {
        if (mPrefixPop.isShowing()) {
            mPrefixPop.dismiss();
        } else {
            select_sensor.setImageResource(R.drawable.arror_up);
            // Shown under select_sensor, moved 90 dp left and 30 raw pixels down.
            mPrefixPop.showAsDropDown(select_sensor, - ConvertUtils.dp2px(90), 30);
            // The highlight is recomputed from the prefix field rather than from prefixIndex,
            // because a pick may have changed the field since the adapter was built; it stays -1
            // when no code matches.
            int selected = -1;
            for (int i = 0; i < sensorList.size(); i++) {
                if (sensor_value.getText().toString().startsWith(sensorList.get(i))) {
                    selected = i;
                    break;
                }
            }
            mAdapter.setSelectedSesor(selected );
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.select_sensor) {
            openPop();
        } else if (id == R.id.edit_sensor_name) {
            // The dialog is prefilled with the current name and limited to 57 characters; cancel
            // closes it with no change.
            editDialog = new EditDialog.Builder(this)
                    .setEditValue(name_value.getText().toString().trim())
                    .setAutoFouce()
                    .setEditValueMaxLength(57)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inf, int which) {
                        }
                    })
                    .setPositiveButton(getString(R.string.save), new EditInterface() {
                        @Override
                        public void inputMessage(String msg) {
                            // An entry equal to the current trimmed name does not set
                            // dataIsChange, so back press can still leave without a prompt.
                            if (!name_value.getText().toString().trim().equals(msg)) {
                                name_value.setText(msg);
                                dataIsChange = true;
                            }
                            editDialog.dismiss();

                        }
                    })
                    .createDialog();
            editDialog.show();
        } else if (id == R.id.root_view) {
            // A tap on the page background closes the prefix popup.
            mPrefixPop.dismiss();
        }
    }

    private void showConfirmMessage() {
        confirmDialog = new IconDialog.Builder(this)
                .setMessage(getString(R.string.deleteMessage))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The delete request is sent only on OK; cancel leaves everything as it
                        // is.
                        deleteSensor(MainActivity.HubSerialNumber, sensor.getId(), MainActivity.token);
                    }
                })
                .createDialog();
        confirmDialog.show();
    }

    /**
     * 修改名字
     */
    public void Rename(String serialNumber, String sensorId, String token) {
        // Marked changed before the request is sent, so after a failed rename, back press still
        // offers to save.
        dataIsChange = true;
        // Joins prefix and name with " - ", so "MO03" and "Hallway" give "MO03 - Hallway", the
        // form initView splits at the first hyphen.
        String fullName = sensor_value.getText().toString() + " - " + name_value.getText();
        Log.d(TAG, "Rename: name = " + fullName);
        TaskRenameSensor task = new TaskRenameSensor(new AsyncTaskDelegate<String>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                DeviceDetailActivity.this.showProgressDialog(DeviceDetailActivity.this);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask, String value) {
                DeviceDetailActivity.this.dismissProgressDialog();
                // Reports success to the calling activity before closing this screen.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable throwable, int errorCode) {
                DeviceDetailActivity.this.dismissProgressDialog();

                // The error code is shown as a toast and the screen stays open, so the user can
                // retry.
                DeviceDetailActivity.this.ToastMessage(DeviceDetailActivity.this, errorCode);
            }

            @Override
            public void onTokenOutOfDate() {
                // An expired token only closes the progress dialog here; nothing else is reset.
                DeviceDetailActivity.this.dismissProgressDialog();
            }
        });

        // Task parameters are passed in order: hub serial, sensor id, token, full name.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serialNumber, sensorId, token, fullName);
    }


    public void GetSensorInfo(String serialNumber, String sensorId, String token) {
        // Loads the sensor's current details from the server for this hub and sensor id.
        TaskGetSensorInfo task = new TaskGetSensorInfo(new AsyncTaskDelegate<Device>() {

            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                DeviceDetailActivity.this.showProgressDialog(DeviceDetailActivity.this);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask, Device value) {
                DeviceDetailActivity.this.dismissProgressDialog();

                // The server copy replaces the intent-built one, and initView rebuilds labels,
                // candidates and popup from it.
                sensor = value;
                DeviceDetailActivity.this.initView();
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable throwable, int errorCode) {
                DeviceDetailActivity.this.dismissProgressDialog();

                DeviceDetailActivity.this.ToastMessage(DeviceDetailActivity.this, errorCode);
            }

            @Override
            public void onTokenOutOfDate() {
                DeviceDetailActivity.this.dismissProgressDialog();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serialNumber, sensorId, token);
    }

    /**
     * 删除子设备
     */
    private void deleteSensor(String serialNumber, String sensorId, String token) {
        // As in Rename, set before the request, so a failed delete still leaves back press
        // prompting to save.
        dataIsChange = true;
        TaskDeleteSensor task = new TaskDeleteSensor(new AsyncTaskDelegate<String>() {

            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                // Uses a delete-specific progress message instead of the default one.
                DeviceDetailActivity.this.showProgressDialog(DeviceDetailActivity.this, R.string.sensor_delete_wait_progress);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask, String value) {
                DeviceDetailActivity.this.dismissProgressDialog();
                setResult(RESULT_OK);
                // Success returns RESULT_OK to the caller, as a rename does.
                DeviceDetailActivity.this.finish();
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable throwable, int errorCode) {
                DeviceDetailActivity.this.dismissProgressDialog();

                DeviceDetailActivity.this.ToastMessage(DeviceDetailActivity.this, errorCode);
            }

            @Override
            public void onTokenOutOfDate() {
                DeviceDetailActivity.this.dismissProgressDialog();
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serialNumber, sensorId, token);
    }

    private void saveTip() {
        // Both the prefix and the name must be non-empty; otherwise a toast is shown and the
        // screen stays, with no prompt.
        if (StringUtils.isEmpty(sensor_value.getText().toString()) || StringUtils.isEmpty(name_value.getText())) {
            ToastUtils.showShort(R.string.sensor_empty);
            return;
        }
        ConfirmDialog dialog =
                new ConfirmDialog.Builder(this)
                        .setMessage(this.getString(R.string.saveDeviceName))
                        .setNegativeButton(
                                this.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancel leaves without saving and without setting a
                                        // result.
                                        DeviceDetailActivity.this.finish();
                                    }
                                })
                        .setPositiveButton(
                                this.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // OK sends the rename; the screen finishes only when the
                                        // request succeeds.
                                        Rename(MainActivity.HubSerialNumber, sensor.getId(), MainActivity.token);
                                    }
                                })
                        .createDialog();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // With no pending change, back press behaves normally.
        if (dataIsChange == true) {
            saveTip();
        } else {
            super.onBackPressed();
        }
    }

    private boolean nameMatch(String mess) throws PatternSyntaxException {
        // The character class holds / ' % & and the double quote; the escaped quote inside the
        // class is just a quote, so a backslash is not in the class.
        String REGEX = "[/\\'%&\"]";
        Pattern pattern = Pattern.compile(REGEX);
        Matcher m = pattern.matcher(mess);
        // matches() must cover the whole input, so only a single character from the class counts
        // as a match; "a/b" does not match.
        boolean isMatch = !m.matches();
        // Returns false only for a one-character string from the class or a lone backslash; any
        // other input, including an empty string, gives true.
        return isMatch && !mess.equals("\\") ? true : false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the popup when the activity is destroyed, so its window is not left showing.
        if (mPrefixPop != null) {
            mPrefixPop.dismiss();
        }
    }

}
