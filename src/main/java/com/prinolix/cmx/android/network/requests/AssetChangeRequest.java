package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AssetChanges;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.notification.NotificationsManager;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Asynchronous network request that retrieves the asset changes for the
 * current user.
 */
public class AssetChangeRequest extends SpringAndroidSpiceRequest<AssetChanges>
{
  // Default change id, used when no last change id has been stored
  public final static String DEFAULT_CHANGE_ID = "now";

  // Default return only asset changes that were made by the current user.
  private static final String DEFAULT_FILTER = "mine";

  // The lastChangeId to use for this request (read from the preferences)
  private String lastChangeId;

  // The reason that the asset changes request has been made.
  private final int reason;

  /**
   * Construct a AssetChangesRequest
   *
   * @param reason A reason for the request
   */
  public AssetChangeRequest(int reason)
  {
    super(AssetChanges.class);

    setRetryPolicy(new AuthRequestRetryPolicy());

    // The stored change id is read once, here, so this request keeps asking from that id even if a
    // newer one is saved before it runs.
    lastChangeId =  LynxPreferences.getPreferences().getLastChangeId();
    // A null and an empty stored id both fall back to DEFAULT_CHANGE_ID.
    if (lastChangeId == null || lastChangeId.isEmpty())
      lastChangeId = DEFAULT_CHANGE_ID;

    this.reason = reason;
  }

  /**
   * Retrieve asset changes from the server.
   *
   * @return the asset changes since the last change id
   */
  @Override
  public AssetChanges loadDataFromNetwork() throws Exception
  {
    final String url =  RequestConstants.getChanges();

    // URL variables are filled by position: change id first, then filter.
    AssetChanges changes =
      getRestTemplate().getForObject(url, AssetChanges.class, lastChangeId, DEFAULT_FILTER);

    // These checks only log; the changes are returned unchanged for every reason. getEntries()
    // must be non-null here.
    if (reason == NotificationsManager.CHECK_MISSED_NOTIFICATION) {
      if (changes.getEntries().length != 0) {
        LLog.i("NOTIFICATIONS", "Missed asset changes ="+Utility.writeJson(changes));
      }
    } else if(reason == NotificationsManager.CHECK_FALSE_POSITIVE) {
      if (changes.getEntries().length == 0) {
        LLog.i("NOTIFICATIONS", "False positive notification ="+Utility.writeJson(changes));
      }
    }
    return changes;
  }
}
