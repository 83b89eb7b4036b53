/*
 * Shows the hub's MAC address, online status and signal level above a list of its sensors, and
 * lets the user refresh the list, add a sensor, open a sensor's details or go to the hub, Wi-Fi
 * and email screens. The header starts from the static HubPropertyActivity.beanHub. Login()
 * fetches fresh hub and sensor data in the background, then rewrites the header, replaces beanHub
 * and refills the static _data list that MyAdapter reads on every bind. Pull-to-refresh, and a
 * RESULT_OK return from the add-device page or the sensor detail page, both call Login(). While a
 * fetch runs the list is disabled, and each of the three result callbacks enables it again.
 */
package com.evvavio.hub;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.common.baselibrary.TitleBar;
import com.evvavio.BaseActivity;
import com.evvavio.MainActivity;
import com.evvavio.common.AndroidBug5497Workaround;
import com.evvavio.common.FastDoubleClickUtil;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.task.TaskGetDevicesInfo;
import com.evvavio.vsxsetup.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ModifyHubActivity";


    /**
     * Sensors of the current hub. The list is static, so it outlives this activity instance.
     * Login() clears and refills it, the adapter indexes it directly by position, and both
     * add-device paths compare its size against a cap of 32.
     */
    public static List<Device> _data = new ArrayList<Device>();

    private RecyclerView _listView;
    private MyAdapter _adapter;
    private TextView tvAddDevice;
    private SwipeRefreshLayout mSwipe;
    /**
     * When true, willStart skips the refresh spinner. Pull-to-refresh resets it to false before
     * each fetch.
     */
    private boolean isDelete = false;
    private ImageView statusImg;
    /**
     * Request codes for startActivityForResult. onActivityResult reloads the list only for these
     * two codes, and only when the result is RESULT_OK.
     */
    private static final int ADD_DEVICE = 500;
    private static final int RENAME_SENSOR = 501;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_hub);
        AndroidBug5497Workaround.assistActivity(this);
        BarUtils.setStatusBarColor(DeviceListActivity.this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
        initView();
    }

    /**
     * Wires the four buttons to onClick and fills the header from the cached beanHub if one is
     * set, then builds the title bar, the swipe layout and the list. With no cached hub, the
     * header keeps its layout defaults until a fetch succeeds.
     */
    private void initView() {
        findViewById(R.id.btn_add_device).setOnClickListener(this);
        findViewById(R.id.btn_wifi_settings).setOnClickListener(this);
        findViewById(R.id.hub_property).setOnClickListener(this);
        findViewById(R.id.tv_finish).setOnClickListener(this);

        statusImg = findViewById(R.id.img_status);
        tvAddDevice = findViewById(R.id.btn_add_device);
        // Hands the bottom button bar to the keyboard workaround through its static field.
        AndroidBug5497Workaround.ll_buttonBar = findViewById(R.id.btn_add_setup);
        if (HubPropertyActivity.beanHub != null) {
            TextView macAdd = findViewById(R.id.mac_address);
            macAdd.setText(this.getString(R.string.mac_address, HubPropertyActivity.beanHub.getMacAddress()));
            // Status text and icon are set only when a status exists. Any value other than exactly
            // "Online" shows the offline icon.
            if (HubPropertyActivity.beanHub.getStatus() != null) {
                TextView status = findViewById(R.id.status);
                status.setText(HubPropertyActivity.beanHub.getStatus());
                if (HubPropertyActivity.beanHub.getStatus().equals("Online")) {
                    statusImg.setImageResource(R.drawable.icon_online);
                } else {
                    statusImg.setImageResource(R.drawable.icon_offline);

                }
            }
            this.setHubRssi(HubPropertyActivity.beanHub.getRssi());
        }
        initTiteBar();
        initSwipe();
        initListView();
    }

    /**
     * Shows the signal row only for non-empty text other than the literal "null", and picks one of
     * five bar images by the integer value. The value 99 is tested first and gives signal_0. After
     * that, values under 7 give signal_1, under 10 signal_2, under 18 signal_3, and anything else
     * signal_4. For example, "12" fails the tests for 99, 7 and 10 and lands on signal_3, while
     * "5" stops at signal_1.
     */
    private void setHubRssi(String rssiText) {
        ImageView imgRssi = findViewById(R.id.img_hub_rssi);
        LinearLayout llRssi = findViewById(R.id.ll_hub_rssi);
        TextView tvRssi = findViewById(R.id.tv_hub_rssi);
        if (!StringUtils.isEmpty(rssiText) && !StringUtils.equals(rssiText, "null")) {
            tvRssi.setText(rssiText);
            llRssi.setVisibility(View.VISIBLE);
            // Text that passes the check above must be a plain integer, because Integer.parseInt
            // throws NumberFormatException on anything else.
            int rssi = Integer.parseInt(rssiText);
            int resId ;
            if (rssi==99) {
                resId = R.drawable.signal_0;
            } else if (rssi<7){
                resId =R.drawable.signal_1;
            } else if (rssi<10) {
                resId =R.drawable.signal_2;
            } else if (rssi<18) {
                resId =R.drawable.signal_3;
            } else {
                resId =R.drawable.signal_4;
            }
            imgRssi.setImageResource(resId);
        } else {
            llRssi.setVisibility(View.GONE);

        }
    }

    private void initListView() {
        _listView = findViewById(R.id.listView);
        _listView.setLayoutManager(new LinearLayoutManager(this));
        _adapter = new MyAdapter(this);
        _listView.setAdapter(_adapter);
        // Tells RecyclerView that adapter changes do not change the container's own size, so it
        // can skip a full relayout on each notifyDataSetChanged.
        _listView.setHasFixedSize(true);

    }

    /**
     * The refresh listener resets isDelete and reloads through Login(). Login() shows the spinner
     * itself in willStart, and SwipeIsFinish hides it again.
     */
    private void initSwipe() {
        mSwipe = findViewById(R.id.mswipeRefreshLayout);
        mSwipe.setColorSchemeResources(R.color.swipe_color1);
        mSwipe.setDistanceToTriggerSync(300);// 设置手指在屏幕下拉多少距离会触发下拉刷新
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isDelete = false;
                Login();
            }
        });
    }

    /**
     * Stops the refresh animation only if one is running. The success, failure and expired-token
     * callbacks of Login() all call it.
     */
    public void SwipeIsFinish() {
        if (mSwipe.isRefreshing()) {
            mSwipe.setRefreshing(false);
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTiteBar() {
        TitleBar title_bar = findViewById(R.id.title_bar);
        // Same add-device flow as btn_add_device in onClick. Nothing happens without a cached hub.
        // Once 32 sensors are listed, a toast blocks further adds. Otherwise the web install page
        // opens with the hub id appended to its query string, and the result comes back under
        // ADD_DEVICE. This path also passes a page title extra.
        title_bar.setRightOneBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HubPropertyActivity.beanHub == null) {
                    return;
                }
                if (_data.size() >= 32) {
                    ToastMessage(DeviceListActivity.this, R.string.add_device_number);
                    return;
                }
                Intent mainIntent = new Intent();
                Bundle data = new Bundle();
                data.putString("url", "https://api.scoutalarm.com/partners/v1/install?authorization=" +
                        "YOUR_PARTNER_AUTHORIZATION&hub_id=" + HubPropertyActivity.beanHub.getHubId());
                data.putString(WebHubActivity.TITLE, DeviceListActivity.this.getString(R.string.addDevice));
                mainIntent.putExtras(data);
                mainIntent.setClass(DeviceListActivity.this, WebHubActivity.class);
                startActivityForResult(mainIntent, ADD_DEVICE);
            }
        });
        // The second title-bar button opens Wi-Fi settings, the same screen as btn_wifi_settings.
        title_bar.setRightTwoBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.startActivity(WifiSettingsActivity.class);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add or rename changes the sensor set on the hub, so the list is fetched
        // again. Any other result code leaves the current rows as they are.
        if ((requestCode == ADD_DEVICE || requestCode == RENAME_SENSOR) && resultCode == RESULT_OK) {
            Login();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows from _data on every return to the screen without a network fetch, so the
        // rows show whatever the static list holds at that moment.
        _adapter.notifyDataSetChanged();
    }

    /**
     * Handles clicks on the page buttons.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        // Ignore fast repeated clicks
        if (FastDoubleClickUtil.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            // Mirrors the title-bar add button: the same null-hub and 32-sensor guards, the same
            // install URL and the same ADD_DEVICE request code. This intent carries no
            // WebHubActivity.TITLE extra.
            case R.id.btn_add_device:
                //添加设备界面
                if (HubPropertyActivity.beanHub == null) {
                    return;
                }
                if (_data.size() >= 32) {
                    ToastMessage(DeviceListActivity.this, R.string.add_device_number);
                    return;
                }
                Intent mainIntent = new Intent();
                Bundle data = new Bundle();
                data.putString("url", "https://api.scoutalarm.com/partners/v1/install?authorization=" +
                        "YOUR_PARTNER_AUTHORIZATION&hub_id=" + HubPropertyActivity.beanHub.getHubId());
                mainIntent.putExtras(data);
                mainIntent.setClass(DeviceListActivity.this, WebHubActivity.class);
                startActivityForResult(mainIntent, ADD_DEVICE);
                break;
            case R.id.btn_wifi_settings:
                //网络设置界面
                ActivityUtils.startActivity(WifiSettingsActivity.class);
                break;
            case R.id.hub_property:
                //Hub 属性
                Intent hubPropertyIntent = new Intent();
                hubPropertyIntent.setClass(this, HubPropertyActivity.class);
                startActivity(hubPropertyIntent);
                break;
            case R.id.tv_finish:
                //Email address page
                Intent addMailIntent = new Intent();
                addMailIntent.setClass(this, AddMailActivity.class);
                startActivity(addMailIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches hub and sensor data in the background, passing MainActivity.HubSerialNumber and
     * MainActivity.token, and routes the outcome to the delegate below for UI updates. Each call
     * builds and starts a new task, so back-to-back refreshes each run to completion, and each one
     * that succeeds replaces _data.
     */
    public void Login() {
        TaskGetDevicesInfo taskGetDevicesInfo = new TaskGetDevicesInfo(new AsyncTaskDelegate<BeanDevices>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
                // Locks the list before the request starts. The spinner shows unless isDelete is
                // set.
                listDisable();
                if (!isDelete) {
                    mSwipe.setRefreshing(true);
                }
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, BeanDevices bean) {
                //Stop the refresh animation
                SwipeIsFinish();
                listEnterable();
                // A null bean or a null hub leaves the header, beanHub and _data unchanged,
                // although the spinner has already stopped and the list is already unlocked.
                if ((bean != null) && (bean.getHub() != null)) {
                    TextView macAdd = findViewById(R.id.mac_address);
                    macAdd.setText(DeviceListActivity.this.getString(R.string.mac_address, bean.getHub().getMacAddress()));
                    if (bean.getHub().getStatus() != null) {
                        TextView status = findViewById(R.id.status);
                        status.setText(bean.getHub().getStatus());

                    }
                    // "Online".equals is used so that a null status falls through to the offline
                    // icon instead of throwing. Unlike initView, this updates the icon even when
                    // the status text is null.
                    if ("Online".equals(bean.getHub().getStatus())) {
                        statusImg.setImageResource(R.drawable.icon_online);
                    } else {
                        statusImg.setImageResource(R.drawable.icon_offline);
                    }
                    setHubRssi(bean.getHub().getRssi());
                    // Caches the new hub in the static field that initView and both add-device
                    // paths read.
                    HubPropertyActivity.beanHub = bean.getHub();
                    // Clear then addAll replaces the contents in place, so the adapter keeps
                    // reading the same list object. bean.getSensors() must be non-null here, or
                    // addAll throws NullPointerException.
                    _data.clear();
                    _data.addAll(bean.getSensors());
                    _adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable error, int errorCode) {
                // Dismisses any progress dialog, stops the spinner, unlocks the list and shows a
                // toast for the error code. The list keeps its previous rows.
                dismissProgressDialog();
                SwipeIsFinish();
                listEnterable();
                ToastMessage(DeviceListActivity.this, errorCode);
            }

            @Override
            public void onTokenOutOfDate() {
                dismissProgressDialog();
                SwipeIsFinish();
                listEnterable();
            }
        });
        // Runs on the shared thread pool rather than AsyncTask's default serial executor. The
        // serial number is passed first and the token second as the task's parameters.
        taskGetDevicesInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{MainActivity.HubSerialNumber, MainActivity.token});

    }

    /**
     * listDisable and listEnterable bracket each fetch, so the list ignores taps while its data
     * may be replaced.
     */
    private void listDisable() {
        _listView.setEnabled(false);
        _listView.setClickable(false);
    }

    private void listEnterable() {
        _listView.setEnabled(true);
        _listView.setClickable(true);
    }

    /**
     * Binds each _data entry to a device_item row. The adapter holds no list of its own, so every
     * bind, count and click reads the activity's static _data at the moment it runs.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        /**
         * When true and the list is non-empty, getItemCount reports one extra row. It starts
         * false.
         */
        private boolean isCanLoadMore = false;
        private Context context;//运行上下文

        /**
         * 构造函数
         *
         * @param context 上下文
         */
        MyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context); //创建视图容器并设置上下文
            this.context = context;
        }

        /**
         * Get whether to load more
         *
         * @return Return "true" if loading more, otherwise return "false"
         */
        private boolean isCanLoadMore() {
            return isCanLoadMore;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.device_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Picks the icon by exact type string. glass_break, smoke_alarm and any unlisted type
            // get device_unknown, and repeater uses the siren image. getType() must be non-null,
            // because equals is called on it.
            if (_data.get(position).getType().equals("access_sensor")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.access_sensor);
            } else if (_data.get(position).getType().equals("motion_sensor")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.motion_sensor);
            } else if (_data.get(position).getType().equals("water_sensor")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.water_sensor);
            } else if (_data.get(position).getType().equals("glass_break")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.device_unknown);
            } else if (_data.get(position).getType().equals("smoke_alarm")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.device_unknown);
            } else if (_data.get(position).getType().equals("panic_button")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.panic_btn);
            } else if (_data.get(position).getType().equals("temperature")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.temperature);
            } else if (_data.get(position).getType().equals("universal_transmitter")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.uni_tran);
            } else if (_data.get(position).getType().equals("repeater")) {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.siren);
            } else {
                ((ItemViewHolder) holder).img_type.setImageResource(R.drawable.device_unknown);
            }
            ((ItemViewHolder) holder).tv_name.setText(_data.get(position).getName());
            if ((_data.get(position)) != null) {
                if (!ObjectUtils.isEmpty(_data.get(position).getId())) {
                    ((ItemViewHolder) holder).tv_id.setText(_data.get(position).getId());
                }
                String status = _data.get(position).getStatus();
                // The status row shows only for non-empty text other than the literal "null". Only
                // exactly "Online" gets the small online icon.
                if (!ObjectUtils.isEmpty(status) && !ObjectUtils.equals(status, "null")) {
                    ((ItemViewHolder) holder).tv_status.setText(status);
                    ((ItemViewHolder) holder).ll_status.setVisibility(View.VISIBLE);
                    if (StringUtils.equals(status, "Online")) {
                        ((ItemViewHolder) holder).img_status.setImageResource(R.drawable.icon_online_small);
                    } else {
                        ((ItemViewHolder) holder).img_status.setImageResource(R.drawable.icon_offline_small);
                    }
                } else {
                    ((ItemViewHolder) holder).ll_status.setVisibility(View.GONE);

                }
                // The sensor's signal is shown as raw text only. Unlike the hub header, no bar
                // image is chosen here.
                if (!ObjectUtils.isEmpty(_data.get(position).getRssi()) && !ObjectUtils.equals(_data.get(position).getRssi(), "null")) {
                    ((ItemViewHolder) holder).tv_rssi.setText(_data.get(position).getRssi());
                    ((ItemViewHolder) holder).ll_rssi.setVisibility(View.VISIBLE);
                } else {
                    ((ItemViewHolder) holder).ll_rssi.setVisibility(View.GONE);
                }
            }
            ((ItemViewHolder) holder).rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured when the row is bound, so the tap reads _data at that
                    // index when it happens. The sensor's id, name, type, status, trigger and
                    // firmware version travel as string-keyed extras. An OK result from the detail
                    // page reloads the list under RENAME_SENSOR.
                    Intent intent = new Intent();
                    intent.putExtra("SensorId", _data.get(position).getId());
                    intent.putExtra("name", _data.get(position).getName());
                    intent.putExtra("type", _data.get(position).getType());
                    intent.putExtra("status", _data.get(position).getStatus());
                    intent.putExtra("Trigger", _data.get(position).getTrigger());
                    intent.putExtra("FwVersion", _data.get(position).getFwVersion());
                    intent.setClass(DeviceListActivity.this, DeviceDetailActivity.class);
                    startActivityForResult(intent, RENAME_SENSOR);
                }
            });
        }

        @Override
        public int getItemCount() {
            //One extra item while more data can be loaded
            if ((_data.size() > 0) && (isCanLoadMore())) {
                // Example: with 5 sensors and the flag set, this reports 6 rows. With the flag
                // false, the count equals the list size.
                return _data.size() + 1;
            } else {
                return _data.size();
            }
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id. This class never calls setHasStableIds, so
            // RecyclerView does not rely on these ids.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns a single view type. This matches onCreateViewHolder, which inflates
            // device_item for every row, and the ItemViewHolder casts in onBindViewHolder.
            return 0;
        }

        /**
         * Looks up the row's child views once per inflated row, so binds reuse them instead of
         * searching the view tree each time.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rl;
            TextView tv_name;
            TextView tv_id;
            TextView tv_status;
            TextView tv_rssi;

            ImageView img_type;
            ImageView img_rssi;
            ImageView img_status;
            LinearLayout ll_rssi;
            LinearLayout ll_status;
            RelativeLayout line_bg;

            ItemViewHolder(View itemView) {
                super(itemView);
                rl = itemView.findViewById(R.id.item);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_rssi= itemView.findViewById(R.id.tv_rssi);
                img_type = itemView.findViewById(R.id.img_type);
                line_bg = itemView.findViewById(R.id.line_bg);
                tv_id = itemView.findViewById(R.id.tv_id);
                tv_status = itemView.findViewById(R.id.tv_status);
                ll_rssi= itemView.findViewById(R.id.ll_rssi);
                ll_status= itemView.findViewById(R.id.ll_status);
                img_rssi = itemView.findViewById(R.id.img_rssi);
                img_status = itemView.findViewById(R.id.img_status);
            }
        }
    }
}
