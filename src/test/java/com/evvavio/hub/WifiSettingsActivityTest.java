/*
 * Exercises the hub's Wi-Fi settings screen, opened from the device list, against the Wifi object
 * that CloudServer keeps for each hub. Helpers open the screen, type into the SSID and password
 * fields, press save, and tap a switch the way a finger does. Each helper ends with waitWhileBusy
 * so the cloud's reply is handled before any assertion. The tests cover loading and saving, the
 * rules that keep save disabled or refused, and switches that save at once and roll back on
 * failure. The last test covers a hub whose account is created during the same run.
 */
package com.evvavio.hub;

import static com.evvavio.hub.DeviceDetailActivityTest.SERIAL;
import static com.evvavio.TestApp.openDeviceList;
import static com.evvavio.hub.DeviceDetailActivityTest.text;
import static com.evvavio.TestApp.toast;
import static com.evvavio.hub.DeviceDetailActivityTest.type;
import static com.evvavio.hub.DeviceDetailActivityTest.waitWhileBusy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.MainActivity;
import com.evvavio.TestApp;
import com.evvavio.WithStandIns;
import com.evvavio.vsxsetup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloudServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingsActivityTest extends WithStandIns {
    private WifiSettingsActivity wifi;

    private void open(DeviceListActivity list) throws Exception {
        TestApp.click(list.findViewById(R.id.btn_wifi_settings));
        wifi = TestApp.next(WifiSettingsActivity.class);
        // Waits until the fields hold the values fetched from the cloud, and the same helper
        // reopens the screen to read back a save.
        waitWhileBusy();
    }

    private EditText field(int id) {
        return wifi.findViewById(id);
    }

    private boolean saveEnabled() {
        return wifi.findViewById(R.id.btn_save).isEnabled();
    }

    private void save(String ssid, String password) throws Exception {
        type(wifi, R.id.et_ssid, ssid);
        type(wifi, R.id.et_password, password);
        TestApp.click(wifi.findViewById(R.id.btn_save));
        waitWhileBusy();
    }

    /** A user's tap: the switch is pressed while it toggles and released before the answer comes. */
    private void tap(int id) throws Exception {
        CompoundButton button = wifi.findViewById(id);
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
        waitWhileBusy();
    }

    private boolean checked(int id) {
        return ((CompoundButton) wifi.findViewById(id)).isChecked();
    }

    @Test
    public void loadsEditsAndSavesTheHubWifi() throws Exception {
        DeviceListActivity list = openDeviceList(TestApp.launch());
        open(list);
        // The loaded values match this hub's Wifi record. Nothing has changed yet, so the save
        // button starts disabled.
        assertEquals("HomeNet", text(wifi, R.id.et_ssid));
        assertEquals("greenhouse42", text(wifi, R.id.et_password));
        assertTrue(checked(R.id.cb_wifi_sw));
        assertFalse(checked(R.id.cb_cellular_sw));
        assertFalse(saveEnabled());

        ImageButton eye = wifi.findViewById(R.id.id_ib_visible_pwd);
        // The eye button switches the password between plain text, shown with the eye_open icon,
        // and masked text; a second click masks it again.
        TestApp.click(eye);
        assertFalse(field(R.id.et_password).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.eye_open, shadowOf(eye.getDrawable()).getCreatedFromResId());
        TestApp.click(eye);
        assertTrue(field(R.id.et_password).getTransformationMethod() instanceof PasswordTransformationMethod);

        type(wifi, R.id.et_ssid, "HomeNet 5G");
        // Any difference from the loaded values enables save. A successful save makes the new
        // values the baseline, so save turns disabled again.
        assertTrue(saveEnabled());
        save("HomeNet 5G", "bluehouse77");
        assertEquals(wifi.getString(R.string.configuration_success), toast());
        assertFalse(saveEnabled());
        assertEquals("HomeNet 5G", standIns.cloud().wifi(SERIAL).getString("WifiSsid"));
        assertEquals("bluehouse77", standIns.cloud().wifi(SERIAL).getString("WifiPassword"));

        // Reopening from the same list fetches the settings again, so the new SSID and password
        // must come back from the cloud.
        open(list);
        assertEquals("HomeNet 5G", text(wifi, R.id.et_ssid));
        assertEquals("bluehouse77", text(wifi, R.id.et_password));
    }

    @Test
    public void saveRefusesEmptyUnchangedInvalidAndShortInput() throws Exception {
        open(openDeviceList(TestApp.launch()));
        // Save stays disabled for an empty SSID, for an empty password, and when both fields are
        // put back to the loaded values.
        type(wifi, R.id.et_ssid, "");
        assertFalse(saveEnabled());
        type(wifi, R.id.et_ssid, "HomeNet");
        type(wifi, R.id.et_password, "");
        assertFalse(saveEnabled());
        type(wifi, R.id.et_password, "greenhouse42");
        assertFalse(saveEnabled());

        // The app stops the first two saves with their own toasts. The third SSID has 36
        // characters; the app sends it, and CloudServer.saveWifi refuses it with Success 0 for
        // being over 32, shown as configuration_failed. None of the three changes the stored SSID.
        save("Home+Net", "greenhouse42");
        assertEquals(wifi.getString(R.string.ssid_invalid), toast());
        save("Attic", "short77");
        assertEquals(wifi.getString(R.string.password_less_than_8), toast());
        save("An SSID longer than thirty-two chars", "greenhouse42");
        assertEquals(wifi.getString(R.string.configuration_failed), toast());
        assertEquals("HomeNet", standIns.cloud().wifi(SERIAL).getString("WifiSsid"));
    }

    @Test
    public void switchesSaveWhenTappedAndRollBackWhenTheSaveFails() throws Exception {
        open(openDeviceList(TestApp.launch()));
        // Switching Wi-Fi off saves EnableWifi 0 at once, sends the existing password along and
        // disables the SSID field. Tapping the cellular switch then saves CellularAsPrimary 1.
        tap(R.id.cb_wifi_sw);
        assertEquals(0, standIns.cloud().wifi(SERIAL).getInt("EnableWifi"));
        assertEquals("greenhouse42", standIns.cloud().wifi(SERIAL).getString("WifiPassword"));
        assertFalse(field(R.id.et_ssid).isEnabled());
        tap(R.id.cb_cellular_sw);
        assertEquals(1, standIns.cloud().wifi(SERIAL).getInt("CellularAsPrimary"));

        // With the server closed each tap fails. The cellular switch goes back to checked with a
        // configuration_failed toast, and the Wi-Fi switch returns to unchecked with the SSID
        // field still disabled.
        standIns.cloud().close();
        tap(R.id.cb_cellular_sw);
        assertTrue(checked(R.id.cb_cellular_sw));
        assertEquals(wifi.getString(R.string.configuration_failed), toast());
        tap(R.id.cb_wifi_sw);
        assertFalse(checked(R.id.cb_wifi_sw));
        assertFalse(field(R.id.et_ssid).isEnabled());
    }

    @Test
    public void wifiSettingsWorkWithTheTokenOfAHubJustAdded() throws Exception {
        MainActivity main = TestApp.launch();
        TestApp.click(main.findViewById(R.id.btn_hub));
        CreateAccountActivity create = TestApp.next(CreateAccountActivity.class);
        type(create, R.id.et_serialNumber, "7654321CD0123");
        type(create, R.id.et_password, "Shed2024");
        type(create, R.id.et_password_confirm, "Shed2024");
        // btn_working5 leads to WebHubActivity, and the test waits for that start before taking
        // the activity.
        TestApp.click(create.findViewById(R.id.btn_working5));
        TestApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        WebHubActivity web = TestApp.next(WebHubActivity.class);
        WebView page = web.findViewById(com.evvavio.scanner.R.id.content);
        // The page's WebViewClient is told by hand that the last loaded URL started, and then the
        // object registered as scoutEmbed is taken from the WebView.
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        WebHubActivity.scoutEmbed bridge = (WebHubActivity.scoutEmbed) shadowOf(page).getJavascriptInterface("scoutEmbed");
        // The message is JSON whose payload field is a string holding a second JSON object with
        // the hub's type, id and serial. The doubled escapes keep that inner object a string, and
        // fromPage delivers it the way the page would.
        TestApp.fromPage(() -> bridge.postMessage("{\"type\":\"device\",\"payload\":\"{\\\"type\\\":\\\"hub\\\","
                + "\\\"id\\\":\\\"hub_5e6f7a8b\\\",\\\"serial_number\\\":\\\"7654321CD0123\\\"}\"}"));
        TestApp.waitFor(web::isFinishing);
        TestApp.back(web, create);
        TestApp.back(create, main);
        // Back on the main screen the app starts the device list by itself, so the test waits for
        // that start before opening Wi-Fi settings from it.
        TestApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        open(TestApp.next(DeviceListActivity.class));

        // The stored TOKEN is the one CloudServer derives from the new account's password
        // Shed2024, and authorize checks it on the Wi-Fi calls that follow.
        assertEquals(CloudServer.token("Shed2024"), SPUtils.getInstance().getString("TOKEN"));
        // This hub starts with Wi-Fi off and its SSID field disabled, so the switch is turned on
        // before saving the SSID Shed with a nine-character password.
        assertFalse(checked(R.id.cb_wifi_sw));
        assertFalse(field(R.id.et_ssid).isEnabled());
        tap(R.id.cb_wifi_sw);
        save("Shed", "toolshed1");
        assertEquals("Shed", standIns.cloud().wifi("7654321CD0123").getString("WifiSsid"));
    }
}
