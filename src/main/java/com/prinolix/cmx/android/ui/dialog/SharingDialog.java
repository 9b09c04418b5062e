package com.prinolix.cmx.android.ui.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.adapter.EmailAutoCompleteAdapter;
import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.network.models.SearchUsersResponse;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.sharing.ShareManager;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.DateUtility;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

public class SharingDialog extends LynxDialog implements ShareManager.ShareAPIResponseListener {
    public static final String DIALOG_TAG = "SharingDialog";

    /* Constant values declared to store data in bundle */
    private static final String BUNDLE_SHARE_NAME = "txtShareName";
    private static final String BUNDLE_SHARE_MESSAGE = "txtShareMessage";
    private static final String BUNDLE_SHARE_EXPIRY = "barShareExpiry";
    private static final String BUNDLE_SHARE_EMAILS = "shareWithList";
    private static final String BUNDLE_SHARE_ASSETS_IDS = "filesAssetIds";
    private static final String BUNDLE_SHARE_ASSETS_REVISIONS = "filesRevisions";
    private static final String BUNDLE_SHARE_ASSETS_NAMES = "filesAssetNames";
    private static final String BUNDLE_SHARE_RESULT_BANNER_TEXT = "txtShareResultBannerText";

    /**
     * Status used when sharing failed because of a bad request
     */
    private static final String STATUS_SHARE_FAILED_BAD_REQUEST = "FAILED_SHARE_BAD_REQUEST";

    /**
     * Delay before the REST query to search email addresses is invoked.
     */
    private static final long SEARCH_TRIGGER_DELAY_IN_MS = 600;

    /**
     * No. of character after which search will get triggered on user Email Address text field
     */
    private static final int MIN_CHAR_COUNT_FOR_SEARCH = 3;

    /**
     * MAX_SHARE_MSG_LENGTH = Share message maximum length cannot be greater than 255
     */
    private static final int MAX_SHARE_MSG_LEN = 255;

    /**
     * Minimum share expiration duration we can select is 1 day
     */
    private static final int MIN_SHARE_DURATION = 1;

    /**
     * search request parameters
     */
    private static final int SEARCH_LIMIT = 10;
    private static final int SEARCH_SKIP = 0;

    /**
     * Text fields alpha values
     */
    private static final float ITEM_ALPHA_ENABLED = 1;
    private static final float ITEM_ALPHA_DISABLED = 0.3f;

    /**
     * This String will hold current searched text to restrict fresh search request.
     */
    private static String searchText = "";

    /**
     * The component's view.
     */
    private View dialogView;

    /**
     * Handling user share details
     */
    private AutoCompleteTextView txtShareWith;
    private EditText txtShareName;
    private EditText txtShareMessage;
    private SeekBar barShareExpiry;
    private ImageView btnAddUsers;
    private TextView tvShareExpiry;
    private TextView tvShareMsgValidation;
    private TextView tvShareNameValidation;
    private RelativeLayout layoutShareDetails;
    private EmailAutoCompleteAdapter adapter;
    /**
     * Dialog generic button : Cancel - Create Share
     */
    private Button btnCancel;
    private Button btnShare;

    /**
     * Matches any text, empty included, that contains no '<' or '>'.
     */
    private static final Pattern MESSAGE_PATTERN = Pattern
            .compile("[^<>]*");
    /**
     * List of email address to share selected files
     */
    private List<String> shareWithList = new ArrayList<String>();
    /**
     * Add assets to be shared
     */
    private ArrayList<Asset> files;
    /**
     * contain search user call back obj
     */
    private SearchUsersListener searchUsersListener;
    /**
     * Contains refer to contextual action bar
     */
    private ActionMode mode;

    /**
     * isSharingAllowed - hold information weather admin is allowed Tenant to Sharing
     * defaultSharingDuration hold sharing duration configured by admin on the system
     */
    private boolean isSharingAllowed = false;

    /**
     * Default Sharing Duration, set later from the policy
     */
    private int defaultSharingDuration = 0;

    /**
     * TextView used to show message if Sharing is disable or some connectivity issues arise
     */
    private TextView tvShareNotAllowedBanner;

    /**
     * Handler that runs the delayed user search.
     */
    private final Handler handler = new Handler() {

        // Created with no looper argument, so messages run on the thread that built the dialog,
        // where touching the views is allowed.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRIGGER_SEARCH:
                    // Connectivity is checked when the delayed search fires, not on each
                    // keystroke.
                    if (Utility.isNetworkAvailable(getActivity())) {
                        triggerSearch();
                    } else {
                        tvShareNotAllowedBanner.setVisibility(View.VISIBLE);
                        tvShareNotAllowedBanner.setText(R.string._server_not_reachable);
                    }
                    break;
            }
        }
    };
    /**
     * A compile-time constant, so the switch in the handler above can use it even though it is
     * declared later.
     */
    private static final int TRIGGER_SEARCH = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches do not close the dialog; only the Cancel button dismisses it.
        this.setCancelable(false);
    }

    @Override
    public void onDestroyView() {
        // Drop any pending delayed search so the handler cannot run triggerSearch against views
        // that are being torn down.
        handler.removeMessages(TRIGGER_SEARCH);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.dialog_create_share, container, false);

        // TextView to show Banner if sharing is disabled or some connectivity/server issue
        tvShareNotAllowedBanner = (TextView) dialogView.findViewById(R.id.tv_banner_share_disabled);
        // Set movement method to support clicking any url in the banner
        tvShareNotAllowedBanner.setMovementMethod(LinkMovementMethod.getInstance());

        layoutShareDetails = (RelativeLayout) dialogView.findViewById(R.id.layout_share_details);

        btnCancel = (Button) dialogView.findViewById(R.id.cancelShare);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnShare = (Button) dialogView.findViewById(R.id.creatShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareButtonClick();
            }
        });
        // Stays off until checkEnableShare finds policy approval, a non-empty name, at least one
        // recipient and an expiry above 0.
        btnShare.setEnabled(false);

        btnAddUsers = (ImageView) dialogView.findViewById(R.id.btn_add_users);
        btnAddUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddUsers(txtShareWith.getText().toString(), dialogView);
            }
        });

        // The name field must come first. Its default text fires the watcher, and checkEnableShare
        // then stops at isSharingAllowed, which is still false, so the expiry bar, not yet
        // assigned, is never read.
        setPropertiesToShareNameEditText();
        setPropertiesToShareWithEditText();
        setPropertiesToShareMessageEditText();
        setPropertiesToShareExpiryProgressBar();

        tvShareExpiry = (TextView) dialogView.findViewById(R.id.tv_share_expiry);
        // defaultSharingDuration is still 0 here. The label is corrected by onProgressChange once
        // the policy sets the bar.
        tvShareExpiry.setText(getString(R.string._share_expiry_day, defaultSharingDuration));
        return dialogView;
    }

    /**
     * Set Properties to Edit Text follows share Name text fields
     */
    private void setPropertiesToShareNameEditText() {
        // Used to handle Logic on share Name Field;
        txtShareName = (EditText) dialogView.findViewById(R.id.txt_share_name);

        // Notifies the listener methods that the text within specified range has been replaced by
        // new text
        txtShareName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateShareName();
                checkEnableShare();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Must be assigned before the setText below, because that call runs validateShareName
        // through the watcher.
        tvShareNameValidation = (TextView) dialogView.findViewById(R.id.tv_share_name_validation);
        // Setting the default name fires the watcher, so the length counter and the button state
        // reflect it at once.
        txtShareName.setText(getString(R.string._default_share_name, DateUtility.getCurrentDateInUserReadableFormat()));
    }

    /**
     * Set Properties to Edit Text follows share with text fields
     */
    private void setPropertiesToShareWithEditText() {
        // The view that showed the auto-complete text was clicked. Handle the
        // selection.
        txtShareWith = (AutoCompleteTextView) dialogView.findViewById(R.id.txt_share_with);
        // The same minimum of 3 characters gates the drop-down and the search request in
        // triggerSearch.
        txtShareWith.setThreshold(MIN_CHAR_COUNT_FOR_SEARCH); // triggering search logic

        // Notifies the listener methods that the text within specified range has been replaced with
        // new text
        txtShareWith.addTextChangedListener(new TextWatcher() {
            // here invoke search
            public void afterTextChanged(Editable s) {
                // handler will invoke search method after 600ms, if any more string has been
                // changed in text field within 600ms then remove all new event from
                // handler and re queue event again, by this way server will not get bombarded with
                // request
                handler.removeMessages(TRIGGER_SEARCH);
                // Each edit cancels the pending search and restarts the 600 ms wait, so only a
                // pause in typing sends a request.
                handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // set adapter to put data into textview
        txtShareWith.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
                onAddUsers((String) av.getItemAtPosition(index), dialogView);
            }
        });
        adapter = new EmailAutoCompleteAdapter(getActivity());
        txtShareWith.setAdapter(adapter);
    }

    /**
     * Set Properties to Edit Text follows share Massage text fields
     */
    private void setPropertiesToShareMessageEditText() {
        // Returning "" rejects the whole inserted chunk if it contains '<' or '>'. Returning null
        // keeps the input as typed.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                for (int i = start; i < end; i++) {
                    if (!MESSAGE_PATTERN.matcher(source).matches()) {
                        tvShareMsgValidation.setText(R.string._share_invalid_message_pattern);
                        return "";
                    }
                }
                return null;
            }
        };

        // Used to handle Logic on share Massage Field;
        txtShareMessage = (EditText) dialogView.findViewById(R.id.txt_share_message);
        // here attach filter & set maximum length to be enter in text field
        txtShareMessage.setFilters(new InputFilter[] { filter,
                new InputFilter.LengthFilter(MAX_SHARE_MSG_LEN) });

        txtShareMessage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateShareMessage();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // The filter above reads this view, but filters run only on input, which comes after this
        // assignment.
        tvShareMsgValidation = (TextView) dialogView.findViewById(R.id.tv_share_message_validation);
    }

    /**
     * Set Properties to Share expiry bar
     */
    private void setPropertiesToShareExpiryProgressBar() {
        barShareExpiry = (SeekBar) dialogView.findViewById(R.id.seekbar_share_expiry);

        barShareExpiry.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onProgressChange(progress);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Event Occur when share expiry seek bar progress changes
     * @param progress is integer value indicates current expiration duration 
     */
    private void onProgressChange(int progress) {
        // here checking weather admin has allowed tenant to do sharing or not
        if (isSharingAllowed && progress < MIN_SHARE_DURATION) {
            // setting progress to 1 cause min value is 1 day
            progress = MIN_SHARE_DURATION;
            barShareExpiry.setProgress(progress);
        }
        // Only exactly 1 uses the singular string; 0 and every value above 1 use the plural one.
        if (progress == MIN_SHARE_DURATION) {
            tvShareExpiry.setText(getString(R.string._share_expiry_day, progress));
        } else {
            tvShareExpiry.setText(getString(R.string._share_expiry_days, progress));
        }
        checkEnableShare();
    }

    /**
     * Perform user rest call to server. trigger search is responsible for searching user emailAddresses based
     * on user requirements and offer them to Auto suggest
     */
    private void triggerSearch() {
        searchText = txtShareWith.getText().toString();
        // Below 3 characters no request is sent and the current suggestions stay. searchText is
        // still updated.
        if (searchText.length() >= MIN_CHAR_COUNT_FOR_SEARCH) {
            // communicate back to activity and invoke search Request
            getMainActivity().getService().searchUsers(searchText, SEARCH_LIMIT, SEARCH_SKIP, getSearchUsersListener());
        }
    }

    /**
     * Called when the user clicks the Share button
     */
    private void onShareButtonClick() {

        // check weather device is online or offline, its more critical to check device
        // network connectivity while firing user interactive call more over right before
        // doing REST call its mendatory to check device is online or offline.
        // In case device is offline user should get proper message and friendly dialog
        // on UI.
        if (!Utility.isNetworkAvailable(getActivity())) {
            ((MainActivity) getActivity()).launchErrorMessageDialog(R.string._no_internet_connection, 0);
            return;
        }

        // hide result banner
        if (tvShareNotAllowedBanner.getVisibility() == View.VISIBLE) {
            tvShareNotAllowedBanner.setVisibility(View.GONE);
        }

        // The expiry is sent as the bar's current value in days. The result comes back through
        // onShareAPIResponse, since this dialog is the listener.
        getMainActivity().getService().shareAssets(
          txtShareName.getText().toString(),
          barShareExpiry.getProgress(),
          txtShareMessage.getText().toString(),
          files,
          shareWithList,
          this);

        // disable layout, result banner is still visible
        layoutShareDetails.setAlpha(ITEM_ALPHA_DISABLED);
        btnShare.setEnabled(false);

        // Destroying contual action bar
        if (mode != null) {
            // mode is null after the dialog is recreated, because newInstance alone sets it.
            mode.finish();
        }
    }

    /**
     * Invoke on Adding new Users
     * @param email the email address of the user to add.
     * @param diaLogView a reference to the View for this dialog instance.
     */
    private void onAddUsers(String email, View diaLogView) {
        // check weather string is a valid email address
        if (isEmailAddressValid(email)) {
            email = email.trim();
            // First off, we need to clear the test. We don't want the user to play around too much
            txtShareWith.setText("");
            // checking weather user already type same email address
            if (shareWithList.contains(email)) {
                return;
            }
            // everything is fine - proceed
            shareWithList.add(email.trim());
            addUserEmail(email, diaLogView);
            checkEnableShare();
        } else {
            ((MainActivity) getActivity()).launchErrorMessageDialog(R.string._share_invalid_email_address, 0);
        }
    }
    private void addUserEmail(String email, View diaLogView) {
        final TableLayout tableLayout = (TableLayout) diaLogView.findViewById(R.id.tableLayoutEmailAddresses);
        RelativeLayout  rl = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.table_row_sharing_email, null);
        ImageView btnDeleteUsers = (ImageView) rl.findViewById(R.id.btn_delete_users);
        btnDeleteUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tableLayout.removeView((View) v.getParent());
                shareWithList.remove(((TextView) ((View) v.getParent()).findViewById(
                  R.id.tv_email_address)).getText());
                checkEnableShare();
            }
        });
        ((TextView) rl.findViewById(R.id.tv_email_address)).setText(email);
        // Rows are appended, so the table shows recipients in the order they were added.
        tableLayout.addView(rl, new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Creates a new dialog for sharing the given files.
     */
    public static SharingDialog newInstance(ActionMode mode,
                                            ArrayList<Asset> files) {
        // files and mode are held in fields, not in arguments, so they do not survive recreation.
        // onSaveInstanceState therefore writes the assets out itself.
        SharingDialog frag = new SharingDialog();
        frag.files = files;
        frag.mode = mode;
        return frag;
    }

    /**
     * checking weather string which should be a valid email address
     * @param emailAddress String argument string representing the email address to be validated.
     * @return true if the email is valid, otherwise returns false.
     */
    private boolean isEmailAddressValid(String emailAddress) {
        return Constants.EMAIL_PATTERN.matcher(emailAddress.trim()).matches();
    }

    /**
     * Restrict user validation for share message
     */
    private void validateShareMessage() {
        String shareMessage = txtShareMessage.getText().toString();
        tvShareMsgValidation.setText(
          getString(R.string._share_message_maxlength, shareMessage.length()));
    }

    /**
     * Restrict user validation for share Name
     */
    private void validateShareName() {
        String shareName = txtShareName.getText().toString();
        tvShareNameValidation.setText(
          getString(R.string._share_name_maxlength, shareName.length()));
    }

    /**
     * Returns the host activity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Returns the Lynx service of the host activity.
     */
    private LynxService getLynxService() {
        return getMainActivity().getService();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // here store back up data for counter values in bundle to retain them on rotation changes
        outState.putString(BUNDLE_SHARE_NAME, txtShareName.getText().toString());
        outState.putString(BUNDLE_SHARE_MESSAGE, txtShareMessage.getText().toString());
        outState.putInt(BUNDLE_SHARE_EXPIRY, barShareExpiry.getProgress());
        // putStringArrayList needs an ArrayList, so the list is copied into one.
        outState.putStringArrayList(BUNDLE_SHARE_EMAILS, new ArrayList<String>(shareWithList));
        // store banner text if visible
        if (tvShareNotAllowedBanner.getVisibility() == View.VISIBLE) {
            outState.putString(BUNDLE_SHARE_RESULT_BANNER_TEXT,
              tvShareNotAllowedBanner.getText().toString());
        } else {
            // An empty string is always written, so the restore code can call isEmpty on the value
            // without a null check.
            outState.putString(BUNDLE_SHARE_RESULT_BANNER_TEXT, "");
        }

        // Three parallel lists, where the same index means the same asset. Only the id, revision
        // and name are kept.
        ArrayList<String> assetsIds = new ArrayList<String>();
        ArrayList<String> assetRevisions = new ArrayList<String>();
        ArrayList<String> assetNames = new ArrayList<String>();
        for (Asset a: files) {
            assetsIds.add(a.getAssetId());
            assetRevisions.add(a.getRevId());
            assetNames.add(a.getName());
        }

        outState.putStringArrayList(BUNDLE_SHARE_ASSETS_IDS, assetsIds);
        outState.putStringArrayList(BUNDLE_SHARE_ASSETS_REVISIONS, assetRevisions);
        outState.putStringArrayList(BUNDLE_SHARE_ASSETS_NAMES, assetNames);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // here set data from bundle to text fields
        if (savedInstanceState != null) {

            // After recreation files is null, because newInstance was not involved.
            if (files == null) {
                files = new ArrayList<Asset>();
            }

            ArrayList<String> assetIds = savedInstanceState.getStringArrayList(BUNDLE_SHARE_ASSETS_IDS);
            ArrayList<String> assetRevisions = savedInstanceState.getStringArrayList(BUNDLE_SHARE_ASSETS_REVISIONS);
            ArrayList<String> assetNames = savedInstanceState.getStringArrayList(BUNDLE_SHARE_ASSETS_NAMES);
            Asset asset;
            // The three lists are read by the same index, so they must have equal sizes.
            for (int i = 0; i < assetIds.size(); i++) {
                asset = new Asset();
                asset.setAssetId(assetIds.get(i));
                asset.setRevId(assetRevisions.get(i));
                asset.setName(assetNames.get(i));
                files.add(asset);
            }

            txtShareName.setText(savedInstanceState.getString(BUNDLE_SHARE_NAME));
            txtShareMessage.setText(savedInstanceState.getString(BUNDLE_SHARE_MESSAGE));
            barShareExpiry.setProgress(savedInstanceState.getInt(BUNDLE_SHARE_EXPIRY));
            // The restored list replaces the field, and the table rows are rebuilt from it below.
            shareWithList = savedInstanceState.getStringArrayList(BUNDLE_SHARE_EMAILS);

            // show banner back if it was visible and data has been saved
            if (!savedInstanceState.getString(BUNDLE_SHARE_RESULT_BANNER_TEXT).isEmpty()) {
                tvShareNotAllowedBanner.setVisibility(View.VISIBLE);
                tvShareNotAllowedBanner.setText(savedInstanceState.getString(BUNDLE_SHARE_RESULT_BANNER_TEXT));
            }

            for (String email: shareWithList) {
                addUserEmail(email, getView());
            }
        }

        // Only exactly one file gets the singular title.
        if (files.size() == 1) {
            // Singular Share Dialog title
            getDialog().setTitle(getString(R.string._share_dialog_title_file, files.size()));
        } else {
            // Plural Share Dialog title
            getDialog().setTitle(getString(R.string._share_dialog_title_files, files.size()));
        }

        // The policy is read once the service is available. Until then isSharingAllowed is false,
        // which keeps Share disabled.
        runAfterService(new Runnable() {
            @Override
            public void run() {
                isSharingAllowed = getLynxService().getPolicyManager().isSharingAllowedByPolicy();
                defaultSharingDuration = getLynxService().getPolicyManager().getDefaultShareDuration();
                updateShareDialog(isSharingAllowed, defaultSharingDuration);
            }
        });
        // Runs before the policy arrives, so at this point it can only turn the button off.
        checkEnableShare();
    }

    /**
     * Enable/Disable SharingDialog Views
     * @param isSharingAllowed a variable to hold information weather admin has allowed tenant to share
     *                         its content.
     * @param defaultSharingDuration is an Integer value it hold the default share expiration
     *                               set by admin.
     */
    private void updateShareDialog(boolean isSharingAllowed, int defaultSharingDuration) {
        // here checking network connectivity, if is it not there then going to disable the share
        // dialog
        if (Utility.isNetworkAvailable(getActivity())) {
            if (!isSharingAllowed) {
                // show the sharing disabled banner
                tvShareNotAllowedBanner.setVisibility(View.VISIBLE);
                // Share details disabled
                layoutShareDetails.setAlpha(ITEM_ALPHA_DISABLED);
                enableDisableLayout(layoutShareDetails, false);
            } else {// sharing is allow by the policy maker
                // checking weather Banner is already set visible or not
                if (tvShareNotAllowedBanner.getVisibility() == View.VISIBLE) {
                    tvShareNotAllowedBanner.setVisibility(View.GONE);
                }
                layoutShareDetails.setAlpha(ITEM_ALPHA_ENABLED);
                enableDisableLayout(layoutShareDetails, true);
                // The policy default is both the maximum and the starting value, so the user can
                // only shorten it. For example, a default of 7 allows 1 to 7 days.
                barShareExpiry.setMax(defaultSharingDuration);
                barShareExpiry.setProgress(defaultSharingDuration);
            }
            btnShare.setEnabled(isSharingAllowed);
        } else { // device network connectivity check fails
            // When offline the fields are disabled without being dimmed, and the Share button
            // keeps its current state.
            enableDisableLayout(layoutShareDetails, false);
            tvShareNotAllowedBanner.setVisibility(View.VISIBLE);
            tvShareNotAllowedBanner.setText(R.string._no_internet_connection);
        }
    }

    /**
     * Performs necessary checks to enable or disable the 'Share' button.
     * The button is enabled only if sharing is allowed, the share name is not empty,
     * at least one email address was added and the share expiry is greater than 0.
     */
    private void checkEnableShare() {
        // Each check runs only while the result is still true; the first failing rule settles it.
        boolean isShareEnabled = isSharingAllowed;
        if (isShareEnabled && txtShareName.getText().length() == 0) isShareEnabled = false;
        if (isShareEnabled && shareWithList.size() == 0) isShareEnabled = false;
        if (isShareEnabled && barShareExpiry.getProgress() == 0) isShareEnabled = false;
        btnShare.setEnabled(isShareEnabled);
    }

    /**
     * Returns a SearchUsersListener
     */
    private synchronized SearchUsersListener getSearchUsersListener() {
        if (searchUsersListener == null) {
            searchUsersListener = new SearchUsersListener();
        }
        return searchUsersListener;
    }

    /**
     * A request listener to search for users.
     */
    private class SearchUsersListener implements RequestListener<ObjectPair> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            LLog.d("UI", "%s: SearchUsersRequest - onRequestFailure", spiceException, DIALOG_TAG);
            tvShareNotAllowedBanner.setVisibility(View.VISIBLE);
            tvShareNotAllowedBanner.setText(R.string._search_users_error);
        }

        @Override
        public void onRequestSuccess(ObjectPair response) {
            LLog.d("UI", "%s: SearchUsersRequest - onRequestSuccess", DIALOG_TAG);
            if (tvShareNotAllowedBanner.getVisibility() == View.VISIBLE) {
                tvShareNotAllowedBanner.setVisibility(View.GONE);
            }
            // user searchtext retrived from search user response
            String usertext = (String) response.getObj1();
            // user search response retrived from search user response
            SearchUsersResponse[] responseUsers = (SearchUsersResponse[]) response.getObj2();
            List<String> usersList = new ArrayList<String>();

            for (SearchUsersResponse user : responseUsers) {
                usersList.add(user.getLoginName());
            }
            // sort the resultant
            Collections.sort(usersList);

            // only show results whose search text is still part of the current search text
            if (searchText.contains(usertext)) {
                // Drop a response whose search text is no longer inside the current text. For
                // example, typing "john.d" still shows results for "john", but results for
                // "johnny" are discarded once the field is cut back to "john". The old suggestions
                // are cleared so the list holds only this response.
                adapter.clear();
                ((EmailAutoCompleteAdapter) txtShareWith.getAdapter()).addAll(usersList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callback on ShareAPIResponse
     *
     * @param status provides an indication whether a shareResponse
     *            callback is called for success/failure.
     *            this string parameter lets callback decide weather to proceed for success or refuse
     * @param shareResponse contains the details of server response on sharing request.. shareResponse parameter
     *            contains token link in case Sharing success & tenant can review their share.
     *            If sharing failed shareResponse parameter will contain the error value.
     */
    @Override
    public void onShareAPIResponse(String status, String shareResponse){
        // The response can arrive after the dialog has left its activity. Views are then not
        // touched.
        if (getActivity() == null) {
            return; // the dialog was closed while the request was in flight
        }

        // decide from the share status whether sharing succeeded or failed
        if ("PENDING".equals(status)){
            // The callback may arrive off the main thread, so the UI work is posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The link is HTML-escaped before it goes into the href, so quotes or angle
                    // brackets in it cannot break the anchor.
                    Spanned text = Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(shareResponse) + "\">" + getString(R.string._share_review_link) + "</a> ");
                    showShareResponseOnShareDialog(status, text);
                }
            });
        } else if ("REQUIRES_ACTION".equals(status)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Spanned text = Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(shareResponse) + "\">" + getString(R.string._share_review_link) + "</a> ");
                    showShareResponseOnShareDialog(status, text);
                }
            });
        } else if("ACTIVE".equals(status)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Spanned text = Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(shareResponse) + "\">" + getString(R.string._share_review_link) + "</a> ");
                    showShareResponseOnShareDialog(status, text);
                }
            });
        } else if ("FAILED".equals(status)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Spanned text;
                    // Compared by enum name, that is "BAD_REQUEST". It is mapped to an internal
                    // status, which makes the banner code re-enable the form for another attempt.
                    if (HttpStatus.BAD_REQUEST.name().equals(shareResponse)) {
                        text = Html.fromHtml(getString(R.string._error_unable_to_share_bad_request));
                        showShareResponseOnShareDialog(STATUS_SHARE_FAILED_BAD_REQUEST, text);
                    } else if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(shareResponse)) {
                        ((MainActivity) getActivity()).getService().getDeviceConfigurationChanges();
                    } else {
                        // With one file the message names it; otherwise a generic plural message
                        // is used.
                        if (files.size() == 1) {
                            text = Html.fromHtml(getString(R.string._error_create_share_failed_singular, files.get(0).getName()));
                        } else {
                            text = Html.fromHtml(getString(R.string._error_create_share_failed_plural));
                        }
                        showShareResponseOnShareDialog(status, text);
                    }
                }
            });
        } else if ("SERVER_ERROR".equals(status)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Spanned text = Html.fromHtml(getString(R.string._error_unable_to_share_server_error));
                    showShareResponseOnShareDialog(status, text);
                }
            });
        }
    }

    /**
     * Banner Show prominent and details message depending on sharing response
     */
    private void showShareResponseOnShareDialog(String status, Spanned text) {
        // For a share that is pending or needs action, the banner shows the review link and the
        // form is undimmed. Share stays disabled, so the same share cannot be sent again. ACTIVE
        // goes to the other branch.
        if ("PENDING".equals(status) ||
            "REQUIRES_ACTION".equals(status)) {
            tvShareNotAllowedBanner.setVisibility(View.VISIBLE);
            tvShareNotAllowedBanner.setText(text);
            layoutShareDetails.setAlpha(ITEM_ALPHA_ENABLED);
        } else {
            tvShareNotAllowedBanner.setVisibility(View.VISIBLE);
            // Restores full opacity on the banner itself in case it was dimmed.
            tvShareNotAllowedBanner.setAlpha(ITEM_ALPHA_ENABLED);
            tvShareNotAllowedBanner.setText(text);
            // Only a bad request reopens the form for editing. Every other outcome here is final.
            if (STATUS_SHARE_FAILED_BAD_REQUEST.equals(status)) {
                layoutShareDetails.setAlpha(ITEM_ALPHA_ENABLED);
                enableDisableLayout(layoutShareDetails, true);
                btnShare.setEnabled(true);
            } else {
                enableDisableLayout(layoutShareDetails, false);
                btnShare.setEnabled(false);
                // After a final outcome the only action left is to close, so the cancel button is
                // relabelled.
                btnCancel.setText(R.string._close);
                btnCancel.setAlpha(ITEM_ALPHA_ENABLED);
            }
        }
    }

    /**
     * To turn on/off touch/click on views
     * @param view layout contains views
     * @param enabled for enabling or disabling view touch or click
     */
    private static void enableDisableLayout(ViewGroup view, boolean enabled) {
        // Nested groups are enabled through the recursive call, which reaches this line for each
        // of them. Leaf views are set directly below.
        view.setEnabled(enabled);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            //go recursive to find all deep child views
            if (child instanceof ViewGroup) {
                enableDisableLayout((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }
}
