/*
 * Checks what the three start loads leave in Configuration without making a request of its own.
 * Started has already waited for the profile, the configuration file and the recently published
 * articles.
 */
package com.callavia.android;

import static org.junit.Assert.assertEquals;

import com.callavia.android.utilities.Configuration;

import java.util.List;

import org.junit.Test;

public class StartTest extends StandInTest {

    @Test
    public void startLoadsTheProfileTheConfigurationAndRecentlyPublished() {
        Configuration configuration = Configuration.getInstance();
        assertEquals("breaking", configuration.notification.topics.get(0).id);
        assertEquals(4, configuration.assetFeed.size());
        assertEquals("weather_week", configuration.assetFeed.get(1).style);
        assertEquals(4, configuration.recentlyPublished.size());
        // The last of the four articles, with keywords of its own.
        assertEquals(List.of("harbor", "running"), configuration.recentlyPublished.get(3).tags.keyword);
    }
}
