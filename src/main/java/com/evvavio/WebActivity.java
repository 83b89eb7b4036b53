/*
 * Hosts a WebView that shows a device setup page and gives that page JavaScript bridges for QR
 * scanning, location lookup and leaving the screen. The first URL comes from the intent extras.
 * When "isFirst" is false, getURL rewrites the URL into a setup.php?dvrid= address on
 * MainActivity.URL_NAME, and QR scan results later go through the same rewrite. The bridges stay
 * only while the loaded URL passes isBridgeAllowed. The first intercepted request decides this for
 * the initial load, and updateJavascriptInterfaces decides again before each navigation or
 * scan-driven load. A scan request runs through the camera permission, then CaptureActivity, then
 * onActivityResult, which picks the next page. Location reads share the static _location.
 */
package com.evvavio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.BarUtils;
import com.google.zxing.client.android.CaptureActivity;
import com.evvavio.common.RuntimePermissionUtils;
import com.evvavio.common.SysApplication;
import com.evvavio.vsxsetup.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements GrantedToDo so that RuntimePermissionUtils can call onGrantedPermission once the
 * camera permission is held.
 */
public class WebActivity extends BaseActivity implements RuntimePermissionUtils.GrantedToDo {
    /**
     * CaptureActivity 请求码 --- mac
     */
    public static final int REQUEST_CODE_FOR_MAC = 0x01F5;

    /**
     * CaptureActivity 请求码 --- wifi
     */
    public static final int REQUEST_CODE_FOR_WIFI = 0x01F4;


    private static final String TAG = "WebActivity";
    /**
     * The last fix read by Address.getCoordinate. It is static, so it outlives Address and
     * activity instances. It is not cleared when a later read is skipped (GPS off, no provider, no
     * permission), so an older fix can still be returned.
     */
    private static Location _location;
    private WebView wv;
    /**
     * Reused buffer for the wifi-scan URL; it is emptied with setLength(0) before each build.
     */
    private StringBuffer stringBuffer = new StringBuffer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        // Re-arms the one-time host check in shouldInterceptRequest for this activity's first
        // load.
        isCheckJavaScrip = false;

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // The extras must hold "url". getBoolean gives false when "isFirst" is absent, and then
        // the URL goes through the getURL rewrite.
        String url = data.getString("url");
        Log.d(TAG, "onCreate url: " + url);
        if (url == null) return;
        url = getURL(data.getBoolean("isFirst"), url);

        // getURL returns null only after it has shown an error toast and called finish(), so the
        // rest of the setup is skipped for a finishing activity.
        if (url == null) return;
        final ProgressBar pb = this.findViewById(R.id.pb);
        wv = this.findViewById(com.evvavio.scanner.R.id.content);
        BarUtils.setStatusBarColor(this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
        // Pushes the WebView down by the status bar height so page content does not sit under the
        // recoloured bar.
        BarUtils.addMarginTopEqualStatusBarHeight(wv);
        wv.setBackgroundColor(getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings ws = wv.getSettings();
        ws.setAllowFileAccess(true);
        ws.setBuiltInZoomControls(true);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setAppCacheEnabled(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert is not shown, but it is answered so that the page's script goes on.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Shows the page's confirm() as a native dialog. The JsResult is answered only by
                // the two buttons, and returning true tells the WebView the dialog is handled
                // here.
                AlertDialog.Builder b = new AlertDialog.Builder(WebActivity.this);
                b.setTitle("Confirm");
                b.setMessage(message);
                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                AlertDialog dialog = b.create();
                // With cancelling turned off, the dialog can close only through a button. That
                // guarantees the script waiting on confirm() always gets confirm or cancel.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The prompt is not shown; it is answered as dismissed so that the page's script goes on.
                result.cancel();
                return true;
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            // Keeps every page-triggered navigation inside this WebView. The bridge set is chosen
            // for the target URL before loadUrl, because added or removed interfaces only take
            // effect on the next page load.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                updateJavascriptInterfaces(url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hides the spinner on a load error, since onPageFinished may not be the only
                // signal the user sees.
                pb.setVisibility(View.INVISIBLE);
                ToastMessage(R.string.loadFailed);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb.setVisibility(View.INVISIBLE);
                // A page that ends on about:blank is reported as a failed load as well.
                if ("about:blank".equals(url)) {
                    ToastMessage(R.string.loadFailed);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Only the first intercepted request after onCreate is checked; later requests go
                // through untouched. Returning the super result lets the WebView load the resource
                // normally.
                if (isCheckJavaScrip) {
                    return super.shouldInterceptRequest(view, url);
                }
                isCheckJavaScrip = true;
                // The first request of the initial page decides: pages outside the setup host lose the JavaScript bridges
                if (!isBridgeAllowed(url)) {
                    wv.removeJavascriptInterface("showScan");
                    wv.removeJavascriptInterface("getAddress");
                    wv.removeJavascriptInterface("quitApp");
                    wv.removeJavascriptInterface("showWifi");
                }

                return super.shouldInterceptRequest(view, url);
            }
        });

        // Added before the first loadUrl so the initial page can see them. The first-request check
        // above may still remove them when that page is outside the setup host.
        wv.addJavascriptInterface(new Scan(), "showScan");
        wv.addJavascriptInterface(new Address(), "getAddress");
        wv.addJavascriptInterface(new Quit(), "quitApp");

        wv.loadUrl(url);
    }


    /**
     * False until shouldInterceptRequest has run its one-time host check.
     */
    private boolean isCheckJavaScrip = false;

    private static boolean isBridgeAllowed(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = String.valueOf(MainActivity.URL_NAME);
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && (host.equalsIgnoreCase(uri.getHost()) || host.equalsIgnoreCase(uri.getAuthority()));
    }

    /**
     * Installs fresh bridge objects for allowed URLs and removes every bridge name otherwise.
     * Callers run this before loadUrl so the next page gets the matching set.
     */
    private void updateJavascriptInterfaces(String url) {
        if (isBridgeAllowed(url)) {
            wv.addJavascriptInterface(new Scan(), "showScan");
            wv.addJavascriptInterface(new Address(), "getAddress");
            wv.addJavascriptInterface(new Quit(), "quitApp");
        } else {
            wv.removeJavascriptInterface("showScan");
            wv.removeJavascriptInterface("getAddress");
            wv.removeJavascriptInterface("quitApp");
            wv.removeJavascriptInterface("showWifi");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // wv is still null when onCreate returned early for a missing or rejected URL.
        if (wv == null) return;
        wv.removeJavascriptInterface("showScan");
        wv.removeJavascriptInterface("getAddress");
        wv.removeJavascriptInterface("quitApp");
        wv.removeJavascriptInterface("showWifi");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the scanner is left without a result, and then nothing is loaded.
        if (data == null) return;
        String url;
        switch (requestCode) {
            case REQUEST_CODE_FOR_MAC:
                if (resultCode == RESULT_OK) {
                    url = data.getStringExtra("SCAN_RESULT");
                    if (url == null) return;
                    // A MAC scan goes through the same rewrite as a non-first intent URL. A
                    // too-short scan therefore finishes this activity.
                    url = getURL(false, url);
                    if (url == null) return;
                    updateJavascriptInterfaces(url);
                    wv.loadUrl(url);
                }
                break;
            case REQUEST_CODE_FOR_WIFI:
                if (resultCode == RESULT_OK) {
                    url = data.getStringExtra("SCAN_RESULT");
                    if (url == null) return;
                    stringBuffer.setLength(0);
                    stringBuffer.append("http://").append(MainActivity.URL_NAME).append("/setup.php?dvrid=");
                    stringBuffer.append(url).append("&").append("wifireult=1");
                    updateJavascriptInterfaces(stringBuffer.toString());
                    wv.loadUrl(stringBuffer.toString());
                }
                break;
        }
    }

    /**
     * Checks only the GPS provider. When GPS is off, getCoordinate reads nothing, even if another
     * provider is enabled.
     */
    private boolean isGpsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void ToastMessage(String message) {
        Toast toast = Toast.makeText(getApplicationContext(),
                message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Same centred short toast as the String overload, with the text looked up from a string
     * resource.
     */
    public void ToastMessage(int resid) {
        Toast toast = Toast.makeText(getApplicationContext(),
                getResources().getString(resid), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA:
                // One permission is requested, so only grantResults[0] is checked. A denial leaves
                // the page as it is with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onGrantedPermission(RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Starts the QR-only scanner. Its result comes back to onActivityResult under
     * REQUEST_CODE_FOR_MAC.
     */
    @Override
    public void onGrantedPermission(int requestCode) {
        switch (requestCode) {
            case RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA:
                Intent intentMac = new Intent();
                intentMac.putExtra("SCAN_MODE", "QR_CODE_MODE");
                intentMac.putExtra("SCAN_FORMATS", "QR_CODE");
                intentMac.putExtra("isQRCode", true);
                intentMac.putExtra("FROM_ACTIVITY_KEY", "FROM_VSXSETUP_APP");
                intentMac.setClass(WebActivity.this, CaptureActivity.class);
                startActivityForResult(intentMac, REQUEST_CODE_FOR_MAC);
                break;
        }
    }

    /**
     * Exposed to the page as "quitApp". Bridge methods are called on a WebView background thread,
     * which is why quitApp moves exitApp onto the UI thread.
     */
    private final class Quit {
        @JavascriptInterface
        public void showMainActivity() {
            SysApplication application = (SysApplication) getApplication();
            application.showMainUI();
        }

        @JavascriptInterface
        public void quitApp() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitApp();
                }
            });
        }
    }

    /**
     * Exposed to the page as "showScan". It passes this activity as the callback, so a granted
     * camera permission ends in onGrantedPermission.
     */
    private final class Scan {
        @JavascriptInterface
        public void showScanActivity() {
            RuntimePermissionUtils.getInstance().grantPermission(WebActivity.this, Manifest.permission.CAMERA, RuntimePermissionUtils.REQUEST_CODE_PERMISSION_CAMERA, WebActivity.this);
        }
    }

    private String getURL(boolean isFirst, String url) {
        Log.d(TAG, "getURL() called with: isFirst = [" + isFirst + "], url = [" + url + "]");
        if (isFirst) {
            return url;
        }

        String resultUrl;
        int slashesIndex;
        int dotIndex;
        String mac;

        resultUrl = "http://" + MainActivity.URL_NAME + "/setup.php?dvrid=";
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.contains("vendorcam.example")) {
            slashesIndex = lowerUrl.indexOf("//");
            dotIndex = lowerUrl.indexOf(".");
            mac = lowerUrl.substring(slashesIndex + 2, dotIndex);
        } else if (lowerUrl.contains("cloud.vendor.example")) {
            mac = getValueByName(lowerUrl, "mac");
        } else {
            if (url.length() > 12) {
                mac = url.substring(0, 12);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.urlError, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
                return null;
            }
        }
        Log.d(TAG, "getURL: resultUrl = " + resultUrl);
        Log.d(TAG, "getURL: mac = " + mac);
        return (resultUrl + mac);
    }

    public static String getValueByName(String url, String name) {
        String[] queryArr = url.substring(url.indexOf("?") + 1).split("&");
        for (String pair : queryArr) {
            if (pair.contains(name)) {
                return pair.replace(name + "=", "");
            }
        }
        return "";
    }

    /**
     * Exposed to the page as "getAddress". getCoordinate must run first in each call, because it
     * fills bestProvider, locationManager and _location.
     */
    private final class Address {
        private String bestProvider;
        private LocationManager locationManager;

        /**
         * Reverse-geocodes the stored fix in English, asking for up to 3 matches and using the
         * first. The result has the shape "line0 [subLocality] locality,adminArea [postalCode]".
         * The Geocoder does blocking I/O on the bridge thread. An IOException, an empty result or
         * a missing fix yields "".
         */
        @JavascriptInterface
        public String getLastKnowLocation() {
            String displayedRet = "";
            getCoordinate();
            if (null != bestProvider && null != _location) {
                Geocoder geoCoder = new Geocoder(WebActivity.this, Locale.ENGLISH);
                try {
                    List<android.location.Address> list = geoCoder.getFromLocation(_location.getLatitude(), _location.getLongitude(), 3);
                    if (null == list || list.isEmpty()) {
                        return displayedRet;
                    }
                    android.location.Address address = list.get(0);
                    displayedRet = address.getAddressLine(0);
                    if (null != address.getSubLocality()) {
                        displayedRet += " " + address.getSubLocality();
                    }
                    displayedRet += " " + address.getLocality() + "," + address.getAdminArea();
                    if (null != address.getPostalCode()) {
                        displayedRet += " " + address.getPostalCode();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return displayedRet;
        }

        @JavascriptInterface
        public String getLocation() {
            String displayedRet = "";
            getCoordinate();
            bestProvider = getBestProvider();
            if (null != bestProvider && null != _location) {
                displayedRet = _location.getLongitude() + "," + _location.getLatitude();
            }
            return displayedRet;
        }

        /**
         * Asks for the best currently enabled provider with coarse accuracy, low power and no
         * cost. It returns null when none qualifies. It also sets locationManager for
         * getCoordinate.
         */
        private String getBestProvider() {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            return locationManager.getBestProvider(criteria, true);
        }

        /**
         * Reads only the cached last-known fix and requests no update, so the result can be null
         * or old. Either the fine or the coarse location permission is enough to go on.
         */
        private void getCoordinate() {
            if (isGpsOpen()) {
                bestProvider = getBestProvider();
                if (null == bestProvider) {
                    return;
                }
                if (ActivityCompat.checkSelfPermission(WebActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(WebActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                _location = locationManager.getLastKnownLocation(bestProvider);
            }
        }
    }
}
