/*
 * One feed entry, carrying its display style and an optional zip code.
 */
package com.callavia.android.models;

public class Block {

    public String style;
    public String zip_code;
}
