/*
 * Reads the user id from a user JSON object, ignoring other fields.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private String userId;

    public String getUserId() {
        return userId;
    }
}
