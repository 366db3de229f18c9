package com.callavia.android.utilities;

public class Utility {

    // the site's base URL, https://news.example/, without its scheme
    public static String getBaseUrlWithoutPrefix() {
        return "news.example/";
    }
}
