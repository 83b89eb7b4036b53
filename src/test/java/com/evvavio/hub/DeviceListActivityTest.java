/*
 * Robolectric tests for DeviceListActivity, reached by logging in from MainActivity. They check
 * the hub header and sensor rows filled from the cloud and the buttons that open the other hub
 * screens. Pull to refresh, or a device_install message from WebHubActivity, reloads rows from the
 * cloud, so changes made directly through HttpImplement appear. The device limit is tested by
 * padding DeviceListActivity._data, and the private setHubRssi is reached by reflection to test
 * its signal bands. Rows are read only after layOut measures and lays out the RecyclerView.
 */
package com.evvavio.hub;

import static com.evvavio.TestApp.click;
import static com.evvavio.TestApp.waitFor;
import static com.evvavio.hub.CreateAccountActivityTest.nextStarted;
import static com.evvavio.hub.CreateAccountActivityTest.postMessage;
import static com.evvavio.hub.CreateAccountActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.MainActivity;
import com.evvavio.TestApp;
import com.evvavio.WithStandIns;
import com.evvavio.http.HttpImplement;
import com.evvavio.vsxsetup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubs.CloudServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest extends WithStandIns {
    private static final String SERIAL = "1234567AB8901";
    /**
     * The title bar's right button, a second way to add a device beside btn_add_device.
     */
    private static final int ADD = com.common.baselibrary.R.id.right_one_btn;
    /**
     * Set by openList, or built directly in hubSignalIconFollowsRssiBands.
     */
    private DeviceListActivity list;

    @Test
    public void logInAndSeeTheHubsDevices() throws Exception {
        openList();
        // After login the token is saved under "TOKEN" and copied to MainActivity.token. The
        // serial, typed in lower case by openList, is kept upper-cased in
        // MainActivity.HubSerialNumber.
        assertEquals(CloudServer.token("Alarm2024"), SPUtils.getInstance().getString("TOKEN"));
        assertEquals(SPUtils.getInstance().getString("TOKEN"), MainActivity.token);
        assertEquals(SERIAL + " Alarm2024", MainActivity.HubSerialNumber + " " + MainActivity.Password);
        View hub = list.findViewById(R.id.hub_property);
        // The header's RSSI "14" falls in the 10 to 17 band, which hubSignalIconFollowsRssiBands
        // maps to signal_3.
        assertEquals("MAC: 00:1E:C0:4A:12:7F Online 14",
                text(hub, R.id.mac_address) + " " + text(hub, R.id.status) + " " + text(hub, R.id.tv_hub_rssi));
        assertDrawable(R.drawable.icon_online, hub, R.id.img_status);
        assertDrawable(R.drawable.signal_3, hub, R.id.img_hub_rssi);

        RecyclerView rows = layOut();
        // Seven sensors come back, and layOut has created a view for each.
        assertEquals(7, rows.getChildCount());
        View door = row(rows, 0);
        assertEquals("DC01 - Front Door s1001 Closed -58", text(door, R.id.tv_name) + " " + text(door, R.id.tv_id)
                + " " + text(door, R.id.tv_status) + " " + text(door, R.id.tv_rssi));
        assertDrawable(R.drawable.access_sensor, door, R.id.img_type);
        assertDrawable(R.drawable.icon_offline_small, door, R.id.img_status);
        assertDrawable(R.drawable.icon_online_small, row(rows, 1), R.id.img_status);
        assertDrawable(R.drawable.siren, row(rows, 5), R.id.img_type);
        // A sensor type with no known icon gets device_unknown.
        assertDrawable(R.drawable.device_unknown, row(rows, 6), R.id.img_type);

        click(row(rows, 1));
        // Clicking a row starts the detail screen with that sensor's id, name, type, status,
        // trigger and firmware as extras.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("s1002 MO01 - Kitchen motion_sensor Online Motion 1.2.0", String.join(" ",
                detail.getStringExtra("SensorId"), detail.getStringExtra("name"), detail.getStringExtra("type"),
                detail.getStringExtra("status"), detail.getStringExtra("Trigger"), detail.getStringExtra("FwVersion")));

        // Buttons and screens pair by index; both btn_wifi_settings and the title's right_two_btn
        // open WifiSettingsActivity.
        int[] buttons = {R.id.btn_wifi_settings, com.common.baselibrary.R.id.right_two_btn, R.id.hub_property, R.id.tv_finish};
        Class<?>[] screens = {WifiSettingsActivity.class, WifiSettingsActivity.class, HubPropertyActivity.class,
                AddMailActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(list.findViewById(buttons[i]));
            assertEquals(screens[i].getName(), started());
        }
    }

    @Test
    public void pullToRefreshShowsTheCloudsChanges() throws Exception {
        openList();
        // Changes made straight in the cloud reach the list only through a refresh.
        new HttpImplement().RenameSensor(SERIAL, "s1002", MainActivity.token, "MO01 - Pantry");
        new HttpImplement().deleteSensor(SERIAL, "s1007", MainActivity.token);
        SwipeRefreshLayout swipe = list.findViewById(R.id.mswipeRefreshLayout);
        // The listener is read from SwipeRefreshLayout's private mListener field and called, as a
        // swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh indicator stopping marks the end of the reload.
        waitFor(() -> !swipe.isRefreshing());

        RecyclerView rows = layOut();
        // Seven rows minus deleted s1007 leaves six, and row 1 carries the new name.
        assertEquals(6, rows.getChildCount());
        assertEquals("MO01 - Pantry", text(row(rows, 1), R.id.tv_name));
    }

    @Test
    public void deviceAddedOnTheInstallPageReloadsTheList() throws Exception {
        openList();
        click(list.findViewById(ADD));
        WebHubActivity web = TestApp.next(WebHubActivity.class);
        WebView page = web.findViewById(com.evvavio.scanner.R.id.content);
        // The install URL ends with the hub id as its last parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&hub_id=hub_1a2b3c4d"));

        // device_install before any device message does not finish; after a device message it sets
        // RESULT_OK.
        String installed = "{\"type\":\"navigation\",\"payload\":\"device_install\"}";
        postMessage(web, installed);
        assertFalse(web.isFinishing());
        postMessage(web, "{\"type\":\"device\",\"payload\":\"{\\\"id\\\":\\\"s1008\\\",\\\"name\\\":\\\"SA02\\\"}\"}");
        postMessage(web, installed);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // s1001 is deleted before returning, so a first row of "s1002" proves the list reloaded on
        // that RESULT_OK.
        new HttpImplement().deleteSensor(SERIAL, "s1001", MainActivity.token);
        TestApp.back(web, list);
        SwipeRefreshLayout swipe = list.findViewById(R.id.mswipeRefreshLayout);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("s1002", DeviceListActivity._data.get(0).getId());
    }

    @Test
    public void addingIsRefusedAtThirtyTwoDevices() throws Exception {
        openList();
        // Padding to 31 entries by repeating the first one; at 31 adding is still allowed.
        while (DeviceListActivity._data.size() < 31) {
            DeviceListActivity._data.add(DeviceListActivity._data.get(0));
        }
        click(list.findViewById(R.id.btn_add_device));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebHubActivity.class.getName(), install.getComponent().getClassName());
        assertTrue(install.getStringExtra("url").endsWith("&hub_id=hub_1a2b3c4d"));

        // At 32 entries both add buttons show the add_device_number toast and start nothing.
        DeviceListActivity._data.add(DeviceListActivity._data.get(0));
        for (int add : new int[]{R.id.btn_add_device, ADD}) {
            ShadowToast.reset();
            click(list.findViewById(add));
            assertEquals(list.getString(R.string.add_device_number), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void hubSignalIconFollowsRssiBands() throws Exception {
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Method setHubRssi = DeviceListActivity.class.getDeclaredMethod("setHubRssi", String.class);
        setHubRssi.setAccessible(true);
        View hub = list.findViewById(R.id.hub_property);
        View signal = hub.findViewById(R.id.ll_hub_rssi);
        // RSSI strings and expected icons pair by index: "99" gives signal_0, "6" signal_1, "7"
        // and "9" signal_2, "10" and "17" signal_3, "18" signal_4.
        String[] rssi = {"99", "6", "7", "9", "10", "17", "18"};
        int[] icon = {R.drawable.signal_0, R.drawable.signal_1, R.drawable.signal_2, R.drawable.signal_2,
                R.drawable.signal_3, R.drawable.signal_3, R.drawable.signal_4};
        for (int i = 0; i < rssi.length; i++) {
            setHubRssi.invoke(list, rssi[i]);
            assertEquals(rssi[i], View.VISIBLE, signal.getVisibility());
            assertDrawable(icon[i], hub, R.id.img_hub_rssi);
        }
        // Each case first sets "5" so the row is visible, then checks that "null", an empty string
        // or null hides it.
        for (String hidden : new String[]{"null", "", null}) {
            setHubRssi.invoke(list, "5");
            setHubRssi.invoke(list, hidden);
            assertEquals(hidden, View.GONE, signal.getVisibility());
        }
    }

    private void openList() throws Exception {
        MainActivity main = TestApp.launch();
        click(main.findViewById(R.id.btn_edit_hub));
        LoginActivity login = TestApp.next(LoginActivity.class);
        // Typed in lower case so the login has to upper-case it before the cloud accepts it.
        type(login, R.id.et_serialNumber, SERIAL.toLowerCase());
        type(login, R.id.et_password, "Alarm2024");
        click(login.findViewById(R.id.btn_login));
        list = nextStarted(DeviceListActivity.class);
    }

    /**
     * Takes the next started intent off the queue, so each call sees a different start.
     */
    private static String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    private RecyclerView layOut() {
        RecyclerView rows = list.findViewById(R.id.listView);
        // Exact sizes force layout so the RecyclerView creates row views; before layout
        // findViewHolderForAdapterPosition finds none.
        rows.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    private static View row(RecyclerView rows, int position) {
        // Returns null for a position that has not been laid out, so callers call layOut first.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertDrawable(int expected, View parent, int id) {
        ImageView image = parent.findViewById(id);
        // Compares the resource id the image's drawable was created from.
        assertEquals(expected, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
