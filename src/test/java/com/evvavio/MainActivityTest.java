/*
 * Drives the main screen under Robolectric and checks what each tap or back press leads to: the
 * intro and the two-press exit, the exit dialog, and the scan flow that needs a network, the
 * location grant and GPS before it opens the setup page. It also covers the edit button, progress
 * dialogs, the double-click guard, the text filter and the application's return to the main
 * screen. device sets the connection and GPS state that the scan flow reads, and openedPage
 * follows the screen the app started and reports the page its WebView loaded.
 */
package com.evvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evvavio.common.FastDoubleClickUtil;
import com.evvavio.common.SysApplication;
import com.evvavio.vsxsetup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStandIns {
    /**
     * Page the scan flow is expected to open; the edit button opens step 2 of the same page
     * instead.
     */
    private static final String SETUP = "https://www.webcfg.example/setup.php?step=0&wifi=1";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A negative type leaves no active network at all; any other value becomes a connected network
     * of that ConnectivityManager type, such as TYPE_WIFI or TYPE_MOBILE.
     */
    private void device(int network, boolean gps) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    }

    private static String openedPage() {
        WebActivity web = TestApp.next(WebActivity.class);
        return shadowOf((WebView) web.findViewById(com.evvavio.scanner.R.id.content)).getLastLoadedUrl();
    }

    /**
     * A back press during the intro is ignored, with no toast, and three seconds of main-looper
     * time end the intro and take the logo out of the layout. After that a first back shows the
     * exit tip, a back more than two seconds later counts as a new first press and shows a second
     * toast, and a back right after it finishes the screen.
     */
    @Test
    public void introEndsThenTwoBacksWithinTwoSecondsExit() throws Exception {
        MainActivity main = TestApp.launch();
        assertEquals(main.getString(R.string.copy_right, "3.4.2"),
                ((TextView) main.findViewById(R.id.tv_copyRight)).getText().toString());
        main.onBackPressed();
        assertNull(ShadowToast.getLatestToast());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(main.findViewById(R.id.logo_img));

        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_app_tip), TestApp.toast());
        // finishApp reads the wall clock, which Robolectric does not advance.
        long first = System.currentTimeMillis();
        TestApp.waitFor(() -> System.currentTimeMillis() - first > 2000);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * The title bar's right button asks with the exit message; the negative button leaves both the
     * main and the web screen open, and the positive one finishes both, so exiting reaches screens
     * other than the one that asked.
     */
    @Test
    public void exitButtonAsksThenClosesEveryScreen() throws Exception {
        MainActivity main = TestApp.launch();
        TestApp.click(main.findViewById(R.id.btn_edit));
        WebActivity web = TestApp.next(WebActivity.class);

        TestApp.click(main.findViewById(com.common.baselibrary.R.id.right_one_btn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit),
                ((TextView) dialog.findViewById(com.common.baselibrary.R.id.message_tv)).getText().toString());
        TestApp.click(dialog.findViewById(com.common.baselibrary.R.id.negtive_btn));
        assertFalse(main.isFinishing() || web.isFinishing());

        TestApp.click(main.findViewById(com.common.baselibrary.R.id.right_one_btn));
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(com.common.baselibrary.R.id.positive_btn));
        assertTrue(main.isFinishing());
        assertTrue(web.isFinishing());
    }

    /**
     * With Wi-Fi and GPS on but no location grant, the scan tap asks for fine location under
     * request code 105. Earlier starts are cleared so the denial check sees only what the result
     * caused: a denial starts nothing, and a grant opens the setup page.
     */
    @Test
    public void scanOpensSetupPageOnceLocationIsGranted() throws Exception {
        device(ConnectivityManager.TYPE_WIFI, true);
        MainActivity main = TestApp.launch();
        TestApp.click(main.findViewById(R.id.scan));
        assertEquals(105, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).clearNextStartedActivities();

        main.onRequestPermissionsResult(105, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(105, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SETUP, openedPage());
    }

    /**
     * A mobile connection is enough to go on, but with GPS off the tap asks to turn it on. The
     * positive button opens location settings for result code 10, and coming back opens the setup
     * page even when the result is canceled; the negative button opens it at once.
     */
    @Test
    public void scanWithGpsOffOffersLocationSettingsThenOpensSetupPage() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        device(ConnectivityManager.TYPE_MOBILE, false);
        MainActivity main = TestApp.launch();

        TestApp.click(main.findViewById(R.id.scan));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.messageToOpneGps), shadowOf(dialog).getMessage().toString());
        TestApp.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(10, settings.requestCode);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(SETUP, openedPage());

        TestApp.click(main.findViewById(R.id.scan));
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(SETUP, openedPage());
    }

    /**
     * With no active network the tap shows the load-failed toast and starts no screen, even though
     * location is granted.
     */
    @Test
    public void scanWithoutNetworkToastsLoadFailed() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        device(-1, true);
        MainActivity main = TestApp.launch();
        TestApp.click(main.findViewById(R.id.scan));
        assertEquals(main.getString(R.string.loadFailed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void editOpensSetupStepTwo() throws Exception {
        MainActivity main = TestApp.launch();
        TestApp.click(main.findViewById(R.id.btn_edit));
        assertEquals("https://www.webcfg.example/setup.php?step=2&wifi=1", openedPage());
    }

    /**
     * The screen holds one progress dialog at a time, so a single dismiss after two shows leaves
     * neither dialog showing.
     */
    @Test
    public void aNewProgressDialogClosesTheOneShowingSoDismissLeavesNone() throws Exception {
        MainActivity main = TestApp.launch();
        main.showProgressDialog(main);
        Dialog first = ShadowDialog.getLatestDialog();
        main.showProgressDialog(main, R.string.mail_wait_progress);
        main.dismissProgressDialog();
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * After a reset the first check returns false and records the tap; a check later than that
     * millisecond but within 800 ms returns true, and one 800 ms or more after the tap returns
     * false again, all measured on the wall clock.
     */
    @Test
    public void fastDoubleClickDropsTapsWithin800ms() throws Exception {
        FastDoubleClickUtil.resetTime();
        assertFalse(FastDoubleClickUtil.isFastDoubleClick());
        long tap = System.currentTimeMillis();
        TestApp.waitFor(() -> System.currentTimeMillis() > tap);
        assertTrue(FastDoubleClickUtil.isFastDoubleClick());
        TestApp.waitFor(() -> System.currentTimeMillis() - tap >= 800);
        assertFalse(FastDoubleClickUtil.isFastDoubleClick());
    }

    /**
     * Each bad string holds one of the characters { } / ' " : or a backslash, and the whole entry
     * is refused, leaving the field empty. A lone space appended after text is dropped, while
     * spaces inside a longer entry stay; with the limit of 6, the 7 characters of the last entry
     * are cut to their first 6, ending in a space.
     */
    @Test
    public void inputFilterDropsReservedCharactersALoneSpaceAndExtraLength() throws Exception {
        EditText field = new EditText(TestApp.launch());
        BaseActivity.setEditTextInhibitInputSpeChat(field, 6);
        for (String bad : new String[]{"a{", "}", "b/c", "it's", "\"q\"", "k:v", "x\\y"}) {
            field.setText(bad);
            assertEquals(bad, "", field.getText().toString());
        }
        field.setText("ab");
        field.append(" ");
        assertEquals("ab", field.getText().toString());
        field.setText("a b c d");
        assertEquals("a b c ", field.getText().toString());
    }

    /**
     * Destroying the main screen leaves only the web screen open, so showMainUI finishes it and,
     * finding no main screen, starts one. The intent carries FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when an activity is started from a non-activity context such as the application.
     */
    @Test
    public void showMainUIOpensMainScreenOnlyWhenNoneIsOpen() throws Exception {
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.click(mainScreen.get().findViewById(R.id.btn_edit));
        WebActivity web = TestApp.next(WebActivity.class);
        mainScreen.pause().stop().destroy();

        ((SysApplication) app).showMainUI();
        assertTrue(web.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
