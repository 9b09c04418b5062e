/*
 * Builds the JSON body for an upload-initiate call once, in the constructor, from an UploadEntity,
 * then posts it from loadFromNetwork and pairs the server's UploadFile reply with the asset id
 * passed in. The constructor reads the entity's name, size, time, type, extension and content
 * signature, so calculateContentSignatureAndKey should run on the entity first or the content
 * signature sent is null. loadFromNetwork sends the cached string with auth and device headers
 * through a lazily created RestTemplate. The cancel flag is only stored and returned in this
 * class.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.crypto.CryptoUtility;
import com.prinolix.cmx.android.exception.LynxHttpException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.CancellableRequest;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.FileMetadata;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.network.models.UploadFile;
import com.prinolix.cmx.android.network.requests.LynxSpringBaseRequest;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.DateUtility;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.RestTemplateErrorHandler;
import com.prinolix.cmx.android.utility.Utility;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * RoboSpice Request class that initiates a file upload in background
 */
public class UploadInitiateRequest extends LynxSpringBaseRequest<ObjectPair> implements CancellableRequest {

  private final String parentId;
  private final String data;
  private final UploadEntity entity;
  private final String assetId;
  /**
   * Created on the first getRestTemplate call and reused after that, so the error handler set in
   * loadFromNetwork stays on this instance.
   */
  private RestTemplate template = null;
  private boolean mActivityCancelled;


  /**
   * Constructor for Metadata API Request
   *
   * @param entity
   *          {@link UploadEntity} which contains the information of the file
   *          which has to be uploaded
   * @param parent
   *          parentId to which the file has to be added
   * @param assetId
   *          asset id returned together with the server response
   */
  public UploadInitiateRequest(final UploadEntity entity, final String parent, final String assetId) {
    super(ObjectPair.class);
    this.entity = entity;
    parentId = parent;
    mActivityCancelled = false;
    this.assetId = assetId;

    FileMetadata object = new FileMetadata();

    object.setWorkspaceType(Constants.WS_TYPE_SYNC);
    object.setName(entity.getName());
    // equals is called on the asset type, so the entity must have one set. Size is sent only for
    // "FILE"; getSize may read the whole stream to count bytes when the stored size is 0.
    if (entity.getAssetType().equals("FILE")) {
      object.setSize(entity.getSize());
    }
    // Created and modified dates both come from the entity's single last-modified time, so the
    // server sees them as equal.
    object.setCreatedWhen(DateUtility.getLastModifiedDateInIsoFormatForUpload(entity.getLastModifiedTime()));
    object.setModifiedWhen(DateUtility.getLastModifiedDateInIsoFormatForUpload(entity.getLastModifiedTime()));
    object.setBlockSize(UploadEntity.DEFAULT_BLOCK_SIZE);
    object.setParentId(parent);
    object.setMetadataSignatureType("SHA1");
    object.setContentSignatureType("SHA1");
    object.setType(entity.getAssetType());
    object.setExtension(entity.getExtension());

    // An update sends the existing asset id and revision, which tells the server to add a revision
    // instead of creating an asset.
    if (entity.isUpdate()) {
      object.setAssetId(entity.getAssetId());
      object.setRevId(entity.getRevision());
      LLog.i("UPLOAD", "Updating asset=" + entity.getAssetId() + " revision=" + entity.getRevision()
        + " parent=" + parent);
    }

    // The SHA1 input joins name, size, modified and created in that order; for name "a.txt" and
    // size 5 the bytes begin with "a.txt5" followed by the two date strings.
    object.setMetadataSignature(CryptoUtility.calculateBlockHashAsString((object.getName()
      + object.getSize() + object.getModifiedWhen()
      + object.getCreatedWhen()).getBytes(), "SHA1"));
    object.setContentSignature(entity.getContentSignature());

    // Serialized once here and reused on every retry; getJSONString yields null if Jackson fails.
    data = getJSONString(object);
  }

  @Override
  public ObjectPair loadFromNetwork() throws Exception {

    setRetryPolicy(new AuthRequestRetryPolicy());
    final HttpHeaders headers = new HttpHeaders();
    headers.set("Content-Type", "application/json");
    headers.set("Accept", "application/json");
    headers.set("Authorization", LynxContext.getAppContext().getDeviceSettings().getAuthHeaderValue());
    headers.set("Connection", "keep-alive");
    // Counts UTF-8 bytes, not characters, so a name containing "é" adds two bytes per such letter.
    headers.set("Content-Length",  ("" + data.getBytes("UTF-8").length));
    // Sets Content-Type again through the typed setter, replacing the plain value above with one
    // that carries the UTF-8 charset; setAccept below does the same for Accept.
    headers.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
    headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));

    headers.set("Device", LynxPreferences.getPreferences().getDeviceId());

    final HttpEntity<String> requestEntity = new HttpEntity<String>(data, headers);

    final RestTemplate restTemplate = getRestTemplate();
    // DefaultResponseErrorHandler throws HttpClientErrorException for 4xx replies; those are
    // logged and rethrown as LynxHttpException carrying the response headers, while other errors
    // pass through unchanged.
    restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
      @Override
      public void handleError(ClientHttpResponse response)
        throws IOException {
        try {
          super.handleError(response);
        } catch (HttpClientErrorException ex) {
          RestTemplateErrorHandler.printException(ex, response);
          throw new LynxHttpException(ex, response.getHeaders()); 
        }
      }
    });

    final ResponseEntity<UploadFile> uploadResponse =
                restTemplate.exchange(RequestConstants.getUploadInitiate(), HttpMethod.POST, requestEntity, UploadFile.class);
        
    // The first element is the asset id given to the constructor, not one from the response;
    // UploadInitiateListener passes only the second element on to FileUploadTask.
    return new ObjectPair(assetId, uploadResponse.getBody());
  }

  @Override
  public boolean isActivityCancelled() {
    return mActivityCancelled;
  }

  @Override
  public void setActivityCancelled(boolean activityCancelled) {
    mActivityCancelled = activityCancelled;
  }

  /**
   * Converts the {@link Object} to JSON String to send the data to the server
   */
  private String getJSONString(final FileMetadata object) {
    final ObjectMapper mapper = new ObjectMapper();
    try {
      // Any of the three Jackson failures is logged and falls through to the null return.
      return mapper.writer().writeValueAsString(object);
    } catch (final JsonGenerationException jge) {
    	LLog.w("UPLOAD", "Failed to get JSON. ",jge);
    } catch (final JsonMappingException jme) {
    	LLog.w("UPLOAD", "Failed to get JSON. ",jme);
    } catch (final IOException ioe) {
    	LLog.w("UPLOAD", "Failed to get JSON. ",ioe);
    }
    return null;
  }

  public String getParentId() {
    return parentId;
  }


  public String getAssetId() {
    return assetId;
  }

  public UploadEntity getEntity() {
    return entity;
  }

  @Override
  public RestTemplate getRestTemplate() {
    if (template == null) {
      // Built on first use so a request that never reaches the network creates no template.
      template = Utility.getRestTemplate();
    }
    return template;
  }
}
