/*
 * Collects a folder name and sends a CREATE_FOLDER_ASSET message to the bound service's handler;
 * Create is enabled only for a non-empty trimmed name with no character matched by the
 * illegal-name pattern. The parent id and permanent flag are read from the fragment arguments when
 * Create is clicked. A permanent request keeps the dialog open with Create disabled until
 * displayError re-enables it, while any other request dismisses the dialog at once.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;

/**
 * Asks for a folder name and has the service create the folder. A permanent folder is created on the server
 * right away and the dialog waits for the result; a folder made in the upload picker is created locally.
 */
public class NewFolderDialog extends LynxDialog {

    public static final String DIALOG_TAG = "new_folder_dialog";
    private static final String BUNDLE_PARENT_ID = "parentId";
    private static final String BUNDLE_PERMANENT = "isPermanentChange";

    private EditText etName;
    private Button btnCreate;

    /**
     * createFolder reads both values back from these arguments, so a dialog built without
     * newInstance has nothing to read there.
     */
    public static NewFolderDialog newInstance(String parentAssetId, boolean isPermanentChange) {
        NewFolderDialog dialog = new NewFolderDialog();
        Bundle args = new Bundle();
        args.putString(BUNDLE_PARENT_ID, parentAssetId);
        args.putBoolean(BUNDLE_PERMANENT, isPermanentChange);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the dialog is embedded in the details pane there is no dialog window, so only the
        // shown-as-dialog case gets a title.
        if (getDialog() != null) {
            getDialog().setTitle(R.string._create_new_folder);
        }
        View view = inflater.inflate(R.layout.dialog_new_folder, container, false);
        etName = (EditText) view.findViewById(R.id.newFolderEditText);
        btnCreate = (Button) view.findViewById(R.id.newFolderCreate);
        // Starts disabled because the field is empty and no text change has run validateName yet.
        btnCreate.setEnabled(false);
        etName.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                validateName();
            }
        });
        // runAfterService drops the click if the activity is gone; otherwise it retries every 100
        // ms until the service is bound.
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the service may still be binding, e.g. just after the activity was re-created
                runAfterService(new Runnable() {
                    @Override
                    public void run() {
                        createFolder();
                    }
                });
            }
        });
        view.findViewById(R.id.newFolderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void validateName() {
        // createFolder trims the same way, so the name checked is the name sent: "  Plans "
        // becomes "Plans", and blank input becomes empty and disables Create without showing an
        // error.
        String name = etName.getText().toString().trim();
        // find() matches anywhere in the name, so a single illegal character rejects it.
        boolean illegal = Constants.ILLEGAl_FILE_FOLDER_NAME_PATTERN.matcher(name).find();
        btnCreate.setEnabled(!name.isEmpty() && !illegal);
        // Passing null also clears an error left by displayError once the text is legal again.
        etName.setError(illegal ? getString(R.string._error_illegal_file_folder_name_character) : null);
    }

    private void createFolder() {
        String name = etName.getText().toString().trim();
        boolean permanent = getArguments().getBoolean(BUNDLE_PERMANENT);
        LLog.i("UI", "%s: create folder %s permanent=%s", DIALOG_TAG, name, permanent);

        Bundle data = new Bundle();
        // the service reads the new folder's name under "assetId"
        data.putString("assetId", name);
        data.putString("parentId", getArguments().getString(BUNDLE_PARENT_ID));
        data.putBoolean("isPermanentChange", permanent);
        Message msg = Message.obtain(null, Constants.CREATE_FOLDER_ASSET, new UploadEntity(name, "FOLDER"));
        msg.setData(data);
        ((MainActivity) getActivity()).getService().getServiceHandler().sendMessage(msg);

        // Disabling Create while the server works stops a second request for the same name.
        if (permanent) {
            btnCreate.setEnabled(false);
        } else {
            dismiss();
        }
    }

    /**
     * Shows why the folder could not be created and lets the user try again.
     */
    public void displayError(String message, int stringRes) {
        etName.setError(message);
        btnCreate.setEnabled(true);
    }
}
