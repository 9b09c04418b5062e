/*
 * Reads an upload session from JSON: its id and the block size to use.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadFile {

    private String uploadId;
    /**
     * An Integer, so it is null when the server sends no block size rather than 0.
     */
    private Integer blockSize;

    public String getUploadId() {
        return uploadId;
    }

    public Integer getBlockSize() {
        return blockSize;
    }
}
