/*
 * Keeps the default SharedPreferences in a static field set by init, which must run before any
 * getter; each getter reads one saved string, empty when never saved.
 */
package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getUserId() {
        return preferences.getString("user_id", "");
    }

    public static String getUserName() {
        return preferences.getString("user_name", "");
    }

    public static String getZipcode() {
        return preferences.getString("zipcode", "");
    }
}
