// Stands in for the mailer at HttpImplement.vigilcloudURL + "/api/email/sendext/", over TLS with
// the stub keystore: checks the JSON mail that HttpImplement.sendMail builds, keeps each accepted
// mail (in memory and as a file under target/stub-mails/) and answers the body "true"; a mail it
// cannot send gets "false".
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
import java.util.List;
import java.util.regex.Pattern;

public final class MailerServer implements AutoCloseable {
    private static final String PATH = "/api/email/sendext/";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final List<JSONObject> mails = new ArrayList<>();
    private final Path outDir;
    private final HttpServer server;

    public MailerServer(Path outDir) throws IOException {
        this.outDir = outDir;
        server = StandIns.listen(0, true);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() { return StandIns.url(server, "https"); }

    @Override
    public void close() { server.stop(0); }

    /** Copies of the mails accepted so far, oldest first. */
    public synchronized List<JSONObject> mails() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : mails) out.add(StandIns.copy(m));
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals(PATH)) {
            StandIns.reply(ex, 404, "text/plain", "not found");
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            StandIns.reply(ex, 405, "text/plain", "POST only");
            return;
        }
        JSONObject mail;
        try {
            mail = new JSONObject(StandIns.body(ex));
        } catch (JSONException e) {
            StandIns.reply(ex, 400, "text/plain", "malformed mail: " + e.getMessage());
            return;
        }
        boolean sent = valid(mail);
        if (sent) {
            synchronized (this) {
                mails.add(mail);
                write(mail, mails.size());
            }
        }
        StandIns.reply(ex, 200, "application/json", sent ? "true" : "false");
    }

    /** IsHtmlMail 0/1, at least one recipient with a plausible Email and a FullName, a Subject and a Message. */
    private static boolean valid(JSONObject mail) {
        Object html = mail.opt("IsHtmlMail");
        if (html == null || !(String.valueOf(html).equals("0") || String.valueOf(html).equals("1"))) return false;
        JSONArray to = mail.optJSONArray("Recipients");
        if (to == null || to.length() == 0) return false;
        for (int i = 0; i < to.length(); i++) {
            JSONObject r = to.optJSONObject(i);
            if (r == null || !(r.opt("Email") instanceof String) || !(r.opt("FullName") instanceof String)) return false;
            if (!EMAIL.matcher(((String) r.opt("Email")).trim()).matches()) return false;
        }
        return mail.opt("Subject") instanceof String && !((String) mail.opt("Subject")).trim().isEmpty()
                && mail.opt("Message") instanceof String;
    }

    private void write(JSONObject mail, int number) throws IOException {
        StringBuilder to = new StringBuilder();
        JSONArray rs = mail.optJSONArray("Recipients");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.optJSONObject(i);
            if (i > 0) to.append(", ");
            to.append(r.optString("FullName")).append(" <").append(r.optString("Email").trim()).append('>');
        }
        String text = "To: " + to + "\n"
                + "Subject: " + mail.optString("Subject") + "\n"
                + "Content-Type: " + (mail.optInt("IsHtmlMail", 0) == 1 ? "text/html" : "text/plain") + "; charset=utf-8\n"
                + "\n" + mail.optString("Message") + "\n";
        Files.createDirectories(outDir);
        Files.writeString(outDir.resolve(String.format("mail-%d-%03d.eml", System.currentTimeMillis(), number)),
                text, StandardCharsets.UTF_8);
    }
}
