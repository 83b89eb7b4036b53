/*
 * Covers the login screen, opened from the main screen's edit-hub button before each test, and the
 * task that loads a hub's devices. The first test clicks login as the fields are filled one at a
 * time and reads the toast after each click. The second runs TaskGetDevicesInfo against
 * CloudServer with several serials and tokens. Whichever delegate callback fires is turned into a
 * short string for comparison.
 */
package com.evvavio.hub;

import static com.evvavio.TestApp.click;
import static com.evvavio.TestApp.waitFor;
import static com.evvavio.hub.CreateAccountActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;

import com.evvavio.MainActivity;
import com.evvavio.TestApp;
import com.evvavio.WithStandIns;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.task.TaskGetDevicesInfo;
import com.evvavio.vsxsetup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends WithStandIns {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        MainActivity main = TestApp.launch();
        click(main.findViewById(R.id.btn_edit_hub));
        login = TestApp.next(LoginActivity.class);
    }

    @Test
    public void inputIsCheckedBeforeLoggingIn() throws Exception {
        View button = login.findViewById(R.id.btn_login);
        // The three toasts show the order of checks: an empty serial is reported first, then an
        // empty password, then the serial format. None of these clicks starts another activity.
        click(button);
        assertEquals(login.getString(R.string.error_serial), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_serialNumber, "1234567AB890");
        click(button);
        assertEquals(login.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_password, "Alarm2025");
        click(button);
        assertEquals(login.getString(R.string.error_serialNumber_format), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void devicesTaskRoutesTheCloudsErrors() throws Exception {
        // CloudServer accepts the token built from Alarm2024 for this hub, whose seven sensors
        // give success:7. A token built from another password fails authorize with 401, which the
        // task reports through onTokenOutOfDate.
        String token = CloudServer.token("Alarm2024");
        assertEquals("success:7", fetch("1234567AB8901", token));
        assertEquals("tokenOutOfDate", fetch("1234567AB8901", CloudServer.token("Alarm2025")));
        // An unknown serial makes the cloud answer 404, which arrives as the server error string
        // id. Once the server is closed no connection can be made, and the code becomes the
        // network error id.
        assertEquals("failed:" + R.string.http_error_server, fetch("1111111AA1111", token));
        standIns.cloud().close();
        assertEquals("failed:" + R.string.http_error_network, fetch("1234567AB8901", token));
    }

    private static String fetch(String serial, String token) throws Exception {
        // A one-element array, because the anonymous delegate cannot assign a local variable; it
        // stays null until a callback fires, which waitFor polls for.
        String[] result = new String[1];
        new TaskGetDevicesInfo(new AsyncTaskDelegate<BeanDevices>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, BeanDevices devices) {
                result[0] = "success:" + devices.getSensors().size();
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, int code) {
                result[0] = "failed:" + code;
            }

            @Override
            public void onTokenOutOfDate() {
                result[0] = "tokenOutOfDate";
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serial, token);
        waitFor(() -> result[0] != null);
        return result[0];
    }
}
