package com.prinolix.cmx.android.exception;

import com.prinolix.cmx.android.network.models.Asset;

import org.springframework.http.HttpHeaders;

/**
 * The Class CreateFolderException.
 */
public class CreateFolderException extends LynxHttpException  {
    private static final long serialVersionUID = 1L;
    
    /** The temp asset. */
    private final Asset tempAsset;
    /**
     * Instantiates a new create folder exception.
     *
     * @param cause the cause
     * @param httpHeaders the http headers
     * @param tempAsset the temp asset
     */
    public CreateFolderException(final Exception cause, HttpHeaders httpHeaders,
            Asset tempAsset) {
        // Cause and headers are handled by LynxHttpException. Only the temporary asset is kept in
        // this class.
        super(cause, httpHeaders);
        // Stored as given, null included, and returned unchanged by getTempAsset.
        this.tempAsset = tempAsset;
    }
    
    /**
     * Gets the temp asset.
     *
     * @return the temp asset
     */
    public Asset getTempAsset() {
        return tempAsset;
    }

}
