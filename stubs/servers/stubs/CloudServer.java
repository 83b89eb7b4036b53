// Stands in for the cloud account/device API at HttpImplement.cpnsURL (/api/v1/devices/...):
// hub accounts (create, log in, check, correspond, unregister), hub and sensor information,
// sensor rename/delete, and the hub's Wi-Fi and cellular settings. State comes from
// stubs/data/cloud.json and is changed by the requests.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CloudServer implements AutoCloseable {
    private static final String BASE = "/api/v1/devices";
    private static final String APP_ID = "99";

    // ErrorCode values of createAccount / rename replies (0 is success)
    public static final int UNKNOWN_DEVICE = 1;
    public static final int ACCOUNT_EXISTS = 2;
    public static final int DEVICE_ID_MISMATCH = 3;
    public static final int INVALID_VALUE = 4;

    /** Hubs by serial without the "SC" prefix; each holds its Devices array and a Wifi object. */
    private final Map<String, JSONObject> hubs = new LinkedHashMap<>();
    /** Accounts by serial without "SC": DeviceSerialNumber, DeviceId, UserName, Password. */
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final HttpServer server;

    public CloudServer(Path dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
            JSONArray hubList = data.getJSONArray("hubs");
            for (int i = 0; i < hubList.length(); i++) {
                JSONObject hub = hubList.getJSONObject(i);
                hubs.put(serial(hub.getString("SerialNumber")), hub);
            }
            JSONArray accountList = data.getJSONArray("accounts");
            for (int i = 0; i < accountList.length(); i++) {
                JSONObject a = accountList.getJSONObject(i);
                accounts.put(serial(a.getString("DeviceSerialNumber")), a);
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        server = StandIns.listen(0, false);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public String url() { return StandIns.url(server, "http"); }

    @Override
    public void close() { server.stop(0); }

    /** The token the app sends: Base64(":" + password), UTF-8, no line breaks. */
    public static String token(String password) {
        return Base64.getEncoder().encodeToString((":" + password).getBytes(StandardCharsets.UTF_8));
    }

    // ---- accessors for tests (copies; serial with or without "SC") ----

    public synchronized JSONObject account(String serial) { return StandIns.copy(accounts.get(serial(serial))); }

    public synchronized JSONObject hub(String serial) { return StandIns.copy(hubs.get(serial(serial))); }

    public synchronized JSONObject sensor(String serial, String id) {
        JSONObject hub = hubs.get(serial(serial));
        return hub == null ? null : StandIns.copy(findSensor(hub, id));
    }

    public synchronized JSONObject wifi(String serial) {
        JSONObject hub = hubs.get(serial(serial));
        return hub == null ? null : StandIns.copy(hub.optJSONObject("Wifi"));
    }

    // ---- HTTP ----

    /** A refusal carried by an HTTP status (the app turns 400/401/404 into error_result). */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String body = StandIns.body(ex);
            synchronized (this) {
                out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        StandIns.rawParams(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Refused r) {
            status = r.status;
            out = message(r.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            out = message("malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = message(String.valueOf(e));
        }
        StandIns.reply(ex, status, "application/json; charset=utf-8", out);
    }

    private String route(String method, String path, Map<String, String> q, String body)
            throws Refused, JSONException {
        if (!path.startsWith(BASE + "/")) throw new Refused(404, "no such resource");
        List<String> s = new ArrayList<>(Arrays.asList(path.substring(BASE.length() + 1).split("/")));
        s.removeIf(String::isEmpty);
        if (s.isEmpty()) throw new Refused(404, "no such resource");

        if (s.get(0).equals("accounts")) {
            if (s.size() == 1 && method.equals("POST")) return createAccount(body);
            checkAppId(q);
            if (s.size() == 2 && s.get(1).equals("login") && method.equals("POST")) return login(q);
            if (s.size() == 2 && s.get(1).equals("corresponding") && method.equals("POST")) return correspond(q);
            if (s.size() == 3 && s.get(1).equals("check") && method.equals("GET")) return check(s.get(2));
            throw new Refused(404, "no such call");
        }

        checkAppId(q);
        if (!s.get(0).startsWith("SC")) throw new Refused(404, "no device " + s.get(0));
        String serial = serial(s.get(0));
        if (s.size() == 1 && method.equals("DELETE")) return unregister(serial, q);
        if (s.size() == 2 && s.get(1).equals("information") && method.equals("GET")) return information(serial, q);
        if (s.size() == 3 && s.get(1).equals("sensors")) {
            switch (method) {
                case "GET": return getSensor(serial, s.get(2), q);
                case "PUT": return renameSensor(serial, s.get(2), q);
                case "DELETE": return deleteSensor(serial, s.get(2), q);
                default: throw new Refused(405, "method not allowed");
            }
        }
        if (s.size() == 2 && s.get(1).equals("wifi") && method.equals("GET")) return getWifi(serial, q);
        if (s.size() == 2 && s.get(1).equals("wifi") && method.equals("POST")) return saveWifi(serial, q, body);
        if (s.size() == 2 && s.get(1).equals("cellular") && method.equals("POST")) return saveCellular(serial, q, body);
        throw new Refused(404, "no such call");
    }

    // ---- accounts ----

    private String createAccount(String body) throws Refused, JSONException {
        JSONObject in = new JSONObject(body);
        if (!APP_ID.equals(in.optString("AppID"))) throw new Refused(400, "unknown AppID");
        String number = in.optString("DeviceSerialNumber");
        JSONObject hub = number.startsWith("SC") ? hubs.get(serial(number)) : null;
        if (hub == null) return errorCode(UNKNOWN_DEVICE, "Unknown device " + number);
        String serial = serial(number);
        if (accounts.containsKey(serial)) return errorCode(ACCOUNT_EXISTS, "Record already exists");
        String deviceId = in.optString("DeviceId");
        if (!deviceId.equals(hub.getString("Id"))) return errorCode(DEVICE_ID_MISMATCH, "DeviceId does not match the device");
        String password = in.optString("Password");
        if (password.isEmpty()) return errorCode(INVALID_VALUE, "Password is required");

        JSONObject account = new JSONObject()
                .put("DeviceSerialNumber", number)
                .put("DeviceId", deviceId)
                .put("UserName", in.optString("UserName"))
                .put("Password", password);
        accounts.put(serial, account);
        return ok(account);
    }

    private String login(Map<String, String> q) throws Refused, JSONException {
        String serial = serialParam(q, "deviceNumber");
        return ok(authorize(serial, q));
    }

    /** Confirms that the hub serial and the hub id given belong together. */
    private String correspond(Map<String, String> q) throws Refused, JSONException {
        String serial = serialParam(q, "deviceNumber");
        JSONObject hub = requireHub(serial);
        String deviceId = StandIns.decode(q.get("deviceId"), false);
        if (deviceId == null || deviceId.isEmpty()) throw new Refused(400, "deviceId is required");
        if (!deviceId.equals(hub.getString("Id"))) throw new Refused(404, "device " + deviceId + " is not SC" + serial);
        return new JSONObject().put("ErrorCode", 0).put("DeviceSerialNumber", "SC" + serial)
                .put("DeviceId", deviceId).put("HasAccount", accounts.containsKey(serial)).toString();
    }

    /** Empty body when the serial has no account (known hub or not), else the account without its password. */
    private String check(String number) throws Refused, JSONException {
        if (!number.startsWith("SC")) throw new Refused(404, "no such device");
        JSONObject account = accounts.get(serial(number));
        if (account == null) return "";
        JSONObject out = StandIns.copy(account);
        out.remove("Password");
        return out.toString();
    }

    private String unregister(String serial, Map<String, String> q) throws Refused, JSONException {
        authorize(serial, q);
        accounts.remove(serial);
        return new JSONObject().put("ErrorCode", 0).put("Message", "Unregistered SC" + serial).toString();
    }

    // ---- hub and sensors ----

    private String information(String serial, Map<String, String> q) throws Refused, JSONException {
        authorize(serial, q);
        JSONObject out = StandIns.copy(hubs.get(serial));
        out.remove("Wifi");
        return out.toString();
    }

    private String getSensor(String serial, String id, Map<String, String> q) throws Refused, JSONException {
        return sensorOf(authorizedHub(serial, q), id).toString();
    }

    private String renameSensor(String serial, String id, Map<String, String> q) throws Refused, JSONException {
        JSONObject sensor = sensorOf(authorizedHub(serial, q), id);
        String name = StandIns.decode(q.get("name"), true);
        if (name == null || name.trim().isEmpty()) return errorCode(INVALID_VALUE, "name is required");
        if (name.length() > 64) return errorCode(INVALID_VALUE, "name is longer than 64 characters");
        sensor.put("Name", name);
        return new JSONObject().put("ErrorCode", 0).put("Id", id).put("Name", name).toString();
    }

    private String deleteSensor(String serial, String id, Map<String, String> q) throws Refused, JSONException {
        JSONObject hub = authorizedHub(serial, q);
        sensorOf(hub, id);
        JSONArray devices = hub.getJSONArray("Devices");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            if (!id.equals(devices.getJSONObject(i).optString("Id"))) kept.put(devices.getJSONObject(i));
        }
        hub.put("Devices", kept);
        return new JSONObject().put("ErrorCode", 0).put("Id", id).toString();
    }

    // ---- Wi-Fi and cellular ----

    private String getWifi(String serial, Map<String, String> q) throws Refused, JSONException {
        JSONObject w = authorizedHub(serial, q).getJSONObject("Wifi");
        return new JSONObject()
                .put("WifiSsid", w.opt("WifiSsid") == null ? JSONObject.NULL : w.opt("WifiSsid"))
                .put("WifiPassword", w.opt("WifiPassword") == null ? JSONObject.NULL : w.opt("WifiPassword"))
                .put("EnableWifi", w.optInt("EnableWifi", 0))
                .put("CellularAsPrimary", w.opt("CellularAsPrimary") == null ? JSONObject.NULL : w.opt("CellularAsPrimary"))
                .toString();
    }

    private String saveWifi(String serial, Map<String, String> q, String body) throws Refused, JSONException {
        JSONObject w = authorizedHub(serial, q).getJSONObject("Wifi");
        JSONObject in = new JSONObject(body);
        Object ssid = in.opt("WifiSsid");
        Object password = in.opt("WifiPassword");
        Integer enable = flag(in.opt("EnableWifi"));
        if (!(ssid instanceof String) || ((String) ssid).isEmpty() || ((String) ssid).length() > 32) {
            return success(0, "WifiSsid must be 1 to 32 characters");
        }
        if (!(password instanceof String) || ((String) password).length() < 8 || ((String) password).length() > 63) {
            return success(0, "WifiPassword must be 8 to 63 characters");
        }
        if (enable == null) return success(0, "EnableWifi must be 0 or 1");
        w.put("WifiSsid", ssid).put("WifiPassword", password).put("EnableWifi", (int) enable);
        return new JSONObject().put("Success", 1).put("WifiSsid", ssid).put("EnableWifi", (int) enable).toString();
    }

    private String saveCellular(String serial, Map<String, String> q, String body) throws Refused, JSONException {
        JSONObject w = authorizedHub(serial, q).getJSONObject("Wifi");
        Object value = q.containsKey("cellularAsPrimary") ? StandIns.decode(q.get("cellularAsPrimary"), false)
                : (body.isBlank() ? null : new JSONObject(body).opt("cellularAsPrimary"));
        Integer primary = flag(value);
        if (primary == null) return success(0, "cellularAsPrimary must be 0 or 1");
        w.put("CellularAsPrimary", (int) primary);
        return new JSONObject().put("Success", 1).put("CellularAsPrimary", (int) primary).toString();
    }

    // ---- helpers ----

    /** The hub must exist (else 404) and the token must be that of its account (else 401). */
    private JSONObject authorize(String serial, Map<String, String> q) throws Refused {
        requireHub(serial);
        JSONObject account = accounts.get(serial);
        String given = StandIns.decode(q.get("token"), false);
        if (account == null || given == null || !given.trim().equals(token(account.optString("Password")))) {
            throw new Refused(401, "wrong or missing token");
        }
        return account;
    }

    private JSONObject authorizedHub(String serial, Map<String, String> q) throws Refused {
        authorize(serial, q);
        return hubs.get(serial);
    }

    private JSONObject requireHub(String serial) throws Refused {
        JSONObject hub = hubs.get(serial);
        if (hub == null) throw new Refused(404, "no device SC" + serial);
        return hub;
    }

    private static JSONObject sensorOf(JSONObject hub, String id) throws Refused {
        JSONObject sensor = findSensor(hub, id);
        if (sensor == null) throw new Refused(404, "no sensor " + id);
        return sensor;
    }

    private static JSONObject findSensor(JSONObject hub, String id) {
        JSONArray devices = hub.optJSONArray("Devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d != null && d.optString("Id").equals(id)) return d;
        }
        return null;
    }

    private static void checkAppId(Map<String, String> q) throws Refused {
        if (!APP_ID.equals(q.get("appId"))) throw new Refused(400, "unknown appId");
    }

    private static String serialParam(Map<String, String> q, String name) throws Refused {
        String number = StandIns.decode(q.get(name), false);
        if (number == null || !number.startsWith("SC")) throw new Refused(404, "no device " + number);
        return serial(number);
    }

    /** Serial without the "SC" prefix (a serial itself starts with a digit, never with "SC"). */
    private static String serial(String number) {
        return number != null && number.startsWith("SC") ? number.substring(2) : number;
    }

    /** 0 or 1 from a number or a numeric string; null for anything else. */
    private static Integer flag(Object v) {
        String s = v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
        return s.equals("0") ? Integer.valueOf(0) : s.equals("1") ? Integer.valueOf(1) : null;
    }

    private static String ok(JSONObject account) throws JSONException {
        return new JSONObject().put("ErrorCode", 0)
                .put("DeviceSerialNumber", account.getString("DeviceSerialNumber"))
                .put("DeviceId", account.getString("DeviceId")).toString();
    }

    private static String errorCode(int code, String message) throws JSONException {
        return new JSONObject().put("ErrorCode", code).put("Message", message).toString();
    }

    private static String success(int success, String message) throws JSONException {
        return new JSONObject().put("Success", success).put("Message", message).toString();
    }

    private static String message(String text) {
        try {
            return new JSONObject().put("Message", text).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
