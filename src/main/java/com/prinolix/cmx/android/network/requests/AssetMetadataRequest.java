package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.FileRevisionMetadata;
import com.octo.android.robospice.exception.RequestCancelledException;

import org.springframework.http.ResponseEntity;

/**
 * Asynchronously retrieve the metadata for a file revision.
 */
public class AssetMetadataRequest 
  extends CancellableSpiceRequest<FileRevisionMetadata> 
{
  private static final String DEFAULT_INCLUDE_FILTER = "non_deleted";
  private final String mAssetId;
  private final String mRevisionId;

  /**
   * Construct a request for the FileRevisionMetadata for the
   * given asset and revision id.
   *
   * @param assetId The asset id to retrieve the metadata for
   * @param revisionId The revision id to retrieve the metadata for
   */
  public AssetMetadataRequest(String assetId,
      String revisionId)
  {
    super(FileRevisionMetadata.class);
    mAssetId = assetId;
    mRevisionId = revisionId;
  }

  @Override
  public FileRevisionMetadata loadDataFromNetwork() throws Exception
  {
    // Cancellation is checked only before the call is sent; a later cancel does not stop it.
    if (mRequestCancelled)
    {
      throw new RequestCancelledException("Cancelled");
    }
    // URL variables by position: asset id, revision id, include filter.
    ResponseEntity<FileRevisionMetadata> responseEntity =
      getRestTemplate().getForEntity(RequestConstants.getAssetMetadata(),
          FileRevisionMetadata.class,
          mAssetId,
          mRevisionId,
          DEFAULT_INCLUDE_FILTER);
    return responseEntity.getBody();
  }
}
