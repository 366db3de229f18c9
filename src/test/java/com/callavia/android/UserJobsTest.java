/*
 * Exercises the user requests: markers, push registration, topic subscriptions, accounts, profile,
 * access rules and purchase validation. Each test builds a unique suffix so its users, emails and
 * device tokens are new to the stubs, since a repeated email answers 409. The analytics checks
 * read the lines AnalyticsCollector logs under its tag.
 */
package com.callavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavia.android.models.Notification;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class UserJobsTest extends StandInTest {

    private final Configuration configuration = Configuration.getInstance();
    /**
     * The value differs per test instance, so accounts made by earlier tests never clash with this
     * one.
     */
    private final String unique = Long.toString(System.nanoTime());
    private final String email = "reader" + unique + "@news.example";

    private static boolean logged(String event) {
        // AnalyticsCollector logs each event as one line, so a substring match finds it.
        return ShadowLog.getLogsForTag("AnalyticsCollector").stream().anyMatch(item -> item.msg.contains(event));
    }

    private String createdUserId() throws Exception {
        return call(r -> APIService.createUser(email, "secret", r)).json().getString("id");
    }

    @Test
    public void continueWatchingMarkersComeBackWithTheFeed() {
        String user = "viewer" + unique;
        // Sets two markers for a fresh user. The saved user_id makes the configuration load bring
        // back this user's markers.
        call(r -> APIService.setVideoMarker(user, "a2", 30, r));
        call(r -> APIService.setVideoMarker(user, "a7", 95, r));
        save("user_id", user);
        // Cleared so feedLoaded keeps loadConfigurationFile waiting until the markers come back.
        configuration.recentMarkersResponse = null;
        loadConfigurationFile();
        assertEquals(2, configuration.recentMarkersResponse.markers.size());
        // Asset a7, set last with 95 seconds, comes first.
        assertEquals("a7", configuration.recentMarkersResponse.markers.get(0).asset_id);
        assertEquals(95, configuration.recentMarkersResponse.markers.get(0).seconds);
    }

    @Test
    public void pushDeviceRegistersAndRefreshesItsToken() {
        String token = "device" + unique;
        assertFalse(call(r -> APIService.registerADeviceToFirebase(token, r)).failed);
        // The google event's label is Configuration.profileId. A success also logs a firebase
        // event with appman_status=success.
        assertTrue(logged("appman_status=success") && logged("google appman_push success APP_PROFILE_ID"));
        assertFalse(logged("failure"));
        // An empty token fails and logs the failure form of both events.
        assertTrue(call(r -> APIService.registerADeviceToFirebase("", r)).failed);
        assertTrue(logged("appman_status=failure") && logged("google appman_push failure APP_PROFILE_ID"));

        assertFalse(call(r -> APIService.updateADeviceToFirebase(token, token + "b", r)).failed);
        // The first update already replaced the old token, so a second update from it fails.
        assertTrue(call(r -> APIService.updateADeviceToFirebase(token, token + "c", r)).failed);
    }

    @Test
    public void subscribedTopicsAreCheckedInTheProfile() {
        String token = "device" + unique;
        call(r -> APIService.registerADeviceToFirebase(token, r));
        // Sports is subscribed and then unsubscribed, so only breaking stays checked.
        call(r -> APIService.subscribeUnSubscribeTopics("subscribe", token, "breaking", r));
        call(r -> APIService.subscribeUnSubscribeTopics("subscribe", token, "sports", r));
        call(r -> APIService.subscribeUnSubscribeTopics("unsubscribe", token, "sports", r));
        // Sets isChecked on the topics the start's profile put in configuration.notification.
        assertFalse(call(r -> APIService.getSubscribedTopics("topics", token, r)).failed);
        List<String> checked = new ArrayList<>();
        for (Notification.Topic topic : configuration.notification.topics) {
            if (topic.isChecked) {
                checked.add(topic.id);
            }
        }
        assertEquals(List.of("breaking"), checked);
    }

    @Test
    public void accountIsCreatedAuthenticatedAndChanged() throws Exception {
        String id = createdUserId();
        // A second account with the same email is refused with 409.
        assertEquals(409, (int) call(r -> APIService.createUser(email, "other", r)).status);
        assertTrue(call(r -> APIService.authenticateUser(email, "wrong", r)).failed);
        assertEquals(id, call(r -> APIService.authenticateUser(email, "secret", r)).json().getString("id"));
        assertEquals(email, call(r -> APIService.verifyUser(id, r)).json().getString("email"));
        assertEquals("Reader", call(r -> APIService.changeScreenName(email, "Reader", r)).json().getString("screen_name"));
        assertFalse(call(r -> APIService.changePassword(email, "changed", r)).failed);
        // After changePassword, the old password no longer authenticates but the new one does.
        assertTrue(call(r -> APIService.authenticateUser(email, "secret", r)).failed);
        assertFalse(call(r -> APIService.authenticateUser(email, "changed", r)).failed);
    }

    @Test
    public void appProfileAsItIs() throws Exception {
        JSONObject profile = call(APIService::getProfile).json();
        // The raw profile's id is the app's profileId, and it lists the same three topics the
        // start loaded.
        assertEquals(configuration.profileId, profile.getString("id"));
        assertEquals(3, profile.getJSONObject("notification").getJSONArray("topics").length());
    }

    @Test
    public void accessRulesAndTheUsersEntitlements() throws Exception {
        JSONObject rules = call(APIService::getRules).json();
        assertEquals(List.of("app-meter"), ids(rules.getJSONArray("rules")));
        String id = createdUserId();
        save("user_id", id);
        // Entitlements are requested for the saved user_id and kept in AccessControl.userAccess.
        Reply entitlements = call(APIService::getUserEntitlements);
        assertEquals(id, AccessControl.userAccess.getString("user"));
        assertEquals(entitlements.json(), AccessControl.userAccess);
    }

    @Test
    public void purchaseValidationAnswersUnpaid() throws Exception {
        save("user_name", email);
        JSONObject answer = call(r -> APIService.validatePurchase("monthly", "purchase-token", r)).json();
        // The answer echoes the product and the saved user_name as user_email, and reports the
        // purchase as unpaid.
        assertFalse(answer.getBoolean("paid"));
        assertEquals("monthly", answer.getString("product_id"));
        assertEquals(email, answer.getString("user_email"));
    }
}
