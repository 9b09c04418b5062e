package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.network.models.UploadFile;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Listener class for the {@link UploadInitiateRequest} which is implemented
 * with {@link AbstractBackgroundRequestListener}. The main objective of this
 * class is to provide success and failure callbacks to the outside world
 */
public class UploadInitiateListener extends AbstractBackgroundRequestListener<ObjectPair> {

  private final FileUploadTask uploadTask;

  /**
   * Constructor
   *
   * @param task
   *          the {@link FileUploadTask} for which this request is called
   */
  protected UploadInitiateListener(final FileUploadTask task) {
    this.uploadTask = task;
  }

  @Override
  public void onSuccess(final ObjectPair result) {
    // The second object of the pair is the UploadFile returned by UploadInitiateRequest; anything
    // else fails this cast.
    uploadTask.onInitiateSuccess((UploadFile) result.getObj2());
  }

  @Override
  public void onFailure(final SpiceException ex) {
    uploadTask.onInitiateFailure(ex);
  }
}
