/*
 * Runs the app's network tasks straight from the test, without their screens, against the servers
 * held by standIns and, for the DVR, a DvrServer opened inside the test. run builds a task from a
 * constructor reference with an Outcome as its delegate, starts it on AsyncTask's thread pool and
 * waits until a callback sets done. The test then reads content, failure or tokenOutOfDate. The
 * process-wide HTTPS defaults are saved before each test and restored after it, so nothing a task
 * sets on them reaches later tests.
 */
package com.evvavio.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.evvavio.TestApp;
import com.evvavio.WithStandIns;
import com.evvavio.http.AsyncTaskDelegate;
import com.evvavio.http.HttpImplement;
import com.evvavio.http.bean.BeanPairResult;
import com.evvavio.http.bean.BeanWifiConfigResult;
import com.evvavio.http.bean.VigilDvr;
import com.evvavio.hub.WebHubActivity;
import com.evvavio.vsxsetup.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.CloudServer;
import stubs.DvrServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ScreenlessTasksTest extends WithStandIns {
    /**
     * The portal keys cameras by MAC, as the camera(...) lookups below show; this one is used with
     * its admin password.
     */
    private static final String CAMERA = "00:18:AE:12:34:56";
    private static final String DVR_MAC = "00:40:8C:1A:2B:3C";

    /**
     * These statics belong to HttpsURLConnection and live for the whole process, so without the
     * restore in tearDown a change would carry over into later tests.
     */
    private SSLSocketFactory sslFactory;
    private HostnameVerifier hostnameVerifier;

    @Before
    public void setUp() throws Exception {
        sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    @Test
    public void checkCameraOnlineGivesThePortalCode() throws Exception {
        // The portal's result code arrives through onSuccess: 0 for the known camera and 3 for an
        // unknown MAC with another password, so a negative answer still comes in as a success
        // callback.
        Outcome<BeanWifiConfigResult> online = run(new Outcome<>(), TaskCheckCameraOnline::new, CAMERA, "admin", "cam12345");
        assertEquals(0, online.content.getCode());
        Outcome<BeanWifiConfigResult> offline = run(new Outcome<>(), TaskCheckCameraOnline::new, "00:18:AE:AB:CD:EF", "admin", "garage99");
        assertEquals(3, offline.content.getCode());
    }

    @Test
    public void configCameraWifiGivesThePortalCodeAndChangesTheCamera() throws Exception {
        // The new SSID and key are then read back from the camera server's record for that MAC.
        Outcome<BeanWifiConfigResult> config = run(new Outcome<>(), TaskConfigCameraWifi::new,
                CAMERA, "admin", "cam12345", "Attic", "attic-key-7");
        assertEquals(0, config.content.getCode());
        assertEquals("Attic", standIns.cameras().camera(CAMERA).getString("ssid"));
        assertEquals("attic-key-7", standIns.cameras().camera(CAMERA).getString("sharedKey"));

        String porch = "00:18:AE:65:43:21";
        // The second camera's password and values contain &, +, % and =, so they come back intact
        // only if the task encodes them for transport.
        config = run(new Outcome<>(), TaskConfigCameraWifi::new, porch, "admin", "porch+cam&1", "Porch & Yard", "key=50%+1");
        assertEquals(0, config.content.getCode());
        assertEquals("Porch & Yard", standIns.cameras().camera(porch).getString("ssid"));
        assertEquals("key=50%+1", standIns.cameras().camera(porch).getString("sharedKey"));
    }

    @Test
    public void cameraPortalRefusalsReachOnFailed() throws Exception {
        // An empty MAC is refused by the portal and reaches onFailed with the username/password
        // string resource as its status code.
        Outcome<BeanWifiConfigResult> online = run(new Outcome<>(), TaskCheckCameraOnline::new, "", "admin", "cam12345");
        assertEquals(R.string.username_password_invalid_or, online.failure);
        Outcome<BeanWifiConfigResult> config = run(new Outcome<>(), TaskConfigCameraWifi::new,
                "", "admin", "cam12345", "Attic", "attic-key-7");
        assertEquals(R.string.username_password_invalid_or, config.failure);
    }

    @Test
    public void pairingRequestsReachThePairingApiAndGiveItsJobId() throws Exception {
        // The zigbee request names a device type; the zwave one leaves it empty.
        Outcome<BeanPairResult> zigbee = run(new Outcome<>(), TaskPairDevice::new, "hub_1a2b3c4d", "", "zigbee", "access_sensor");
        Outcome<BeanPairResult> zwave = run(new Outcome<>(), TaskPairDevice::new, "hub_1a2b3c4d", "", "zwave", "");

        // Jobs are recorded in request order, so index 0 is the zigbee job and index 1 the zwave
        // job; each task's JID must equal the jid the pairing server issued.
        List<JSONObject> jobs = standIns.pairing().jobs();
        assertEquals(2, jobs.size());
        assertEquals(jobs.get(0).getString("jid"), zigbee.content.getJID());
        assertEquals("access_sensor", jobs.get(0).getString("type"));
        assertEquals(jobs.get(1).getString("jid"), zwave.content.getJID());
        // A zwave job with no type is sent with both inclusion and exclusion set.
        assertTrue(jobs.get(1).getBoolean("inclusion") && jobs.get(1).getBoolean("exclusion"));
    }

    @Test
    public void pairingWithoutAJobIdFails() throws Exception {
        // For an unknown hub no job id comes back, the task fails with the generic server error,
        // and no job is recorded.
        Outcome<BeanPairResult> pair = run(new Outcome<>(), TaskPairDevice::new, "hub_unknown", "", "zigbee", "access_sensor");
        assertEquals(R.string.http_error_server, pair.failure);
        assertTrue(standIns.pairing().jobs().isEmpty());
    }

    @Test
    public void cloudLoginAcceptsTheHubTokenOnly() throws Exception {
        // CloudServer.token derives the token from a password. The matching token succeeds with
        // empty content, while a wrong one takes the onTokenOutOfDate path rather than onFailed.
        Outcome<String> ok = run(new Outcome<>(), TaskLogin::new, "1234567AB8901", CloudServer.token("Alarm2024"));
        assertEquals("", ok.content);
        Outcome<String> wrong = run(new Outcome<>(), TaskLogin::new, "1234567AB8901", CloudServer.token("Alarm2025"));
        assertTrue(wrong.tokenOutOfDate);
    }

    @Test
    public void dvrLoginTakesTheMacAsSerial() throws Exception {
        // The DvrServer arguments are the MAC it reports, its password and whether it accepts TLS
        // only; try-with-resources closes each server before the next one opens.
        try (DvrServer dvr = new DvrServer(DVR_MAC, "dvr-pass", false)) {
            Outcome<VigilDvr> login = loginDvr(dvr, "dvr-pass");
            assertEquals(DVR_MAC, login.content.getSerial());
            assertEquals("http://", login.content.getHttpHeader());
            assertEquals(R.string.library_messageUserNameError, loginDvr(dvr, "wrong").failure);
        }
        // A DVR that reports no MAC fails with error_get_mac, even with the right password.
        try (DvrServer dvr = new DvrServer(null, "dvr-pass", false)) {
            assertEquals(R.string.error_get_mac, loginDvr(dvr, "dvr-pass").failure);
        }
    }

    @Test
    public void dvrLoginFallsBackToHttpsForATlsOnlyDvr() throws Exception {
        try (DvrServer dvr = new DvrServer(DVR_MAC, "dvr-pass", true)) {
            Outcome<VigilDvr> login = loginDvr(dvr, "dvr-pass");
            assertEquals(DVR_MAC, login.content.getSerial());
            assertEquals("https://", login.content.getHttpHeader());
        }
    }

    @Test
    public void correspondReachesTheCloud() throws Exception {
        String cloud = HttpImplement.cpnsURL;
        List<String> calls = new CopyOnWriteArrayList<>();
        // A loopback server on a free port (0) relays each request's method and URI, without a
        // body, to the real cloud URL and records "path status". This lets the test see what
        // Correspond sends without changing the activity.
        HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", ex -> {
            HttpURLConnection c = (HttpURLConnection) new URL(cloud + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            calls.add(ex.getRequestURI().getPath() + " " + c.getResponseCode());
            ex.sendResponseHeaders(c.getResponseCode(), -1);
            ex.close();
        });
        recorder.start();
        // Pointing the static cpnsURL at the recorder routes the activity's request through it;
        // the saved value is put back before the direct task run below.
        HttpImplement.cpnsURL = "http://127.0.0.1:" + recorder.getAddress().getPort();
        try {
            WebHubActivity web = Robolectric.buildActivity(WebHubActivity.class).setup().get();
            web.Correspond("1234567AB8901", "hub_1a2b3c4d");
            // Correspond answers before its request has gone out, so the test waits for the first
            // recorded call before stopping the recorder.
            TestApp.waitFor(() -> !calls.isEmpty());
        } finally {
            recorder.stop(0);
        }
        assertEquals("/api/v1/devices/accounts/corresponding 200", calls.get(0));
        HttpImplement.cpnsURL = cloud;
        // Run directly with an empty second argument, the correspond task is refused and reports
        // the username/password string resource.
        Outcome<String> refused = run(new Outcome<>(), TaskCorrespondDevice::new, "1234567AB8901", "");
        assertEquals(R.string.username_password_invalid_or, refused.failure);
    }

    private Outcome<VigilDvr> loginDvr(DvrServer dvr, String password) throws InterruptedException {
        // The task takes host, port as text, user and password as its string parameters.
        return run(new Outcome<>(), TaskLoginVIGILServer::new, dvr.host(), String.valueOf(dvr.port()), "admin", password);
    }

    /**
     * Matches a task constructor that takes a delegate, so run can accept references such as
     * TaskLogin::new.
     */
    private interface Maker<T> {
        AsyncTask<String, ?, ?> make(AsyncTaskDelegate<T> delegate);
    }

    /**
     * The thread pool runs the task off the main thread, and waitFor returns only once one of the
     * Outcome callbacks has set done.
     */
    private static <T> Outcome<T> run(Outcome<T> outcome, Maker<T> maker, String... params) throws InterruptedException {
        maker.make(outcome).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        TestApp.waitFor(() -> outcome.done);
        return outcome;
    }

    /**
     * A delegate that stores whichever final callback arrived. failure keeps the status code,
     * which these tasks set to a string resource id, and done is the flag run waits on.
     */
    private static final class Outcome<T> implements AsyncTaskDelegate<T> {
        boolean done;
        boolean tokenOutOfDate;
        T content;
        int failure;

        /**
         * willStart is left empty because only the final callback matters here.
         */
        @Override
        public void willStart(AsyncTask<?, ?, ?> task) {
        }

        @Override
        public void onSuccess(AsyncTask<?, ?, ?> task, T obj) {
            content = obj;
            done = true;
        }

        @Override
        public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, int statusCode) {
            failure = statusCode;
            done = true;
        }

        @Override
        public void onTokenOutOfDate() {
            tokenOutOfDate = true;
            done = true;
        }
    }
}
