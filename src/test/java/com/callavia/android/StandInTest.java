/*
 * Base of the tests. Robolectric's runner starts the app for each test, started waits for its
 * start loads, and forget resets the static state they fill. The helpers turn the asynchronous
 * HTTP handlers into blocking calls by idling the main looper, where the callbacks run, until a
 * condition holds.
 */
package com.callavia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;

import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.SharedData;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as Robolectric starts it from the manifest, against the web-service stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /** Idles the main looper, where the HTTP callbacks run, until done holds (20 s at most). */
    static void await(BooleanSupplier done) {
        // For example, 400 rounds of 50 ms give the 20 s limit. Each round runs the queued
        // main-looper callbacks, then sleeps so the HTTP threads can answer.
        for (int i = 0; i < 400 && !done.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked again after the loop so that a timeout fails the test instead of returning
        // quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static boolean loaded(Map<String, ? extends MutableLiveData<?>> forecasts) {
        // An empty map counts as not loaded, so after a clear the wait holds until entries exist
        // and every entry's value is set.
        return !forecasts.isEmpty() && forecasts.values().stream().allMatch(data -> data.getValue() != null);
    }

    /** The loads that the configuration file starts (markers, weather) have all come back. */
    static boolean feedLoaded() {
        return Configuration.getInstance().recentMarkersResponse != null
                && loaded(SharedData.sDailyWeatherMap) && loaded(SharedData.sHourlyWeatherMap);
    }

    /** Loads the configuration file and what it starts; the status that its handler heard. */
    static int loadConfigurationFile() {
        // An array because the anonymous handler cannot assign a local. A value of 0 means nothing
        // heard yet; success stores a status such as 200, and failure stores -1.
        int[] heard = new int[1];
        APIService.getConfigurationFile(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                heard[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                heard[0] = -1;
            }
        });
        // Also waits for feedLoaded, since the handler can hear its answer before the markers and
        // weather requests that the load starts have returned.
        await(() -> heard[0] != 0 && feedLoaded());
        return heard[0];
    }

    static void save(String key, String value) {
        // Writes to the default preferences that Prefs reads. Commit writes synchronously, so the
        // next request already sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    static Reply call(Consumer<Reply> request) {
        Reply reply = new Reply();
        request.accept(reply);
        await(() -> reply.status != null);
        return reply;
    }

    static List<String> ids(JSONArray items) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); ++i) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Before
    public void started() {
        // The app's onCreate started the profile, configuration and recently published loads, and
        // each test begins once all of them have landed.
        await(() -> Configuration.getInstance().recentlyPublished != null && feedLoaded());
    }

    @After
    public void forget() throws Exception {
        // Nulls the private singleton by reflection so the next getInstance builds a fresh
        // Configuration. The maps are static final, so they are cleared instead.
        Field instance = Configuration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SharedData.sDailyWeatherMap.clear();
        SharedData.sHourlyWeatherMap.clear();
        AccessControl.userAccess = null;
    }

    /** What a JsonHttpResponseHandler was told. */
    static class Reply extends JsonHttpResponseHandler {
        /**
         * Volatile since await polls these fields. Status stays null until a callback runs.
         */
        volatile Integer status;
        volatile boolean finished;
        boolean failed;
        Object body;

        /**
         * Status is written last, so once await sees it set, body and failed are already set too.
         */
        private void told(int statusCode, Object response, boolean failure) {
            body = response;
            failed = failure;
            status = statusCode;
        }

        /**
         * Throws ClassCastException when the body is an array or a string.
         */
        JSONObject json() {
            return (JSONObject) body;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            told(statusCode, response, false);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            told(statusCode, response, false);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            told(statusCode, errorResponse, true);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            told(statusCode, errorResponse, true);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A body that is neither a JSON object nor an array arrives here as its raw text, as
            // with an HTML page.
            told(statusCode, responseString, true);
        }

        @Override
        public void onFinish() {
            // Set once the request ends, whether it succeeded or failed.
            finished = true;
        }
    }
}
