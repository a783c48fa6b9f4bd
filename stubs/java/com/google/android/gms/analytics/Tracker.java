// Stand-in for a Google Analytics tracker: logs each hit instead of sending it, and keeps the
// screen name and last hit for reading back.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;
    private String screenName;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        lastHit = hit;
        Log.d(TAG, trackingId + " screen=" + screenName + " " + hit);
    }

    public String getScreenName() {
        return screenName;
    }

    public Map<String, String> getLastHit() {
        return lastHit;
    }
}
