// Stand-in for Google Analytics' HitBuilders (play-services-analytics-impl is not served): builds
// the parameter map of a screen-view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder {
        final Map<String, String> params = new HashMap<>();

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }
    }
}
