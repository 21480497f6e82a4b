// Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served): a hit is
// built from the tracker's fields and the given parameters, then only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.d("GAv4", "hit not sent: " + hit);
    }
}
