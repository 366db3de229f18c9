/*
 * Starts the app's first loads. Preferences are bound first, then the notification profile is
 * requested. Only after the profile succeeds is the configuration file requested. Recently
 * published articles are requested at once, alongside the profile.
 */
package com.callavia.android;

import android.app.Application;

import com.callavia.android.db.Prefs;
import com.callavia.android.services.APIService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class CallaviaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before the requests, because the Prefs getters read the field set here.
        Prefs.init(this);
        APIService.getNotificationProfile(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // This request is nested so it waits for the profile, whose site experiment picks
                // the configuration endpoint. If the profile fails, it never runs.
                APIService.getConfigurationFile(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
            }
        });
        // This request is not tied to the profile, and ContentJobsTest shows it coming again an
        // hour later.
        APIService.loadRecentlyPublished();
    }
}
