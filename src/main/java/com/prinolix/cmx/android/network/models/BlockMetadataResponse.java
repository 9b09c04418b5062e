/*
 * Response listing block upload types; the list stays null if the field is absent.
 */
package com.prinolix.cmx.android.network.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockMetadataResponse {

    private List<BlockMetadataResponseTypes> blockUploadTypes;

    public List<BlockMetadataResponseTypes> getBlockUploadTypes() {
        return blockUploadTypes;
    }
}
