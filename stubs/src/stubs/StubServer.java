/*
 * Replacement server for this app's backends, which can't be had here: a small working stand-in
 * run on this machine (JDK HttpsServer on 127.0.0.1, self-signed certificate stubs/localhost.p12).
 * It serves the app API and the records-office device API on one origin, is seeded from
 * stubs/seed.json, keeps what the app sends and computes every answer from the request and its state.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    /** One request, read whole. actor is the user id of the request's oep_session cookie, or null. */
    public static final class Req {
        public final String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final String actor;
        public final String rawQuery;

        Req(String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] body, String actor) {
            this.method = method; this.path = path; this.rawQuery = rawQuery == null ? "" : rawQuery;
            this.headers = headers; this.body = body; this.actor = actor;
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }

        public JSONObject json() throws Exception {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        public String q(String name) { String v = query.get(name); return v == null ? "" : v; }

        private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    }

    /** One answer. */
    public static final class Resp {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();

        public Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        public static Resp json(int status, JSONObject body) {
            return new Resp(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Resp ok(JSONObject body) { return json(200, body); }

        public static Resp error(int status, String message) {
            try { return json(status, new JSONObject().put("error", message)); } catch (Exception e) { throw new IllegalStateException(e); }
        }

        public Resp header(String name, String value) { headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value); return this; }
    }

    /** A group of endpoints: answers the request, or returns null when the path is not its own. */
    public interface Routes { Resp handle(StubServer server, Req req) throws Exception; }

    /** Seed data plus everything the app has sent; guarded by the server's monitor. */
    public final JSONObject data;
    /** oep_session value to user id. */
    public final Map<String, String> sessions = new HashMap<>();
    /** A lost connection: while set, requests whose "METHOD path" equals it are handled, but the connection closes before the answer. */
    public volatile String dropAnswersTo;
    private final HttpsServer http;
    private final List<Routes> routes = new ArrayList<>();

    final File dir;
    private static StubServer shared;

    private StubServer(HttpsServer http, JSONObject data, File dir) { this.http = http; this.data = data; this.dir = dir; }

    /** One server for the process (the app reads its origin once); each call restores the seeded state. */
    public static synchronized StubServer shared() throws Exception {
        if (shared == null) shared = start(new File("stubs"), 0);
        else shared.reset();
        return shared;
    }

    private synchronized void reset() throws Exception {
        JSONObject seed = seed(dir);
        for (String key : new ArrayList<>(data.keySet())) data.remove(key);
        for (String key : seed.keySet()) data.put(key, seed.get(key));
        sessions.clear();
        dropAnswersTo = null;
    }

    private static JSONObject seed(File dir) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Starts on 127.0.0.1 at port (0 picks a free port). dir holds seed.json and localhost.p12. */
    public static StubServer start(File dir, int port) throws Exception {
        JSONObject seed = seed(dir);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "localhost.p12"))) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        StubServer server = new StubServer(http, seed, dir);
        server.routes.add(new CoreRoutes());
        server.routes.add(new ModuleRoutes());
        http.createContext("/", server::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public String origin() { return "https://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The user id of a session cookie value, or null. */
    public synchronized String userFor(String session) { return sessions.get(session); }

    /** The seed array under name (created empty when absent). */
    public synchronized JSONArray list(String name) {
        JSONArray list = data.optJSONArray(name);
        if (list == null) { list = new JSONArray(); try { data.put(name, list); } catch (Exception e) { throw new IllegalStateException(e); } }
        return list;
    }

    /** The object of list name whose field key equals value, or null. */
    public synchronized JSONObject find(String name, String key, String value) {
        JSONArray list = list(name);
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && value != null && value.equals(o.optString(key, null))) return o;
        }
        return null;
    }

    private void serve(HttpExchange exchange) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(buffer); }
            String actor = null;
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && "oep_session".equals(kv[0])) actor = userFor(kv[1]);
            }
            Req req = new Req(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), buffer.toByteArray(), actor);
            Resp resp = null;
            try {
                for (Routes r : routes) if ((resp = r.handle(this, req)) != null) break;
                if (resp == null) resp = Resp.error(404, "Not found");
            } catch (Exception error) {
                resp = Resp.error(500, String.valueOf(error.getMessage()));
            }
            if ((req.method + " " + req.path).equals(dropAnswersTo)) return;
            if (resp.type != null) exchange.getResponseHeaders().set("Content-Type", resp.type);
            for (Map.Entry<String, List<String>> h : resp.headers.entrySet())
                for (String v : h.getValue()) exchange.getResponseHeaders().add(h.getKey(), v);
            exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(resp.body); }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }
}
