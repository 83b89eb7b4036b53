/*
 * Opens the web screen from the main screen's edit button before each test and exercises what that
 * screen offers a page: the JavaScript bridges for scanning, location and quitting, the rule that
 * keeps those bridges only on the setup host, and the answers to JavaScript alert, confirm and
 * prompt dialogs. js invokes a bridge method by reflection on a thread of its own, as a page
 * would, and scan drives the scanner round trip by granting the camera and answering its result.
 */
package com.evvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.evvavio.vsxsetup.R;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends WithStandIns {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private WebActivity web;
    private WebView page;

    /**
     * Every test starts with the web screen built from the intent the edit button started, and
     * with page pointing at its WebView.
     */
    @Before
    public void setUp() throws Exception {
        main = TestApp.launch();
        TestApp.click(main.findViewById(R.id.btn_edit));
        web = TestApp.next(WebActivity.class);
        page = web.findViewById(com.evvavio.scanner.R.id.content);
    }

    /** Calls a bridge method as the page does: on the WebView's own bridge thread, not the main thread. */
    private Object js(String bridgeName, String method) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface(bridgeName);
        Method m = bridge.getClass().getMethod(method);
        // Only methods with this annotation can be called from a page, so the check stops a test
        // from passing through a method no page could reach.
        assertNotNull(method, m.getAnnotation(JavascriptInterface.class));
        // Lets the call go through even when the bridge's own class is not public.
        m.setAccessible(true);
        AtomicReference<Object> result = new AtomicReference<>();
        TestApp.fromPage(() -> {
            try {
                result.set(m.invoke(bridge));
            } catch (ReflectiveOperationException e) {
                // The method's own exception is unwrapped, so fromPage reports it and not the
                // reflection wrapper.
                throw new IllegalStateException(e.getCause());
            }
        });
        // fromPage joins the bridge thread before it returns, so the value set on that thread is
        // visible here.
        return result.get();
    }

    private void scan(String code) throws Exception {
        // Granting the camera first lets the bridge start the scanner directly, without a
        // permission request.
        shadowOf(app).grantPermissions(CAMERA);
        js("showScan", "showScanActivity");
        Intent scanner = shadowOf(web).getNextStartedActivityForResult().intent;
        shadowOf(web).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /**
     * Without the camera grant the bridge only asks, under request code 100; the grant result then
     * starts the scanner with the QR mode and calling-app extras. A scanned code whose host begins
     * with a 12-character hex label makes the page load the setup page for that id in lower case.
     */
    @Test
    public void scanBridgeLoadsThePageOfTheScannedCamera() throws Exception {
        js("showScan", "showScanActivity");
        assertEquals(100, shadowOf(web).getLastRequestedPermission().requestCode);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(CAMERA);
        web.onRequestPermissionsResult(100, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});

        CaptureActivity scanner = TestApp.next(CaptureActivity.class);
        assertEquals("QR_CODE_MODE", scanner.getIntent().getStringExtra("SCAN_MODE"));
        assertEquals("FROM_VSXSETUP_APP", scanner.getIntent().getStringExtra("FROM_ACTIVITY_KEY"));
        ((EditText) scanner.findViewById(android.R.id.input)).setText("http://0018AE123456.vendorcam.example/dvr");
        TestApp.click(scanner.findViewById(android.R.id.button1));
        TestApp.back(scanner, web);
        assertEquals("http://www.webcfg.example/setup.php?dvrid=0018ae123456", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * A code with a mac query value loads that value in lower case, and a 16-character code loads
     * its first 12 characters unchanged. The 12-character code is refused with the URL error
     * toast, the screen finishes, and the page loaded before stays.
     */
    @Test
    public void scannedCodesGiveTheMacOrCloseOnAShortCode() throws Exception {
        scan("https://cloud.vendor.example/bind?sn=7&mac=0018AEABCDEF");
        assertEquals("http://www.webcfg.example/setup.php?dvrid=0018aeabcdef", shadowOf(page).getLastLoadedUrl());
        scan("0018AE123456XYZ9");
        assertEquals("http://www.webcfg.example/setup.php?dvrid=0018AE123456", shadowOf(page).getLastLoadedUrl());

        scan("0018AE123456");
        assertEquals(web.getString(R.string.urlError), ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
        assertEquals("http://www.webcfg.example/setup.php?dvrid=0018AE123456", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void getValueByNameReadsOneQueryValue() {
        // The value runs from after the name's equals sign to the next ampersand; an absent name
        // gives an empty string, not null.
        assertEquals("AB12", WebActivity.getValueByName("https://cloud.vendor.example/b?sn=7&mac=AB12&x=1", "mac"));
        assertEquals("", WebActivity.getValueByName("https://cloud.vendor.example/b?sn=7", "mac"));
    }

    /**
     * For this test Geocoder is the shadow below. getLocation answers longitude, a comma, then
     * latitude, so 52.5 N 4.25 E gives 4.25 first; getLastKnowLocation joins the address line,
     * sub-locality and locality with spaces, then adds a comma, the admin area, a space and the
     * postal code.
     */
    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void addressBridgeAnswersFromTheLastKnownLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(4.25);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "1 Canal St");
        address.setSubLocality("Centre");
        address.setLocality("Harbourtown");
        address.setAdminArea("North");
        address.setPostalCode("1011");
        OnePlaceGeocoder.place = address;

        assertEquals("4.25,52.5", js("getAddress", "getLocation"));
        assertEquals("1 Canal St Centre Harbourtown,North 1011", js("getAddress", "getLastKnowLocation"));
    }

    @Test
    public void quitBridgeReturnsToMainScreenOrAsksToExit() throws Exception {
        // While the main screen is open, showMainActivity only finishes the web screen and starts
        // nothing, whereas quitApp shows the exit dialog, whose positive button finishes both
        // screens.
        js("quitApp", "showMainActivity");
        assertTrue(web.isFinishing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        TestApp.click(main.findViewById(R.id.btn_edit));
        web = TestApp.next(WebActivity.class);
        page = web.findViewById(com.evvavio.scanner.R.id.content);
        js("quitApp", "quitApp");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TestApp.click(dialog.findViewById(com.common.baselibrary.R.id.positive_btn));
        assertTrue(main.isFinishing());
        assertTrue(web.isFinishing());
    }

    /**
     * Once the first request has gone to the setup host, a script from another host leaves the
     * bridges in place. Each navigation is loaded as given, and the bridges are present only while
     * the host is exactly the setup host: a host that merely begins with that name, or another
     * host with the same path, removes them, and a later setup-host page adds them again.
     */
    @Test
    public void bridgesStayOnlyOnSetupPages() throws Exception {
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldInterceptRequest(page, "https://www.webcfg.example/setup.php?step=2&wifi=1");
        client.shouldInterceptRequest(page, "http://cdn.example/lib.js");
        assertNotNull(shadowOf(page).getJavascriptInterface("showScan"));

        String[][] pages = {{"http://other.example/setup.php", null}, {"http://www.webcfg.example/setup.php?dvrid=1", "kept"},
                {"http://www.webcfg.example.other.example/", null}, {"https://other.example/", null},
                {"https://www.webcfg.example/setup.php?step=0&wifi=1", "kept"}};
        for (String[] p : pages) {
            client.shouldOverrideUrlLoading(page, p[0]);
            assertEquals(p[0], shadowOf(page).getLastLoadedUrl());
            for (String bridge : new String[]{"showScan", "getAddress", "quitApp"}) {
                // The URL is the failure message, naming the row that broke.
                assertEquals(p[0], p[1] != null, shadowOf(page).getJavascriptInterface(bridge) != null);
            }
        }
    }

    @Test
    public void firstRequestOutsideSetupHostRemovesBridges() throws Exception {
        // Here the screen's very first request goes to another host, and all three bridges are
        // removed at once.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "http://other.example/");
        assertNull(shadowOf(page).getJavascriptInterface("showScan"));
        assertNull(shadowOf(page).getJavascriptInterface("getAddress"));
        assertNull(shadowOf(page).getJavascriptInterface("quitApp"));
    }

    /**
     * For each button the handler claims the dialog by returning true and shows the page's
     * message; the positive button confirms the result and the negative one cancels it.
     */
    @Test
    public void jsConfirmDialogConfirmsOrCancels() {
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            AtomicBoolean confirmed = new AtomicBoolean();
            JsResult result = new JsResult(r -> confirmed.set(r.getResult()));
            assertTrue(shadowOf(page).getWebChromeClient().onJsConfirm(page, "https://www.webcfg.example/", "Reset camera?", result));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Reset camera?", shadowOf(dialog).getMessage().toString());
            TestApp.click(dialog.getButton(button));
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, confirmed.get());
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, shadowOf(result).wasCancelled());
        }
    }

    /**
     * The alert is confirmed before onJsAlert returns, and the prompt is cancelled, so no text
     * goes back to the page.
     */
    @Test
    public void jsAlertAndPromptAreAnsweredSoThePageGoesOn() {
        AtomicReference<Boolean> alert = new AtomicReference<>();
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, "https://www.webcfg.example/", "Saved", new JsResult(r -> alert.set(r.getResult()))));
        assertEquals(true, alert.get());
        JsPromptResult prompt = new JsPromptResult(r -> { });
        assertTrue(shadowOf(page).getWebChromeClient().onJsPrompt(page, "https://www.webcfg.example/", "Name?", "cam", prompt));
        assertTrue(shadowOf(prompt).wasCancelled());
    }

    /** The app makes its own Geocoder; this one knows a single place, at 52.5 N 4.25 E. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself; the test sets it before
         * the app asks for an address.
         */
        static Address place;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Exact equality holds because the coordinates arrive just as they were set on the
            // location; any other point gets no address.
            return latitude == 52.5 && longitude == 4.25 ? Collections.singletonList(place) : Collections.emptyList();
        }
    }
}
