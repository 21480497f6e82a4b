/*
 * Keeps a single Google Analytics instance and a map of trackers keyed by tracking id. initialize
 * fills the map with one fixed id and must run before getTracker, which otherwise throws
 * InternalError. getTracker only adds a tracker for an id not yet in the map and returns nothing.
 * sendScreenView sends one screen view to every tracker in the map, so it sends nothing before
 * initialize.
 */
package com.telraren.eitvplay.player.analytics;

import android.content.Context;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class AnalyticsTrackerManager {
    private final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
    private boolean initialized;
    private GoogleAnalytics analytics;

    private static AnalyticsTrackerManager instance;

    /**
     * Builds the instance on the first call; every later call returns that same object.
     */
    public static AnalyticsTrackerManager getInstance() {
        if (instance == null)
            instance = new AnalyticsTrackerManager();
        return instance;
    }

    private AnalyticsTrackerManager() {
    }

    public synchronized void getTracker(String trackingId) {
        if (!initialized) {
            throw new InternalError("EitvAnalyticsTracker not initialized! Call 'initTrackers' first!");
        }

        if (!trackers.containsKey(trackingId)) {
            Tracker theTracker = analytics.newTracker(trackingId);
            trackers.put(trackingId, theTracker);
        }
    }

    public synchronized void initialize(Context context) {
        // Repeat calls are ignored, so the map is seeded only once.
        if (!initialized) {
            analytics = GoogleAnalytics.getInstance(context);
            trackers.put("UA-00000000-0", analytics.newTracker("UA-00000000-0"));
            initialized = true;
        }
    }

    public synchronized void sendScreenView(String screenName, String id) {
        for (Tracker tracker : trackers.values()) {
            // For screenName "live" and id "7", the screen name is "AndroidPlayer ", then
            // HttpRequester.SERVER, then " live/7".
            tracker.setScreenName(String.format("AndroidPlayer %s %s/%s", HttpRequester.SERVER, screenName, id));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
