/*
 * Opens Faye websocket subscriptions for an instance and keeps the clients so they can all be
 * closed together. The subscribe methods choose a channel type and call connectChannel.
 * connectChannel builds the channel path, creates a FayeEventClient that forwards decoded events
 * to the caller's listener, connects and subscribes it, and stores it under "instanceId/type". The
 * manager itself only logs the connection callbacks. One static lock guards both the creation of
 * the singleton and the client map.
 */
package com.telraren.eitvplay.faye;

import android.os.Handler;
import android.util.Log;

import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Process-wide holder of one Faye client per instance id and channel type, and the logging
 * callback target for all of them.
 */
public class FayeManager implements com.saulpower.fayeclient.FayeClient.FayeListener {

    public static FayeManager instance;
    private HashMap<String, com.saulpower.fayeclient.FayeClient> clients = new HashMap<>();
    /**
     * Shared by getInstance, connectChannel and disconnectAll, so creating and clearing clients
     * cannot overlap.
     */
    private static final Object lock = new Object();
    private static String host = "sampleapp.example";

    private FayeManager() {
    }

    public static FayeManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new FayeManager();
            }
        }
        return instance;
    }

    private void connectChannel(String instanceId, String channelType, FayeListener listener, User user) {
        synchronized (lock) {
            try {
                // The default secure websocket address on port 9292 is passed to
                // HttpRequester.address together with the key "faye" to get the server URL.
                String serverUrl = HttpRequester.address(String.format(Locale.US, "wss://%s:%d/faye", host, 9292), "faye");
                // For example, instance id "abc" with type "chats" gives
                // "/sampleapp/events/abc/chats".
                String channel = String.format("/%s/events/%s/%s", "sampleapp", instanceId, channelType);

                URI uri = URI.create(serverUrl);
                // A Handler created without arguments binds to the calling thread's Looper, so the
                // subscribe methods must be called on a thread that has one.
                Handler handler = new Handler();
                FayeEventClient client = new FayeEventClient(handler, uri, channel, listener);
                JSONObject extra = null;
                // The user id is sent as extra connection data only when a user is given;
                // otherwise null is passed.
                if (user != null) {
                    extra = new JSONObject();
                    extra.put("user", user.userInfo.id);
                }
                // The callback is set before connectToServer() and subscribe() start the client,
                // so the first events already reach this manager.
                client.setFayeListener(this);
                client.connectToServer(extra);
                client.subscribe();
                // Keyed by instance id and channel type, so every channel subscribed for the same
                // id keeps its own entry and is reached by disconnectAll.
                clients.put(instanceId + "/" + channelType, client);

            } catch (Exception e) {
                // If any step throws, the client is not stored, so disconnectAll will not reach
                // it.
                e.printStackTrace();
            }
        }
    }

    public void subscribePlayer(String instanceId, FayeListener listener, User user) {
        connectChannel(instanceId, "player", listener, user);
    }

    public void subscribeDescription(String instanceId, FayeListener listener, User user) {
        connectChannel(instanceId, "description", listener, user);
    }

    public void subscribeViewers(String instanceId, FayeListener listener, User user) {
        connectChannel(instanceId, "views", listener, user);
    }

    public void subscribeComments(String instanceId, FayeListener listener, User user) {
        connectChannel(instanceId, "comments", listener, user);
    }

    public void subscribeChats(String instanceId, FayeListener listener, User user) {
        connectChannel(instanceId, "chats", listener, user);
    }

    /**
     * Each client is unsubscribed, disconnected and detached from the manager. A failure on one
     * client is printed and the loop continues, and the map is emptied afterwards.
     */
    public void disconnectAll() {
        synchronized (lock) {
            Collection<com.saulpower.fayeclient.FayeClient> values = clients.values();
            for (com.saulpower.fayeclient.FayeClient client : values) {
                try {
                    client.unsubscribe();
                    client.disconnectFromServer();
                    client.setFayeListener(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            clients.clear();
        }
    }

    @Override
    public void messageReceived(JSONObject message) {
        Log.d("FayeManager", "messageReceived: " + message);
    }

    @Override
    public void disconnectedFromServer() {
        Log.d("FayeManager", "disconnectedFromServer");
    }

    @Override
    public void subscribedToChannel(String channel) {
        Log.d("FayeManager", "subscribedToChannel: " + channel);
    }

    @Override
    public void connectedToServer() {
        Log.d("FayeManager", "connectedToServer");
    }

    /**
     * Application-level events that FayeEventClient decodes from channel messages.
     */
    public interface FayeListener {
        void onPublished();
        void onTerminated();
        void onDescription();
        void onView(int totalViews);
        void onComment();
        void onMessage(ChannelMessage message);
    }
}
