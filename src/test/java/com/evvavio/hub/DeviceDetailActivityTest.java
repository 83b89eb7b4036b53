/*
 * Robolectric tests for DeviceDetailActivity, the sensor screen opened from the device list. It
 * reads a sensor's name, prefix and status from intent extras or the cloud, lets a prefix be
 * chosen from a popup and the name be edited in a dialog, deletes the sensor, and asks on back
 * only after a change. RecyclerView rows are matched by the first text found in each row view, and
 * dialogs are driven through their shared button ids. answer runs TaskRenameSensor and
 * TaskDeleteSensor directly and reduces their delegate callbacks to one value. Outcomes are
 * checked through the activity's result code and the sensor records in standIns' cloud.
 */
package com.evvavio.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvavio.MainActivity;
import com.evvavio.TestApp;
import com.evvavio.WithStandIns;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.task.TaskDeleteSensor;
import com.evvavio.http.task.TaskRenameSensor;
import com.evvavio.vsxsetup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import stubs.CloudServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest extends WithStandIns {
    /**
     * Serial of the hub whose sensors the cloud holds; used for cloud lookups and as the first
     * task parameter.
     */
    static final String SERIAL = "1234567AB8901";
    /**
     * Button ids shared by the app's dialogs; clickDialog presses them on the latest dialog.
     */
    static final int OK = com.common.baselibrary.R.id.positive_btn;
    static final int CANCEL = com.common.baselibrary.R.id.negtive_btn;

    /**
     * Depth-first search: a TextView gives its own text, and a ViewGroup gives the first non-null
     * text among its children in order. Anything else gives null, and a RadioButton row yields its
     * label.
     */
    private static String textIn(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = textIn(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    /**
     * The latest dialog is taken once before waiting, so the wait ends at once when no dialog was
     * shown.
     */
    static void waitWhileBusy() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        TestApp.waitFor(() -> progress == null || !progress.isShowing());
    }

    static void clickDialog(int button) {
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /**
     * Sets the whole text in one call, unlike the per-keystroke type in CreateAccountActivityTest.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        // Covers only child views that currently exist, not every adapter item. A row's index here
        // equals its child index, which clickRow relies on.
        for (int i = 0; i < rv.getChildCount(); i++) texts.add(textIn(rv.getChildAt(i)));
        return texts;
    }

    private static void clickRow(RecyclerView rv, String text) {
        // Fails, with the text as the message, if no current row shows it.
        assertTrue(text, rows(rv).contains(text));
        TestApp.click(rv.getChildAt(rows(rv).indexOf(text)));
    }

    /**
     * After the detail screen opens, this waits until its loading dialog has closed.
     */
    private static DeviceDetailActivity openRow(DeviceListActivity list, String name) throws Exception {
        clickRow(list.findViewById(R.id.listView), name);
        DeviceDetailActivity detail = TestApp.next(DeviceDetailActivity.class);
        waitWhileBusy();
        return detail;
    }

    private static RecyclerView openPopup(DeviceDetailActivity detail) {
        TestApp.click(detail.findViewById(R.id.select_sensor));
        // The popup is the application's latest PopupWindow, and its rv lists the prefix choices.
        return popup().getContentView().findViewById(R.id.rv);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The dialog closing after OK shows the name was accepted.
     */
    private static void editName(DeviceDetailActivity detail, String name) {
        TestApp.click(detail.findViewById(R.id.edit_sensor_name));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.common.baselibrary.R.id.name_et)).setText(name);
        TestApp.click(dialog.findViewById(OK));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameFromTheListSavesPrefixAndNameOnBack() throws Exception {
        DeviceListActivity list = TestApp.openDeviceList(TestApp.launch());
        DeviceDetailActivity detail = openRow(list, "MO01 - Kitchen");
        // "MO01 - Kitchen" is split at " - " into prefix "MO01" and name "Kitchen".
        assertEquals("MO01", text(detail, R.id.sensor_value));
        assertEquals("Kitchen", text(detail, R.id.name_value));

        clickRow(openPopup(detail), "MO03");
        // Choosing a prefix closes the popup.
        assertFalse(popup().isShowing());
        editName(detail, "Pantry");
        // After a change, back asks whether to save. OK saves "MO03" + " - " + "Pantry" to the
        // cloud and finishes with RESULT_OK.
        detail.onBackPressed();
        clickDialog(OK);
        TestApp.waitFor(detail::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("MO03 - Pantry", standIns.cloud().sensor(SERIAL, "s1002").getString("Name"));
        TestApp.back(detail, list);
        // On return, the list reloads and shows the new name.
        TestApp.waitFor(() -> rows(list.findViewById(R.id.listView)).contains("MO03 - Pantry"));
    }

    @Test
    public void deleteFromTheTitleBarRemovesTheSensor() throws Exception {
        DeviceListActivity list = TestApp.openDeviceList(TestApp.launch());
        DeviceDetailActivity detail = openRow(list, "DC01 - Front Door");
        assertEquals("DC01", text(detail, R.id.sensor_value));
        // The title bar's right button deletes the sensor once the dialog is confirmed.
        TestApp.click(detail.findViewById(com.common.baselibrary.R.id.right_one_btn));
        clickDialog(OK);
        TestApp.waitFor(detail::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertNull(standIns.cloud().sensor(SERIAL, "s1001"));
        TestApp.back(detail, list);
        // The list reloads without the deleted sensor, leaving six entries.
        TestApp.waitFor(() -> DeviceListActivity._data.size() == 6);
        assertFalse(rows(list.findViewById(R.id.listView)).contains("DC01 - Front Door"));
    }

    @Test
    public void backAsksOnlyAfterAChangeAndRefusesAnEmptyPrefix() throws Exception {
        // Renames s1001 in the cloud to a name with no prefix before the list is opened.
        assertEquals("ok", answer(TaskRenameSensor::new, SERIAL, "s1001", CloudServer.token("Alarm2024"), "Front Door"));
        DeviceListActivity list = TestApp.openDeviceList(TestApp.launch());
        DeviceDetailActivity unchanged = openRow(list, "MO01 - Kitchen");
        // Setting the same name counts as no change, so back finishes without a dialog.
        editName(unchanged, "Kitchen");
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        // A name without a prefix opens with none checked
        DeviceDetailActivity detail = openRow(list, "Front Door");
        assertEquals("", text(detail, R.id.sensor_value));
        editName(detail, "Porch");
        // A changed name with no prefix is refused on back with the sensor_empty toast, and the
        // screen stays open.
        detail.onBackPressed();
        assertEquals(detail.getString(R.string.sensor_empty), TestApp.toast());
        assertFalse(detail.isFinishing());

        clickRow(openPopup(detail), "DC02");
        // Once a prefix is picked, back asks again; Cancel finishes with RESULT_CANCELED and
        // leaves the cloud name as it was.
        detail.onBackPressed();
        clickDialog(CANCEL);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertEquals("Front Door", standIns.cloud().sensor(SERIAL, "s1001").getString("Name"));
    }

    @Test
    public void prefixPopupLeavesOutThePrefixesOtherSensorsOfTheTypeUse() throws Exception {
        DeviceListActivity list = TestApp.openDeviceList(TestApp.launch());
        // Entries are added straight to _data. MO02 and MO10 belong to other motion sensors and
        // drop out of the popup, while MO04 belongs to a panic_button and stays on offer.
        DeviceListActivity._data.add(sensor("s1101", "MO02 - Hall", "motion_sensor"));
        DeviceListActivity._data.add(sensor("s1102", "MO10 - Attic", "motion_sensor"));
        DeviceListActivity._data.add(sensor("s1103", "MO04 - Desk", "panic_button"));
        DeviceDetailActivity detail = openRow(list, "MO01 - Kitchen");

        RecyclerView popup = openPopup(detail);
        // With those left out, 18 prefixes remain, beginning MO01, MO03, MO04; the sensor's own
        // MO01 stays and is checked.
        assertEquals(18, popup.getAdapter().getItemCount());
        assertEquals(Arrays.asList("MO01", "MO03", "MO04"), rows(popup).subList(0, 3));
        assertTrue(((RadioButton) popup.getChildAt(0)).isChecked());
    }

    private static Device sensor(String id, String name, String type) {
        Device d = new Device();
        d.setId(id);
        d.setName(name);
        d.setType(type);
        return d;
    }

    /**
     * Builds the detail screen straight from intent extras, without the list; the keys are those
     * the list sends.
     */
    private static DeviceDetailActivity detail(String id, String name, String type, String status, String trigger, String fw) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)
                .putExtra("SensorId", id).putExtra("name", name).putExtra("type", type)
                .putExtra("status", status).putExtra("Trigger", trigger).putExtra("FwVersion", fw);
        return Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsNameAfterThePrefixAndStatusWithItsTrigger() throws Exception {
        // These statics let the screen query the cloud for the sensor.
        MainActivity.HubSerialNumber = SERIAL;
        MainActivity.token = CloudServer.token("Alarm2024");

        // s1006 is known to the cloud, so its record replaces the "x" extras; waitFor holds until
        // the loaded name appears.
        DeviceDetailActivity loaded = detail("s1006", "x", "panic_button", "x", "x", "x");
        TestApp.waitFor(() -> text(loaded, R.id.name_value).equals("Hallway"));
        assertEquals("Offline", text(loaded, R.id.status));
        assertEquals("RE01", text(loaded, R.id.sensor_value));
        assertEquals(loaded.getString(R.string.repeater), text(loaded, R.id.SerialNumber));
        assertEquals(R.drawable.detail_siren, shadowOf(((ImageView) loaded.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
        assertEquals(loaded.getString(R.string.rename_Repeater), text(loaded, R.id.name_sensor));

        // An id unknown to the cloud keeps the extras. The string "null" shows as empty status and
        // firmware, and a name without " - " is shown whole.
        DeviceDetailActivity unknown = detail("s9999", "Porch", "water_sensor", "null", "Leak", "null");
        assertEquals("Porch", text(unknown, R.id.name_value));
        assertEquals("", text(unknown, R.id.status));
        assertEquals("", text(unknown, R.id.fw_version));

        // Only the first " - " splits, so "WS04 - Cellar - North" gives "WS04" and "Cellar -
        // North"; the status is followed by its trigger in parentheses, "Wet (Leak)".
        DeviceDetailActivity wet = detail("s9999", "WS04 - Cellar - North", "water_sensor", "Wet", "Leak", "1.0");
        assertEquals("Cellar - North", text(wet, R.id.name_value));
        assertEquals("WS04", text(wet, R.id.sensor_value));
        assertEquals("Wet (Leak)", text(wet, R.id.status));
        // A blank trigger " " leaves only the status.
        assertEquals("Wet", text(detail("s9999", "a", "water_sensor", "Wet", " ", "1.0"), R.id.status));
    }

    /** Runs a task to its end: "ok", or the message resource it failed with. */
    private static Object answer(Function<AsyncTaskDelegate<String>, AsyncTask<String, ?, ?>> task, String... params)
            throws InterruptedException {
        // The one-slot array lets the delegate store the outcome that the wait below polls for:
        // "ok", "token" or the failure code.
        Object[] outcome = new Object[1];
        task.apply(new AsyncTaskDelegate<String>() {
            @Override public void willStart(AsyncTask<?, ?, ?> t) { }
            @Override public void onSuccess(AsyncTask<?, ?, ?> t, String value) { outcome[0] = "ok"; }
            @Override public void onFailed(AsyncTask<?, ?, ?> t, Throwable e, int code) { outcome[0] = code; }
            @Override public void onTokenOutOfDate() { outcome[0] = "token"; }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        TestApp.waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void renameAndDeleteSucceedOnlyOnErrorCodeZeroWithoutErrorResult() throws Exception {
        String token = CloudServer.token("Alarm2024");
        int failed = R.string.http_error_server;
        // A blank name fails with http_error_server, and a bad token ends in onTokenOutOfDate
        // rather than onFailed.
        assertEquals(failed, answer(TaskRenameSensor::new, SERIAL, "s1003", token, " "));
        assertEquals("token", answer(TaskRenameSensor::new, SERIAL, "s1003", "bad", "WS01 - Cellar"));
        assertEquals("ok", answer(TaskRenameSensor::new, SERIAL, "s1003", token, "WS01 - Cellar"));
        assertEquals("WS01 - Cellar", standIns.cloud().sensor(SERIAL, "s1003").getString("Name"));

        assertEquals("token", answer(TaskDeleteSensor::new, SERIAL, "s1003", "bad"));
        assertEquals("ok", answer(TaskDeleteSensor::new, SERIAL, "s1003", token));
        assertNull(standIns.cloud().sensor(SERIAL, "s1003"));
        // Deleting a sensor that is already gone fails with the same server error code.
        assertEquals(failed, answer(TaskDeleteSensor::new, SERIAL, "s1003", token));
    }
}
