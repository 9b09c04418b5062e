/*
 * Block metadata read from a response: the raw data size, the raw signature and the block key as
 * an UnwrappedKey. The size is a boxed Long, so a missing value stays null instead of becoming 0;
 * unknown properties are ignored.
 */
package com.prinolix.cmx.android.network.models;

import com.prinolix.cmx.android.crypto.UnwrappedKey;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockMetadataDownload {

    private Long rawDataSize;
    private String rawSignature;
    private UnwrappedKey blockKey;

    public Long getRawDataSize() {
        return rawDataSize;
    }

    public String getRawSignature() {
        return rawSignature;
    }

    public UnwrappedKey getBlockKey() {
        return blockKey;
    }
}
