// Stand-in for the two servers the app talks to, which can't be had here: the push registration
// at notifiche-push.example and the notice feed at clienti.example. One HTTPS server on
// 127.0.0.1:443 answers both names (stubs/hosts), with the key store that the tests also trust
// (stubs/servers.p12). Everything is kept in memory.
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServers {
    /** Registered installs: the last register body of each, with the test pushes asked as "tests". */
    public static final Map<String, JSONObject> INSTALLS = new ConcurrentHashMap<>();
    /** While set, every request is answered 503, as by a server that is briefly down. */
    public static volatile boolean down;
    private static final List<String[]> NOTICES = new ArrayList<>();
    private static HttpsServer server;

    private StandInServers() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/notifiche", StandInServers::answer);
        server.start();
    }

    /** Adds a notice for an order key and returns its cursor. */
    public static synchronized long addNotice(String key, String kind) {
        NOTICES.add(new String[]{key, kind});
        return NOTICES.size();
    }

    private static JSONObject push(HttpExchange exchange) throws Exception {
        if ("GET".equals(exchange.getRequestMethod())) {
            String role = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^role=", "");
            if (!role.equals("clienti") && !role.equals("tecnici")) return null;
            return new JSONObject().put("config", new JSONObject().put("appId", "1:4242:android:" + role)
                    .put("projectId", "draderel-" + role).put("senderId", "4242").put("apiKey", "stand-in-" + role));
        }
        JSONObject body = body(exchange);
        String install = body.getString("install");
        switch (body.getString("action")) {
            case "register":
                INSTALLS.put(install, body.put("tests", 0));
                return new JSONObject().put("ok", true);
            case "remove":
                INSTALLS.remove(install);
                return new JSONObject().put("ok", true);
            case "test":
                JSONObject registered = INSTALLS.get(install);
                if (registered != null) registered.put("tests", registered.getInt("tests") + 1);
                return new JSONObject().put("ok", registered != null);
            default:
                return null;
        }
    }

    private static synchronized JSONObject feed(HttpExchange exchange) throws Exception {
        JSONArray keys = body(exchange).getJSONArray("keys");
        for (int cursor = NOTICES.size(); cursor > 0; cursor--)
            for (int i = 0; i < keys.length(); i++)
                if (NOTICES.get(cursor - 1)[0].equals(keys.getString(i)))
                    return new JSONObject().put("cursor", cursor).put("kind", NOTICES.get(cursor - 1)[1]);
        return new JSONObject().put("cursor", 0);
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    // No answer is a 404, a request the stand-in can't read a 400.
    private static void answer(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] bytes = new byte[0];
        try {
            JSONObject json = path.equals("/api/notifiche/android/push") ? push(exchange)
                    : path.equals("/api/notifiche") ? feed(exchange) : null;
            if (json == null) status = 404;
            else bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
