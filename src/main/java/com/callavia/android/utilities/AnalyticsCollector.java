package com.callavia.android.utilities;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics services (no analytics SDK is served here):
 * it writes each event with its values to the Android log, tag "AnalyticsCollector".
 */
public class AnalyticsCollector {

    private static final String TAG = "AnalyticsCollector";

    public static void sendGoogleEvent(String category, String action, String label) {
        Log.i(TAG, "google " + category + " " + action + " " + label);
    }

    public static void sendFirebaseEvent(String name, Bundle bundle) {
        StringBuilder builder = new StringBuilder("firebase ").append(name);
        for (String key : bundle.keySet()) {
            builder.append(' ').append(key).append('=').append(bundle.get(key));
        }
        Log.i(TAG, builder.toString());
    }
}
