/*
 * Asks for a new name in a text field prefilled with the current title, then passes the old and
 * new names to a listener. The Rename button is enabled only when the text is non-empty and
 * contains no match of the illegal-name pattern, and every edit re-checks this. The title comes
 * from a string or a resource id, depending on which factory built the dialog. On save, the text
 * and both titles are stored; on recreation they are reapplied and then the dialog is dismissed.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.utility.Constants;

public class RenameDialog extends LynxDialog {

    public static final String DIALOG_ID = "RenameDialog";
    private static final String BUNDLE_EDIT_TEXT = "editText1";
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_TITLE_STR = "strTitle";

    /**
     * oldTitle is strTitle, which is null when the dialog was built from a resource id.
     */
    public interface OnRenameListener {
        void onRename(String oldTitle, String newTitle);
    }

    private OnRenameListener listener;
    /**
     * -1 means no resource title was given.
     */
    private int title = -1;
    private String strTitle = null;
    private String renameBtnText = null;
    private EditText editText1;
    private Button btnRename;
    /**
     * False unless set by the three-argument factory, so the other factories start with Rename
     * disabled until the first edit.
     */
    private boolean enableRenameButton;

    public static RenameDialog newInstance(int title) {
        RenameDialog f = new RenameDialog();
        f.title = title;
        return f;
    }

    public static RenameDialog newInstance(String strTitle) {
        RenameDialog f = new RenameDialog();
        f.strTitle = strTitle;
        return f;
    }

    public static RenameDialog newInstance(String strTitle, String renameBtnTxt, boolean enableRenameButton) {
        RenameDialog f = new RenameDialog();
        f.strTitle = strTitle;
        f.renameBtnText = renameBtnTxt;
        f.enableRenameButton = enableRenameButton;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_rename, container, false);

        updateDialogTitle();
        editText1 = (EditText) dialogView.findViewById(R.id.editText1);
        // With a null strTitle the field starts empty.
        editText1.setText(strTitle);
        editText1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so typing can enable Rename even when it started
                // disabled.
                validateBtnOk();
            }
        });

        btnRename = (Button) dialogView.findViewById(R.id.btnRename);
        btnRename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The dialog is dismissed before the listener runs; with no listener, Rename only
                // closes the dialog.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                if (listener != null) {
                    listener.onRename(strTitle, editText1.getText().toString());
                }
            }
        });
        if (enableRenameButton) {
            validateBtnOk();
        }
        else {
            btnRename.setEnabled(false);
        }

        if (renameBtnText != null) {
            btnRename.setText(renameBtnText);
        }

        Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        return dialogView;
    }

    /**
     * A string title wins over a resource id; with neither, the dialog keeps its default title.
     */
    private void updateDialogTitle() {
        if (strTitle != null) {
            getDialog().setTitle(strTitle);
        }
        else if (title != -1) {
            getDialog().setTitle(title);
        }
    }

    /**
     * Example: "" disables Rename without an error; text matching the illegal pattern disables it
     * and shows the error; any other text enables it and clears the error.
     */
    private void validateBtnOk() {
        if (TextUtils.isEmpty(editText1.getText().toString())) {
            btnRename.setEnabled(false);
        }
        else {
            if (Constants.ILLEGAl_FILE_FOLDER_NAME_PATTERN.matcher(editText1.getText().toString()).find()) {
                btnRename.setEnabled(false);
                editText1.setError(getResources().getString(R.string._error_illegal_file_folder_name_character));
            }
            else {
                btnRename.setEnabled(true);
                editText1.setError(null);
            }
        }
    }

    public void setOnRenameListener(OnRenameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Assumes onCreateView already ran, since editText1 is dereferenced.
        outState.putString(BUNDLE_EDIT_TEXT, editText1.getText().toString());
        outState.putInt(BUNDLE_TITLE, title);
        outState.putString(BUNDLE_TITLE_STR, strTitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            String editText = savedInstanceState.getString(BUNDLE_EDIT_TEXT);
            if (editText != null) {
                editText1.setText(editText);
            }
            // getInt returns 0 when the key is absent, which would not match the -1 sentinel.
            title = savedInstanceState.getInt(BUNDLE_TITLE);
            strTitle = savedInstanceState.getString(BUNDLE_TITLE_STR);
            updateDialogTitle();
            // Dismissed right after restoring, so a recreated rename dialog closes instead of
            // staying open.
            dismiss();
        }
    }
}
