/*
 * Wraps pinned_content, an asset feed with its own blocks list.
 */
package com.callavia.android.models;

public class PinnedContentElement {

    public AssetFeedElement.AssetFeed pinned_content;
}
