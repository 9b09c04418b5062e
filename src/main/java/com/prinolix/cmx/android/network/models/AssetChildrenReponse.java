/*
 * Response holding an array of Asset entries; unknown properties are ignored.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetChildrenReponse {

    private Asset[] entries;

    public Asset[] getEntries() {
        return entries;
    }
}
