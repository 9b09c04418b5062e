/*
 * Entry holding one uploadType string; unknown JSON properties are ignored.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockMetadataResponseTypes {

    private String uploadType;

    public String getUploadType() {
        return uploadType;
    }
}
