/*
 * Carries native_endpoint, which selects the endpoint that serves the configuration file.
 */
package com.callavia.android.models;

public class SiteExpModel {

    public boolean native_endpoint;

    public boolean useNativeEndpoint() {
        return native_endpoint;
    }
}
