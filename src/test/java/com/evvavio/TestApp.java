package com.evvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.common.FastDoubleClickUtil;
import com.evvavio.hub.AddMailActivity;
import com.evvavio.hub.DeviceListActivity;
import com.evvavio.hub.HubPropertyActivity;
import com.evvavio.hub.LoginActivity;
import com.evvavio.vsxsetup.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.StandIns;

/**
 * Test support: starts the app as Android does and follows it from screen to screen.
 */
public final class TestApp {

    private TestApp() {
    }

    /** Starts the stand-in servers and clears what the app keeps in statics between screens. */
    public static StandIns fresh() throws Exception {
        MainActivity.HubSerialNumber = "";
        MainActivity.token = "";
        MainActivity.Password = "";
        DeviceListActivity._data.clear();
        HubPropertyActivity.beanHub = null;
        AddMailActivity._data.clear();
        FastDoubleClickUtil.resetTime();
        SPUtils.getInstance().clear();
        return StandIns.start();
    }

    /** The launcher activity of the manifest, created with the launch intent, shown and focused. */
    public static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
    }

    /** Opens the screen that the app started last, which must be of the given class. */
    public static <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Logs in from the main screen to the hub that has an account, as a user does, and opens its device list. */
    public static DeviceListActivity openDeviceList(MainActivity main) throws Exception {
        click(main.findViewById(R.id.btn_edit_hub));
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_serialNumber)).setText("1234567AB8901");
        ((EditText) login.findViewById(R.id.et_password)).setText("Alarm2024");
        click(login.findViewById(R.id.btn_login));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(DeviceListActivity.class);
    }

    /** Text of the latest toast, a plain one or one of utilcode's, which shows its own view. */
    public static String toast() {
        idle();
        Toast toast = ShadowToast.getLatestToast();
        TextView text = toast == null || toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Hands the result that a finished screen set back to the screen that started it. */
    public static void back(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Clicks a view as a user does, past the app's double-click guard. */
    public static void click(View view) {
        FastDoubleClickUtil.resetTime();
        view.performClick();
        idle();
    }

    /** Runs a page's call into the app on a thread of its own, as a WebView's JavaScript bridge does. */
    public static void fromPage(Runnable call) throws InterruptedException {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, while background tasks do their HTTP. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
