/*
 * Wraps setup, whose weather_bug flag Configuration.setConfiguration copies out.
 */
package com.callavia.android.models;

public class SetupElement {

    public Setup setup;

    public static class Setup {
        public boolean weather_bug;
    }
}
