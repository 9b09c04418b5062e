package com.prinolix.cmx.android.network.models;

import com.prinolix.cmx.android.crypto.UnwrappedKey;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileRevisionMetadata {

    private String assetId;
    private String revId;
    private String name;
    private String parentId;
    private String type;
    private long size;
    private String createdWhen;
    private String modifiedWhen;
    private String contentSignature;
    private String contentSignatureType;
    private String metadataSignature;
    private String metadataSignatureType;
    private String workspaceType;
    private long numBlocks;
    private UnwrappedKey contentKey;

    public String getAssetId() {
        return assetId;
    }

    public String getRevId() {
        return revId;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public String getCreatedWhen() {
        return createdWhen;
    }

    public String getModifiedWhen() {
        return modifiedWhen;
    }

    public String getContentSignature() {
        return contentSignature;
    }

    public String getContentSignatureType() {
        return contentSignatureType;
    }

    public String getMetadataSignature() {
        return metadataSignature;
    }

    public String getMetadataSignatureType() {
        return metadataSignatureType;
    }

    public String getWorkspaceType() {
        return workspaceType;
    }

    public long getNumBlocks() {
        return numBlocks;
    }

    public UnwrappedKey getContentKey() {
        return contentKey;
    }
}
