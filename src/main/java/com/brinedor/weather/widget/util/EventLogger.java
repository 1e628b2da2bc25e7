/*
 * Sends events to the info log under one tag; the three-argument form appends key=value after the
 * event name.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/** The analytics hook: events go to the log. */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }
}
