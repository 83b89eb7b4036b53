/*
 * Hosts a web page in a WebView that walks the user through hub and device setup, and takes the
 * page's results through a JavaScript bridge object registered as "scoutEmbed". onCreate reads the
 * url and optional title from the launching intent, configures the WebView and its client, then
 * loads the url. The client records the current page url, and the bridge checks that url before
 * acting on any message. Bridge messages arrive off the UI thread and either register a hub
 * account through an asynchronous task, remember a device hub id, or finish the activity with
 * RESULT_OK. Scan results returned to onActivityResult either open another instance of this screen
 * or load a setup page into the same WebView.
 */
package com.evvavio.hub;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.common.baselibrary.TitleBar;
import com.evvavio.BaseActivity;
import com.evvavio.MainActivity;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.ParseJson;
import com.evvavio.http.task.TaskCorrespondDevice;
import com.evvavio.http.task.TaskCreateAccount;
import com.evvavio.vsxsetup.R;

import java.util.Vector;

import org.json.JSONObject;

public class WebHubActivity extends BaseActivity {

    /**
     * Request codes passed back to onActivityResult: 500 leads to loading a setup page in this
     * WebView, and 501 leads to opening a new WebHubActivity on the scanned text.
     */
    public final static int REQUEST_CODE_FOR_WIFI = 500;
    public final static int REQUEST_CODE_FOR_MAC = REQUEST_CODE_FOR_WIFI + 1;

    private final String TAG = "WebHubActivityLog";
    private final String WINDOW_CLOSE = "document.dispatchEvent(new MessageEvent('message', { data: 'window-close' }))";
    /**
     * Intent extra key for the optional title; an empty or missing value leaves the title bar's
     * own title in place.
     */
    public static String TITLE = "TITLE";

    private WebView wv;
    /**
     * Reused buffer for building the setup url; it is cleared with setLength(0) before each use so
     * earlier results never accumulate.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    /**
     * Becomes true after the first intercepted request, so only that request decides whether the
     * bridge is removed.
     */
    private boolean isCheckJavaScrip = false;
    /**
     * Set once any page other than about:blank finishes loading; until then the back key leaves
     * the activity instead of stepping through WebView history.
     */
    private boolean isLoadSuccess = false;
    /**
     * Written on the UI thread in onPageStarted and read on the bridge thread in postMessage,
     * hence volatile.
     */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_hub);

        // Reset for each new activity so the first request of this page is checked again.
        isCheckJavaScrip = false;

        Bundle extras = getIntent().getExtras();

        // Set before the early returns, so the status bar is coloured even when no url was
        // supplied.
        BarUtils.setStatusBarColor(this, getResources().getColor(com.evvavio.scanner.R.color.def_bg_black));

        // With no extras or no url the method returns before wv is assigned; onDestroy and
        // onBackPressed are written to cope with that null WebView.
        if (extras == null) return;
        String url = extras.getString("url");
        String title = extras.getString(TITLE);

        if (url == null) return;
        TitleBar titleBar = findViewById(R.id.title_bar);

        if (!StringUtils.isEmpty(title)) titleBar.setTitle(title);

        final ProgressBar pb = findViewById(R.id.pb);
        wv = findViewById(com.evvavio.scanner.R.id.content);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = wv.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);//可缩放显示
        webSettings.setJavaScriptEnabled(true);//启用js脚本

        webSettings.setAppCacheEnabled(true);//设置应用缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        wv.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading ...");
                // Loading the link in the same view keeps every navigation inside this WebView
                // rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG, "onPageStarted ...");
                // Recording the url here lets isBridgePage judge bridge messages by the page
                // actually being shown.
                pageUrl = url;
                pb.setVisibility(WebView.VISIBLE);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i(TAG, "onReceivedError ...");
                pb.setVisibility(WebView.INVISIBLE);
                // A load error hides the progress bar and shows a centred toast; isLoadSuccess is
                // not changed.
                ToastMessage(R.string.loadFailed);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb.setVisibility(WebView.INVISIBLE);

                // A finished load of about:blank counts as a failure, so it does not enable
                // WebView history navigation on back.
                if ("about:blank".equals(url)) {
                    Log.i(TAG, "onPageFinished blank page ....");
                    ToastMessage(R.string.loadFailed);
                } else {
                    Log.i(TAG, "onPageFinished ok ...");
                    isLoadSuccess = true;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.i(TAG, "shouldInterceptRequest ...");
                // After the first request, every request goes straight to the default handling
                // with no further checks.
                if (isCheckJavaScrip) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    isCheckJavaScrip = true;
                }

                // Only the first request decides whether the JS bridge stays; it is dropped for non-https pages
                if (!url.contains("https")) {
                    // Called off the UI thread, so the WebView call is posted
                    wv.post(new Runnable() {
                        @Override
                        public void run() {
                            wv.removeJavascriptInterface("scoutEmbed");
                        }
                    });
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                Log.d(TAG, "onReceivedSslError: ");

                AlertDialog.Builder builder = new AlertDialog.Builder(WebHubActivity.this);
                builder.setMessage("SSL Certificate verification failed");
                // The page whose certificate failed is never loaded; either button only closes the notice.
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            handler.cancel();
                            dialog.dismiss();
                            return true;
                        }

                        return false;
                    }
                });

                // Nothing else calls handler.proceed, so whichever way the dialog is closed, the
                // load stays cancelled.
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Registered after the client is set; the client may remove it again on the first request,
        // and onDestroy removes it.
        wv.addJavascriptInterface(new scoutEmbed(), "scoutEmbed");

        wv.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // wv stays null when onCreate returned early for a missing url.
        if (wv != null) {
            wv.removeJavascriptInterface("scoutEmbed");
            wv.stopLoading();
        }
    }

    @Override
    public void onBackPressed() {

        // Because isLoadSuccess stays false when onCreate returned early, wv is only touched once
        // a page has really loaded.
        if (isLoadSuccess) {
            if (!wv.canGoBack()) {
                Log.i(TAG, "final page and can not go back");
                super.onBackPressed();
            } else {
                Log.i(TAG, "can go back");
                wv.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Both request codes read SCAN_RESULT from the returned intent, so a missing intent ends
        // handling for either.
        if (intent == null) {//如果没有数据就返回
            return;
        }

        Bundle bundle;
        String scanResult;

        switch (requestCode) {
            case REQUEST_CODE_FOR_MAC:

                if (resultCode == RESULT_OK) {
                    scanResult = intent.getStringExtra("SCAN_RESULT");
                    if (scanResult == null) return;
                    // The scanned text becomes the url of a fresh WebHubActivity, which runs its
                    // own onCreate setup and bridge.
                    bundle = new Bundle();
                    bundle.putString("url", scanResult);
                    bundle.putBoolean("isFirst", false);
                    intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(this, WebHubActivity.class);
                    startActivity(intent);
                }

                break;

            case REQUEST_CODE_FOR_WIFI:

                if (resultCode == RESULT_OK) {
                    scanResult = intent.getStringExtra("SCAN_RESULT");
                    if (scanResult == null) return;

                    stringBuffer.setLength(0);
                    stringBuffer.append("http://");
                    stringBuffer.append(MainActivity.URL_NAME);
                    stringBuffer.append("/setup.php?dvrid=");
                    stringBuffer.append(scanResult);
                    stringBuffer.append("&");
                    stringBuffer.append("wifireult=1");
                    Log.d(TAG, "onActivityResult: " + stringBuffer.toString());
                    wv.loadUrl(stringBuffer.toString());
                }

                break;
        }
    }

    /**
     * Object exposed to page scripts as "scoutEmbed"; hubID carries the id from a "device" message
     * until the later "device_install" navigation message uses it.
     */
    public final class scoutEmbed {

        private String hubID = "";

        @JavascriptInterface
        public void postMessage(String json) {
            Log.d(TAG, "postMessage() called with: json = [" + json + "]");

            // Messages are ignored unless the page currently shown passes isBridgePage.
            if (json == null || !isBridgePage(pageUrl)) {
                return;
            }

            // A device message is recognised only if the JSON text begins exactly with this
            // prefix, with no extra whitespace or reordered keys.
            String deviceLists = "{\"type\":\"device\",";

            if (json.startsWith(deviceLists)) {
                Log.i(TAG, "device_list");
                Vector vectors = ParseJson.getJSONObject(json);
                // The parsed vector must hold the JSON object at index 0, the type string at 1 and
                // the id at 2; anything shorter ends the screen with RESULT_OK.
                if (null == vectors || vectors.size() < 3) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }

                if (vectors.get(1).toString().equals("hub")) {
                    HubPropertyActivity.beanHub = ParseJson.getHubInfo((JSONObject) vectors.get(0));
                    if (HubPropertyActivity.beanHub != null) {
                        HubPropertyActivity.beanHub.setType(vectors.get(1).toString());
                        HubPropertyActivity.beanHub.setHubId(vectors.get(2).toString());
                        // The serial number is saved in shared preferences before the account task
                        // starts, whether or not that task succeeds.
                        SPUtils.getInstance().put("SERIAL_NUMBER", HubPropertyActivity.beanHub.getSerialNumber());
                        // The task is started from the UI thread because its willStart shows a
                        // progress dialog, and postMessage runs on the bridge thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CreateAccount(HubPropertyActivity.beanHub.getSerialNumber(), HubPropertyActivity.beanHub.getHubId(), "", MainActivity.Password);
                            }
                        });
                    }
                } else if (vectors.get(1).toString().equals("device")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Only remembered here; the screen finishes later, when the "device_install"
                    // navigation message arrives while hubID is non-empty.
                    hubID = vectors.get(2).toString();

                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (json.equals("{\"type\":\"navigation\",\"payload\":\"device_install\"}")) {
                if (hubID != null && !hubID.isEmpty()) {
                    Log.i(TAG, "device_install");
                    // setResult and finish are posted to the UI thread through the WebView rather
                    // than called from the bridge thread.
                    wv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hubID = "";
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, 1);
                }
            } else if (json.equals("{\"type\":\"navigation\",\"payload\":\"close\"}")) {
                Log.i(TAG, "Window-Close");
                wv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hubID = "";
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 2);
            }
        }
    }

    private boolean isBridgePage(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Over https only the install host, whose page registers the hub, may use the bridge.
        if ("https".equalsIgnoreCase(scheme)) {
            return String.valueOf(Uri.parse(CreateAccountActivity.url).getHost()).equalsIgnoreCase(uri.getHost());
        }
        return "http".equalsIgnoreCase(scheme)
                && String.valueOf(MainActivity.URL_NAME).equalsIgnoreCase(uri.getEncodedAuthority());
    }

    /**
     * Both overloads show a short toast centred on screen, built with the application context;
     * this one looks up a string resource first.
     */
    public void ToastMessage(int stringID) {
        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(stringID), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void ToastMessage(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Starts TaskCorrespondDevice on the thread pool with the serial number and hub id, in that
     * order, and ignores every callback.
     */
    public void Correspond(String serialNumber, String hubId) {
        TaskCorrespondDevice taskCorrespondDevice = new TaskCorrespondDevice(new AsyncTaskDelegate<String>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {

            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, String result) {

            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, int responseCode) {

            }

            @Override
            public void onTokenOutOfDate() {

            }
        });
        taskCorrespondDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serialNumber, hubId);
    }

    /**
     * Runs TaskCreateAccount on the thread pool with its arguments in the order serial number, hub
     * id, account, password; postMessage passes an empty account and MainActivity.Password.
     */
    public void CreateAccount(String serialNumber, String hubId, String account, String password) {
        TaskCreateAccount taskCreateAccount = new TaskCreateAccount(new AsyncTaskDelegate<String>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
                showProgressDialog(WebHubActivity.this);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, String result) {
                // Only a successful result closes the screen with RESULT_OK, handing control back
                // to the caller.
                dismissProgressDialog();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, int responseCode) {
                dismissProgressDialog();
                // Whatever the cause of the failure, the same "record already exists" message is
                // shown, and the screen stays open.
                ToastMessage(WebHubActivity.this, R.string.RecordAlreadyExist);
            }

            @Override
            public void onTokenOutOfDate() {
                // An expired token only removes the progress dialog; no message is shown and the
                // screen stays open.
                dismissProgressDialog();
            }
        });
        taskCreateAccount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serialNumber, hubId, account, password);
    }
}
