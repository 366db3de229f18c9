/*
 * A process-wide singleton holding what the start loads and later requests bring in: profile data,
 * the configuration file, feeds, topics, product ids, publications and editions. The request
 * handlers fill its public fields, and the tests read them and reset the singleton between cases.
 */
package com.callavia.android.utilities;

import com.callavia.android.models.AlertBanner;
import com.callavia.android.models.Article;
import com.callavia.android.models.Block;
import com.callavia.android.models.BlockSections;
import com.callavia.android.models.Customization;
import com.callavia.android.models.Edition;
import com.callavia.android.models.Navigation;
import com.callavia.android.models.Notification;
import com.callavia.android.models.PaywallSetup;
import com.callavia.android.models.Publication;
import com.callavia.android.models.RecentMarkersResponse;
import com.callavia.android.models.ResponseForBanner;
import com.callavia.android.models.SetupElement;
import com.callavia.android.models.SiteExpModel;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    /**
     * This is created lazily by getInstance. StandInTest.forget sets it back to null by
     * reflection, so each test starts with a fresh instance.
     */
    private static Configuration instance;

    public final String profileId = "APP_PROFILE_ID";
    public SiteExpModel siteExpModel = new SiteExpModel();
    public SetupElement.Setup setup;
    public boolean weather_bug;
    public ResponseForBanner responseForBanner;
    public PaywallSetup paywall;
    public AlertBanner alertBanner;
    public String defaultZipCode;
    /**
     * The final lists are refilled in place rather than replaced, so a held reference sees every
     * reload. The tests show old entries dropped.
     */
    public final List<Block> assetFeed = new ArrayList<>();
    public List<Block> topics;
    public List<Block> moreLinks;
    public final List<Block> pinned_content = new ArrayList<>();
    public List<BlockSections> blockSections;
    public Notification notification;
    public Navigation navigation;
    public Customization customization;
    public final List<String> forYouTopics = new ArrayList<>();
    public final List<String> productIds = new ArrayList<>();
    public List<Article> recentlyPublished;
    public RecentMarkersResponse recentMarkersResponse;
    public ArrayList<Publication> publicationList;
    public ArrayList<Edition> editionList;

    /**
     * Synchronized so that two threads calling at once cannot build two instances.
     */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    public void setConfiguration(SetupElement.Setup setup) {
        this.setup = setup;
        // The flag is copied out so readers can check it without going through setup. Setup must
        // not be null here.
        weather_bug = setup.weather_bug;
    }
}
