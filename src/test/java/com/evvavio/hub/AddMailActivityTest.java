/*
 * Walks the mail step of setup. Each test launches the main screen, opens the device list and
 * presses its finish button to reach AddMailActivity, keeping main and deviceList so later checks
 * can tell which screens closed. Addresses are typed and added through the real views and sent
 * through the mailer server held by standIns. They are stored in the app's shared preferences as
 * MAIL_COUNT plus MAIL_ADDRESS0, MAIL_ADDRESS1 and so on. A successful send opens
 * MailSummaryActivity, whose buttons and back key decide how far the screen stack unwinds.
 */
package com.evvavio.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvavio.MainActivity;
import com.evvavio.TestApp;
import com.evvavio.WithStandIns;
import com.evvavio.vsxsetup.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AddMailActivityTest extends WithStandIns {
    /**
     * Set by openMailScreen and checked afterwards to see whether finishing the mail screens also
     * closed the screens beneath them.
     */
    private MainActivity main;
    private DeviceListActivity deviceList;

    @Test
    public void sendsTheSummaryToTwoAddressesThenSavesThem() throws Exception {
        AddMailActivity mail = openMailScreen();
        add(mail, "anna@example.com");
        add(mail, "ben@example.org");
        TestApp.click(sendButton(mail));
        // Sending runs in the background, and a started activity is the sign it succeeded; peek
        // leaves the intent in place for TestApp.next.
        TestApp.waitFor(() -> shadowOf(mail).peekNextStartedActivity() != null);

        // Exactly one mail goes out, carrying both addresses as recipients in the order they were
        // added.
        List<JSONObject> mails = standIns.mailer().mails();
        assertEquals(1, mails.size());
        JSONArray to = mails.get(0).getJSONArray("Recipients");
        assertEquals("anna@example.com", to.getJSONObject(0).getString("Email"));
        assertEquals("ben@example.org", to.getJSONObject(1).getString("Email"));
        assertEquals("Congratulations! You have successfully setup your 3xLOGIC Alarm Hub",
                mails.get(0).getString("Subject"));
        String body = mails.get(0).getString("Message");
        // The body is checked against the hub the cloud server holds: its serial, its MAC and
        // every device's id and name must appear.
        JSONObject hub = standIns.cloud().hub("1234567AB8901");
        assertTrue(body.contains("1234567AB8901"));
        assertTrue(body.contains(hub.getString("MacAddress")));
        JSONArray devices = hub.getJSONArray("Devices");
        for (int i = 0; i < devices.length(); i++) {
            assertTrue(body.contains(devices.getJSONObject(i).getString("Id")));
            assertTrue(body.contains(devices.getJSONObject(i).getString("Name")));
        }

        // After success both addresses are saved under zero-based keys, so the second one sits
        // under MAIL_ADDRESS1.
        assertEquals(2, prefs().getInt("MAIL_COUNT", 0));
        assertEquals("ben@example.org", prefs().getString("MAIL_ADDRESS1", null));
        TestApp.next(MailSummaryActivity.class);
    }

    @Test
    public void addressesAreCheckedWhenAddedEditedAndDeleted() throws Exception {
        AddMailActivity mail = openMailScreen();
        View addButton = mail.findViewById(R.id.add_email_btn);
        EditText field = mail.findViewById(R.id.email_et);
        View send = sendButton(mail);
        View skip = mail.findViewById(R.id.btn_skip);
        // With nothing saved, the screen opens with send disabled and skip visible, and add stays
        // disabled while the field is empty.
        assertFalse(send.isEnabled());
        assertTrue(skip.isShown());
        assertFalse(addButton.isEnabled());
        field.setText("anna@");
        assertTrue(addButton.isEnabled());
        // An address without a domain is rejected with a toast; the field keeps the text and no
        // row is added.
        TestApp.click(addButton);
        assertEquals(mail.getString(R.string.error_email_format), TestApp.toast());
        assertEquals("anna@", field.getText().toString());
        assertTrue(rows(mail).isEmpty());

        add(mail, "anna@example.com");
        add(mail, "ben@example.org");
        // Each successful add clears the field, which disables add again; the first row enables
        // send and hides skip.
        assertEquals("", field.getText().toString());
        assertFalse(addButton.isEnabled());
        assertTrue(send.isEnabled());
        assertFalse(skip.isShown());

        // Tapping a row opens an edit dialog prefilled with that address.
        TestApp.click(row(mail, 0));
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText value = edit.findViewById(com.common.baselibrary.R.id.name_et);
        assertEquals("anna@example.com", value.getText().toString());
        View save = edit.findViewById(com.common.baselibrary.R.id.positive_btn);
        // Saving empty text asks for an address and badly formed text shows the format error; in
        // both cases the dialog stays open.
        value.setText("");
        TestApp.click(save);
        assertEquals(mail.getString(R.string.hint_email_address), TestApp.toast());
        value.setText("ben at example.org");
        TestApp.click(save);
        assertEquals(mail.getString(R.string.error_email_format), TestApp.toast());
        assertTrue(edit.isShowing());
        // A valid value closes the dialog and replaces the row in place, keeping its position at
        // the top.
        value.setText("carl@example.net");
        TestApp.click(save);
        assertFalse(edit.isShowing());
        assertEquals(Arrays.asList("carl@example.net", "ben@example.org"), rows(mail));

        // Deleting the first row moves the rest up; send stays enabled until the list is empty,
        // and then skip returns.
        TestApp.click(row(mail, 0).findViewById(R.id.img_del));
        assertEquals(Arrays.asList("ben@example.org"), rows(mail));
        assertTrue(send.isEnabled());
        TestApp.click(row(mail, 0).findViewById(R.id.img_del));
        assertTrue(rows(mail).isEmpty());
        assertFalse(send.isEnabled());
        assertTrue(skip.isShown());

        // Skip closes the mail screen and the device list but leaves the main screen open.
        TestApp.click(skip);
        assertTrue(mail.isFinishing());
        assertTrue(deviceList.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRefusedSendToastsAndSavesNothing() throws Exception {
        // One address is already saved, so the list holds two when send is pressed.
        prefs().edit().putInt("MAIL_COUNT", 1).putString("MAIL_ADDRESS0", "old@example.com").commit();
        AddMailActivity mail = openMailScreen();
        add(mail, "new@example.com");
        // Closing the mailer makes the send fail; the test waits for the failure toast because the
        // request runs in the background.
        standIns.mailer().close();

        TestApp.click(sendButton(mail));
        String failed = mail.getString(R.string.sentMailFailed);
        TestApp.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // A failed send opens nothing and leaves the saved count and keys as they were.
        assertNull(shadowOf(mail).getNextStartedActivity());
        assertEquals(1, prefs().getInt("MAIL_COUNT", 0));
        assertFalse(prefs().contains("MAIL_ADDRESS1"));
    }

    @Test
    public void savedAddressesComeBackAndAShorterListDropsTheOldKeys() throws Exception {
        // Three saved addresses come back as rows in key order and enable send at once.
        prefs().edit().putInt("MAIL_COUNT", 3).putString("MAIL_ADDRESS0", "a@example.com")
                .putString("MAIL_ADDRESS1", "b@example.com").putString("MAIL_ADDRESS2", "c@example.com").commit();
        AddMailActivity mail = openMailScreen();
        assertEquals(Arrays.asList("a@example.com", "b@example.com", "c@example.com"), rows(mail));
        assertTrue(sendButton(mail).isEnabled());
        assertFalse(mail.findViewById(R.id.btn_skip).isShown());

        // Deleting the middle address and then sending rewrites the keys without gaps: the third
        // address moves up to MAIL_ADDRESS1, the count drops to 2 and the stale MAIL_ADDRESS2 is
        // removed.
        TestApp.click(row(mail, 1).findViewById(R.id.img_del));
        TestApp.click(sendButton(mail));
        TestApp.waitFor(() -> shadowOf(mail).getNextStartedActivity() != null);

        assertEquals(2, prefs().getInt("MAIL_COUNT", 0));
        assertEquals("a@example.com", prefs().getString("MAIL_ADDRESS0", null));
        assertEquals("c@example.com", prefs().getString("MAIL_ADDRESS1", null));
        assertFalse(prefs().contains("MAIL_ADDRESS2"));
        assertEquals(Arrays.asList("a@example.com", "c@example.com"), rows(reopen()));
    }

    @Test
    public void summaryListsTheAddressesAnimatesOnceAndLeadsBack() throws Exception {
        AddMailActivity mail = openMailScreen();
        add(mail, "anna@example.com");
        TestApp.click(sendButton(mail));
        TestApp.waitFor(() -> shadowOf(mail).peekNextStartedActivity() != null);
        // The intent is kept so fresh summary screens can be built from it further down.
        Intent sent = shadowOf(mail).peekNextStartedActivity();

        MailSummaryActivity summary = TestApp.next(MailSummaryActivity.class);
        assertEquals(Arrays.asList("anna@example.com"), rows(summary));
        AnimationDrawable head = (AnimationDrawable) summary.findViewById(R.id.head_icon).getBackground();
        assertTrue(head.isRunning());
        // Ten steps of 100 ms idle the main looper for one second, after which the head animation
        // rests on its last frame, so it plays once rather than looping.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(head.getFrame(head.getNumberOfFrames() - 1), head.getCurrent());

        // Finish closes the summary, mail and device list screens, but not the main one.
        TestApp.click(summary.findViewById(R.id.btn_finish));
        assertTrue(summary.isFinishing() && mail.isFinishing() && deviceList.isFinishing());
        assertFalse(main.isFinishing());

        // A new mail screen plus a summary built from the same intent test the add-device button,
        // which closes both of them.
        AddMailActivity again = Robolectric.buildActivity(AddMailActivity.class).setup().get();
        summary = Robolectric.buildActivity(MailSummaryActivity.class, sent).setup().get();
        TestApp.click(summary.findViewById(R.id.btn_add_device));
        assertTrue(summary.isFinishing() && again.isFinishing());
        assertFalse(main.isFinishing());

        summary = Robolectric.buildActivity(MailSummaryActivity.class, sent).setup().get();
        // The first back press only shows the exit tip; the second closes the summary and the main
        // screen too.
        summary.onBackPressed();
        assertEquals(summary.getString(R.string.exit_app_tip), TestApp.toast());
        assertFalse(summary.isFinishing());
        summary.onBackPressed();
        assertTrue(summary.isFinishing());
        assertTrue(main.isFinishing());
    }

    /**
     * Launches the main screen and the device list, storing both in fields, then moves on to the
     * mail screen.
     */
    private AddMailActivity openMailScreen() throws Exception {
        main = TestApp.launch();
        deviceList = TestApp.openDeviceList(main);
        return reopen();
    }

    /**
     * The device list's finish button starts AddMailActivity, and TestApp.next hands back that
     * started screen.
     */
    private AddMailActivity reopen() {
        TestApp.click(deviceList.findViewById(R.id.tv_finish));
        return TestApp.next(AddMailActivity.class);
    }

    private static void add(AddMailActivity mail, String address) {
        ((EditText) mail.findViewById(R.id.email_et)).setText(address);
        TestApp.click(mail.findViewById(R.id.add_email_btn));
    }

    /**
     * Reads the adapter's items rather than the drawn rows, so rows that have no view yet are
     * included.
     */
    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getItem(i).toString());
        }
        return out;
    }

    /**
     * The send action is the right-hand button from the shared base library layout.
     */
    private static View sendButton(Activity screen) {
        return screen.findViewById(com.common.baselibrary.R.id.right_one_btn);
    }

    /**
     * populateItems makes Robolectric create the list's child views, which getChildAt needs;
     * position counts among those children.
     */
    private static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /**
     * The app's private preferences file, which holds the saved addresses and their count.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VSXSetup3xLOGIC", Context.MODE_PRIVATE);
    }
}
