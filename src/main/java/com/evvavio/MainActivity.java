/*
 * Start screen of the setup app. It plays a one-time intro animation, then offers buttons to the
 * web setup pages, hub login and hub account creation, plus an environment picker that starts
 * hidden. onWindowFocusChanged starts the intro, which chains a logo scale, a logo slide and a
 * view1/view2 split, and its end sets animationIsEnd, which also gates the back button. The scan
 * path runs permission, network and GPS checks before opening WebActivity. The account path
 * returns through request code 5 and fetches devices on a background executor. URL_NAME,
 * HubSerialNumber, token and HttpImplement.cpnsURL are static and shared with other code.
 */
package com.evvavio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.common.baselibrary.TitleBar;
import com.evvavio.common.FastDoubleClickUtil;
import com.evvavio.common.RuntimePermissionUtils;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.task.TaskGetDevicesInfo;
import com.evvavio.hub.BeanDevices;
import com.evvavio.hub.CreateAccountActivity;
import com.evvavio.hub.DeviceListActivity;
import com.evvavio.hub.HubPropertyActivity;
import com.evvavio.hub.LoginActivity;
import com.evvavio.interfac.DialogChooseInterface;
import com.evvavio.vsxsetup.R;

import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener, RuntimePermissionUtils.GrantedToDo, DialogChooseInterface {
	private String _netType = "";
	private static final String PREFS_NAME = "VSXSetup3xLOGIC";
	private SharedPreferences prefs;
	private boolean isTestVersion = false;
	/**
	 * Host used to build every setup-page address in this class. The environment picker rewrites
	 * it, and because it is static the choice outlives this activity.
	 */
	public static String URL_NAME = "www.webcfg.example";
	/**
	 * The serial and the token are passed, in that order, as the parameters of TaskGetDevicesInfo.
	 * The serial is refreshed from SPUtils after account creation returns.
	 */
	public static String HubSerialNumber = "";
	public static String token = "";
	public static String Password = "";
	private static final String TAG = "MainActivity";

	private PopupWindow evnPop;
	private View popView;
	/**
	 * Popup offsets measured in initPopWindow: the popup width, and the popup height plus the
	 * anchor row's height.
	 */
	private int mPopMargeHeight;
	private int mPopMargewidth;
	private RadioButton rb_staging;
	private RadioButton rb_qrt;
	private RadioButton rb_dev;
	private DisplayMetrics dm;
	private LinearLayout rootView;
	private RelativeLayout selected_evn_ll;
	private TextView selected_evn_tv;
	private TextView evn_val;
	private static final int ANIMATION_DURATION = 500;
	private ImageView logo;
	private View mTvcopyRight;
	private View btn_edit_hub;
	private RelativeLayout bottom_panel;
	private View view1;
	private View view2;
	private int lastX = 0;
	/**
	 * Set when view2's slide ends. From then on, focus changes no longer replay the intro and back
	 * presses reach finishApp.
	 */
	private boolean animationIsEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initTiteBar();
		_isMainActivity = true;
		// initView must run before initPopWindow, because the popup setup writes evn_val and
		// measures selected_evn_ll. Both are looked up in initView and would still be null
		// otherwise.
		initView();
		initPopWindow();
	}

	private void initView() {
		findViewById(R.id.scan).setOnClickListener(this);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		findViewById(R.id.btn_hub).setOnClickListener(this);
		btn_edit_hub = findViewById(R.id.btn_edit_hub);
		findViewById(R.id.btn_edit_hub).setOnClickListener(this);

		selected_evn_ll = findViewById(R.id.selected_evn_ll);
		selected_evn_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPop();
			}
		});
		selected_evn_tv = findViewById(R.id.selected_evn_tv);
		evn_val = findViewById(R.id.evn_val);

		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		rootView = findViewById(R.id.root);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dissmissPop();
			}
		});

		mTvcopyRight = findViewById(R.id.tv_copyRight);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setCopyrightVersion(R.id.tv_copyRight);
		logo = findViewById(R.id.logo_img);
		prefs = getSharedPreferences(PREFS_NAME, 0);
		// Clears the stored hub serial each time this screen is created. onActivityResult reads
		// this key back after request 5 succeeds, so any value found there was stored after this
		// point.
		SPUtils.getInstance().put("SERIAL_NUMBER","");

		// The environment row starts hidden, and its click listener is the only caller of openPop,
		// so the picker cannot open while the row stays gone.
		selected_evn_ll.setVisibility(View.GONE);
	}

	private void initTiteBar() {
		BarUtils.setStatusBarColor(this,getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
		TitleBar titleBar = findViewById(R.id.title_bar);
		// Pushes the title bar down by the status bar height so it sits below the coloured status
		// bar.
		BarUtils.addMarginTopEqualStatusBarHeight(titleBar);
		titleBar.setRightOneBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dissmissPop();
				exitApp();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Taps that FastDoubleClickUtil counts as too close to the previous one are dropped before
		// any popup or navigation work.
		if (FastDoubleClickUtil.isFastDoubleClick()) {
			return;
		}
		// Any open environment popup is closed before leaving for another screen.
		dissmissPop();
		switch (v.getId()) {
			case R.id.scan:
				// Scanning needs fine location. Its request code routes the result to
				// onRequestPermissionsResult and onGrantedPermission.
				RuntimePermissionUtils.getInstance().grantPermission(MainActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION, RuntimePermissionUtils.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION, MainActivity.this);

				break;
			case R.id.btn_edit:
				Bundle bundle = new Bundle();
				// Opens the setup page at step 2; the scan and GPS paths open the same page at
				// step 0.
				bundle.putString("url", "https://" + URL_NAME + "/setup.php?step=2&wifi=1");
				bundle.putBoolean("isFirst", true);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, WebActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_edit_hub:
				intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_hub:
				bundle = new Bundle();
				bundle.putString("FromActivity", "MainActivity");
				intent = new Intent();
				intent.setClass(this, CreateAccountActivity.class);
				intent.putExtras(bundle);
				// Request code 5 is matched in onActivityResult, which fetches the hub's devices
				// only on RESULT_OK.
				startActivityForResult(intent, 5);
				break;
		}
	}

	private void dissmissPop() {
		if (evnPop == null)return;
		if(!evnPop.isShowing()) return;
		evnPop.dismiss();
	}

	/**
	 * Reports only the GPS provider; network-based location being on does not count.
	 */
	private boolean isGpsOpen() {

		// 获取Activity的系统服务
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS是否正常启动
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10 comes from the location-settings screen opened by the GPS dialog's Yes
		// button. The page opens whatever the result code, so declining to turn GPS on still
		// continues setup.
		if (requestCode == 10) {
			// 从GPS设置界面返回跳到web页面
			Bundle bundle = new Bundle();
			bundle.putString("url", "https://" + URL_NAME + "/setup.php?step=0&wifi=1");
			bundle.putBoolean("isFirst", true);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(this, WebActivity.class);
			startActivity(intent);
		} else if (requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) {
				HubSerialNumber = SPUtils.getInstance().getString("SERIAL_NUMBER");
				GetDevicesInfo();
			}
		}
	}

	/**
	 * Despite the name, Wi-Fi, Bluetooth and mobile connections each set a non-empty _netType and
	 * return true. With no active network, the label is cleared and false is returned.
	 */
	public boolean isWiFiActive() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (null == info) {
			_netType = "";
			return false;
		} else {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				_netType = "WIFI";
			} 
			if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
				_netType = "BLUETOOTH";
			}
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				_netType = "3G";
			}

			return !_netType.isEmpty();
		}
	}

	public void ToastMessage(String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void ToastMessage(int message) {
		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(message), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Changes the locale in the shared resource configuration in place. Resources loaded
	 * afterwards use the new locale, while views already inflated keep their text.
	 */
	private void switchLanguage(Locale locale) {
		Configuration config = getResources().getConfiguration();
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		config.locale = locale;
		resources.updateConfiguration(config, dm);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == RuntimePermissionUtils.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION) {
			// Only one permission is requested under this code, so only the first result is read.
			// A denial does nothing and the user stays on this screen.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onGrantedPermission(RuntimePermissionUtils.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
			}
		} else {
			// Other request codes go to the superclass handling.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onGrantedPermission(int whichRequest) {
		if (whichRequest == RuntimePermissionUtils.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION) {
			// The checks run in order: a usable network first, then GPS. Without a network the
			// flow stops with a toast and no dialog.
			if (!isWiFiActive()) {
				ToastMessage(R.string.loadFailed);
				return;
			}
			if (isGpsOpen()) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "https://" + URL_NAME + "/setup.php?step=0&wifi=1");
				bundle.putBoolean("isFirst", true);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, WebActivity.class);
				startActivity(intent);
			} else {
				// Both buttons lead to the step-0 page. Yes detours through location settings and
				// resumes in onActivityResult under request 10, while No opens the page at once.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.messageToOpneGps);
				builder.setTitle(R.string.app_name);
				builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 10);
					}
				});
				builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
						bundle.putString("url", "https://" + URL_NAME + "/setup.php?step=0&wifi=1");
						bundle.putBoolean("isFirst", true);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(MainActivity.this, WebActivity.class);
						startActivity(intent);
					}
				});

				AlertDialog alertDialog = builder.create();
				// Touches outside the dialog do not close it, so the user has to pick one of the
				// two buttons or use back.
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}

		}
	}

	public void GetDevicesInfo() {
		// Runs on the shared thread-pool executor with HubSerialNumber and token as its two
		// parameters. The callbacks below show the progress dialog around the request.
		new TaskGetDevicesInfo(new AsyncTaskDelegate<BeanDevices>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> task) {
				showProgressDialog(MainActivity.this);
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> task, BeanDevices result) {
				dismissProgressDialog();
				// The hub serial is stored again for later reads. The sensors and hub go into
				// static fields of the next screens, so those fields already hold this result when
				// DeviceListActivity is launched.
				SPUtils.getInstance().put("SERIAL_NUMBER", result.getHub().getSerialNumber());
				Intent intent = new Intent();
				DeviceListActivity._data = result.getSensors();
				HubPropertyActivity.beanHub = result.getHub();
				intent.setClass(MainActivity.this, DeviceListActivity.class);
				startActivity(intent);
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> task, Throwable error, int statusCode) {
				dismissProgressDialog();
				// Any failure, whatever its status code, is reported as an invalid user name or
				// password.
				ToastMessage(MainActivity.this, R.string.username_password_invalid);
			}

			@Override
			public void onTokenOutOfDate() {
				// An expired token only closes the progress dialog; no screen change or message
				// follows here.
				dismissProgressDialog();
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HubSerialNumber, token);
	}

	@Override
	public void chooseUrl(String url) {
		// A null or empty choice leaves the shown URL unchanged.
		if (!StringUtils.isEmpty(url)) {
			selected_evn_tv.setText(url);
		}
	}

	private void openPop() {
		// Tapping the row again while the popup is showing closes it instead.
		if (evnPop.isShowing()) {
			dissmissPop();
			return;
		}
		// The offsets place the popup just above the row. Example: a popup 300 px tall and a row
		// 100 px tall give yoff = -400 from the row's bottom, so the popup's bottom meets the
		// row's top. xoff adds the screen width minus the popup width to the row's left edge,
		// which right-aligns the popup when the row starts at 0.
		evnPop.showAsDropDown(selected_evn_ll, ScreenUtils.getAppScreenWidth() - mPopMargewidth, -mPopMargeHeight);
	}

	//初始化PopupWindow
	private void initPopWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popView = inflater.inflate(R.layout.pop_view, null);
		// The popup view is measured before it is attached, so these sizes come from the layout's
		// own measurement.
		mPopMargewidth = SizeUtils.getMeasuredWidth(popView);
		int popHeight = SizeUtils.getMeasuredHeight(popView);
		SizeUtils.getMeasuredWidth(selected_evn_ll);
		mPopMargeHeight = popHeight + SizeUtils.getMeasuredHeight(selected_evn_ll);
		// The window is 2 dp shorter than the measured content.
		evnPop = new PopupWindow(popView, mPopMargewidth, popHeight - ConvertUtils.dp2px(2));
		evnPop.setOutsideTouchable(false);
		RadioGroup radioGroup = popView.findViewById(R.id.rg_choose);
		rb_staging = popView.findViewById(R.id.rb_staging);
		rb_qrt = popView.findViewById(R.id.rb_qrt);
		rb_dev = popView.findViewById(R.id.rb_dev);
		// Marks the radio button that matches the current service URL; if none matches, nothing is
		// checked and evn_val keeps its layout text. This runs before the listener is set, so
		// these setChecked calls do not trigger a switch.
		if ("https://alerts-staging.example".equals(HttpImplement.cpnsURL)) {
			rb_staging.setChecked(true);
			evn_val.setText(getString(R.string.Staging));
		} else if ("https://alerts-qrt.example".equals(HttpImplement.cpnsURL)) {
			rb_qrt.setChecked(true);
			evn_val.setText(getString(R.string.QRT));
		} else if ("https://alerts-dev.example".equals(HttpImplement.cpnsURL)) {
			rb_dev.setChecked(true);
			evn_val.setText(getString(R.string.DEV));
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (evnPop != null) {
					evnPop.dismiss();
				}
				// Each choice sets the alerts base URL and the setup host together, so both point
				// at the same environment. The popup is closed before the switch.
				switch (checkedId) {
					case R.id.rb_staging:
						HttpImplement.cpnsURL = "https://alerts-staging.example";
						MainActivity.URL_NAME = "webcfg-staging.example";
						evn_val.setText(getString(R.string.Staging));
						break;
					case R.id.rb_qrt:
						HttpImplement.cpnsURL = "https://alerts-qrt.example";
						MainActivity.URL_NAME = "webcfg-qrt.example";
						evn_val.setText(getString(R.string.QRT));
						break;
					case R.id.rb_dev:
						HttpImplement.cpnsURL = "https://alerts-dev.example";
						MainActivity.URL_NAME = "webcfg.example";
						evn_val.setText(getString(R.string.DEV));
						break;
				}

			}
		});
	}

	//开始动画
	private void startOpenAnimation() {
		logoScaleAndAlphaAnimation();
	}

	//第一个动画：缩放加上透明度渐变动画
	private void logoScaleAndAlphaAnimation() {
		// Grows the logo from 1x to 1.5x about its centre while it fades in from transparent, both
		// over 500 ms.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(ANIMATION_DURATION);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(ANIMATION_DURATION);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		// Fill-after holds the 1.5x size until logoAnimation takes over, and the start offset
		// delays the whole set by 500 ms.
		animationSet.setFillAfter(true);
		animationSet.setFillEnabled(true);
		animationSet.setStartOffset(ANIMATION_DURATION);
		logo.startAnimation(animationSet);
		animationSet.start();

		// The end of the scale child chains to logoAnimation, the second stage.
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				logoAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	//开始动画
	private void startCopyRightanimation() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(1000);
		mTvcopyRight.startAnimation(alphaAnimation);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	private void logoAnimation() {
		//1.获取Y轴开始移动的位置
		bottom_panel = findViewById(com.evvavio.scanner.R.id.bottom_panel);
		int[] startLocation = new int[2];
		bottom_panel.getLocationOnScreen(startLocation);
		//2.获取目标位置
		int[] targetLocation = new int[2];
		logo.getLocationInWindow(targetLocation);
		//3.透明度动画
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(ANIMATION_DURATION);
		//4.移动动画
		float ty = startLocation[1] - targetLocation[1] + ConvertUtils.dp2px(14);
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, ty);
		translateAnimation.setDuration(ANIMATION_DURATION);
		translateAnimation.setRepeatCount(0);
		translateAnimation.setFillAfter(true);
		//5.缩放动画
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(ANIMATION_DURATION);
		//动画集合
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.setFillAfter(true);
		animationSet.setFillEnabled(true);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Both halves start together once the logo has reached the panel.
				view1StartAnimation();

				view2StartAnimation();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// The set starts 200 ms after it is scheduled.
		animationSet.setStartOffset(200);
		logo.startAnimation(animationSet);
		animationSet.start();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The window gains focus again after dialogs and other screens close. The flag stops the
		// intro from replaying once it has finished; before then, any focus gain restarts it, and a
		// focus loss leaves it running.
		if (animationIsEnd || !hasFocus) {
			return;
		}
		startOpenAnimation();

	}

	public void view1StartAnimation() {
		// Half the app screen height, taken by a right shift: 2000 px gives 1000, so view1 slides
		// up 1000 px and stays there.
		float y = ScreenUtils.getAppScreenHeight() >> 1;
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -y);
		translateAnimation.setDuration(ANIMATION_DURATION);
		translateAnimation.setRepeatCount(0);
		translateAnimation.setFillAfter(true);
		view1.startAnimation(translateAnimation);

	}

	public void view2StartAnimation() {
		float y = ScreenUtils.getAppScreenHeight() >> 1;
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, y + 200f);
		translateAnimation.setDuration(ANIMATION_DURATION);
		translateAnimation.setRepeatCount(0);
		translateAnimation.setFillAfter(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

				startCopyRightanimation();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationIsEnd = true;
				// Removes the logo from the layout once the intro ends; the null check skips a
				// logo that is already detached.
				if (logo.getParent() != null) {
					((ViewGroup) logo.getParent()).removeView(logo);
				}
				animationIsEnd = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view2.startAnimation(translateAnimation);
	}


	@Override
	public void onBackPressed() {
		// Back presses are ignored while the intro runs. After it ends, two presses within 2 s
		// exit through finishApp.
		if(!animationIsEnd) {
			return;
		}
		finishApp();

	}
}
