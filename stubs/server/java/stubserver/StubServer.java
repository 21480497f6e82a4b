// Stand-in of the app's portal server (not the real portal): a small HTTP server on this machine
// that answers the portal REST API, the play routes, the app-members host, the payment gateways'
// token calls (billing: always unpaid) and the live-message channel, from stubs/server/data/catalogue.json.
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private final HttpServer http;
    private final Portal portal;
    private final List<Object[]> routes = new ArrayList<>();

    private StubServer(HttpServer http, JsonObject catalogue) {
        this.http = http;
        this.portal = new Portal(catalogue, this);
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with the bundled catalogue. */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer server = new StubServer(http, loadCatalogue());
        http.createContext("/", server::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to give the app in -Debdemfoco.server, ending with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The notification confirmations the app has sent ("received", "opened"), in order. */
    public List<JsonObject> confirmations() {
        return portal.confirmations;
    }

    public void stop() {
        portal.close();
        http.stop(0);
    }

    private static JsonObject loadCatalogue() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/catalogue.json")) {
            byte[] data = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/server/data/catalogue.json"));
            return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    void route(String method, String path, Function<Req, Resp> handler) {
        String regex = Pattern.quote(path).replaceAll("\\{[a-z_]+}", "\\\\E([^/]+?)\\\\Q");
        routes.add(new Object[]{method, Pattern.compile(regex), handler});
    }

    @SuppressWarnings("unchecked")
    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = new Req(ex);
            resp = new Resp(404, "text/plain", "Não encontrado".getBytes(StandardCharsets.UTF_8));
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                if (route[0].equals(r.method) && m.matches()) {
                    r.params = new String[m.groupCount()];
                    for (int i = 0; i < r.params.length; i++) r.params[i] = URLDecoder.decode(m.group(i + 1), "UTF-8");
                    resp = ((Function<Req, Resp>) route[2]).apply(r);
                    break;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.json(500, Portal.status(false, "Erro interno: " + e));
        }
        for (String c : resp.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    /** One request: method, path without the leading slashes, query, cookies and a body as JSON. */
    static final class Req {
        final String method, path, host;
        final Map<String, String> query = new HashMap<>(), cookies = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileTypes = new HashMap<>();
        JsonObject body = new JsonObject();
        String raw = "";
        String[] params;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "");
            form(ex.getRequestURI().getRawQuery(), query, null);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
            byte[] data = ex.getRequestBody().readAllBytes();
            raw = new String(data, StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) multipart(new String(data, StandardCharsets.ISO_8859_1), type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (type.startsWith("application/x-www-form-urlencoded")) form(raw, null, body);
            else if (!raw.trim().isEmpty() && raw.trim().startsWith("{")) body = JsonParser.parseString(raw).getAsJsonObject();
        }

        String p(int i) {
            return params[i];
        }

        String q(String k) {
            return query.getOrDefault(k, "");
        }

        int page(String k) {
            try {
                return Math.max(1, Integer.parseInt(q(k)));
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        /** A body value by dotted path, e.g. "user.name"; "" when absent. */
        String b(String dotted) {
            JsonElement e = at(dotted);
            return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        JsonElement at(String dotted) {
            JsonElement e = body;
            for (String k : dotted.split("\\.")) {
                if (e == null || !e.isJsonObject()) return null;
                e = e.getAsJsonObject().get(k);
            }
            return e;
        }

        private static void form(String s, Map<String, String> flat, JsonObject nested) throws IOException {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (flat != null) flat.put(k, v);
                else put(nested, k, new JsonPrimitive(v));
            }
        }

        private void multipart(String data, String boundary) {
            for (String part : data.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String content = part.substring(split + 4).replaceFirst("\r\n$", "");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) {
                    files.put(name.group(1), bytes);
                    Matcher t = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(head);
                    fileTypes.put(name.group(1), t.find() ? t.group(1) : "application/octet-stream");
                } else {
                    put(body, name.group(1), new JsonPrimitive(new String(bytes, StandardCharsets.UTF_8)));
                }
            }
        }

        /** Puts a Rails-style form key such as a[b][0][c] into nested objects. */
        private static void put(JsonObject root, String key, JsonElement value) {
            List<String> keys = new ArrayList<>();
            Matcher m = Pattern.compile("^([^\\[]+)|\\[([^\\]]*)]").matcher(key);
            while (m.find()) keys.add(m.group(1) != null ? m.group(1) : m.group(2));
            JsonObject o = root;
            for (int i = 0; i < keys.size() - 1; i++) {
                if (!o.has(keys.get(i)) || !o.get(keys.get(i)).isJsonObject()) o.add(keys.get(i), new JsonObject());
                o = o.getAsJsonObject(keys.get(i));
            }
            o.add(keys.get(keys.size() - 1), value);
        }
    }

    static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        final List<String> cookies = new ArrayList<>();

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Resp json(int code, JsonElement e) {
            return new Resp(code, "application/json; charset=utf-8", new GsonBuilder().disableHtmlEscaping().create().toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(int code, String type, String s) {
            return new Resp(code, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        Resp cookie(String c) {
            cookies.add(c);
            return this;
        }
    }

    /** Builds a JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        JsonArray a = new JsonArray();
        for (Object x : (Iterable<?>) v) a.add(json(x));
        return a;
    }

}
