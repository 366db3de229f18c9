package com.callavia.android.utilities;

import org.json.JSONObject;

public class AccessControl {

    // the signed-in user's entitlements, for the app's access checks
    public static JSONObject userAccess;

    public static void setUserAccess(JSONObject access) {
        userAccess = access;
    }
}
