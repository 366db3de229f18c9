/*
 * Wraps the site's HTTP endpoints in static methods, each of which builds a fresh client through
 * getClient and sends one asynchronous request. Many response handlers parse the JSON with Gson
 * and write the result into the Configuration singleton before passing control to the caller's
 * handler, so screens read that shared state once the callback fires. getConfigurationFile is the
 * main entry point: it fills the configuration and then starts recent-marker and weather requests
 * through loadContinueWatching and loadWeatherIfNeeded. Weather lists are published through
 * LiveData kept in SharedData maps keyed by zip code, and loadRecentlyPublished reschedules itself
 * hourly on the main looper.
 */
package com.callavia.android.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.db.Prefs;
import com.callavia.android.models.AlertBanner;
import com.callavia.android.models.Article;
import com.callavia.android.models.AssetFeedElement;
import com.callavia.android.models.Block;
import com.callavia.android.models.BlockSections;
import com.callavia.android.models.Customization;
import com.callavia.android.models.DailyWeather;
import com.callavia.android.models.Edition;
import com.callavia.android.models.HourlyWeather;
import com.callavia.android.models.MoreLinksElement;
import com.callavia.android.models.Navigation;
import com.callavia.android.models.Notification;
import com.callavia.android.models.PaywallSetup;
import com.callavia.android.models.PinnedContentElement;
import com.callavia.android.models.Publication;
import com.callavia.android.models.RecentMarkersResponse;
import com.callavia.android.models.ResponseForBanner;
import com.callavia.android.models.Search;
import com.callavia.android.models.Section;
import com.callavia.android.models.SetupElement;
import com.callavia.android.models.SiteExpModel;
import com.callavia.android.models.TopicsElement;
import com.callavia.android.models.WeatherElement;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.SharedData;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIService {

    /**
     * A new client is made for every request, so no request shares headers or settings with
     * another; each one carries the API version header and the platform's default agent string
     * from the http.agent system property.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        client.setUserAgent(System.getProperty("http.agent"));
        return client;
    }

    public static void getConfigurationFile(final AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        // The path segment switches between the native and nowapp feeds according to siteExpModel,
        // which getNotificationProfile replaces when its response parses, so the feed this reads
        // depends on whether the profile has already loaded.
        String url = "https://news.example/" + (Configuration.getInstance().siteExpModel.useNativeEndpoint() ? "native" : "nowapp") + "/index.json";
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                // Gson fills only the fields each class declares and ignores the other keys, so
                // the same response string is read seven times and each element class picks out
                // its own top-level section.
                Gson gson = new GsonBuilder().create();
                final ResponseForBanner responseForBanner = gson.fromJson(String.valueOf(response), ResponseForBanner.class);
                SetupElement setupElement = gson.fromJson(String.valueOf(response), SetupElement.class);
                AssetFeedElement assetFeedElement = gson.fromJson(String.valueOf(response), AssetFeedElement.class);
                TopicsElement topicsElement = gson.fromJson(String.valueOf(response), TopicsElement.class);
                MoreLinksElement moreLinksElement = gson.fromJson(String.valueOf(response), MoreLinksElement.class);
                PinnedContentElement pinnedContentElement = gson.fromJson(String.valueOf(response), PinnedContentElement.class);
                WeatherElement weatherElement = gson.fromJson(String.valueOf(response), WeatherElement.class);

                Configuration configuration = Configuration.getInstance();
                // The base setup is applied before the optional and derived fields below, which
                // are set on the same singleton afterwards.
                configuration.setConfiguration(setupElement.setup);
                configuration.responseForBanner = responseForBanner;
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // one leaves the earlier paywall or banner value in place; a parse error here is
                // only logged, and the rest of the configuration is still applied.
                try {
                    if (!response.isNull("paywall")) {
                        JSONObject paywallObject = response.getJSONObject("paywall");
                        configuration.paywall = gson.fromJson(String.valueOf(paywallObject), PaywallSetup.class);
                    }
                    if (!response.isNull("alert_banner")) {
                        JSONObject bannerObject = response.getJSONObject("alert_banner");
                        configuration.alertBanner = gson.fromJson(String.valueOf(bannerObject), AlertBanner.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The default zip must be stored before loadWeatherIfNeeded runs, because that
                // method gives it to every block that has no zip code of its own.
                configuration.defaultZipCode = weatherElement.weather.zipcode;

                // This Section is local and only carries the asset feed into the two loaders
                // below; it is not stored on the configuration here.
                Section section = new Section();

                for (int x = 0; x < assetFeedElement.asset_feed.blocks.size(); ++x) {
                    Block block = assetFeedElement.asset_feed.blocks.get(x);
                    assetFeedElement.asset_feed.blocks.set(x, block);
                }
                section.assetFeedElement = assetFeedElement;
                for (int x = 0; x < section.assetFeedElement.asset_feed.blocks.size(); ++x) {
                    Block block = section.assetFeedElement.asset_feed.blocks.get(x);
                    assetFeedElement.asset_feed.blocks.set(x, block);
                }
                // Clearing and refilling the existing list, instead of assigning a new one, keeps
                // the same list object, so any holder of configuration.assetFeed sees the new
                // blocks.
                configuration.assetFeed.clear();
                configuration.assetFeed.addAll(assetFeedElement.asset_feed.blocks);
                configuration.topics = topicsElement.topics;
                configuration.moreLinks = moreLinksElement.more_links;
                // The pinned list is cleared even when the response has no pinned_content, so pins
                // from an earlier load do not survive a response that drops them.
                configuration.pinned_content.clear();
                if (pinnedContentElement.pinned_content != null) {
                    for (int x = 0; x < pinnedContentElement.pinned_content.blocks.size(); ++x) {
                        Block block = pinnedContentElement.pinned_content.blocks.get(x);
                        pinnedContentElement.pinned_content.blocks.set(x, block);
                    }
                    configuration.pinned_content.addAll(pinnedContentElement.pinned_content.blocks);
                }
                // These run only after the configuration is filled, because the weather loader
                // needs defaultZipCode. The blocks they change are the same objects just added to
                // configuration.assetFeed.
                loadContinueWatching(section);
                loadWeatherIfNeeded(section);
                // The caller gets no headers and no body, so it has to read the parsed results
                // from Configuration instead of from the response.
                responseHandler.onSuccess(statusCode, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                // The JSON error body is dropped; only the status, headers and throwable reach the
                // caller.
                responseHandler.onFailure(statusCode, headers, null, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON is logged with its raw text before it is passed
                // on.
                throwable.printStackTrace();
                Log.e("error", responseString);
                responseHandler.onFailure(statusCode, headers, null, throwable);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    private static void loadContinueWatching(Section section) {
        // Without an asset feed there are no blocks to check, so no marker request is sent.
        if (section.assetFeedElement.asset_feed == null) {
            return;
        }

        for (Block block : section.assetFeedElement.asset_feed.blocks) {
            // Any number of continue_watching blocks leads to exactly one marker request for the
            // stored user id, because the loop stops at the first match.
            if (block.style != null && block.style.equals("continue_watching")) {
                getRecentMarkers(Prefs.getUserId());
                break;
            }
        }
    }

    /**
     * Starts the daily and hourly forecast requests needed by the weather blocks in a section,
     * with each zip code requested at most once per forecast type.
     */
    public static void loadWeatherIfNeeded(Section section) {

        //load weather for the saved zip code
        if (Configuration.getInstance().weather_bug) {
            // When the weather_bug flag is set, the saved zip code gets an hourly forecast even if
            // the section is null or has no feed, because this runs before the check below.
            getHourlyWeather(Prefs.getZipcode());
        }

        if (section == null || section.assetFeedElement.asset_feed == null) {
            return;
        }

        Set<String> weekDayZipSet = new HashSet<>();
        Set<String> hrsZipSet = new HashSet<>();

        for (Block block : section.assetFeedElement.asset_feed.blocks) {
            // Blocks without a zip code take the configuration default. The saved preference then
            // overrides both whenever it is non-empty. For example, an empty block zip with
            // default "A" and no saved zip gives "A"; with a saved zip "B" the block gets "B"
            // whatever it had.
            if (block.zip_code == null || block.zip_code.isEmpty()) {
                block.zip_code = Configuration.getInstance().defaultZipCode;
            }

            if (!Prefs.getZipcode().isEmpty()) {
                block.zip_code = Prefs.getZipcode();
            }
            // Week, hourly and glimpse styles all need the daily forecast. Using a set means that
            // three blocks sharing one zip send only one daily request.
            if (block.style != null
                    && (block.style.equals("weather_week") ||
                    block.style.equals("weather_hourly") ||
                    block.style.equals("weather_glimpse"))) {
                weekDayZipSet.add(block.zip_code);
            }
            // Only hourly and glimpse blocks also need the hourly forecast, so a week block adds
            // its zip only to the daily set.
            if (block.style != null
                    && (block.style.equals("weather_hourly") ||
                    block.style.equals("weather_glimpse"))) {
                hrsZipSet.add(block.zip_code);
            }
        }

        for (String zip : weekDayZipSet) {
            getDailyWeather(zip);
        }
        for (String zip : hrsZipSet) {
            getHourlyWeather(zip);
        }
    }

    /**
     * Fetches the section list from the same native or nowapp root as the configuration file,
     * stores the parsed blocks on the configuration, and then forwards the raw response.
     */
    public static void getSectionView(final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.get("https://news.example/" + (Configuration.getInstance().siteExpModel.useNativeEndpoint() ? "native" : "nowapp") + "/sections/index.json", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                try {
                    Configuration configuration = Configuration.getInstance();
                    // The blocks array under asset_feed is read into a list of BlockSections. If
                    // either key is missing, the JSONException is only logged, blockSections keeps
                    // its previous value, and the caller still gets onSuccess.
                    configuration.blockSections = new Gson().fromJson(String.valueOf(response.getJSONObject("asset_feed").getJSONArray("blocks")), new TypeToken<List<BlockSections>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                Log.e("error", "section");
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "section");
                responseHandler.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Fetches one editorial asset by id, with app_content=true, and passes the result through
     * without touching Configuration.
     */
    public static void getArticle(String id, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        // The URL carries user info before the host, so the log line below cuts everything up to
        // and including the first '@'. If there were no '@', indexOf would give -1 and the whole
        // URL would be logged.
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get?id=" + id + "&app_content=true";
        // log the URL without the credentials
        Log.i("URL-->", url.substring(url.indexOf('@') + 1));
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Searches for up to five articles or videos that share the article's single-word keywords,
     * and forwards the raw response.
     */
    public static void getRelatedContent(Article article, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        StringBuilder builder = new StringBuilder();
        // Keywords that contain a space are skipped. The rest are joined with an encoded comma,
        // "%2C", with one left trailing after the last keyword.
        for (String keyword : article.tags.keyword) {
            if (!keyword.contains(" ")) {
                builder.append(keyword);
                builder.append("%2C");
            }
        }
        String keywords = builder.toString();
        // The trailing separator is cut at its '%'. For example, tags "a", "b c" and "d" build
        // "a%2Cd%2C", which becomes "a%2Cd". With no usable keywords the k parameter is empty.
        if (keywords.endsWith("%2C")) {
            keywords = keywords.substring(0, keywords.lastIndexOf("%"));
        }
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search?l=5&k=" + keywords + "&t=article%2Cvideo";
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Requests a URL that the caller supplies in full and passes the JSON object response straight
     * through, with no parsing or side effects.
     */
    public static void getSectionFile(String url, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }


    public static void search(String searchString, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        // The search text is appended as given, limited to 25 results of the article and video
        // types, so the caller supplies any encoding the query needs.
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search?q=" + searchString + "&l=25&t=article%2Cvideo";
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Loads the app profile and copies its notification, navigation, customization, experiment,
     * personalization and product settings onto the configuration before calling the caller's
     * onSuccess.
     */
    public static void getNotificationProfile(final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/profile/?id=" + "APP_PROFILE_ID";
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                Gson gson = new Gson();
                Configuration configuration = Configuration.getInstance();
                Log.d("response", response.toString());
                try {
                    // Notification and navigation are parsed in the outer try, so if either get
                    // fails, everything after it in this block is skipped, including the topic and
                    // product lists.
                    configuration.notification = gson.fromJson(String.valueOf(response.get("notification")), Notification.class);
                    configuration.navigation = gson.fromJson(String.valueOf(response.get("navigation")), Navigation.class);
                    try {
                        // Customization and site_experiments each have their own try, so if one of
                        // them is missing or malformed, only that one is skipped and the rest of
                        // the profile is still read.
                        configuration.customization = gson.fromJson(String.valueOf(response.get("customization")), Customization.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        configuration.siteExpModel = gson.fromJson(String.valueOf(response.get("site_experiments")), SiteExpModel.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSONObject objectSection = response.getJSONObject("personalization").getJSONObject("section");
                    JSONArray productIdArray = response.getJSONObject("platforms").getJSONObject("android").
                            getJSONArray("product_ids");
                    // Both lists are cleared before they are refilled. If parsing fails partway
                    // through, they keep only the entries added before the failure.
                    configuration.forYouTopics.clear();
                    configuration.productIds.clear();
                    Iterator<String> sectionIterator = objectSection.keys();
                    // Each personalization key adds itself and then one "key/sub" entry per
                    // subsection. For example, {"news":["local","sports"]} yields "news",
                    // "news/local" and "news/sports", in the order the iterator returns the keys.
                    while (sectionIterator.hasNext()) {
                        String key = sectionIterator.next();
                        configuration.forYouTopics.add(key);
                        JSONArray subSections = objectSection.getJSONArray(key);
                        for (int j = 0; j < subSections.length(); ++j) {
                            String result = String.format(Locale.getDefault(), "%s/%s", key, subSections.getString(j));
                            configuration.forYouTopics.add(result);
                        }
                    }
                    for (int i = 0; i < productIdArray.length(); i++) {
                        String productId = productIdArray.getString(i);
                        configuration.productIds.add(productId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The caller's onSuccess runs even when any of the parsing above failed, so it
                // cannot tell a complete profile from a partial one.
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                Log.e("error", "profile");
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * Registers a push token with the notification service for the app profile, then reports the
     * result to both analytics collectors.
     */
    public static void registerADeviceToFirebase(String token, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=register&token=" + token + "&profile=" + "APP_PROFILE_ID";
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                // The caller's handler runs first. Success and failure then send the same pair of
                // analytics events, differing only in the status value, with the profile id as the
                // value.
                responseHandler.onSuccess(statusCode, headers, response);
                AnalyticsCollector.sendGoogleEvent("appman_push", "success", Configuration.getInstance().profileId);
                Bundle bundle = new Bundle();
                bundle.putString("appman_status", "success");
                bundle.putString("appman_value", Configuration.getInstance().profileId);
                AnalyticsCollector.sendFirebaseEvent("appman_push", bundle);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
                AnalyticsCollector.sendGoogleEvent("appman_push", "failure", Configuration.getInstance().profileId);
                Bundle bundle = new Bundle();
                bundle.putString("appman_status", "failure");
                bundle.putString("appman_value", Configuration.getInstance().profileId);
                AnalyticsCollector.sendFirebaseEvent("appman_push", bundle);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * Sends a token_refresh request that maps the old push token to the new one for the same
     * profile, and passes the result through.
     */
    public static void updateADeviceToFirebase(String oldToken, String newToken, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=token_refresh&old_token=" + oldToken
                + "&new_token=" + newToken + "&profile=" + "APP_PROFILE_ID";
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * The action string is passed through as given, so one method both subscribes and
     * unsubscribes, depending on what the caller sends for the topic id.
     */
    public static void subscribeUnSubscribeTopics(String action, String token, String topicId, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action + "&token=" + token + "&profile=" + "APP_PROFILE_ID" + "&topic=" + topicId;
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    public static void getSubscribedTopics(String action, String token, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        // The current time in milliseconds is added as a parameter, so every request URL is
        // different.
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action
                + "&token=" + token + "&profile=" + "APP_PROFILE_ID" + "&timestamp=" + System.currentTimeMillis();

        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                Configuration configuration = Configuration.getInstance();

                JSONArray topics = null;
                try {
                    // A response without a topics key throws a JSONException, which is reported to
                    // the caller as onFailure with the original response.
                    topics = (JSONArray) response.get("topics");

                    // Each configured topic whose id matches a returned topic id, ignoring case,
                    // is marked checked. Topics are only ever set to true here and never cleared,
                    // so a topic checked by an earlier call stays checked.
                    if (configuration.notification.topics != null) {
                        for (int i = 0; i < configuration.notification.topics.size(); i++) {

                            for (int j = 0; j < topics.length(); j++) {
                                if (((JSONObject) topics.get(j)).get("id").toString().equalsIgnoreCase(configuration.notification.topics.get(i).id)) {
                                    configuration.notification.topics.get(i).isChecked = true;
                                }
                            }
                        }
                    }
                    responseHandler.onSuccess(statusCode, headers, response);

                } catch (JSONException e) {
                    e.printStackTrace();
                    responseHandler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * Load Daily Weather List
     *
     * @param zipcode postal code to get weather
     */
    public static void getDailyWeather(final String zipcode) {
        // Requests a ten-period daily NOAA forecast for one zip code and publishes the parsed list
        // through the LiveData stored under that zip.
        AsyncHttpClient client = getClient();
        // A fresh LiveData replaces any earlier one for this zip before the request goes out.
        // Observers must look it up after this call, because observers of the replaced object
        // never receive the new list.
        SharedData.sDailyWeatherMap.put(zipcode, new MutableLiveData<>());
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/weather/forecast?"
                + "vendor=noaa&type=daily&period=10&zipcode=" + zipcode;
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONArray response) {
                Gson gson = new Gson();
                ArrayList<DailyWeather> weatherList = gson.fromJson(String.valueOf(response), new TypeToken<ArrayList<DailyWeather>>() {
                }.getType());
                // postValue is used so the update is delivered on the main thread whichever thread
                // runs this callback. On failure nothing is posted, and the LiveData stays without
                // a value.
                SharedData.sDailyWeatherMap.get(zipcode).postValue(weatherList);
            }

            @Override
            public void onFailure(int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Load Hourly Weather List
     *
     * @param zipcode postal code to get weather
     */
    public static void getHourlyWeather(final String zipcode) {
        // Works the same way as the daily request, but asks for 48 hourly periods with no vendor
        // parameter and stores into the hourly map.
        AsyncHttpClient client = getClient();
        // As with the daily map, the entry is replaced before the request, so only observers of
        // this new object receive the hourly list.
        SharedData.sHourlyWeatherMap.put(zipcode, new MutableLiveData<>());
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix()
                + "tncms/webservice/v1/weather/forecast?"
                + "type=hourly&period=48&zipcode=" + zipcode;
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONArray response) {
                Gson gson = new Gson();
                ArrayList<HourlyWeather> weatherList = gson.fromJson(String.valueOf(response), new TypeToken<ArrayList<HourlyWeather>>() {
                }.getType());
                SharedData.sHourlyWeatherMap.get(zipcode).postValue(weatherList);
            }

            @Override
            public void onFailure(int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Posts the credentials as form fields. The caller's handler receives the response directly,
     * so nothing is stored on Configuration.
     */
    public static void authenticateUser(String username, String password, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/authenticate";
        RequestParams params = new RequestParams();
        params.put("user", username);
        params.put("password", password);
        client.post(url, params, responseHandler);
    }

    /**
     * Looks up a user by id with a GET query parameter and hands the response straight to the
     * caller.
     */
    public static void verifyUser(String userId, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get";
        RequestParams params = new RequestParams();
        params.put("user", userId);
        client.get(url, params, responseHandler);
    }

    /**
     * Posts the user and the new screen name as form fields; the result goes only to the caller's
     * handler.
     */
    public static void changeScreenName(String username, String screenname, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/change_screen_name";
        RequestParams params = new RequestParams();
        params.put("user", username);
        params.put("screen_name", screenname);
        client.post(url, params, responseHandler);
    }

    /**
     * Posts the user and the new password as form fields; the result goes only to the caller's
     * handler.
     */
    public static void changePassword(String username, String password, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/change_password";
        RequestParams params = new RequestParams();
        params.put("user", username);
        params.put("password", password);
        client.post(url, params, responseHandler);
    }

    public static void createUser(String username, String password, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/create";
        RequestParams params = new RequestParams();
        // For account creation, the username is sent under the email key, not the user key used by
        // the other user calls.
        params.put("email", username);
        params.put("password", password);
        client.post(url, params, responseHandler);
    }

    /**
     * Calls the same profile endpoint as getNotificationProfile, but passes the id as a query
     * parameter and leaves the response unparsed, so Configuration is not updated.
     */
    public static void getProfile(final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/profile";
        RequestParams params = new RequestParams();
        params.put("id", "APP_PROFILE_ID");
        client.get(url, params, responseHandler);
    }

    /**
     * Posts a Google purchase token for server verification, together with the product id, profile
     * id and the stored user name as the email.
     */
    public static void validatePurchase(String sku, String token, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/purchase";
        RequestParams params = new RequestParams();
        params.put("action", "verify");
        params.put("profile_id", "APP_PROFILE_ID");
        params.put("platform", "google");
        params.put("payload", token);
        params.put("product_id", sku);
        params.put("user_email", Prefs.getUserName());
        client.post(url, params, responseHandler);
    }


    /**
     * Requests the access rules of type app and passes the response straight to the caller.
     */
    public static void getRules(final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/access/rules";
        RequestParams params = new RequestParams();
        params.put("type", "app");
        client.get(url, params, responseHandler);
    }

    /**
     * Sends the stored user id and applies the returned access data through AccessControl before
     * the caller's onSuccess runs, so the caller already sees the updated access state.
     */
    public static void getUserEntitlements(final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/access/user";
        RequestParams params = new RequestParams();
        params.put("logged_in_user", Prefs.getUserId());
        client.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AccessControl.setUserAccess(response);
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Pages through search results for one topic: c[] holds the topic, l the page size and o the
     * starting offset, all sent as query parameters.
     */
    public static void getForYouItem(String topic, int offset, int limit, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams params = new RequestParams();
        params.put("c[]", topic);
        params.put("l", limit);
        params.put("o", offset);
        client.get(url, params, responseHandler);
    }

    /**
     * Replaces the whole publication list on the configuration with the parsed array, then
     * forwards the raw array to the caller.
     */
    public static void getListPublications(final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_publications/";
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONArray response) {
                Gson gson = new Gson();
                ArrayList<Publication> list = gson.fromJson(String.valueOf(response), new TypeToken<ArrayList<Publication>>() {
                }.getType());
                Configuration configuration = Configuration.getInstance();
                Log.d("response", response.toString());
                configuration.publicationList = list;
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Loads the editions of one publication, replaces configuration.editionList with them, and
     * forwards the raw array.
     */
    public static void getListEditions(String pubId, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_editions/?pub_id=" + pubId;
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONArray response) {
                Gson gson = new Gson();
                ArrayList<Edition> editionList = gson.fromJson(String.valueOf(response), new TypeToken<ArrayList<Edition>>() {
                }.getType());
                Configuration configuration = Configuration.getInstance();
                Log.d("response", response.toString());
                configuration.editionList = editionList;
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONArray errorResponse) {
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Refreshes the recently published list and then reschedules itself, so one call starts a
     * repeating hourly chain, and each further call starts another chain alongside it.
     */
    public static void loadRecentlyPublished() {

        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search?t=article%2Cvideo";

        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                try {
                    Gson gson = new GsonBuilder().create();
                    Search search = gson.fromJson(String.valueOf(response), Search.class);
                    Configuration configuration = Configuration.getInstance();
                    // At most four items are kept. For example, a result with ten items keeps
                    // indexes 0 to 3. subList returns a view backed by the parsed list, not a
                    // copy.
                    configuration.recentlyPublished = (search.items.size() > 4 ? search.items.subList(0, 4) : search.items);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 60 * 60 * 1000 is 3,600,000 ms, or one hour. The refresh is scheduled on both
                // success and failure, so the chain continues after a failed request.
                new Handler(Looper.getMainLooper()).postDelayed(APIService::loadRecentlyPublished, 60 * 60 * 1000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                throwable.printStackTrace();
                new Handler(Looper.getMainLooper()).postDelayed(APIService::loadRecentlyPublished, 60 * 60 * 1000);
            }
        });
    }

    /**
     * Posts the playback position of an asset for a user. The timeStamp argument is sent as the
     * seconds field.
     */
    public static void setVideoMarker(String userId, String assetId, long timeStamp, final JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/set_marker/";
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("asset_id", assetId);
        params.put("seconds", timeStamp);
        client.post(url, params, responseHandler);
    }

    /**
     * Get Recent marker time stamp from server
     *
     * @param userId user unique id
     */
    private static void getRecentMarkers(String userId) {
        AsyncHttpClient client = getClient();
        String url = "https://API_USER:API_PASS@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/get_recent_markers";
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        // The parsed markers are only stored on the configuration. No caller callback exists, so
        // readers of recentMarkersResponse find out about the update only by reading it again.
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                RecentMarkersResponse recentMarkersResponse = new Gson().fromJson(String.valueOf(response), RecentMarkersResponse.class);
                Configuration.getInstance().recentMarkersResponse = recentMarkersResponse;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void loadLiveVideoSchedule(final JsonHttpResponseHandler responseHandler) {
        // The schedule feed URL comes from the alert banner stored by getConfigurationFile, so
        // this needs that banner to be loaded first.
        AlertBanner alertBanner = Configuration.getInstance().alertBanner;
        String url = alertBanner.feed;

        AsyncHttpClient client = getClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            protected Object parseResponse(byte[] responseBody) {
                try {
                    String xmlString = new String(responseBody);
                    XmlToJson xmlToJson = new XmlToJson.Builder(xmlString).build();
                    String json = xmlToJson.toJson().toString();
                    Log.d("videoSchedule", json);
                    JsonObject object = new Gson().fromJson(json, JsonObject.class);
                    JsonObject channel = object.getAsJsonObject("channel");
                    JsonObject schedule = channel.getAsJsonObject("schedule");
                    JsonArray instances = schedule.getAsJsonArray("instance");

                    Type listType = new TypeToken<ArrayList<AlertBanner.Schedule>>() {
                    }.getType();
                    alertBanner.scheduleList = new Gson().fromJson(instances, listType);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The caller is told only through onFinish, which happens both after parsing and
                // on failure. Its onSuccess is never called, so it reads the result from
                // alertBanner.scheduleList.
                if (responseHandler != null) {
                    responseHandler.onFinish();
                }
                // An empty JSONObject is returned instead of the parsed XML, so the base handler's
                // success path gets a valid object that nothing else uses.
                return new JSONObject();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
                if (responseHandler != null) {
                    responseHandler.onFinish();
                }
            }
        });
    }
}
