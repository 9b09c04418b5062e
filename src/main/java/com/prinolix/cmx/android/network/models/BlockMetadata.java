/*
 * Metadata of one block for serialization: its number, the raw and block signatures with their
 * type names, the block key, two sizes and the compression type. Only non-null properties are
 * written. The int and long fields cannot be null, so they are always sent, as 0 when unset.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Null strings are left out of the JSON; primitives are always present.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BlockMetadata {

    private int blockNumber;
    private String rawSignature;
    private String rawSignatureType;
    private String blockSignature;
    private String blockSignatureType;
    /**
     * A plain string here, whereas BlockMetadataDownload reads the block key as an UnwrappedKey
     * object.
     */
    private String blockKey;
    /**
     * dataSize and rawDataSize are separate values; both are always serialized, even when 0.
     */
    private long dataSize;
    private long rawDataSize;
    private String compressionType;

    public int getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(final int blockNumber) {
        this.blockNumber = blockNumber;
    }

    public String getRawSignature() {
        return rawSignature;
    }

    public void setRawSignature(final String rawSignature) {
        this.rawSignature = rawSignature;
    }

    public String getRawSignatureType() {
        return rawSignatureType;
    }

    public void setRawSignatureType(final String rawSignatureType) {
        this.rawSignatureType = rawSignatureType;
    }

    public String getBlockSignature() {
        return blockSignature;
    }

    public void setBlockSignature(final String blockSignature) {
        this.blockSignature = blockSignature;
    }

    public String getBlockSignatureType() {
        return blockSignatureType;
    }

    public void setBlockSignatureType(final String blockSignatureType) {
        this.blockSignatureType = blockSignatureType;
    }

    public String getBlockKey() {
        return blockKey;
    }

    public void setBlockKey(final String blockKey) {
        this.blockKey = blockKey;
    }

    public long getDataSize() {
        return dataSize;
    }

    public void setDataSize(final long dataSize) {
        this.dataSize = dataSize;
    }

    public long getRawDataSize() {
        return rawDataSize;
    }

    public void setRawDataSize(final long rawDataSize) {
        this.rawDataSize = rawDataSize;
    }

    public String getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(final String compressionType) {
        this.compressionType = compressionType;
    }
}
