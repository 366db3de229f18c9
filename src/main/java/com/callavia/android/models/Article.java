/*
 * Article data read by Gson, keeping only its tags' keyword list.
 */
package com.callavia.android.models;

import java.util.List;

public class Article {

    public Tags tags;

    public static class Tags {
        public List<String> keyword;
    }
}
