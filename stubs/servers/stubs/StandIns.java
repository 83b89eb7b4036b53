// Starts the stand-ins for the servers the app talks to (cloud account/device API, mailer, camera
// portal, hub pairing API), points com.evvavio.http.HttpImplement at them and stops them again.
// Also holds the few helpers the stand-ins share (listening, replying, form/query parsing, TLS).
package stubs;

import com.evvavio.http.HttpImplement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns implements AutoCloseable {
    /** Data files, relative to the working directory (the project root under Maven). */
    public static final Path DATA = Path.of("stubs", "data");
    /** Keystore made by the build (alias "stub", SAN dns:api.scoutalarm.com, ip:127.0.0.1). */
    public static final Path KEYSTORE = Path.of("target", "stub-tls.p12");
    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final Path MAIL_DIR = Path.of("target", "stub-mails");
    /** The pairing URL is fixed in the app, so that stand-in must take the HTTPS port. */
    public static final int PAIRING_PORT = 443;

    private final String[] savedUrls = {HttpImplement.cpnsURL, HttpImplement.vigilcloudURL, HttpImplement.camserverURL};
    private CloudServer cloud;
    private MailerServer mailer;
    private CameraPortalServer cameras;
    private PairingServer pairing;

    /** Starts all four stand-ins with fresh state from the data files and points the app at them. */
    public static StandIns start() throws IOException {
        StandIns s = new StandIns();
        try {
            s.cloud = new CloudServer(DATA.resolve("cloud.json"));
            s.mailer = new MailerServer(MAIL_DIR);
            s.cameras = new CameraPortalServer(DATA.resolve("cameras.json"));
            s.pairing = new PairingServer(PAIRING_PORT, DATA.resolve("cloud.json"));
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
        HttpImplement.cpnsURL = s.cloud.url();
        HttpImplement.vigilcloudURL = s.mailer.url();
        HttpImplement.camserverURL = s.cameras.url();
        return s;
    }

    public CloudServer cloud() { return cloud; }
    public MailerServer mailer() { return mailer; }
    public CameraPortalServer cameras() { return cameras; }
    public PairingServer pairing() { return pairing; }

    /** Stops every stand-in that runs and gives the app back the URLs it had before. */
    @Override
    public void close() {
        for (AutoCloseable c : new AutoCloseable[]{cloud, mailer, cameras, pairing}) {
            if (c == null) continue;
            try {
                c.close();
            } catch (Exception ignored) {
                // stopping a stand-in cannot fail in a way a caller could act on
            }
        }
        HttpImplement.cpnsURL = savedUrls[0];
        HttpImplement.vigilcloudURL = savedUrls[1];
        HttpImplement.camserverURL = savedUrls[2];
    }

    // ---- helpers shared by the stand-ins ----

    /** An HTTP server (or HTTPS with the stub keystore) on the loopback address; port 0 picks a free one. */
    static HttpServer listen(int port, boolean tls) throws IOException {
        InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (!tls) {
            return HttpServer.create(at, 0);
        }
        HttpsServer server = HttpsServer.create(at, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        return server;
    }

    static SSLContext tlsContext() throws IOException {
        if (!Files.isRegularFile(KEYSTORE)) {
            throw new IOException("no TLS keystore at " + KEYSTORE.toAbsolutePath() + " (the build makes it with keytool)");
        }
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use keystore " + KEYSTORE, e);
        }
    }

    /** "http://127.0.0.1:port" (or https) for a started server. */
    static String url(HttpServer server, String scheme) {
        InetSocketAddress a = server.getAddress();
        String host = a.getAddress().getHostAddress();
        if (a.getAddress() instanceof Inet6Address) host = "[" + host + "]";
        return scheme + "://" + host + ":" + a.getPort();
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends the reply and ends the exchange; an empty or null body goes out as no body at all. */
    static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null && bytes.length > 0) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Splits "a=1&b=2" at '&' and the first '=' of each pair, leaving the values as they came. */
    static Map<String, String> rawParams(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return m;
    }

    /** A deep copy of a stand-in's record, so callers cannot change the server's state; null stays null. */
    static JSONObject copy(JSONObject o) {
        if (o == null) return null;
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-decodes a query value; '+' becomes a space only where the sender used URLEncoder. */
    static String decode(String v, boolean plusIsSpace) {
        if (v == null) return null;
        return URLDecoder.decode(plusIsSpace ? v : v.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
