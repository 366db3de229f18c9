/*
 * Wraps an asset_feed object whose blocks list holds the feed's entries.
 */
package com.callavia.android.models;

import java.util.List;

public class AssetFeedElement {

    public AssetFeed asset_feed;

    public static class AssetFeed {
        public List<Block> blocks;
    }
}
