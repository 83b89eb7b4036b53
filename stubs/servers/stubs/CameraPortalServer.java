// Stands in for the camera portal at HttpImplement.camserverURL +
// "/webclient/modules/handlers/network_handler.php": the form actions checkOnline and updateWiFi
// on the cameras of stubs/data/cameras.json, answering {"code": n}.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CameraPortalServer implements AutoCloseable {
    private static final String PATH = "/webclient/modules/handlers/network_handler.php";
    /** The names HttpImplement sends; a value runs on until the next "&name=". */

    public static final int OK = 0;
    public static final int WRONG_PASSWORD = 1;
    public static final int UNKNOWN_CAMERA = 2;
    public static final int OFFLINE = 3;
    public static final int INVALID_WIFI = 4;

    /** Cameras by normalised MAC (upper case, no separators). */
    private final Map<String, JSONObject> cameras = new LinkedHashMap<>();
    private final HttpServer server;

    public CameraPortalServer(Path dataFile) throws IOException {
        try {
            JSONArray list = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8)).getJSONArray("cameras");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                cameras.put(mac(c.getString("mac")), c);
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        server = StandIns.listen(0, false);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() { return StandIns.url(server, "http"); }

    @Override
    public void close() { server.stop(0); }

    /** A copy of the camera with that MAC (any case, ':' or '-' separators), or null. */
    public synchronized JSONObject camera(String mac) {
        return StandIns.copy(cameras.get(mac(mac)));
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals(PATH)) {
            StandIns.reply(ex, 404, "text/plain", "not found");
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            StandIns.reply(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = form(StandIns.body(ex));
        String action = form.get("action");
        if (!"checkOnline".equals(action) && !"updateWiFi".equals(action)) {
            StandIns.reply(ex, 400, "text/plain", "unknown action");
            return;
        }
        if (form.get("mac") == null || form.get("mac").isEmpty()) {
            StandIns.reply(ex, 400, "text/plain", "mac is required");
            return;
        }
        if (action.equals("updateWiFi") && (form.get("ssid") == null || form.get("sharedKey") == null)) {
            StandIns.reply(ex, 400, "text/plain", "ssid and sharedKey are required");
            return;
        }
        if (form.get("username") == null || form.get("password") == null) {
            StandIns.reply(ex, 401, "text/plain", "username and password are required");
            return;
        }
        int code;
        synchronized (this) {
            code = act(action, form);
        }
        StandIns.reply(ex, 200, "application/json", "{\"code\": " + code + "}");
    }

    private int act(String action, Map<String, String> form) {
        JSONObject camera = cameras.get(mac(form.get("mac")));
        if (camera == null) return UNKNOWN_CAMERA;
        if (!camera.optString("user").equals(form.get("username"))
                || !camera.optString("password").equals(form.get("password"))) {
            return WRONG_PASSWORD;
        }
        if (!camera.optBoolean("online")) return OFFLINE;
        if (action.equals("checkOnline")) return OK;

        String ssid = form.get("ssid");
        String key = form.get("sharedKey");
        // an open network has no key; WPA keys are 8 to 63 characters
        if (ssid.isEmpty() || ssid.length() > 32 || (!key.isEmpty() && (key.length() < 8 || key.length() > 63))) {
            return INVALID_WIFI;
        }
        try {
            camera.put("ssid", ssid).put("sharedKey", key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return OK;
    }

    /** The URL-encoded form, each value decoded. */
    private static Map<String, String> form(String body) {
        Map<String, String> m = StandIns.rawParams(body);
        m.replaceAll((k, v) -> StandIns.decode(v, true));
        return m;
    }

    private static String mac(String mac) {
        return mac == null ? "" : mac.replace(":", "").replace("-", "").trim().toUpperCase(Locale.ROOT);
    }
}
