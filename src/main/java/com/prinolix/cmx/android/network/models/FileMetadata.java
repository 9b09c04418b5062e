/*
 * Holds a file's metadata as a request body: ids and revision, name, size and block size,
 * extension, parent, type, workspace type, timestamps, content and metadata signatures with their
 * types, and the content key. Each field has a plain getter and setter. Nothing is checked or
 * derived here, so values go out exactly as the caller set them. Fields left null are dropped from
 * the JSON.
 */
package com.prinolix.cmx.android.network.models;

import com.prinolix.cmx.android.crypto.UnwrappedKey;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_NULL drops null fields when Jackson writes this object. The primitives size and blockSize
 * can't be null, so they are always written, as 0 when never set.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FileMetadata {

    private String assetId;
    /**
     * A Long rather than a long, so an unset revision is left out of the JSON instead of being
     * sent as 0.
     */
    private Long revId;
    private String name;
    private long size;
    private int blockSize;
    private String extension;
    private String parentId;
    private String type;
    private String workspaceType;
    /**
     * The timestamps are plain strings and go out as the caller formatted them; nothing here
     * parses or checks them.
     */
    private String createdWhen;
    private String modifiedWhen;
    private String contentSignature;
    private String contentSignatureType;
    private String metadataSignature;
    private String metadataSignatureType;
    /**
     * The key goes into the JSON like any other field whenever it is not null.
     */
    private UnwrappedKey contentKey;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(final String assetId) {
        this.assetId = assetId;
    }

    public Long getRevId() {
        return revId;
    }

    public void setRevId(final Long revId) {
        this.revId = revId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(final int blockSize) {
        this.blockSize = blockSize;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(final String extension) {
        this.extension = extension;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(final String parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getWorkspaceType() {
        return workspaceType;
    }

    public void setWorkspaceType(final String workspaceType) {
        this.workspaceType = workspaceType;
    }

    public String getCreatedWhen() {
        return createdWhen;
    }

    public void setCreatedWhen(final String createdWhen) {
        this.createdWhen = createdWhen;
    }

    public String getModifiedWhen() {
        return modifiedWhen;
    }

    public void setModifiedWhen(final String modifiedWhen) {
        this.modifiedWhen = modifiedWhen;
    }

    public String getContentSignature() {
        return contentSignature;
    }

    public void setContentSignature(final String contentSignature) {
        this.contentSignature = contentSignature;
    }

    public String getContentSignatureType() {
        return contentSignatureType;
    }

    public void setContentSignatureType(final String contentSignatureType) {
        this.contentSignatureType = contentSignatureType;
    }

    public String getMetadataSignature() {
        return metadataSignature;
    }

    public void setMetadataSignature(final String metadataSignature) {
        this.metadataSignature = metadataSignature;
    }

    public String getMetadataSignatureType() {
        return metadataSignatureType;
    }

    public void setMetadataSignatureType(final String metadataSignatureType) {
        this.metadataSignatureType = metadataSignatureType;
    }

    public UnwrappedKey getContentKey() {
        return contentKey;
    }

    public void setContentKey(final UnwrappedKey contentKey) {
        this.contentKey = contentKey;
    }
}
