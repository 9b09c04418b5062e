/*
 * Confirms deletion of selected files and folders, each held in a map keyed by asset id. The view
 * picks a warning text from the two map sizes. Confirming checks the network, shows a loading
 * state, disables both buttons, hands the maps to the hosting MainActivity for deletion on the
 * server, and finishes the action mode given to newInstance. The host then calls isLoading or
 * displayError; displayError turns the confirm button into a close button. Across recreation only
 * the ids are saved, and they are rebuilt as bare Asset objects.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class AssetsDeleteDialog extends LynxDialog {
	public static final String DIALOG_TAG = "AssetsDeleteDialog";
	private static final String BUNDLE_FOLDERS = "folders";
	private static final String BUNDLE_FILES = "files";
	private HashMap<String, Asset> folders;
	private HashMap<String, Asset> files;
	private ProgressBar progressBar;
	private TextView textView;
	private Button btnYes, btnCancel;
	/**
	 * Set by displayError; once it is true, the confirm button only dismisses.
	 */
	private boolean errorMode = false;
	private ActionMode mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCancelable(false);
		// Rebuilds each map from its saved id list only when newInstance did not already supply
		// it; restored assets carry nothing but their id.
		if (savedInstanceState != null) {
			ArrayList<String> savedFiles = savedInstanceState
					.getStringArrayList(BUNDLE_FILES);
			ArrayList<String> savedFolders = savedInstanceState
					.getStringArrayList(BUNDLE_FOLDERS);

			if (files == null) {
				files = new HashMap<String, Asset>();
				for (String id : savedFiles) {
					Asset a = new Asset();
					a.setAssetId(id);
					files.put(id, a);
				}
			}

			if (folders == null) {
				folders = new HashMap<String, Asset>();
				for (String id : savedFolders) {
					Asset a = new Asset();
					a.setAssetId(id);
					folders.put(id, a);
				}
			}
		}
	}

	/**
	 * Requires onCreateView to have run, since it uses the progress bar and text view fields.
	 */
	public void isLoading(boolean isLoading) {
		if (isLoading) {
			progressBar.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the error in place of the prompt, relabels the confirm button as close, hides cancel
	 * while keeping its space, and switches the title.
	 */
	public void displayError(String error) {
		progressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(error);
		btnYes.setText(R.string._close);
		btnCancel.setVisibility(View.INVISIBLE);
		btnYes.setEnabled(true);
		errorMode = true;
		getDialog().setTitle(R.string._error);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_assets_delete, container,
				false);

		btnCancel = (Button) root.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnYes = (Button) root.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check comes first, so even in error mode a lost connection dismisses
				// the dialog and opens the no-connection dialog.
				if (!Utility.isNetworkAvailable(AssetsDeleteDialog.this
						.getActivity())) {
					dismiss();
					((MainActivity) getActivity()).launchErrorMessageDialog(
							R.string._no_internet_connection, 0);
				} else if (errorMode) {
					dismiss();
				} else {
					isLoading(true);
					getDialog().setTitle(R.string._deleting);

					// Disabling both buttons keeps a second request from being sent; only
					// displayError re-enables the confirm button.
					btnCancel.setEnabled(false);
					btnYes.setEnabled(false);

					((MainActivity) getActivity()).deleteAssetsFromServer(
							folders, files);

					if (mode != null)
						mode.finish();

				}
			}
		});

		getDialog().setTitle(R.string._warning);

		progressBar = (ProgressBar) root.findViewById(R.id.progressBar1);
		textView = (TextView) root.findViewById(R.id.textView1);

		// Mixed selections take priority: 1 file and 2 folders give the multiple-assets text, 0
		// files and 1 folder the single-folder text, 3 files and 0 folders the multiple-files
		// text; with both maps empty the inflated text is kept.
		if (files.size() >= 1 && folders.size() >= 1) {
			textView.setText(R.string.confirm_delete_multiple_assets);
		} else if (files.size() == 1) {
			textView.setText(R.string.confirm_delete_single_file);
		} else if (folders.size() == 1) {
			textView.setText(R.string.confirm_delete_single_folder);
		} else if (files.size() > 1) {
			textView.setText(R.string.confirm_delete_multiple_files);
		} else if (folders.size() > 1) {
			textView.setText(R.string.confirm_delete_multiple_folders);
		}

		return root;
	}

	public static AssetsDeleteDialog newInstance(final ActionMode mode,
			HashMap<String, Asset> folders, HashMap<String, Asset> files) {
		AssetsDeleteDialog f = new AssetsDeleteDialog();
		f.files = files;
		f.folders = folders;
		f.mode = mode;
		return f;
	}

	/**
	 * Only the map keys are saved, as string lists under the files and folders keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ArrayList<String> savedFiles = new ArrayList<String>(files.keySet());
		ArrayList<String> savedFolders = new ArrayList<String>(
				folders.keySet());
		outState.putStringArrayList(BUNDLE_FOLDERS, savedFolders);
		outState.putStringArrayList(BUNDLE_FILES, savedFiles);
	}
}
