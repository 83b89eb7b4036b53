// Stands in for a DVR that the app logs in to (HttpRequest / TaskLoginVIGILServer): ISAPI
// GET /ISAPI/System/Network/interfaces with Basic auth of ":password" (empty user name) answers
// the network-interface list holding the DVR's MAC address. Plain HTTP or TLS-only (https with
// the stub keystore), on a free loopback port.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class DvrServer implements AutoCloseable {
    private static final String PATH = "/ISAPI/System/Network/interfaces";
    private static final String XMLNS = "http://www.isapi.org/ver20/XMLSchema";

    private final String mac;
    private final String password;
    private final HttpServer server;

    /** mac null gives an interface without MACAddress; tls true serves https only. */
    public DvrServer(String mac, String password, boolean tls) throws IOException {
        this.mac = mac;
        this.password = password;
        server = StandIns.listen(0, tls);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The loopback address the DVR listens on, as the app's IP field would hold it. */
    public String host() { return server.getAddress().getAddress().getHostAddress(); }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals(PATH)) {
            StandIns.reply(ex, 404, "text/plain", "not found");
        } else if (!ex.getRequestMethod().equals("GET")) {
            StandIns.reply(ex, 405, "text/plain", "GET only");
        } else if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DVR\"");
            StandIns.reply(ex, 401, "text/plain", "unauthorized");
        } else {
            StandIns.reply(ex, 200, "application/xml; charset=\"UTF-8\"", xml());
        }
    }

    /** "Basic " + base64(user ":" password) with an empty user and this DVR's password. */
    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String xml() {
        String ip = host();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<NetworkInterfaceList version=\"2.0\" xmlns=\"" + XMLNS + "\">\n"
                + "<NetworkInterface version=\"2.0\" xmlns=\"" + XMLNS + "\">\n"
                + "<id>1</id>\n"
                + "<IPAddress version=\"2.0\" xmlns=\"" + XMLNS + "\">\n"
                + "<ipVersion>v4</ipVersion>\n"
                + "<addressingType>static</addressingType>\n"
                + "<ipAddress>" + ip + "</ipAddress>\n"
                + "<subnetMask>255.0.0.0</subnetMask>\n"
                + "</IPAddress>\n"
                + "<Link version=\"2.0\" xmlns=\"" + XMLNS + "\">\n"
                + (mac == null ? "" : "<MACAddress>" + mac + "</MACAddress>\n")
                + "<autoNegotiation>true</autoNegotiation>\n"
                + "<speed>0</speed>\n"
                + "<duplex>full</duplex>\n"
                + "<MTU>1500</MTU>\n"
                + "</Link>\n"
                + "</NetworkInterface>\n"
                + "</NetworkInterfaceList>\n";
    }
}
