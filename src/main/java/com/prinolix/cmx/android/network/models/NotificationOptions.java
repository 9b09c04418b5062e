/*
 * Reads notification options from JSON: a URL and a timeout, with unknown fields ignored.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationOptions {

    private String url;
    private int timeout;

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }
}
