/*
 * Exercises the content requests. Each test begins once StandInTest.started sees the app's start
 * loads finished. It then sends requests through call or loadConfigurationFile and checks what the
 * replies left in Configuration and SharedData. Some tests first change a saved preference, the
 * endpoint flag or a file under stubs.
 */
package com.callavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callavia.android.models.Article;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.SharedData;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContentJobsTest extends StandInTest {

    /**
     * Taken at construction. Forget nulls the singleton after each test, so this is the instance
     * the current test's start fills.
     */
    private final Configuration configuration = Configuration.getInstance();

    @Test
    public void notificationProfileFillsTheConfiguration() {
        // Seeded so the check below proves the profile refills forYouTopics instead of appending
        // to it.
        configuration.forYouTopics.add("stale");
        assertFalse(call(APIService::getNotificationProfile).failed);
        assertEquals(3, configuration.notification.topics.size());
        assertNotNull(configuration.navigation);
        assertNotNull(configuration.customization);
        assertTrue(configuration.siteExpModel.useNativeEndpoint());
        assertEquals(List.of("news", "news/local", "news/state", "sports"), configuration.forYouTopics);
        assertEquals(List.of("monthly", "yearly"), configuration.productIds);
    }

    @Test
    public void configurationFileComesFromTheSiteExperimentsEndpoint() {
        // the start loaded the native one, as the profile's experiment says
        assertFalse(configuration.weather_bug);
        assertNotNull(configuration.responseForBanner);
        assertNotNull(configuration.paywall);
        assertEquals("https://news.example/live/schedule.xml", configuration.alertBanner.feed);
        assertEquals("29401", configuration.defaultZipCode);
        assertEquals(2, configuration.topics.size());
        assertEquals(1, configuration.moreLinks.size());
        assertEquals("pinned", configuration.pinned_content.get(0).style);

        // Saves a zip code, switches to the non-native endpoint and empties both weather maps. The
        // wait in loadConfigurationFile then lasts until this load's forecasts arrive, and only
        // their keys remain.
        save("zipcode", "10001");
        configuration.siteExpModel.native_endpoint = false;
        SharedData.sDailyWeatherMap.clear();
        SharedData.sHourlyWeatherMap.clear();
        assertEquals(200, loadConfigurationFile());
        assertTrue(configuration.weather_bug);
        assertEquals("29201", configuration.defaultZipCode);
        // At the start this entry was weather_week, so the value here shows that assetFeed was
        // refilled.
        assertEquals("weather_glimpse", configuration.assetFeed.get(1).style);
        // This file has no pinned content, so the entry the start loaded is gone.
        assertTrue(configuration.pinned_content.isEmpty());
        // the saved zip code over the default one, and its hourly forecast for weather_bug
        assertEquals(Set.of("10001"), SharedData.sDailyWeatherMap.keySet());
        assertEquals(Set.of("10001"), SharedData.sHourlyWeatherMap.keySet());
    }

    @Test
    public void configurationFileThatIsNotJsonFails() throws Exception {
        // the site answers an error page where the configuration file stands
        Path file = Paths.get("stubs/site/nowapp/index.json");
        byte[] json = Files.readAllBytes(file);
        configuration.siteExpModel.native_endpoint = false;
        try {
            Files.write(file, "<html><body>Service unavailable</body></html>".getBytes());
            // The weather maps and markers still hold the start's values, so feedLoaded is already
            // true. The wait ends as soon as onFailure records -1.
            assertEquals(-1, loadConfigurationFile());
        } finally {
            // Restored in finally so a failing assertion cannot leave the broken file for later
            // tests.
            Files.write(file, json);
        }
    }

    @Test
    public void weatherOfTheFeedsZipCodes() {
        // weather_week with no zip code: the default one; weather_hourly: its own
        assertEquals(Set.of("29401", "29201"), SharedData.sDailyWeatherMap.keySet());
        assertEquals(Set.of("29201"), SharedData.sHourlyWeatherMap.keySet());
        assertEquals(10, SharedData.sDailyWeatherMap.get("29401").getValue().size());
        assertEquals(48, SharedData.sHourlyWeatherMap.get("29201").getValue().size());
    }

    @Test
    public void sectionsListAndSectionFile() throws Exception {
        assertFalse(call(APIService::getSectionView).failed);
        assertEquals(2, configuration.blockSections.size());
        // getSectionFile hands the fetched section's JSON to the handler. A missing file reaches
        // it as a 404 status.
        assertEquals("Sports", call(r -> APIService.getSectionFile("https://news.example/sections/sports.json", r))
                .json().getString("title"));
        // Status is an Integer, so it is cast to pick the int form of assertEquals.
        assertEquals(404, (int) call(r -> APIService.getSectionFile("https://news.example/sections/none.json", r)).status);
    }

    @Test
    public void articleAndItsRelatedContent() throws Exception {
        JSONObject asset = call(r -> APIService.getArticle("a1", r)).json();
        assertEquals("Harbor ferry adds winter runs", asset.getString("title"));
        // An unknown id reaches onFailure, which Reply marks as failed.
        assertTrue(call(r -> APIService.getArticle("a404", r)).failed);

        // its one-word keywords, articles and videos only
        Article article = new Gson().fromJson(asset.toString(), Article.class);
        Reply related = call(r -> APIService.getRelatedContent(article, r));
        assertEquals(List.of("a1", "a2", "a4"), ids(related.json().getJSONArray("items")));
    }

    @Test
    public void searchByText() throws Exception {
        // The search matches on text. A search with no match answers an empty items array, not a
        // failure.
        assertEquals(List.of("a3"), ids(call(r -> APIService.search("Budget vote", r)).json().getJSONArray("items")));
        assertEquals(0, call(r -> APIService.search("zebra", r)).json().getJSONArray("items").length());
    }

    @Test
    public void forYouItemsOfASection() throws Exception {
        JSONObject page = call(r -> APIService.getForYouItem("news", 1, 2, r)).json();
        // The total counts all five matches, while items holds only the two asked for.
        assertEquals(5, page.getInt("total"));
        assertEquals(List.of("a2", "a3"), ids(page.getJSONArray("items")));
    }

    @Test
    public void recentlyPublishedComesAgainAnHourLater() {
        // Cleared so the null check below proves nothing reloaded during the first 59 minutes.
        configuration.recentlyPublished = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertEquals(null, configuration.recentlyPublished);
        // The last minute reaches the hour. Await then idles the looper until the reload's reply
        // lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> configuration.recentlyPublished != null);
        assertEquals(4, configuration.recentlyPublished.size());
        // Keywords come back whole here, a two-word one included, unlike the one-word filter of
        // related content.
        assertEquals(List.of("harbor", "ferry", "Charleston County"), configuration.recentlyPublished.get(0).tags.keyword);
    }

    @Test
    public void publicationsAndTheirEditions() throws Exception {
        // This endpoint answers a JSON array, so the body is read directly rather than through
        // json().
        JSONArray publications = (JSONArray) call(APIService::getListPublications).body;
        assertEquals(2, configuration.publicationList.size());
        String daily = publications.getJSONObject(0).getString("id");
        // Takes the first publication's id, and its editions replace editionList.
        call(r -> APIService.getListEditions(daily, r));
        assertEquals(3, configuration.editionList.size());
        call(r -> APIService.getListEditions("holiday", r));
        // An id with no editions leaves an empty list, not null.
        assertTrue(configuration.editionList.isEmpty());
    }

    @Test
    public void liveVideoScheduleFromTheAlertBannersFeed() {
        Reply reply = new Reply();
        APIService.loadLiveVideoSchedule(reply);
        // Waits on finished, which onFinish sets whichever callback ran.
        await(() -> reply.finished);
        // The three entries come from the schedule.xml feed named in alertBanner.feed.
        assertEquals(3, configuration.alertBanner.scheduleList.size());
    }
}
