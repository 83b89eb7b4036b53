package com.evvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.common.FastDoubleClickUtil;
import com.evvavio.hub.AddMailActivity;
import com.evvavio.hub.DeviceListActivity;
import com.evvavio.hub.HubPropertyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
