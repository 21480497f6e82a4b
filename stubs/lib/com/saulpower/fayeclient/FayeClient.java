// Stand-in for the saulpower Android Faye client (com.saulpower.fayeclient, not served): plain Bayeux
// over HTTP long-polling (handshake, connect, subscribe, unsubscribe, disconnect); a ws:// or wss://
// address is reached as http:// or https://. Every reply is handed to onMessage on the given Handler.
package com.saulpower.fayeclient;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FayeClient {
    private static final String TAG = "FayeClient";

    public interface FayeListener {
        void connectedToServer();
        void disconnectedFromServer();
        void subscribedToChannel(String subscription);
        void messageReceived(JSONObject json);
    }

    private final Handler handler;
    private final URI serverUrl;
    private final String channel;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private FayeListener listener;
    private JSONObject extension;
    private volatile String clientId;
    private volatile boolean subscribed;
    private volatile boolean running;

    public FayeClient(Handler handler, URI serverUrl, String channel) {
        this.handler = handler;
        this.serverUrl = serverUrl;
        this.channel = channel;
    }

    public void setFayeListener(FayeListener listener) {
        this.listener = listener;
    }

    public void connectToServer(JSONObject extension) {
        this.extension = extension;
        running = true;
        Thread poller = new Thread(this::poll, TAG + " " + channel);
        poller.setDaemon(true);
        poller.start();
    }

    public void subscribe() {
        subscribed = true;
        sendLater("/meta/subscribe");
    }

    public void unsubscribe() {
        subscribed = false;
        sendLater("/meta/unsubscribe");
    }

    public void disconnectFromServer() {
        running = false;
        sendLater("/meta/disconnect");
        sender.shutdown();
    }

    public void onMessage(String message) {
        FayeListener l = listener;
        if (l == null) return;
        try {
            JSONArray messages = new JSONArray(message);
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                boolean ok = m.optBoolean("successful");
                switch (m.optString("channel")) {
                    case "/meta/handshake":
                        if (ok) l.connectedToServer();
                        break;
                    case "/meta/subscribe":
                        if (ok) l.subscribedToChannel(m.optString("subscription"));
                        break;
                    case "/meta/disconnect":
                        if (ok) l.disconnectedFromServer();
                        break;
                    default:
                        if (m.has("data")) l.messageReceived(new JSONObject(m.getString("data")));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad message: " + message, e);
        }
    }

    /** Handshakes (again when the server forgets this client), subscribes, then long-polls. */
    private void poll() {
        while (running) {
            try {
                if (clientId == null) {
                    JSONObject reply = reply(send("/meta/handshake"), "/meta/handshake");
                    if (reply == null || !reply.optBoolean("successful")) throw new IOException("handshake refused");
                    clientId = reply.getString("clientId");
                    if (subscribed) send("/meta/subscribe");
                }
                JSONObject reply = reply(send("/meta/connect"), "/meta/connect");
                if (reply == null || !reply.optBoolean("successful")) clientId = null;
            } catch (IOException | JSONException e) {
                Log.w(TAG, serverUrl + ": " + e);
                clientId = null;
                SystemClock.sleep(1000);
            }
        }
    }

    private void sendLater(String metaChannel) {
        sender.execute(() -> {
            if (clientId == null) return;
            try {
                send(metaChannel);
            } catch (IOException | JSONException e) {
                Log.w(TAG, metaChannel + ": " + e);
            }
        });
    }

    private static JSONObject reply(JSONArray replies, String metaChannel) {
        for (int i = 0; i < replies.length(); i++) {
            JSONObject r = replies.optJSONObject(i);
            if (r != null && metaChannel.equals(r.optString("channel"))) return r;
        }
        return null;
    }

    private JSONArray send(String metaChannel) throws IOException, JSONException {
        JSONObject m = new JSONObject().put("channel", metaChannel);
        if (metaChannel.equals("/meta/handshake")) {
            m.put("version", "1.0").put("supportedConnectionTypes", new JSONArray().put("long-polling"));
        } else {
            m.put("clientId", clientId);
        }
        if (metaChannel.equals("/meta/connect")) m.put("connectionType", "long-polling");
        if (metaChannel.endsWith("subscribe")) m.put("subscription", channel);
        if (extension != null) m.put("ext", extension);

        URL url = new URL(serverUrl.toString().replaceFirst("^ws", "http"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONArray().put(m).toString().getBytes(StandardCharsets.UTF_8));
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            handler.post(() -> onMessage(body));
            return new JSONArray(body);
        } finally {
            connection.disconnect();
        }
    }
}
