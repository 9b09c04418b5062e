/*
 * Reads a notification from JSON: its type, the last change id and a delay. Any JSON fields the
 * class does not name are ignored.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification {

    private String notificationType;
    private String lastChangeId;
    /**
     * Stays 0 when the JSON has no delay field.
     */
    private long delay;

    public String getNotificationType() {
        return notificationType;
    }

    public String getLastChangeId() {
        return lastChangeId;
    }

    public long getDelay() {
        return delay;
    }
}
