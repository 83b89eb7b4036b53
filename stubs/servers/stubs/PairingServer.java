// Stands in for the hub pairing API that HttpImplement.pairDevice posts to at the fixed URL
// https://api.scoutalarm.com/partners/v1/actions (the test JVM resolves that name to 127.0.0.1
// through stubs/hosts): HTTPS on 127.0.0.1:443, zigbee pairing and zwave inclusion/exclusion jobs
// for the hubs of stubs/data/cloud.json, each answered with a new job id {"jid": ...}.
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
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PairingServer implements AutoCloseable {
    private static final String PATH = "/partners/v1/actions";
    /** HttpImplement's BASIC_TOKEN ("key:secret"), sent as Base64.encodeForScout of it. */
    private static final String API_KEY_AND_SECRET = "YOUR_API_KEY:YOUR_API_SECRET";
    public static final String AUTHORIZATION = "Basic "
            + Base64.getEncoder().encodeToString(API_KEY_AND_SECRET.getBytes(StandardCharsets.UTF_8));

    private final Set<String> hubIds = new HashSet<>();
    private final List<JSONObject> jobs = new ArrayList<>();
    private final HttpServer server;

    /** Port 443 for the app's fixed URL; the hub ids are the "Id" of each hub in the cloud data file. */
    public PairingServer(int port, Path cloudData) throws IOException {
        try {
            JSONArray hubs = new JSONObject(Files.readString(cloudData, StandardCharsets.UTF_8)).getJSONArray("hubs");
            for (int i = 0; i < hubs.length(); i++) hubIds.add(hubs.getJSONObject(i).getString("Id"));
        } catch (JSONException e) {
            throw new IOException("bad data file " + cloudData, e);
        }
        server = StandIns.listen(port, true);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() { return StandIns.url(server, "https"); }

    public int port() { return server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }

    /** Copies of the jobs started so far: jid, hub_id, action, and type (zigbee) or inclusion/exclusion (zwave). */
    public synchronized List<JSONObject> jobs() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject j : jobs) out.add(StandIns.copy(j));
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out = new JSONObject();
        try {
            if (!ex.getRequestURI().getPath().equals(PATH)) {
                status = 404;
                out.put("error", "not found");
            } else if (!ex.getRequestMethod().equals("POST")) {
                status = 405;
                out.put("error", "POST only");
            } else if (!AUTHORIZATION.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                out.put("error", "bad or missing credentials");
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"partners\"");
            } else {
                // the app does not URL-encode these values, so they are taken as they came
                Map<String, String> form = StandIns.rawParams(StandIns.body(ex));
                synchronized (this) {
                    status = act(form, out);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandIns.reply(ex, status, "application/json", out.toString());
    }

    private int act(Map<String, String> form, JSONObject out) throws JSONException {
        String action = form.get("action");
        String hubId = form.get("hub_id");
        JSONObject job = new JSONObject().put("action", String.valueOf(action)).put("hub_id", String.valueOf(hubId));
        if ("zigbee".equals(action)) {
            String type = form.get("type");
            if (!"true".equals(form.get("pair")) || type == null || type.isEmpty() || type.equals("null")) {
                out.put("error", "zigbee needs pair=true and a type");
                return 400;
            }
            job.put("type", type);
        } else if ("zwave".equals(action)) {
            if (!"true".equals(form.get("inclusion")) && !"true".equals(form.get("exclusion"))) {
                out.put("error", "zwave needs inclusion=true or exclusion=true");
                return 400;
            }
            job.put("inclusion", "true".equals(form.get("inclusion"))).put("exclusion", "true".equals(form.get("exclusion")));
        } else {
            out.put("error", "unknown action " + action);
            return 400;
        }
        if (hubId == null || !hubIds.contains(hubId)) {
            out.put("error", "hub not found: " + hubId);
            return 404;
        }
        String jid = UUID.randomUUID().toString();
        job.put("jid", jid);
        jobs.add(job);
        out.put("jid", jid);
        return 200;
    }
}
