/*
 * A dialog that shows one error, either as literal text or as a string resource id, and cannot be
 * dismissed by back-press or an outside touch. The two factory methods store their inputs straight
 * in fields rather than in the arguments bundle. onSaveInstanceState and onCreate carry those
 * fields across recreation. onCreateView inflates the layout, fills the message and wires a close
 * button, which it hides for some request/error combinations.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.utility.Constants;

/**
 * A message dialog showing an error text or an error string resource.
 */
public class ErrorMessageDialog extends LynxDialog{
    /**
     * Fragment tag for this dialog.
     */
    public static final String DIALOG_TAG = "ErrorMessageDialog";
    // ---------------------
    // Dialog strings
    // -----------------------
    public static final String DIALOG_TAG_DEVICE_CONFIG_FAILED = "ErrorMessageDeviceConfigFailed";
    private static final String BUNDLE_ERROR_TEXT = "errorText";
    private static final String BUNDLE_ERROR_CODE = "mErrorCode";
    private static final String BUNDLE_REQUEST_TYPE = "mRequestType";
    View mainv;
    private String errorText;
    /**
     * -1 means no resource id was given; updateTextView then leaves the message view unchanged.
     */
    private int mErrorCode = -1;
    private int mRequestType;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // The same keys are always written in onSaveInstanceState, so on recreation these reads
        // recover the values the factory set.
        if (savedInstanceState != null) {
            errorText = savedInstanceState.getString(BUNDLE_ERROR_TEXT);
            mErrorCode = savedInstanceState.getInt(BUNDLE_ERROR_CODE);
            mRequestType = savedInstanceState.getInt(BUNDLE_REQUEST_TYPE);
        }
    }

    public static ErrorMessageDialog newInstance(int errorCode, int requestType)
    {
        LLog.t("UI", "ErrorMessageDialog.newInstance() errorCode=%d, requestType=%d", errorCode, requestType);
        ErrorMessageDialog fragment = new ErrorMessageDialog();
        fragment.mErrorCode = errorCode;
        fragment.mRequestType = requestType;
        // The arguments bundle stays empty; errorCode and requestType reach a recreated dialog
        // only through the saved instance state.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public static ErrorMessageDialog newInstance(String errorText)
    {
        LLog.t("UI", "ErrorMessageDialog.newInstance() errorText=%s", errorText);
        ErrorMessageDialog fragment = new ErrorMessageDialog();
        fragment.errorText = errorText;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // mainv must be assigned before updateTextView runs, because that method looks up the
        // message view inside it.
        getDialog().setTitle(R.string._error);
        mainv = inflater.inflate(R.layout.dialog_message, container, false);
        updateTextView();

        // Handler for the close button
        Button button = (Button) mainv.findViewById(R.id.close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (getDialog() != null){
                    getDialog().dismiss();
                }
            }
        });

        // For these requests the close button is hidden so the dialog stays open
        if (13 == mRequestType || ((Constants.SEND_GET_DEVICE_CONFIG_FAILED == mRequestType) && (R.string._unknown_certificate == mErrorCode))){
            button.setVisibility(View.INVISIBLE);
        }

        return mainv;
    }

    private void updateTextView()
    {
        TextView textview = (TextView) mainv.findViewById(R.id.textViewMessage);
        // Literal text wins over the resource id; for example, newInstance("x") shows "x" even
        // when mErrorCode is set.
        if (errorText != null) {
            textview.setText(errorText);
        } else {
            if (mErrorCode != -1){
                textview.setText(mErrorCode);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_ERROR_TEXT, errorText);
        outState.putInt(BUNDLE_ERROR_CODE, mErrorCode);
        outState.putInt(BUNDLE_REQUEST_TYPE, mRequestType);
    }
}
