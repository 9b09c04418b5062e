/*
 * Jackson model of an asset as the server describes it, with unknown properties ignored. create
 * copies the fields it shares with FileRevisionMetadata. The locality id, revision status and
 * local path are left for the caller to set, and the local path never goes into or comes out of
 * JSON.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Asset {

    private String assetId;
    /**
     * The revision id is held as a string, not a number.
     */
    private String revId;
    private String name;
    private String parentId;
    private String type;
    /**
     * A long, so sizes above the int range fit.
     */
    private long size;
    /**
     * The creation and modification times are kept as the server's strings, unparsed.
     */
    private String createdWhen;
    private String modifiedWhen;
    /**
     * Each signature is paired with a string naming its type, for both the content and the
     * metadata.
     */
    private String contentSignature;
    private String contentSignatureType;
    private String metadataSignature;
    private String metadataSignatureType;
    private String workspaceType;
    /**
     * Not copied by create, so it stays null unless set.
     */
    private String localityId;
    /**
     * Not copied by create, so it stays 0 unless set.
     */
    private int revisionStatus;
    private String localPath;

    /**
     * Copies thirteen fields from the metadata, from asset id through workspace type; the result
     * keeps a null locality id, status 0 and a null local path.
     */
    public static Asset create(final FileRevisionMetadata metadata) {
        final Asset asset = new Asset();
        asset.setAssetId(metadata.getAssetId());
        asset.setRevId(metadata.getRevId());
        asset.setName(metadata.getName());
        asset.setParentId(metadata.getParentId());
        asset.setType(metadata.getType());
        asset.setSize(metadata.getSize());
        asset.setCreatedWhen(metadata.getCreatedWhen());
        asset.setModifiedWhen(metadata.getModifiedWhen());
        asset.setContentSignature(metadata.getContentSignature());
        asset.setContentSignatureType(metadata.getContentSignatureType());
        asset.setMetadataSignature(metadata.getMetadataSignature());
        asset.setMetadataSignatureType(metadata.getMetadataSignatureType());
        asset.setWorkspaceType(metadata.getWorkspaceType());
        return asset;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(final String assetId) {
        this.assetId = assetId;
    }

    public String getRevId() {
        return revId;
    }

    public void setRevId(final String revId) {
        this.revId = revId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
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

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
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

    public String getWorkspaceType() {
        return workspaceType;
    }

    public void setWorkspaceType(final String workspaceType) {
        this.workspaceType = workspaceType;
    }

    public String getLocalityId() {
        return localityId;
    }

    public void setLocalityId(final String localityId) {
        this.localityId = localityId;
    }

    public int getRevisionStatus() {
        return revisionStatus;
    }

    public void setRevisionStatus(final int revisionStatus) {
        this.revisionStatus = revisionStatus;
    }

    /**
     * Both the getter and the setter are ignored, so Jackson neither writes the path nor fills it
     * from a response.
     */
    @JsonIgnore
    public String getLocalPath() {
        return localPath;
    }

    @JsonIgnore
    public void setLocalPath(final String localPath) {
        this.localPath = localPath;
    }
}
