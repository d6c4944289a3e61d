/*
 * Static helpers that send events and screen views to the Segment analytics client and echo each
 * one to LogH, with compile-time flags choosing which kinds are sent.
 */
package com.cyletec.precheckin.util;

import android.content.Context;

import com.segment.analytics.Properties;

public class Analytics {
    private static String TAG = "Hang.Analytics";
    // enable tracking for category
    private static final boolean CATEGORY = false;
    // enable tracking for clicks and events
    private static final boolean EVENT = true;
    // enable tracking for screen views
     private static final boolean SCREEN = true;

    /**
     * Tracks only while EVENT is true; the client is looked up through Analytics.with on each
     * call.
     */
    public static void logEvent(Context context, String eventName) {
        com.segment.analytics.Analytics analytics = com.segment.analytics.Analytics.with(context);

        if (EVENT) {
            analytics.track(eventName);
            LogH.d(TAG, "LOG EVENT " + eventName);
        }
    }

    public static void logScreen(Context context, String category, String screenName) {
        com.segment.analytics.Analytics analytics = com.segment.analytics.Analytics.with(context);

        if (SCREEN) {
            if (CATEGORY) {
                analytics.screen(category, screenName);
            }
            else {
                analytics.screen(null, screenName);
                LogH.d(TAG, "LOG ANALYTICS EVENT SCREEN " + screenName);
            }
        }
    }

    /**
     * Sends regardless of the EVENT flag; properties must be non-null, since its JSON form is
     * built for the log line.
     */
    public static void logEventWithPropertises(final Context context, final String eventName, final Properties properties) {
        com.segment.analytics.Analytics analytics = com.segment.analytics.Analytics.with(context);
        analytics.track(eventName, properties);
        LogH.d(TAG, "LOG ANALYTICS EVENT WITH PROPERTIES " + eventName + " with properties " + properties.toJsonObject().toString());
    }
}
