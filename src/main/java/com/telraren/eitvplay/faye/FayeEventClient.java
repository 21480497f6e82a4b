/*
 * Turns raw Faye messages into calls on an app-level FayeManager.FayeListener. Each message is a
 * JSON array of wrappers. The "data" string in each wrapper is parsed again as JSON, and its
 * "type" field selects the callback: published, terminated, description, comment, view (with an
 * integer count) or chat (with a ChannelMessage). Unknown types are ignored.
 */
package com.telraren.eitvplay.faye;

import android.os.Handler;
import android.util.Log;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FayeEventClient extends com.saulpower.fayeclient.FayeClient {

    private FayeManager.FayeListener listener;

    public FayeEventClient(Handler eventHandler, URI serverUrl, String channel, FayeManager.FayeListener listener) {
        super(eventHandler, serverUrl, channel);
        this.listener = listener;
    }

    @Override
    public void onMessage(String message) {
        // The base client handles the message first, and only then is the payload decoded here.
        super.onMessage(message);

        Log.i("EitvFayeClient", "MESSAGE: " + message);

        try {
            JSONArray arr = new JSONArray(message);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject wrapper = arr.optJSONObject(i);
                if (wrapper == null) {
                    continue;
                }

                // Wrappers without a non-empty data string are skipped, and decoding moves on to
                // the next element.
                String data = wrapper.optString("data");
                if (data == null || data.isEmpty()) {
                    continue;
                }

                // A data string that is not JSON, or has no "type", throws a JSONException. The
                // outer catch handles it, so the remaining elements of the array are not
                // processed.
                JSONObject json = new JSONObject(data);

                String type = json.getString("type");
                Log.i("EitvFayeClient", "MESSAGE TYPE: " + type);
                switch (type) {
                    case "published": {
                        if (listener != null) {
                            listener.onPublished();
                        }
                    }
                    break;

                    case "terminated": {
                        if (listener != null) {
                            listener.onTerminated();
                        }
                    }
                    break;

                    case "description": {
                        if (listener != null) {
                            listener.onDescription();
                        }
                    }
                    break;

                    case "comment": {
                        if (listener != null) {
                            listener.onComment();
                        }
                    }
                    break;

                    case "view": {
                        if (listener != null) {
                            // A missing or non-integer "value" throws, which ends the loop through
                            // the outer catch.
                            listener.onView(json.getInt("value"));
                        }
                    }
                    break;

                    case "chat": {
                        // Chat decoding has its own catch, so a malformed chat entry is skipped
                        // and later entries in the array are still dispatched.
                        try {
                            ChannelMessage chatMessage = new ChannelMessage();
                            chatMessage.action = json.getString("action");
                            JSONObject value = json.getJSONObject("value");
                            // Each chat field is copied only when its key is present, so absent
                            // fields keep whatever default ChannelMessage has.
                            if (value.has("img")) {
                                chatMessage.profilePictureUrl = value.getString("img");
                            }
                            if (value.has("name")) {
                                chatMessage.userName = value.getString("name");
                            }
                            if (value.has("message")) {
                                chatMessage.text = value.getString("message");
                            }
                            if (value.has("hash")) {
                                chatMessage.id = value.getString("hash");
                            }

                            if (listener != null) {
                                listener.onMessage(chatMessage);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
