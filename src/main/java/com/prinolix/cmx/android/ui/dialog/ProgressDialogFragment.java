/*
 * Shows the progress of one upload or download of a named asset and lets the user cancel it.
 * setProgress only stores a value; mProgressRunnable reads it on the activity's fragments handler,
 * first from onCreateView and then every 2000 ms until it reads exactly 100. A Cancel click, or a
 * connectivity change the policy manager does not allow, sends a cancel message to that handler
 * and removes the dialog. isRegistered makes that happen at most once per created view. Removal
 * queues a pop of the back stack through msgsQueue. After recreation, a download is checked for a
 * stored revision, and an error dialog is shown when there is none.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.policy.PolicyManagerAction;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.MessagesQueue;

public class ProgressDialogFragment extends LynxDialog implements LynxService.ConnectionChangeListener {

    public static final String DIALOG_ID = "ProgressDialogFragment";
    private String assetId;
    private String assetName;
    private boolean isUpload;
    private static final String BUNDLE_IS_UPLOAD = "isUpload";
    private static final String BUNDLE_ASSET_ID = "assetId";
    private static final String BUNDLE_ASSET_NAME = "assetName";

    private ProgressBar mProgressBar;
    private static final int MSG_POP_BACKSTACK = 1;
    private MessagesQueue msgsQueue;
    private int mProgress = 0;

    /**
     * Polls mProgress instead of being pushed updates. At 100 it stops reposting, and only an
     * upload removes itself at that point. A download stays open until removeDialog or a cancel
     * runs.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        public void run() {
            // Show indeterminate progress until the first actual progress update
            if (mProgress > 0 && mProgressBar.isIndeterminate()) {
                mProgressBar.setIndeterminate(false);
            }

            mProgressBar.setProgress(mProgress);
            // Only exactly 100 ends the loop; for example, 99 leads to another check 2000 ms
            // later.
            if (mProgress == 100) {
                LLog.d("UI", "%s: Progress = %d", DIALOG_ID, mProgress);
                if (isUpload) {
                    removeDialog();
                }
            }
            else {
                // getActivity() is null once the fragment is detached, and then the chain simply
                // stops.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.getHandlerFragments().postDelayed(this, 2000);
                }
            }
        }
    };

    /**
     * Clears the progress bar reference until onCreateView inflates a new one. assetId is kept so
     * removeDialog can match it against the activity's last download asset. mProgress is not reset
     * here.
     */
    public void newDownload(String assetName, String assetId) {
        mProgressBar = null;
        this.assetName = assetName;
        this.isUpload = false;
        this.assetId = assetId;
    }

    /**
     * assetId keeps whatever value it had; removeDialog never consults it for uploads.
     */
    public void newUpload(String assetName) {
        this.assetName = assetName;
        this.isUpload = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable by back or outside touch, so the dialog closes only through removeDialog
        // or a cancel path.
        setCancelable(false);
        setStyle(STYLE_NORMAL, R.style.Widget_Styled_Dialog);
        // Back-stack pops are routed through this queue rather than done directly by callers.
        msgsQueue = new MessagesQueue() {
            @Override
            protected void handleMessage(Message msg) {
                ProgressDialogFragment.this.handleMessage(msg);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The queue's background flag follows the resume/pause state set here and in onPause.
        msgsQueue.setInBackground(false); 
    }

    @Override
    public void onPause() {
        super.onPause();
        msgsQueue.setInBackground(true);
    }

    /**
     * This is where the dialog actually leaves the screen; removeDialog only queues
     * MSG_POP_BACKSTACK.
     */
    private void handleMessage(Message msg) {
        if (msg.what == MSG_POP_BACKSTACK) {
            LLog.d("UI", "%s: Progress = %d", DIALOG_ID, mProgress);
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title depends on isUpload, so newDownload or newUpload must be called before the
        // view is created.
        if (isUpload) {
            getDialog().setTitle(R.string._upload_file);
        } 
        else {
            getDialog().setTitle(R.string._download_file);
        }

        View dialogView = inflater.inflate(R.layout.dialog_custom_progress, container, false);
        TextView textView = (TextView) dialogView.findViewById(R.id.text);
        textView.setText(assetName);

        Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg) {
                cancelRequest();
            }
        });

        // The bar starts indeterminate, and the next line starts the polling runnable; the first
        // positive progress switches it to determinate.
        mProgressBar = (ProgressBar) dialogView.findViewById(R.id.progressbar1);
        mProgressBar.setIndeterminate(true);
        ((MainActivity)getActivity()).getHandlerFragments().post(mProgressRunnable);
        // Arms sendMessage for this view; it is cleared again after one cancel or in
        // onDestroyView.
        isRegistered = true;
        return dialogView;
    }

    /**
     * Only stores the value; the bar shows it on the next poll, at most 2000 ms later.
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

    /**
     * Stops polling first so the runnable cannot repost after removal. A download whose id equals
     * the activity's last download asset is taken off that stack. The pop message is queued even
     * when no activity is attached.
     */
    public void removeDialog() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.getHandlerFragments().removeCallbacks(mProgressRunnable);
            // A null assetId skips the stack removal.
            if (!isUpload && (assetId != null && assetId.equals(mainActivity.getLastDownloadAsset()))) {
                mainActivity.removeLastDownloadAssetFromStack();
            }
        }
        
        Message message = Message.obtain();
        message.what = MSG_POP_BACKSTACK;
        msgsQueue.sendMessage(message);
    }

    public String getAssetName() {
        return assetName;
    }

    public boolean isUpload() {
        return isUpload;
    }

    /**
     * Builds an Asset carrying only the name and asks the policy manager, passing the
     * metered-connection flag. ALLOW keeps the transfer; any other action cancels it with that
     * action as the reason.
     */
    @Override
    public void onConnectionChange(LynxService lynxService) {
        Asset asset = new Asset();
        asset.setName(assetName);
        PolicyManagerAction action;
        if (isUpload) {
            action = lynxService.getPolicyManager().uploadActionForAsset(asset,
                LynxContext.getAppContext().isMeteredConnection());
            if (action == PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW) {
                return;
            }
        }
        else {
            action = lynxService.getPolicyManager().downloadActionForAsset(asset,
                LynxContext.getAppContext().isMeteredConnection());
            if (action == PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW) {
                return;
            }
        }

        cancelRequestOnPolicyChange(action);
    }
    
    private LynxService getLynxService() {
        return ((MainActivity)getActivity()).getService();
    }

    /**
     * arg2 tells the receiver whether the cancel applies to an upload or a download.
     */
    private Message createCancelMessage(byte msgWhat) {
        Message msg = Message.obtain();
        msg.what = msgWhat;
        if (isUpload) {
            msg.arg2 = Constants.UPLOAD_ASSET;
        }
        else {
            msg.arg2 = Constants.DOWNLOAD_ASSET;
        }
        return msg;
    }

    private void cancelRequest() {
        Message msg = createCancelMessage(Constants.CANCEL_REQUEST);
        sendMessage(msg);        
    }

    /**
     * obj carries the asset name together with the policy action that caused the cancel.
     */
    private void cancelRequestOnPolicyChange(PolicyManagerAction reason) {
        Message msg = createCancelMessage(Constants.CANCEL_REQUEST_POLICY_VIOLATED);
        msg.obj = new ObjectPair(assetName, reason);
        sendMessage(msg);        
    }
    
    /**
     * After the first send, isRegistered is false, so repeated Cancel clicks or connection changes
     * do nothing. removeDialog still runs when the activity is gone, but the cancel message is not
     * sent then.
     */
    private void sendMessage(Message msg) {
        if (isRegistered) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.getHandlerFragments().sendMessage(msg);
            }
            removeDialog();            
            isRegistered = false;
        }
    }

    /**
     * Set true in onCreateView and false in sendMessage and onDestroyView.
     */
    private boolean isRegistered = false;
    @Override
    public void onDestroyView() {
        // Cleared before unregistering, so no cancel can be sent once the view is gone.
        // getLynxService needs an attached MainActivity here.
        isRegistered = false;
        if (!isUpload) {
            getLynxService().unregisterConnectivityChangeListenerDownload(this);
        }
        else {
            getLynxService().unregisterConnectivityChangeListenerUpload(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back only by restoreInstanceState, which uses assetId and assetName
        // just for downloads.
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_IS_UPLOAD, isUpload);
        outState.putString(BUNDLE_ASSET_ID, assetId);
        outState.putString(BUNDLE_ASSET_NAME, assetName);
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on recreation; the restore is handed to runAfterService rather than done here.
        if (savedInstanceState != null) {
            LLog.d("UI", "%s: progress dialog onActivityCreated", DIALOG_ID);            
            runAfterService(new Runnable() {

                @Override
                public void run() {
                    ProgressDialogFragment.this.restoreInstanceState(savedInstanceState);
                }
            });
        }
    }

    /**
     * Removes the recreated dialog immediately. For a download, it looks for the latest in-sync
     * revision, then a locally modified one; with neither, an error dialog with the saved asset
     * name is shown. Uploads get removal only.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        LynxService service = getLynxService();
        removeDialog();
        
        // Read from the bundle into locals, because the fields themselves are not restored on
        // recreation.
        boolean isUpload = savedInstanceState.getBoolean(BUNDLE_IS_UPLOAD);
        if (!isUpload) {
            String assetId = savedInstanceState.getString(BUNDLE_ASSET_ID);
            Asset asset = service.getAssetManager().getLatestRevisionWithStatus(assetId, AssetManager.REVISION_CONTENT_INSYNC);
            asset = asset != null ? asset : service.getAssetManager().getLatestRevisionWithStatus(assetId, AssetManager.REVISION_MODIFIED_LOCALY);
            if (asset == null) {
                String assetName = savedInstanceState.getString(BUNDLE_ASSET_NAME);
                String message = getMainActivity().getResources()
                    .getString(R.string._download_failed_general_retry, assetName);
                getMainActivity().launchErrorMessageDialog(message);
            }
        }
    }

}
