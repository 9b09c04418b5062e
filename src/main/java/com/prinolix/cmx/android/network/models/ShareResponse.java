/*
 * Reads a share result from JSON: the share id and a status string.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareResponse {

    private String shareId;
    private String status;

    public String getShareId() {
        return shareId;
    }

    public String getStatus() {
        return status;
    }
}
