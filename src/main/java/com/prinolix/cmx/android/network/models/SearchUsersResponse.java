/*
 * Reads the login name from a user-search result, ignoring every other field.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchUsersResponse {

    private String loginName;

    public String getLoginName() {
        return loginName;
    }
}
