// Stand-in of the portal's live-message (Faye) server: plain Bayeux over HTTP long-polling —
// /meta/handshake, /meta/connect, /meta/subscribe, /meta/unsubscribe, /meta/disconnect and publish,
// each request a JSON array of messages (or a form field "message" holding one).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Bayeux {
    private static final class Client {
        final Set<String> subscriptions = new LinkedHashSet<>();
        final LinkedList<JsonObject> queue = new LinkedList<>();
        long seen = System.currentTimeMillis();
    }

    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final long timeout;
    private long nextId;

    Bayeux(long timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    /** Answers one HTTP request body: the replies of its messages, plus what a connect waited for. */
    JsonArray handle(String body) {
        JsonElement in = JsonParser.parseString(body);
        JsonArray messages = in.isJsonArray() ? in.getAsJsonArray() : new JsonArray();
        if (in.isJsonObject()) messages.add(in);
        JsonArray out = new JsonArray();
        Client waiting = null;
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            String channel = str(m, "channel"), clientId = str(m, "clientId");
            JsonObject r = new JsonObject();
            r.addProperty("channel", channel);
            if (m.has("id")) r.add("id", m.get("id"));
            Client c = clientId == null ? null : clients.get(clientId);
            if (c != null) c.seen = System.currentTimeMillis();
            if ("/meta/handshake".equals(channel)) {
                // Version and supportedConnectionTypes are not read, so every handshake succeeds;
                // the Faye server answers 402 when either is missing and 301 when no connection
                // type is shared.
                clientId = UUID.randomUUID().toString().replace("-", "");
                clients.put(clientId, new Client());
                r.addProperty("version", "1.0");
                JsonArray types = new JsonArray();
                types.add("long-polling");
                r.add("supportedConnectionTypes", types);
                r.addProperty("clientId", clientId);
                r.addProperty("successful", true);
                r.add("advice", advice("retry"));
            } else if (c == null && channel != null && channel.startsWith("/meta/")) {
                r.addProperty("successful", false);
                r.addProperty("error", "401:" + clientId + ":Unknown client");
                r.add("advice", advice("handshake"));
            } else if ("/meta/connect".equals(channel)) {
                // Any connect of a known client is held here; Faye also wants connectionType and
                // answers 402 without it.
                r.addProperty("clientId", clientId);
                r.addProperty("successful", true);
                r.add("advice", advice("retry"));
                waiting = c;
            } else if ("/meta/subscribe".equals(channel) || "/meta/unsubscribe".equals(channel)) {
                r.addProperty("clientId", clientId);
                // A missing subscription is echoed as null and changes nothing, and /meta or
                // /service channels subscribe like any other; Faye answers 402 and 403 for these.
                r.add("subscription", m.get("subscription"));
                synchronized (c) {
                    for (String s : list(m.get("subscription"))) {
                        if (channel.endsWith("unsubscribe")) c.subscriptions.remove(s);
                        else c.subscriptions.add(s);
                    }
                }
                r.addProperty("successful", true);
            } else if ("/meta/disconnect".equals(channel)) {
                clients.remove(clientId);
                r.addProperty("clientId", clientId);
                r.addProperty("successful", true);
            } else if (channel == null || channel.startsWith("/meta/") || !m.has("data")) {
                // Missing data gets 405 here; Faye reports it as 402, a missing parameter, and
                // keeps 405 for a bad channel name.
                r.addProperty("successful", false);
                r.addProperty("error", "405:" + channel + ":Invalid message");
            } else {
                publish(channel, m.get("data"));
                r.addProperty("successful", true);
            }
            out.add(r);
        }
        if (waiting != null) drain(waiting, out);
        return out;
    }

    /** Delivers data to every client subscribed to the channel or to a wildcard covering it. */
    void publish(String channel, JsonElement data) {
        JsonObject m = new JsonObject();
        m.addProperty("channel", channel);
        m.add("data", data);
        synchronized (this) {
            m.addProperty("id", Long.toString(++nextId, 36));
        }
        for (Iterator<Client> it = clients.values().iterator(); it.hasNext(); ) {
            Client c = it.next();
            if (System.currentTimeMillis() - c.seen > 3 * timeout + 60000) {
                it.remove();
                continue;
            }
            synchronized (c) {
                for (String s : c.subscriptions) {
                    if (matches(s, channel)) {
                        c.queue.add(m);
                        c.notifyAll();
                        break;
                    }
                }
            }
        }
    }

    private void drain(Client c, JsonArray out) {
        synchronized (c) {
            long end = System.currentTimeMillis() + timeout;
            while (c.queue.isEmpty() && System.currentTimeMillis() < end) {
                try {
                    c.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            while (!c.queue.isEmpty()) out.add(c.queue.removeFirst());
            c.seen = System.currentTimeMillis();
        }
    }

    static boolean matches(String pattern, String channel) {
        if (pattern.endsWith("/**")) return channel.startsWith(pattern.substring(0, pattern.length() - 2));
        if (pattern.endsWith("/*")) {
            String base = pattern.substring(0, pattern.length() - 1);
            return channel.startsWith(base) && channel.indexOf('/', base.length()) < 0;
        }
        return pattern.equals(channel);
    }

    private JsonObject advice(String reconnect) {
        JsonObject a = new JsonObject();
        a.addProperty("reconnect", reconnect);
        a.addProperty("interval", 0);
        a.addProperty("timeout", timeout);
        return a;
    }

    private static List<String> list(JsonElement e) {
        List<String> l = new ArrayList<>();
        if (e == null || e.isJsonNull()) return l;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) l.add(x.getAsString());
        else l.add(e.getAsString());
        return l;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
}
