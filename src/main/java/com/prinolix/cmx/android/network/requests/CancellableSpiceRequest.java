/*
 * Base for requests that can be cancelled: the flag set through CancellableRequest is held in
 * mRequestCancelled, and subclasses read it in their load methods to stop before doing network
 * work. Every subclass starts with an AuthRequestRetryPolicy and the flag cleared.
 */
package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.network.CancellableRequest;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.retry.RetryPolicy;

public abstract class CancellableSpiceRequest<RESULT> 
  extends SpringAndroidSpiceRequest<RESULT> 
  implements CancellableRequest
{
  private RetryPolicy retryPolicy =
    new AuthRequestRetryPolicy();
  /**
   * Written through setActivityCancelled; subclasses check it directly.
   */
  protected boolean mRequestCancelled;
  
  public CancellableSpiceRequest(Class<RESULT> clazz)
  {
    super(clazz);
    setRetryPolicy(retryPolicy);
    mRequestCancelled = false;
  }

  @Override
  public boolean isActivityCancelled()
  {
    return mRequestCancelled;
  }

  @Override
  public void setActivityCancelled(boolean cancelled)
  {
    mRequestCancelled = cancelled;    
  }
}
