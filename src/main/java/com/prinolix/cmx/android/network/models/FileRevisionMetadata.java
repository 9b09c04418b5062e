package com.prinolix.cmx.android.network.models;

import com.prinolix.cmx.android.crypto.UnwrappedKey;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A revision's metadata as the server sends it: the asset's fields, its number of blocks and its wrapped content key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileRevisionMetadata extends Asset {

    private long numBlocks;
    private UnwrappedKey contentKey;

    public long getNumBlocks() {
        return numBlocks;
    }

    public UnwrappedKey getContentKey() {
        return contentKey;
    }
}
