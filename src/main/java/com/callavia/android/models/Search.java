/*
 * Search result holding a list of articles under its items field.
 */
package com.callavia.android.models;

import java.util.List;

public class Search {

    public List<Article> items;
}
