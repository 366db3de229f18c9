/*
 * Holds the asset feed element that makes up one section.
 */
package com.callavia.android.models;

public class Section {

    public AssetFeedElement assetFeedElement;
}
