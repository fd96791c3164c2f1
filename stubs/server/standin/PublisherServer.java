/*
 * Stand-in for the publisher's server, which cannot be had here. It serves every host the app
 * calls alike, on 127.0.0.1:443 over TLS (a hosts file maps the hosts here; the keystore made at
 * build time is also the client's trust store), and computes each answer from catalogue.json:
 * the catalogue, search, categories, sign-in, registration, the user's library, issue PDFs
 * (PDFBox) and page images. Ownership is billing: it answers unpaid, so nobody owns an issue
 * until a test's own call to grant() gives it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PublisherServer {

    private static PublisherServer running;

    private final JSONObject catalogue;
    private final List<JSONObject> accounts = new ArrayList<JSONObject>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, Set<String>> owned = new HashMap<String, Set<String>>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    private PublisherServer(JSONObject catalogue) throws JSONException {
        this.catalogue = catalogue;
        JSONArray users = catalogue.getJSONArray("felhasznalok");
        for (int i = 0; i < users.length(); i++) {
            accounts.add(users.getJSONObject(i));
        }
    }

    /**
     * Starts the server on first use and returns the one running in this JVM.
     */
    public static synchronized PublisherServer running() throws Exception {
        if (running == null) {
            String data = new String(Files.readAllBytes(Paths.get("stubs/server/catalogue.json")), StandardCharsets.UTF_8);
            PublisherServer server = new PublisherServer(new JSONObject(data));
            server.listen();
            running = server;
        }
        return running;
    }

    /**
     * Takes the server down, as an outage would; the next running() starts a new one.
     */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /**
     * Billing's part: the named user now owns the issue.
     */
    public synchronized void grant(String user, String issueId) {
        if (!owned.containsKey(user)) {
            owned.put(user, new HashSet<String>());
        }
        owned.get(user).add(issueId);
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/", -1);
            String user = userOf(exchange.getRequestURI().getRawQuery());
            if (path.length > 3 && path[1].equals("ajaxx")) {
                send(exchange, 200, "application/json", api(path[3], path, user).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.length > 3 && path[1].equals("lapszampdf")) {
                byte[] pdf = issuePdf(path[2], path[3], user);
                send(exchange, pdf == null ? 403 : 200, "application/pdf", pdf == null ? new byte[0] : pdf);
            } else if (path.length > 4 && path[1].equals("lapszamkep")) {
                send(exchange, 200, "image/png", pageImage(path[2], path[4]));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private synchronized JSONObject api(String call, String[] path, String user) throws JSONException {
        JSONObject answer = new JSONObject();
        if (call.equals("_login")) {
            JSONObject account = account(path[4]);
            if (account != null && account.getString("jelszo").equals(path[5])) {
                String token = Long.toHexString(random.nextLong());
                sessions.put(token, account.getString("nev"));
                answer.put("aid", token);
            } else {
                answer.put("responsecode", 401);
            }
            return answer;
        }
        if (call.equals("_register")) {
            if (account(path[5]) != null) {
                answer.put("responsecode", 409);
            } else {
                String password = Long.toString(random.nextInt(1000000) + 1000000L);
                accounts.add(new JSONObject().put("nev", path[4]).put("email", path[5]).put("jelszo", password));
                System.out.println("stand-in mail to " + path[5] + ": your password is " + password);
                answer.put("responsecode", 200);
            }
            return answer;
        }
        if (call.equals("_getCategories")) {
            JSONArray categories = new JSONArray();
            JSONArray all = catalogue.getJSONArray("kategoriak");
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                categories.put(new JSONObject().put("id", c.getString("id")).put("nev", c.getString("nev")).put("url_name", c.getString("url_name")));
            }
            return new JSONObject().put("public", new JSONObject().put("kategoriak", categories));
        }
        JSONArray publications = new JSONArray();
        JSONArray all = catalogue.getJSONArray("kiadvanyok");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            boolean wanted;
            if (call.equals("_search")) {
                wanted = p.getString("nev").toLowerCase().contains(path[4].toLowerCase());
            } else if (call.equals("_getKiadvanyData")) {
                wanted = p.getString("id").equals(path[4]);
            } else if (call.equals("_getCategoryData")) {
                wanted = p.getJSONArray("kategoriak").toString().contains("\"" + path[4] + "\"");
            } else {
                wanted = call.equals("_getAppData") || call.equals("_getUserData");
            }
            JSONObject publication = wanted ? publication(p, user, call.equals("_getUserData")) : null;
            if (publication != null) {
                publications.put(publication);
            }
        }
        return new JSONObject().put("public", new JSONObject().put("kiadvanyok", publications));
    }

    /**
     * In a user's library only the issues the user owns are listed, and a publication without any
     * is left out.
     */
    private JSONObject publication(JSONObject p, String user, boolean library) throws JSONException {
        JSONArray issues = new JSONArray();
        JSONArray all = p.getJSONArray("lapszamok");
        for (int i = 0; i < all.length(); i++) {
            JSONObject issue = all.getJSONObject(i);
            boolean mine = owns(user, issue.getString("id"));
            if (library && !mine) {
                continue;
            }
            JSONArray pagemap = new JSONArray();
            for (int page = 1; page <= issue.getInt("oldalak"); page++) {
                pagemap.put(String.valueOf(page));
            }
            issues.put(new JSONObject().put("id", issue.getString("id")).put("nev", issue.getString("nev"))
                    .put("ar", issue.getString("ar")).put("leiras", issue.getString("leiras"))
                    .put("megvan", mine ? 1 : 0).put("pagemap", pagemap)
                    .put("meret", new JSONObject().put("teljes", issue.getLong("meret"))));
        }
        if (library && issues.length() == 0) {
            return null;
        }
        String category = p.getJSONArray("kategoriak").getString(0);
        JSONArray categories = catalogue.getJSONArray("kategoriak");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("id").equals(category)) {
                category = categories.getJSONObject(i).getString("nev");
            }
        }
        return new JSONObject().put("id", p.getString("id")).put("nev", p.getString("nev"))
                .put("leiras", p.getString("leiras")).put("kategoria", category)
                .put("lapszamok", issues).put("elofizetesek", p.getJSONArray("elofizetesek"));
    }

    /**
     * "-1" is the whole issue for its owner or when free; "-2" the whole issue when free, otherwise
     * its first two pages; a page number that page, when the issue may be read or the page is in
     * the preview. Null when refused.
     */
    private synchronized byte[] issuePdf(String issueId, String which, String user) throws Exception {
        JSONObject issue = issue(issueId);
        if (issue == null) {
            return null;
        }
        int pages = issue.getInt("oldalak");
        boolean readable = issue.getString("ar").equals("0") || owns(user, issueId);
        if (which.equals("-1")) {
            return readable ? pdf(1, pages) : null;
        }
        if (which.equals("-2")) {
            return issue.getString("ar").equals("0") ? pdf(1, pages) : pdf(1, Math.min(2, pages));
        }
        int page = Integer.parseInt(which);
        return (page >= 1 && page <= pages && (readable || page <= 2)) ? pdf(page, page) : null;
    }

    private static byte[] pdf(int from, int to) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int n = from; n <= to; n++) {
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 72);
                    text.newLineAtOffset(180, 280);
                    text.showText(String.valueOf(n));
                    text.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * A plain image of the page, coloured after the issue and the page so that they differ.
     */
    private static byte[] pageImage(String issueId, String page) throws IOException {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int colour = ((issueId + "/" + page).hashCode() & 0x7f7f7f) | 0x404040;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject issue(String issueId) throws JSONException {
        JSONArray publications = catalogue.getJSONArray("kiadvanyok");
        for (int i = 0; i < publications.length(); i++) {
            JSONArray issues = publications.getJSONObject(i).getJSONArray("lapszamok");
            for (int j = 0; j < issues.length(); j++) {
                if (issues.getJSONObject(j).getString("id").equals(issueId)) {
                    return issues.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private JSONObject account(String nameOrEmail) throws JSONException {
        for (JSONObject account : accounts) {
            if (account.getString("nev").equals(nameOrEmail) || account.getString("email").equals(nameOrEmail)) {
                return account;
            }
        }
        return null;
    }

    private boolean owns(String user, String issueId) {
        return user != null && owned.containsKey(user) && owned.get(user).contains(issueId);
    }

    private synchronized String userOf(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("uniqueHash=")) {
                    return sessions.get(parameter.substring("uniqueHash=".length()));
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
