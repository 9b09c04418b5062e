/*
 * Shows the details of one asset revision (name, modification date and size) with buttons to
 * download, share or preview it. Either a BackupAsset passed to newInstance or an argument Bundle
 * read in onCreate supplies the asset fields. onCreateView then builds the views and, through
 * runAfterService, runs the policy and network checks that enable or disable the preview, download
 * and share controls, and registers for connectivity changes. A content observer registered in
 * onActivityCreated reruns onDataChanged, which queries the provider on a background thread to
 * learn whether the revision still exists and is stored locally. Tapping the icon or hint either
 * hands the file to the activity or switches to a preview pane, where a Robospice request fetches
 * a preview file. Its listeners post dismiss, error or load messages through msgQueue, which is
 * flagged as in background from onPause until the next onStart.
 */
package com.prinolix.cmx.android.ui;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.db.LynxContentProvider;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.JsonSpiceService;
import com.prinolix.cmx.android.network.RefreshTokenHandler;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.network.requests.FilePreviewRequest;
import com.prinolix.cmx.android.policy.PolicyManagerAction;
import com.prinolix.cmx.android.ui.dialog.LynxDialog;
import com.prinolix.cmx.android.ui.dialog.SharingDialog;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.DateUtility;
import com.prinolix.cmx.android.utility.MessagesQueue;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.web.client.HttpClientErrorException;

/**
 * This class contains the asset details. On regular layouts it's shown as a dialog, on xlarge layouts it's used as an
 * embedded fragment.
 */

public class AssetMetadataFragment extends LynxDialog implements LynxService.ConnectionChangeListener {
    /**
     * Dialog Unique ID's
     */
    public static final String DIALOG_ID = "asset_metadata";
    
    /**
     * What-codes posted through msgQueue and dispatched by invokeMsg. This one closes the dialog.
     */
    private static final int MSG_DISMISS = 1;
    
    /**
     * Shows a preview error. msg.obj holds the SpiceException and arg1 the HTTP status, which
     * stays 0 when the cause was not an HTTP client error.
     */
    private static final int MSG_DISPLAY_ERR = 2;
    
    /**
     * Loads a finished preview, whose local file path is carried in msg.obj.
     */
    private static final int MSG_LOAD = 3;
    
    /**
     * Set by newInstance when a BackupAsset is given, or by the backupAssetFlag argument. It
     * selects which content URIs, provider columns and policy calls are used.
     */
    private boolean isBackupFile = false;
    
    /**
     * True while the preview pane is shown. onActivityCreated reads it to reopen the preview after
     * the fragment is recreated.
     */
    private boolean previewIsVisible = false;
    
    /**
     * Kept current by onDataChanged. When true, a tap opens the stored copy through the activity
     * (except for the old-content statuses), and the policy update leaves the download button
     * disabled.
     */
    private boolean isAssetDownloaded = false;
    
    /**
     * Result of the latest policy check stored here: every preview check writes it, and download
     * checks write it only for backup files. displayPreviewError uses it to choose the
     * connection-type wording for a 409.
     */
    private PolicyManagerAction policyAction = PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW;
    
    private String mModifiedOn;
    
    private String mAssetName = null;
    
    private String mAssetId = null;
    
    private String mSize;
    
    /**
     * Defaults to 1, but any argument Bundle replaces it: Bundle.getLong returns 0 when the
     * "revisionsId" key is absent.
     */
    private long mRevId = 1;
    
    private ImageView imview;
    
    private TextView tvTapToView;
    
    /**
     * True while the metadata pane is shown. It flips together with previewIsVisible and decides
     * whether the share button shares or returns to the details.
     */
    private boolean detailMode = true;
    
    private View mView;
    
    /**
     * Revision status from the "status" argument. onTapToView compares it with the AssetManager
     * old-content constants.
     */
    private int revStatus = 0;
    
    private BackupAsset backupAssetData;
    
    /**
     * Guards onConnectionChange. It is set once the service listener is registered and cleared in
     * onDestroyView, so connectivity updates only touch live views.
     */
    private boolean isRegistered = false;
    
    private ContentObserver contentObserver;
    
    private boolean isMetadataBriefcase = false;
    
    /**
     * Sticky flag set by disableButtons. onStart combines it with downloadBtnState, so a button
     * turned off from outside stays off.
     */
    private boolean disableDownloadButton;
    
    /**
     * Last download result from the policy and network checks, kept so onStart can restore the
     * button.
     */
    private boolean downloadBtnState;
    
    private Button btnDownload;
    
    private Button btnDownloadNoShare;
    
    private Button btnShare;
    
    private ProgressBar progressBar;
    
    private WebView webView;
    
    /**
     * Created on the first preview request and reused by RefreshTokenListener to resend the
     * request. processMsg asks it to stop after each message.
     */
    private SpiceManager manager;
    
    /**
     * Absolute path of the cache file named after asset and revision. A failed preview deletes it.
     */
    private String previewFile;
    
    /**
     * Allows only one network preview request per fragment. Later switches into preview reload
     * filePath instead.
     */
    private boolean allowPreviewRequest = true;
    
    /**
     * Path last loaded into the web view. onDismiss deletes that file and clears the field.
     */
    private String filePath;
    
    /**
     * Queue whose handleMessage forwards to invokeMsg. Request callbacks post their results
     * through it rather than touching views directly.
     */
    private MessagesQueue msgQueue;
    
    /**
     * Stores the backup asset directly on the instance. The other asset fields are read in
     * onCreate from getArguments(), so the caller attaches those separately.
     */
    public static final AssetMetadataFragment newInstance(BackupAsset backupAssetData) {
        AssetMetadataFragment fragment = new AssetMetadataFragment();
        fragment.backupAssetData = backupAssetData;
        // A null BackupAsset means a regular cloud asset. onCreate may still switch to backup mode
        // from the arguments.
        fragment.isBackupFile = (backupAssetData == null) ? false : true;
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        // Without arguments, every field keeps its default, including a null mAssetName, which
        // makes onCreateView return an empty placeholder.
        if (args != null) {
            mAssetId = args.getString("assetId");
            mAssetName = args.getString("name");
            mSize = args.getString("size");
            mModifiedOn = args.getString("modifiedWhen");
            mRevId = args.getLong("revisionsId");
            revStatus = args.getInt("status");
            // The argument flag can only turn backup mode on. A BackupAsset from newInstance is
            // never overridden back to false.
            if (!isBackupFile && args.getInt("backupAssetFlag", 0) == 1) {
                isBackupFile = true;
            }
        }
        
        msgQueue = new MessagesQueue() {
            @Override
            public void handleMessage(Message msg) {
                invokeMsg(msg);
            }
        };
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passing a null Handler means onChange is not posted to any Handler. Each change reruns
        // onDataChanged without a calling fragment, so only this fragment's own state is
        // refreshed.
        contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                onDataChanged(null);
            }
        };
        // Backup and regular assets live under different provider URIs. The second argument true
        // also reports changes to descendant URIs.
        if (isBackupFile) {
            LynxContext.getAppContext().getContentResolver()
                    .registerContentObserver(LynxContentProvider.CONTENT_URI_ASSETS_BACKUP_ASSETS, true, contentObserver);
        } else {
            LynxContext.getAppContext().getContentResolver()
                    .registerContentObserver(LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS, true, contentObserver);
        }
        
        // detailMode is forced to true so the simulated click switches into preview mode rather
        // than out of it. The click goes through onTapToView, so a downloaded asset may instead be
        // opened by the activity.
        if (previewIsVisible && imview != null) {
            detailMode = true;
            imview.performClick();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        LLog.d("UI", "%s: onStart: isInBackround=false", DIALOG_ID);
        // Clears the background flag set in onPause so queued messages are handled normally again.
        msgQueue.setInBackground(false);
        if (mView != null && mView.findViewById(R.id.btn_download) != null) {
            // Reapplies both the policy result and the sticky disable flag, because the button
            // could have been re-enabled while the fragment was stopped.
            mView.findViewById(R.id.btn_download).setEnabled(downloadBtnState && !disableDownloadButton);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        LLog.d("UI", "%s: onPause: isInBackround=true", DIALOG_ID);
        msgQueue.setInBackground(true);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes the preview file last shown in the web view, so preview copies do not outlive
        // the dialog.
        deleteCache(filePath);
        filePath = null;
    }
    
    @Override
    public void onDestroyView() {
        // Unregister listeners when the view is destroyed
        if (mAssetName != null) {
            isRegistered = false;
            LynxService service = getLynxService();
            if (service != null) {
                service.unregisterConnectivityChangeListenerPreview(this);
            }
        }
        // The observer is registered in every onActivityCreated, so it is released here whatever
        // the asset type.
        if (contentObserver != null) {
            LynxContext.getAppContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        
        super.onDestroyView();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no asset name, the fragment shows an empty View and sets up no buttons, listeners
        // or service registration.
        if (mAssetName != null) {
            MainActivity activity = (MainActivity) getActivity();
            // Only the dialog form gets a title. On xlarge layouts the fragment is embedded in the
            // page.
            if (!activity.isLayoutXlarge()) {
                getDialog().setTitle(mAssetName);
            }
            
            mView = inflater.inflate(R.layout.fragment_file_metadata, container, false);
            imview = (ImageView) mView.findViewById(R.id.tv_asset_icon);
            
            boolean isNetworkAvailable = Utility.isNetworkAvailable(getActivity());
            // Preview controls start disabled when offline.
            // enableDisablePreviewButtonOnPolicyViolation later refines this with the policy
            // result.
            imview.setEnabled(isNetworkAvailable);
            
            if (imview != null) {
                imview.setImageResource(Utility.getIconImage(mAssetName));
                imview.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onTapToView();
                    }
                });
            }
            
            tvTapToView = (TextView) mView.findViewById(R.id.tv_preview_hint);
            tvTapToView.setEnabled(Utility.isNetworkAvailable(getActivity()));
            
            if (tvTapToView != null) {
                tvTapToView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onTapToView();
                    }
                });
            }
            
            TextView tvAssetName = (TextView) mView.findViewById(R.id.tv_asset_name);
            tvAssetName.setText(mAssetName);
            
            TextView tvAssetMetadata = (TextView) mView.findViewById(R.id.tv_asset_metadata);
            // With a modification date the line reads "date - size", for example "parsed date - 2
            // MB". Without one it shows only the formatted size. A date parse failure leaves the
            // text unset.
            if (mModifiedOn != null) {
                try {
                    tvAssetMetadata.setText(DateUtility.parseDate(mModifiedOn) + " - " + Utility.formatSize(Long.parseLong(mSize)));
                } catch (ParseException e) {
                    LLog.w("UI", "%s: Failed to parse date.", e, DIALOG_ID);
                }
            } else {
                tvAssetMetadata.setText(Utility.formatSize(Long.parseLong(mSize)));
            }
            
            btnDownload = (Button) mView.findViewById(R.id.btn_download);
            btnDownloadNoShare = (Button) mView.findViewById(R.id.btn_download_no_share);
            btnShare = (Button) mView.findViewById(R.id.btn_share);
            // When sharing is off as a feature, the two-button row is hidden and the single
            // download button in noShareLayout is wired instead.
            if (!getMainActivity().getService().getPolicyManager().isSharingEnabledAsFeature()) {
                mView.findViewById(R.id.btnLayout).setVisibility(View.GONE);
                mView.findViewById(R.id.noShareLayout).setVisibility(View.VISIBLE);
                btnDownloadNoShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDownloadButtonClick();
                    }
                });
            } else {
                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDownloadButtonClick();
                    }
                });
                btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In detail mode the button shares. In preview mode it is relabelled
                        // "details" and switches back to the metadata pane.
                        if (detailMode) {
                            HashMap<String, Asset> map = new HashMap<String, Asset>();
                            Asset asset = new Asset();
                            asset.setName(mAssetName);
                            asset.setAssetId(mAssetId);
                            // The revision is passed as a string, so mRevId 7 becomes "7". The map
                            // is keyed by asset id, giving a single entry.
                            asset.setRevId(mRevId + "");
                            map.put(asset.getAssetId(), asset);
                            launchSharingDialog(map);
                            AssetMetadataFragment.this.dismiss();
                        } else {
                            previewIsVisible = false;
                            detailMode = true;
                            enableDisablePreviewButtonOnPolicyViolation();
                            if (!getMainActivity().getService().getPolicyManager().isSharingEnabledAsFeature()) {
                                mView.findViewById(R.id.btnLayout).setVisibility(View.GONE);
                                mView.findViewById(R.id.noShareLayout).setVisibility(View.VISIBLE);
                            }
                            mView.findViewById(R.id.preview).setVisibility(View.GONE);
                            mView.findViewById(R.id.asset_metadata).setVisibility(View.VISIBLE);
                            btnShare.setEnabled(getMainActivity().getService().getPolicyManager().isSharingAllowedByPolicy());
                            btnShare.setText(R.string._share);
                        }
                    }
                });
            }
            
            // The policy manager is reached through the service, so the checks and the listener
            // registration are done inside runAfterService.
            runAfterService(new Runnable() {
                @Override
                public void run() {
                    enableDisablePreviewButtonOnPolicyViolation();
                    enableDisableDownloadButtonOnPolicyViolation();
                    boolean btnState = getMainActivity().getService().getPolicyManager().isSharingAllowedByPolicy();
                    // Sharing needs both policy permission and a network connection.
                    btnShare.setEnabled(btnState & Utility.isNetworkAvailable(getActivity()));
                    
                    LynxService service = getLynxService();
                    service.registerConnectivityChangeListenerPreview(AssetMetadataFragment.this);
                    isRegistered = true;
                }
            });
            
        } else {
            mView = new View(getActivity());
        }
        
        return mView;
    }
    
    /**
     * Checks local storage for regular assets, closes the dialog on small layouts, opens a
     * progress dialog, and hands the actual download to the activity's fragment handler as a
     * DOWNLOAD_FILE message.
     */
    private void onDownloadButtonClick() {
        MainActivity mainActivity = getMainActivity();
        String folderPath = Utility.getStoragePath(getActivity());
        File root = new File(folderPath);
        // mkdirs returns false when the folder already exists, so a warning is logged only if the
        // folder is still missing.
        if (!root.mkdirs() && !root.exists()) {
            LLog.w("UI", "%s: Failed to create: %s", DIALOG_ID, root.getAbsolutePath());
        }
        if (!isBackupFile) {
            // A size of -1 means the revision row was not found. Backup files skip both the lookup
            // and the free-space check.
            long assetrevisionSize = getLynxService().getAssetManager().getAssetRevisionSize(mAssetId, mRevId);
            
            if (assetrevisionSize == -1) {
                // Asset revision could not be found
                
                mainActivity.launchErrorMessageDialog(getString(R.string._download_failed_general, mAssetName));
                
                return;
            }
            if (!Utility.checkSize(folderPath, assetrevisionSize)) {
                mainActivity.launchErrorMessageDialog(getString(R.string._download_failed_memory, mAssetName));
                return;
            }
        }
        // On regular layouts the dialog fragment is removed and the back stack popped before the
        // progress dialog opens. On xlarge layouts the embedded details stay visible.
        if (!mainActivity.isLayoutXlarge()) {
            getFragmentManager().beginTransaction().remove(this).commit();
            getFragmentManager().popBackStackImmediate();
        }
        
        mainActivity.launchProgressDialog(mAssetName, mAssetId, false);
        mainActivity.addDownloadAssetOnStack(mAssetId);
        
        // The message carries the BackupAsset (null for regular assets) and the original
        // arguments, so the handler gets the same asset keys that onCreate read.
        Message msg = Message.obtain();
        msg.what = Constants.DOWNLOAD_FILE;
        msg.obj = backupAssetData;
        msg.setData(getArguments());
        
        mainActivity.getHandlerFragments().sendMessage(msg);
    }
    
    /**
     * Toggles between the metadata pane and the preview pane. The first time preview is shown, it
     * starts the preview request. Later it redisplays the file already loaded.
     */
    private void handlePreviewDetailsViews() {
        if (detailMode) {
            previewIsVisible = true;
            detailMode = false;
            // In preview mode the full button row is shown even when sharing is off as a feature,
            // because the share button becomes the way back to the details.
            if (!getMainActivity().getService().getPolicyManager().isSharingEnabledAsFeature()) {
                mView.findViewById(R.id.btnLayout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.noShareLayout).setVisibility(View.GONE);
            }
            mView.findViewById(R.id.preview).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.asset_metadata).setVisibility(View.GONE);
            // The share button is always enabled here, because in preview mode it only switches
            // views.
            btnShare.setEnabled(true);
            btnShare.setText(R.string._details);
            
            progressBar = (ProgressBar) mView.findViewById(R.id.preview_progress_bar);
            webView = (WebView) mView.findViewById(R.id.preview_web_view);
            // The flag is cleared before the request starts, so repeated taps cannot issue a
            // second request.
            if (allowPreviewRequest) {
                allowPreviewRequest = false;
                try {
                    manager = new SpiceManager(JsonSpiceService.class);
                    webView.getSettings().setBuiltInZoomControls(true);
                    
                    // The listener receives the outcome and posts MSG_LOAD or MSG_DISPLAY_ERR
                    // through processMsg, or asks for a token refresh on 401.
                    manager.execute(new FilePreviewRequest(mAssetId, "" + mRevId, getActivity()), new FilePreviewListener());
                    
                    manager.start(getActivity());
                    String cacheDir = Utility.getCacheDir(getActivity());
                    // The cache file is named asset id, underscore, revision id (asset "a1" at
                    // revision 3 gives "a1_3"). deleteOnExit asks the JVM to remove it at exit, in
                    // addition to the deletion on failure.
                    File cacheFile = new File(cacheDir, mAssetId + "_" + mRevId);
                    cacheFile.deleteOnExit();
                    previewFile = cacheFile.getAbsolutePath();
                } catch (Exception e) {
                    LLog.d("UI", "%s: Failed to get file preview content.", DIALOG_ID);
                }
            } else {
                load(filePath);
            }
        } else {
            previewIsVisible = false;
            detailMode = true;
            enableDisablePreviewButtonOnPolicyViolation();
            mView.findViewById(R.id.preview).setVisibility(View.GONE);
            mView.findViewById(R.id.asset_metadata).setVisibility(View.VISIBLE);
            btnShare.setEnabled(getMainActivity().getService().getPolicyManager().isSharingAllowedByPolicy());
            btnShare.setText(R.string._share);
        }
    }
    
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
    
    private LynxService getLynxService() {
        return getMainActivity().getService();
    }
    
    /**
     * Display share asset dialog
     * 
     * @param list
     *            list of assets to be shared
     */
    public void launchSharingDialog(HashMap<String, Asset> list) {
        SharingDialog sharingDialog = SharingDialog.newInstance(null, new ArrayList<Asset>(list.values()));
        
        sharingDialog.show(getFragmentManager().beginTransaction(), "SharingDialog");
    }
    
    /**
     * Enable preview button if asset is not policy restricted
     */
    private void enableDisablePreviewButtonOnPolicyViolation() {
        // Checks the preview policy for an asset described only by its name. Regular assets also
        // pass whether the connection is metered, while backup assets go through
        // BackupAsset.create. Either way, the control is enabled only for an ALLOW result with a
        // network connection.
        boolean btnState = false;
        
        if (isBackupFile) {
            Asset asset = new Asset();
            asset.setName(mAssetName);
            policyAction = getLynxService().getPolicyManager().previewActionForAsset(BackupAsset.create(asset, null, null));
            btnState = (policyAction == PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW);
            
            btnState &= Utility.isNetworkAvailable(getActivity());
        } else {
            Asset asset = new Asset();
            asset.setName(mAssetName);
            policyAction = getLynxService().getPolicyManager().previewActionForAsset(asset,
                    LynxContext.getAppContext().isMeteredConnection());
            btnState = (policyAction == PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW);
            
            btnState &= Utility.isNetworkAvailable(getActivity());
        }
        
        // The result is copied into a final local so the Runnable can use it. The views are
        // changed through runOnUiThread whichever thread called this method.
        final boolean tempBtnState = btnState;
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imview.setEnabled(tempBtnState);
                tvTapToView.setEnabled(tempBtnState);
            }
        });
    }
    
    /**
     * Validate if asset complies with policies or not
     */
    private void enableDisableDownloadButtonOnPolicyViolation() {
        // Same pattern for download. Backup assets are located by the first entry of the
        // activity's backup browse path.
        boolean btnState = false;
        
        if (isBackupFile) {
            Asset asset = new Asset();
            asset.setName(mAssetName);
            policyAction = getLynxService().getPolicyManager().downloadActionForAsset(
                    BackupAsset.create(asset, null, getMainActivity().getBackupBrowsePath().get(0)));
            btnState = (policyAction == PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW);
            
            btnState &= Utility.isNetworkAvailable(getActivity());
        } else {
            Asset asset = new Asset();
            asset.setName(mAssetName);
            btnState = (getLynxService().getPolicyManager().downloadActionForAsset(asset,
                    LynxContext.getAppContext().isMeteredConnection()) == PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW);
            
            btnState &= Utility.isNetworkAvailable(getActivity());
        }
        
        // Stored in the field before posting, because onStart later rebuilds the button state from
        // it.
        downloadBtnState = btnState;
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An asset that is already stored locally keeps the download button disabled, even
                // when policy allows the download.
                btnDownload.setEnabled(downloadBtnState & !isAssetDownloaded);
                LLog.i("UI", "enableDisableDownloadButtonOnPolicyViolation downloadBtnState=" + (downloadBtnState & !isAssetDownloaded));
            }
        });
    }
    
    private void enableDisableShareButtonWhenConnectionAvailable() {
        
        // The Runnable does nothing if the fragment has lost its activity or the service is not
        // bound yet.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = getMainActivity();
                if (activity != null && activity.getService() != null) {
                    if (Utility.isNetworkAvailable(activity)
                            && activity.getService().getPolicyManager().isSharingAllowedByPolicy()) {
                        btnShare.setEnabled(true);
                    } else {
                        btnShare.setEnabled(false);
                    }
                }
            }
        });
    }
    
    private void requestRefreshToken() {
        // On success RefreshTokenListener resends the preview request, and on failure it notifies
        // the activity and dismisses.
        RefreshTokenHandler.getRefreshTokenHandler().tryRefreshToken(new RefreshTokenListener());
    }
    
    /**
     * Queue message for the UI and stop the Robospice request manager
     */
    private void processMsg(Message msg) {
        // After any result is queued, the Robospice manager is asked to stop, since each preview
        // needs only one response. A token refresh resends through the same manager without
        // passing through here.
        msgQueue.sendMessage(msg);
        if (manager != null && manager.isStarted()) {
            LLog.d("UI", "RobospiceRequestManager.stop()");
            manager.shouldStop();
        }
    }
    
    /**
     * handle messages for fragment
     */
    
    private void invokeMsg(Message msg) {
        // Unknown codes are ignored.
        switch (msg.what) {
            case MSG_DISMISS:
                dismiss();
                break;
            
            case MSG_DISPLAY_ERR:
                displayPreviewError(msg);
                break;
            
            case MSG_LOAD:
                load((String) msg.obj);
                break;
        }
        
    }
    
    public void load(String path) {
        // The path is recorded so onDismiss can delete the file, and so a later return to preview
        // can reload it without a new request.
        filePath = path;
        LLog.t("UI", "AssetMetadataFragment.load %s", path);
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl("file://" + path);
    }
    
    public void unload() {
        // Blanks the web view and shows the progress bar again, reversing load.
        webView.loadData("<html></html>", "text/html", null);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
    
    private void deleteCache(String filePath) {
        // A null path or a file that is already gone is silently ignored. Only a failed delete of
        // an existing file logs a warning.
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                if (file.delete()) {
                    LLog.d("UI", "%s: Temp file=%s deleted", DIALOG_ID, filePath);
                } else {
                    LLog.w("UI", "%s: Failed to delete temp file=%s", DIALOG_ID, filePath);
                }
            }
        }
    }
    
    /**
     * get message for preview error and display
     */
    public void displayPreviewError(Message msg) {
        // Starts with the general error message. Only a matching status and server message code
        // replace it.
        String message = getResources().getString(R.string._preview_error_general);
        SpiceException spiceException = (SpiceException) msg.obj;
        SimpleErrorResponse simpleErrorResponse = null;
        // Only HTTP client errors carry a parsable error body
        if (spiceException.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException errorResponse = (HttpClientErrorException) spiceException.getCause();
            String response = errorResponse.getStatusText();
            simpleErrorResponse = Utility.parseJson(response, SimpleErrorResponse.class);
        }
        
        // arg1 holds the HTTP status. For example, a 400 with the unsupported-format code shows
        // the format message, and a 400 with the size code shows the size message.
        switch (msg.arg1) {
            case 400:
                if (SimpleErrorResponse.MessageCode.PREVIEW_UNSUPPORTED_FILE_FORMAT.getValue().equals(
                        simpleErrorResponse.getMessageCode())) {
                    message = getResources().getString(R.string._preview_error_format_not_supported, mAssetName);
                } else if (SimpleErrorResponse.MessageCode.FILE_EXCEEDS_MAX_PREVIEW_SIZE.getValue().equals(
                        simpleErrorResponse.getMessageCode())) {
                    message = getResources().getString(R.string._preview_error_size_not_supported, mAssetName);
                }
                break;
            case 409:
                if (SimpleErrorResponse.MessageCode.POLICY_VIOLATION.getValue().equals(simpleErrorResponse.getMessageCode())) {
                    // The wording depends on the last stored policy result: a connection-type
                    // denial gets the connection-specific message.
                    if (policyAction == PolicyManagerAction.POLICY_MANAGER_ACTION_DENY_FOR_CONNECTION_TYPE) {
                        message = getResources().getString(R.string._error_policy_preview_failed_connection_type, mAssetName);
                    } else {
                        message = getResources().getString(R.string._error_policy_preview_failed, mAssetName);
                    }
                }
                break;
            case 415:
                if (SimpleErrorResponse.MessageCode.FILE_PREVIEW_FORMAT_NOT_SUPPORTED.getValue().equals(
                        simpleErrorResponse.getMessageCode())) {
                    message = getResources().getString(R.string._preview_error_format_not_supported, mAssetName);
                }
                break;
        }
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // The message is wrapped in minimal HTML and shown in place of the preview, with the
        // progress bar hidden.
        webView.loadData("<html><body><p>" + message + "</p></body></html>", "text/html", null);
        
    }
    
    @Override
    public void onConnectionChange(LynxService lynxService) {
        // Callbacks that arrive before registration completes, or after onDestroyView, are
        // ignored.
        if (isRegistered) {
            enableDisablePreviewButtonOnPolicyViolation();
            enableDisableDownloadButtonOnPolicyViolation();
            enableDisableShareButtonWhenConnectionAvailable();
        }
    }
    
    /**
     * Inner Class RefreshTokenListener
     */
    private class RefreshTokenListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            LLog.d("UI", "%s: RefreshTokenListener failed", DIALOG_ID);
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                Message message = Message.obtain();
                message.what = Constants.SEND_REFRESH_TOKEN_FAILED;
                Utility.sendMessage(mainActivity.getUIMessenger(), message);
            }
            
            doDismiss();
        }
        
        @Override
        public void onRequestSuccess(String result) {
            LLog.d("UI", "%s: RefreshTokenListener successed, calling FilePreviewRequest", DIALOG_ID);
            // Resends the same preview request once the token is refreshed, reusing the running
            // manager and a new listener.
            manager.execute(new FilePreviewRequest(mAssetId, "" + mRevId, getActivity()), new FilePreviewListener());
            
        }
        
    }
    
    /**
     * Only records the flag. The button itself changes on the next onStart, or immediately through
     * disableDownloadButton.
     */
    public void disableButtons() {
        disableDownloadButton = true;
    }
    
    public void disableDownloadButton() {
        disableButtons();
        // The button exists only after onCreateView on the named-asset path, so the check covers
        // calls made earlier or on the placeholder.
        if (btnDownload != null) {
            btnDownload.setEnabled(false);
        }
    }
    
    /**
     * Looks up the current revision on a background thread, then on completion handles a deleted
     * asset and updates the download state. It does nothing without an asset id.
     */
    public void onDataChanged(BaseFragment callingFragment) {
        if (mAssetId == null) {
            return;
        }
        new AsyncTask<String, Void, Boolean>() {
            
            boolean assetIsDownloaded = false;
            
            @Override
            protected Boolean doInBackground(String... params) {
                String[] projection = new String[] { "assetId", "status" };
                
                // The regular URI is queried with the table aliases a and r, while the backup URI
                // uses plain column names and revisionId instead of revisionsId.
                String selection = "a.assetId=? AND r.revisionsId=?";
                
                Uri uri = LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS;
                if (isBackupFile) {
                    projection = new String[] { "assetId", "status" };
                    selection = "assetId=? AND revisionId=?";
                    uri = LynxContentProvider.CONTENT_URI_BACKUP_ASSETS;
                }
                
                // The parameters are the asset id and the revision as a string, from the execute
                // call at the end of this method.
                String[] selectionArgs = new String[] { params[0], params[1] };
                Cursor cursor = null;
                boolean assetExists = false;
                try {
                    
                    cursor = LynxContext.getAppContext().getContentResolver()
                            .query(uri, projection, selection, selectionArgs, null);
                    
                    // A missing cursor or empty result means the asset no longer exists.
                    // doInBackground then returns false and onPostExecute treats the asset as
                    // deleted.
                    if (cursor == null || cursor.getCount() <= 0) {
                        assetIsDownloaded = false;
                    } else {
                        assetExists = true;
                        cursor.moveToFirst();
                        
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        
                        // The asset counts as stored locally only when its content is in sync or
                        // modified locally. Any other status leaves the download possible.
                        assetIsDownloaded = (status == AssetManager.REVISION_CONTENT_INSYNC) || (status == AssetManager.REVISION_MODIFIED_LOCALY);
                        
                    }
                    
                } finally {
                    // The cursor is closed in finally, so it is released even if reading the
                    // status column fails.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return assetExists;
            }
            
            @Override
            protected void onPostExecute(Boolean assetExists) {
                super.onPostExecute(assetExists);
                
                if (!assetExists) {
                    onAssetDeleted(callingFragment);
                }
                
                if (btnDownload != null) {
                    // Provisional state: enabled exactly when not downloaded. The policy check
                    // below can still turn it off.
                    btnDownload.setEnabled(!assetIsDownloaded);
                }
                
                // When not downloaded and the service is ready, the policy and network check runs.
                // A briefcase details view also closes, since its file is no longer local.
                if (!assetIsDownloaded && getMainActivity() != null && getMainActivity().getService() != null) {
                    setAssetDownloaded(assetIsDownloaded);
                    enableDisableDownloadButtonOnPolicyViolation();
                    if (isMetadataBriefcase) {
                        onAssetDeletedBriefcase(getMainActivity());
                    }
                } else if (assetIsDownloaded) {
                    setAssetDownloaded(true);
                }
                
            }
            
        }.execute(mAssetId, "" + mRevId);
    }
    
    /**
     * Acts only on xlarge layouts, where the details are embedded. A regular asset closes its
     * panel, and the calling fragment drops its reference if it points to this instance.
     */
    private void onAssetDeleted(BaseFragment callingFragment) {
        if (getMainActivity() == null || !getMainActivity().isLayoutXlarge()) {
            return;
        }
        if (isAdded() && getFragmentManager() != null && !isBackupFile) {
            doDismiss();
        }
        if (callingFragment != null && callingFragment.getDetailsFragment() == AssetMetadataFragment.this) {
            callingFragment.resetDetailsFragment();
        }
    }
    
    /**
     * Dismissal goes through the message queue like the request results, rather than calling
     * dismiss directly.
     */
    private void doDismiss() {
        Message msgToDispatch = Message.obtain();
        msgToDispatch.what = MSG_DISMISS;
        processMsg(msgToDispatch);
    }
    
    /**
     * Briefcase version of onAssetDeleted. On xlarge layouts it closes the panel and clears the
     * briefcase fragment's details reference when that reference is this instance.
     */
    private void onAssetDeletedBriefcase(MainActivity mainActivity) {
        if (!mainActivity.isLayoutXlarge()) {
            return;
        }
        
        doDismiss();
        
        MainActivityPagerAdapter pagerAdapter = mainActivity.getTabPagerAdapter();
        if (pagerAdapter.getBriefcaseFragment().getDetailsFragment() == this) {
            pagerAdapter.getBriefcaseFragment().resetDetailsFragment();
        }
    }
    
    public String getAssetId() {
        // Returns an empty string instead of null, for example for an instance created without
        // arguments.
        if (mAssetId == null) {
            return "";
        }
        return mAssetId;
    }
    
    /**
     * @param isMetadataBriefcase
     *            the isMetadataBriefcase to set
     */
    public void setMetadataBriefcase(boolean isMetadataBriefcase) {
        this.isMetadataBriefcase = isMetadataBriefcase;
    }
    
    /**
     * @param isAssetDownloaded
     *            the isAssetDownloaded to set
     */
    public void setAssetDownloaded(boolean isAssetDownloaded) {
        this.isAssetDownloaded = isAssetDownloaded;
    }
    
    /**
     * Chooses between the preview pane and opening the local copy through the activity, depending
     * on whether the asset is stored locally and on its revision status.
     */
    protected void onTapToView() {
        // Downloaded File
        if (isAssetDownloaded) {
            if (getMainActivity() != null) {
                // A downloaded revision whose stored content is older is previewed from the server
                // instead of opening the stale local copy.
                if ((revStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC) || (revStatus == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED)) {
                    handlePreviewDetailsViews();
                } else {
                    getMainActivity().handleDownload(mAssetId, mRevId, mAssetName, isBackupFile);
                }
            }
        } else {
            handlePreviewDetailsViews();
        }
    }
    
    class FilePreviewListener implements RequestListener<String> {
        
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failed request may leave a partial cache file, so it is removed before the error
            // is reported.
            if (previewFile != null) {
                deleteCache(previewFile);
            }
            
            Message msg = Message.obtain();
            msg.what = MSG_DISPLAY_ERR;
            
            LLog.e("UI", "%s: File Preview Failure: %s", DIALOG_ID, spiceException.getMessage());
            
            Throwable cause = spiceException.getCause();
            
            if (cause instanceof HttpClientErrorException) {
                HttpClientErrorException e = (HttpClientErrorException) spiceException.getCause();
                int statusCode = e.getStatusCode().value();
                switch (statusCode) {
                    case 401:
                        // Unauthorized
                        requestRefreshToken();
                        return; // Note the "return" in here
                    case 403:
                        SimpleErrorResponse simpleErrorResponse = Utility.parseJson(e.getStatusText(), SimpleErrorResponse.class);
                        // A pending-deletion device asks the service for configuration changes.
                        // Without a service, execution falls through and reports the 403 as an
                        // error.
                        if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(
                                simpleErrorResponse.getMessageCode())) {
                            // your device has been scheduled for deletion
                            if (getMainActivity().getService() != null) {
                                getMainActivity().getService().getDeviceConfigurationChanges();
                                return;
                            }
                            
                        } else if (SimpleErrorResponse.MessageCode.PENDING_DELETE_TARGET_DEVICE.getValue().equals(
                                simpleErrorResponse.getMessageCode())) {
                            // A pending-deletion target device is reported to the activity through
                            // its UI messenger. Any other 403 code falls through to the error
                            // display.
                            Message messageToRun = Message.obtain();
                            messageToRun.what = Constants.SEND_PENDING_DELETE_TARGET_DEVICE;
                            Utility.sendMessage(getMainActivity().getUIMessenger(), messageToRun);
                            return;
                        }
                        break;
                }
                // Only HTTP client errors set arg1. Other failures leave it at 0, which
                // displayPreviewError shows as the general message.
                msg.arg1 = e.getStatusCode().value();
            }
            msg.obj = spiceException;
            processMsg(msg);
        }
        
        @Override
        public void onRequestSuccess(String path) {
            // The returned path is loaded through the queue as MSG_LOAD, and processMsg then asks
            // the manager to stop.
            LLog.i("UI", "%s: File Preview Success %s", DIALOG_ID, path);
            Message msgToRun = Message.obtain();
            msgToRun.what = MSG_LOAD;
            msgToRun.obj = path;
            processMsg(msgToRun);
        }
    }
}
