/*
 * Robolectric tests drive the hub-account flow from the main screen. A serial and password are
 * entered on CreateAccountActivity and checked, WebHubActivity opens on the install page, and its
 * JavaScript bridge is answered with hub or navigation messages. What the cloud in standIns stored
 * is then read back to confirm it. The helpers at the end are static so the other hub tests can
 * import them. postMessage makes the page report a finished load before it calls the bridge.
 */
package com.evvavio.hub;

import static com.evvavio.TestApp.click;
import static com.evvavio.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.MainActivity;
import com.evvavio.TestApp;
import com.evvavio.WithStandIns;
import com.evvavio.http.HttpImplement;
import com.evvavio.vsxsetup.R;
import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import stubs.CloudServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest extends WithStandIns {
    /**
     * Launched anew before each test; openCreate starts from it, and back navigation is checked to
     * return to it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = TestApp.launch();
    }

    @Test
    public void newHubIsRegisteredFromItsInstallPageAndItsDevicesListed() throws Exception {
        CreateAccountActivity create = openCreate();
        // Typed in lower case so the next assertion can show the field upper-casing each
        // keystroke: "7654321cd0123" reads back as "7654321CD0123".
        type(create, R.id.et_serialNumber, "7654321cd0123");
        assertEquals("7654321CD0123", text(create, R.id.et_serialNumber));
        // Submit stays disabled while the password field is still empty.
        assertFalse(create.findViewById(R.id.btn_working5).isEnabled());
        type(create, R.id.et_password, "Garden55");
        click(create.findViewById(R.id.btn_working5));

        WebHubActivity web = nextStarted(WebHubActivity.class);
        // By the time the install page opens, the token the cloud issues for this password is
        // stored in SPUtils under "TOKEN".
        assertEquals(CloudServer.token("Garden55"), SPUtils.getInstance().getString("TOKEN"));
        WebView page = web.findViewById(com.evvavio.scanner.R.id.content);
        // The install URL ends with the upper-cased serial as its last query parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&serial_number=7654321CD0123"));
        assertEquals("Add Alarm Hub", text(web, com.common.baselibrary.R.id.title_tv));
        // A hub message for this serial makes the install screen finish, and waitFor blocks until
        // it does.
        postMessage(web, hubMessage("hub_5e6f7a8b", "7654321CD0123"));
        waitFor(web::isFinishing);

        // The cloud account for the serial now links the hub id from the message with the typed
        // password.
        JSONObject account = standIns.cloud().account("7654321CD0123");
        assertEquals("hub_5e6f7a8b", account.getString("DeviceId"));
        assertEquals("Garden55", account.getString("Password"));
        // Backing out of web and then create returns to main, which goes on to open the device
        // list for the new hub.
        TestApp.back(web, create);
        TestApp.back(create, main);
        DeviceListActivity list = nextStarted(DeviceListActivity.class);
        assertEquals("MAC: 00:1E:C0:4A:3B:C2", text(list, R.id.mac_address));
        // The list reads DeviceListActivity._data: two devices, with "s2001" first.
        assertEquals(2, DeviceListActivity._data.size());
        assertEquals("s2001", DeviceListActivity._data.get(0).getId());
    }

    @Test
    public void registeredSerialGoesThroughLoginAndInstallPageBackToMain() throws Exception {
        // This serial already has a cloud account, so submitting shows tv_exist, turns the serial
        // red (R.color.wrong) and opens a dialog.
        CreateAccountActivity create = submitFromNewScreen("1234567AB8901", "Alarm2024");
        waitFor(() -> create.findViewById(R.id.tv_exist).isShown());
        assertEquals(create.getColor(R.color.wrong),
                ((EditText) create.findViewById(R.id.et_serialNumber)).getCurrentTextColor());
        // Confirming that dialog leads to LoginActivity.
        click(ShadowDialog.getLatestDialog().findViewById(com.common.baselibrary.R.id.positive_btn));

        LoginActivity login = TestApp.next(LoginActivity.class);
        type(login, R.id.et_serialNumber, "1234567AB8901");
        type(login, R.id.et_password, "Alarm2024");
        click(login.findViewById(R.id.btn_login));
        WebHubActivity web = nextStarted(WebHubActivity.class);
        // Toasts are reset so the count check below sees only the toast this message raises.
        ShadowToast.reset();
        postMessage(web, hubMessage("hub_1a2b3c4d", "1234567AB8901"));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // A hub that already has a record gives the RecordAlreadyExist toast and leaves the page
        // open; only the close navigation message after it lets the screen be left.
        assertEquals(web.getString(R.string.RecordAlreadyExist), ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
        postMessage(web, "{\"type\":\"navigation\",\"payload\":\"close\"}");

        TestApp.back(web, login);
        TestApp.back(login, create);
        TestApp.back(create, main);
        nextStarted(DeviceListActivity.class);
        // After coming back through login, create and main, HubPropertyActivity.beanHub holds the
        // hub id sent in the message.
        assertEquals("hub_1a2b3c4d", HubPropertyActivity.beanHub.getHubId());
    }

    @Test
    public void serialRegisteredHereThatLaterExistsOpensTheLoginScreen() throws Exception {
        // The first submit succeeds while the serial is still free; backing out of the install
        // page returns to create.
        CreateAccountActivity create = submitFromNewScreen("7654321CD0123", "Garden55");
        TestApp.back(nextStarted(WebHubActivity.class), create);
        // Creating the account straight through HttpImplement means the second submit of the same
        // serial finds it already existing.
        new HttpImplement().createAccount("7654321CD0123", "hub_5e6f7a8b", "", "Garden55");

        click(create.findViewById(R.id.btn_working5));
        waitFor(() -> create.findViewById(R.id.tv_exist).isShown());
        click(ShadowDialog.getLatestDialog().findViewById(com.common.baselibrary.R.id.positive_btn));
        TestApp.next(LoginActivity.class);
    }

    @Test
    public void installScreenTrustsOnlyItsOwnHostAndNoFailedCertificate() throws Exception {
        // Built straight from an intent whose "url" extra is the install URL plus a serial,
        // without passing through create.
        WebHubActivity web = Robolectric.buildActivity(WebHubActivity.class,
                new Intent().putExtra("url", CreateAccountActivity.url + "&serial_number=7654321CD0123")).setup().get();
        WebView page = web.findViewById(com.evvavio.scanner.R.id.content);
        // Once a page on another host is loaded, the close message is ignored, so the screen keeps
        // running.
        page.loadUrl("https://other.example/offer");
        postMessage(web, "{\"type\":\"navigation\",\"payload\":\"close\"}");
        assertFalse(web.isFinishing());

        AtomicReference<String> answer = new AtomicReference<>();
        // The handler records whether the SSL error was answered with proceed or cancel; the error
        // object passed is null.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override public void proceed() { answer.set("proceed"); }
            @Override public void cancel() { answer.set("cancel"); }
        }, null);
        // Even pressing the alert's positive button ends in cancel, so a certificate error never
        // proceeds.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancel", answer.get());
    }

    @Test
    public void submitChecksEachFieldInTurnThenAFailedCheckAsksForConfirmation() throws Exception {
        // Fields are checked in a fixed order, each with its own toast: empty serial, then empty
        // password, then serial format.
        CreateAccountActivity create = openCreate();
        Button submit = create.findViewById(R.id.btn_working5);
        click(submit);
        assertEquals(create.getString(R.string.error_serial), ShadowToast.getTextOfLatestToast());
        EditText serial = create.findViewById(R.id.et_serialNumber);
        // Filled with setText rather than type, this lowercase value passes the empty check but
        // later fails the format check. The same characters typed one by one pass it.
        serial.setText("7654321cd0123");
        click(submit);
        assertEquals(create.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        type(create, R.id.et_password, "Garden55");
        // Submit is enabled once both fields have text, even though the serial format is still
        // wrong.
        assertTrue(submit.isEnabled());
        click(submit);
        assertEquals(create.getString(R.string.error_serialNumber_format), ShadowToast.getTextOfLatestToast());

        serial.setText("");
        type(create, R.id.et_serialNumber, "7654321cd0123");
        // With the cloud closed, the existence check fails with a network error, and the form then
        // asks for the password again.
        standIns.cloud().close();
        click(submit);
        waitFor(() -> create.findViewById(R.id.et_password_confirm).isShown());
        assertEquals(create.getString(R.string.http_error_network), ShadowToast.getTextOfLatestToast());
        assertTrue(create.findViewById(R.id.tv_password_confirm).isShown());
        // The button now reads "Submit" and stays disabled until the confirm field has text.
        assertEquals("Submit", submit.getText().toString());
        assertFalse(submit.isEnabled());
        // A confirm value that differs ("Garden56" against "Garden55") is refused with a toast,
        // and no screen is started.
        type(create, R.id.et_password_confirm, "Garden56");
        click(submit);
        assertEquals(create.getString(R.string.error_confirm_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void serialAndPasswordRules() {
        // Accepted: 13 characters with upper-case letters, including one layout with a space.
        // Refused: null, 12 characters, lower-case letters, and a space in another position.
        assertTrue(EditChangedListener.isSerialNumber("1234567AB8901"));
        assertTrue(EditChangedListener.isSerialNumber("123AB45 6CD78"));
        for (String bad : new String[]{null, "1234567AB890", "123ab45 6cd78", "12345 7AB8901"}) {
            assertFalse(bad, EditChangedListener.isSerialNumber(bad));
        }
        // Spaces and "!" are allowed in a password; null, empty, "/" and an apostrophe are
        // refused.
        assertTrue(EditChangedListener.isValidPassword("two words!"));
        for (String bad : new String[]{null, "", "a/b", "it's"}) {
            assertFalse(bad, EditChangedListener.isValidPassword(bad));
        }
    }

    @Test
    public void scannedSerialFillsTheFieldOnlyWhenValid() throws Exception {
        CreateAccountActivity create = openCreate();
        // Camera permission is granted first so the scan button opens CaptureActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(create.findViewById(R.id.btn_scan));
        CaptureActivity scanner = TestApp.next(CaptureActivity.class);
        ((EditText) scanner.findViewById(android.R.id.input)).setText("1234567AB8901");
        click(scanner.findViewById(android.R.id.button1));
        TestApp.back(scanner, create);
        assertEquals("1234567AB8901", text(create, R.id.et_serialNumber));

        // A second result whose value fails isSerialNumber leaves the field as it was and shows
        // the format toast.
        shadowOf(create).receiveResult(scanner.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "00:18:AE:12:34:56"));
        assertEquals("1234567AB8901", text(create, R.id.et_serialNumber));
        assertEquals(create.getString(R.string.error_serialNumber_format), ShadowToast.getTextOfLatestToast());
    }

    private CreateAccountActivity openCreate() {
        click(main.findViewById(R.id.btn_hub));
        return TestApp.next(CreateAccountActivity.class);
    }

    /**
     * Fills both fields by typing and presses submit; callers wait for whatever follows.
     */
    private CreateAccountActivity submitFromNewScreen(String serial, String password) {
        CreateAccountActivity create = openCreate();
        type(create, R.id.et_serialNumber, serial);
        type(create, R.id.et_password, password);
        click(create.findViewById(R.id.btn_working5));
        return create;
    }

    /**
     * The next screen may start only after background work, so this waits until one is queued.
     * peekNextStartedActivity leaves it in the queue for TestApp.next to take.
     */
    static <T extends Activity> T nextStarted(Class<T> screen) throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return TestApp.next(screen);
    }

    /** Types text one character at a time, as the keyboard does. */
    static void type(Activity screen, int field, String text) {
        // Each append fires the field's text watchers once, so per-keystroke handling such as
        // upper-casing runs as it would for a keyboard.
        EditText edit = screen.findViewById(field);
        for (char c : text.toCharArray()) {
            edit.append(String.valueOf(c));
        }
        // Idling afterwards lets work posted by those watchers, such as enabling submit, finish
        // before the caller asserts.
        TestApp.idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void postMessage(WebHubActivity web, String json) throws InterruptedException {
        WebView page = web.findViewById(com.evvavio.scanner.R.id.content);
        // Reports a finished load and reloads the last URL, then idles, so the page's load
        // handling has run before the bridge gets a message.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        page.loadUrl(shadowOf(page).getLastLoadedUrl());
        TestApp.idle();
        // The bridge object is the one registered under "scoutEmbed". TestApp.fromPage makes the
        // call, and the 10 ms idle lets the work it posts to the main looper run.
        WebHubActivity.scoutEmbed bridge = (WebHubActivity.scoutEmbed) shadowOf(page).getJavascriptInterface("scoutEmbed");
        TestApp.fromPage(() -> bridge.postMessage(json));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static String hubMessage(String id, String serial) throws Exception {
        // Single quotes keep the literal readable and are swapped for double quotes afterwards.
        // The hub JSON goes in as a string payload, so the message looks like
        // {"type":"device","payload":"{\"type\":\"hub\",...}"}.
        String hub = ("{'type':'hub','id':'" + id + "','serial_number':'" + serial + "','reported':{'fw_version':'2.3.9',"
                + "'status':'Offline','mac_address':'00:1E:C0:4A:3B:C2','cellular':{'strength':{'rssi':'-83'}},"
                + "'connection':{'remote':{'ip':'198.51.100.23','port':'51820'}}}}").replace('\'', '"');
        return new JSONObject().put("type", "device").put("payload", hub).toString();
    }
}
