/*
 * Drives the hub property screen, reached from the device list, through its unregister command and
 * checks both the CloudServer account and the app's own state afterwards. Each test launches
 * MainActivity, opens the device list and then this screen. The first test expects the account for
 * SERIAL deleted, the saved serial and password cleared and only MainActivity left open. The other
 * two cover a null beanHub and a token the cloud no longer accepts.
 */
package com.evvavio.hub;

import static com.evvavio.hub.DeviceDetailActivityTest.OK;
import static com.evvavio.hub.DeviceDetailActivityTest.SERIAL;
import static com.evvavio.hub.DeviceDetailActivityTest.clickDialog;
import static com.evvavio.TestApp.openDeviceList;
import static com.evvavio.hub.DeviceDetailActivityTest.text;
import static com.evvavio.TestApp.toast;
import static com.evvavio.hub.DeviceDetailActivityTest.waitWhileBusy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.MainActivity;
import com.evvavio.TestApp;
import com.evvavio.WithStandIns;
import com.evvavio.http.HttpImplement;
import com.evvavio.vsxsetup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class HubPropertyActivityTest extends WithStandIns {
    /**
     * The right-hand button of the base library's title bar, which the tests use as the unregister
     * command and then confirm with OK in a dialog.
     */
    private static final int UNREGISTER = com.common.baselibrary.R.id.right_one_btn;

    private static HubPropertyActivity openHubProperties(DeviceListActivity list) {
        TestApp.click(list.findViewById(R.id.hub_property));
        return TestApp.next(HubPropertyActivity.class);
    }

    @Test
    public void unregisterFromTheTitleBarDropsTheAccountAndReturnsToTheMainScreen() throws Exception {
        MainActivity main = TestApp.launch();
        DeviceListActivity list = openDeviceList(main);
        HubPropertyActivity hub = openHubProperties(list);
        assertEquals("Online", text(hub, R.id.status));
        assertEquals("2.4.1", text(hub, R.id.fw_version));
        assertEquals(SERIAL, text(hub, R.id.SerialNumber));
        assertEquals("00:1E:C0:4A:12:7F", text(hub, R.id.macAddress));
        assertEquals("203.0.113.17", text(hub, R.id.ip));
        assertEquals("51820", text(hub, R.id.port));
        assertEquals("4", text(hub, R.id.strength));

        // Unregistering takes the title bar button and then OK in the confirmation dialog, and the
        // checks wait until the screen is finishing.
        TestApp.click(hub.findViewById(UNREGISTER));
        clickDialog(OK);
        TestApp.waitFor(hub::isFinishing);

        // CloudServer.check answers with an empty body for a serial with no account, and
        // CheckAccount hands that back as an empty string.
        assertNull(standIns.cloud().account(SERIAL));
        assertEquals("", new HttpImplement().CheckAccount(SERIAL));
        // The app must forget the hub as well: the static serial and password on MainActivity and
        // the SERIAL_NUMBER preference all read as empty.
        assertEquals("", MainActivity.HubSerialNumber);
        assertEquals("", MainActivity.Password);
        assertEquals("", SPUtils.getInstance().getString("SERIAL_NUMBER"));
        assertTrue(list.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void unregisterWithoutTheHubDetailsStillReturnsToTheMainScreen() throws Exception {
        HubPropertyActivity hub = openHubProperties(openDeviceList(TestApp.launch()));
        // With beanHub cleared after the screen opened, unregistering must still delete the cloud
        // account and finish the screen.
        HubPropertyActivity.beanHub = null;
        TestApp.click(hub.findViewById(UNREGISTER));
        clickDialog(OK);
        TestApp.waitFor(hub::isFinishing);
        assertNull(standIns.cloud().account(SERIAL));
    }

    @Test
    public void unregisterWithATokenTheCloudNoLongerTakesStays() throws Exception {
        HubPropertyActivity hub = openHubProperties(openDeviceList(TestApp.launch()));
        // Unregistering once with the app's own token leaves no account, so the later unregister
        // from the screen is refused by CloudServer.authorize with status 401.
        new HttpImplement().Unregister(SERIAL, MainActivity.token);
        assertNull(standIns.cloud().account(SERIAL));

        TestApp.click(hub.findViewById(UNREGISTER));
        clickDialog(OK);
        waitWhileBusy();
        // The refused unregister shows no toast and keeps the screen open. The serial survives in
        // MainActivity and in preferences, and a null default to getString proves the key is still
        // stored.
        assertNull(toast());
        assertFalse(hub.isFinishing());
        assertEquals(SERIAL, MainActivity.HubSerialNumber);
        assertNotNull(SPUtils.getInstance().getString("SERIAL_NUMBER", null));
    }
}
