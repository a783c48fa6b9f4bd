/*
 * Sends one Google Analytics event with a category, action and label through the tracker held by
 * MyApplication; the cast requires the application object to be MyApplication.
 */
package tw.valnolix.bus.util;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import tw.valnolix.bus.app.MyApplication;

/**
 * GA 事件：sends an event on the application's tracker.
 */
public class AnalyticsHelper {

    public static void sendEvent(Context context, String category, String action, String label) {
        ((MyApplication) context.getApplicationContext()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
