/*
 * Lets the user pick a destination folder for a pending upload by browsing asset folders, then
 * hands the upload to the activity. A stack of folder steps records the path: opening a folder
 * pushes it, the parent button pops it, and each move goes through reloadDialogData, which
 * restarts a cursor loader whose results fill the list through the adapter. The upload button's
 * state is recomputed from the policy manager, network availability and whether the root is shown,
 * both on navigation and on service connection changes. Uploading and cancelling are reported to
 * the activity's fragment handler as messages. The path, folder id and chosen name survive
 * recreation through the saved state bundle.
 */
package com.prinolix.cmx.android.ui.dialog;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.adapter.AssetsCursorAdapter;
import com.prinolix.cmx.android.adapter.BasicFileViewWrapper;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.db.LynxContentProvider;
import com.prinolix.cmx.android.exception.InvalidFileNameException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.policy.PolicyManagerAction;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.Utility;

import java.util.Locale;
import java.util.Stack;

/**
 * Receives cursor loads for the current folder's children and connection change callbacks from the
 * service; both paths end up updating the list or the upload button.
 */
public class AssetsSelectionDialog extends LynxDialog implements
		LoaderManager.LoaderCallbacks<Cursor>, LynxService.ConnectionChangeListener {

	/**
	 * Keys for the saved instance state; the two path arrays are parallel and stored bottom to
	 * top.
	 */
	private static final String BUNDLE_PATH_STACK_NAMES = "assetNames";
	private static final String BUNDLE_PATH_STACK_IDS = "assetIds";
	private static final String BUNDLE_ASSET_ID = "assetId";
	private static final String BUNDLE_ENTITY_URI = "entityToUpload";
	private static final String BUNDLE_ENTITY_NAME = "entityName";

	public static final String DIALOG_TAG = "AssetsSelectionFragment";

	private Button btnUpload;
	private Button btnFolderParent;
	private ListView lvContent;
	private RelativeLayout uploadHeader;
	private AssetsCursorAdapter adapter;
	private TextView emptyText;
	private UploadEntity entityToUpload;
	/**
	 * Folder whose children are listed and which receives the upload; the string "0" denotes the
	 * root, where uploading is not allowed.
	 */
	private String assetId;

	/**
	 * Name set through the rename dialog, saved so a recreated dialog can reapply it to the entity
	 * and the title.
	 */
	private String updatedFileName = null;
	/**
	 * Id of a newly created folder still missing from the list; each finished load retries opening
	 * it until it appears.
	 */
	private String autoFolderId = null;




	/**
	 * Navigation path: the top entry is the folder being shown and an empty stack means the root.
	 * Before onCreateView runs, the starting folder sits on top twice, because onCreateView pops
	 * one copy to display it.
	 */
	private final Stack<DataWrapper> pathStack = new Stack<>();

	/**
	 * True only between listener registration in onCreateView and onDestroyView, so connection
	 * callbacks outside that window are ignored.
	 */
	private boolean isRegistered = false;

	/**
	 * Kept so onDestroy can unregister the same observer instance that onCreate registered.
	 */
	private ContentObserver assetsObserver;



	/**
	 * The basic data representing one step on the Assets folders stack
	 */
	private final class DataWrapper {
		String assetName;
		String assetId;
	}

	public AssetsSelectionDialog() {
		super();
	}

	/**
	 * Stores the entity and start folder directly in fields, then prefills the path from the asset
	 * hierarchy; these fields are not in the arguments bundle, so recreation relies on
	 * onSaveInstanceState instead.
	 */
	public static AssetsSelectionDialog newInstance(MainActivity activity,
													UploadEntity entityToUpload, String assetId) {
		AssetsSelectionDialog assetsPicker = new AssetsSelectionDialog();
		assetsPicker.entityToUpload = entityToUpload;
		assetsPicker.setArguments(new Bundle());
		assetsPicker.assetId = assetId;
		assetsPicker.constructPath(activity, assetId, true);

		return assetsPicker;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fields are lost on recreation, so the entity is rebuilt from its saved content URI; the
		// null check keeps an entity already set through setUploadEntity.
		if(savedInstanceState != null && entityToUpload == null) {
			String uri = savedInstanceState.getString(BUNDLE_ENTITY_URI);
			entityToUpload = new UploadEntity(getActivity(), Uri.parse(uri));
		}

		this.setCancelable(true);

		// register a content observer on the assets
		getActivity().getApplicationContext().getContentResolver()
				.registerContentObserver(LynxContentProvider.CONTENT_URI_ASSETS, false, assetsObserver = new ContentObserver(new Handler()) {});
	}

	@Override
	public void onDestroy() {
		// Must match the registration in onCreate, otherwise the resolver keeps notifying the
		// observer after the dialog is gone.
		getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(assetsObserver);
		super.onDestroy();
	}




	@Override
	public void onDestroyView() {
		// Cleared here so onConnectionChange ignores any later callback.
		isRegistered = false;
		((MainActivity)getActivity()).getService().unregisterConnectivityChangeListenerUpload(this);
		super.onDestroyView();
	}

	/**
	 * Switches the dialog to another folder: sets header and upload button for root versus
	 * non-root, installs a fresh adapter with no cursor, and restarts loader 0 so onCreateLoader
	 * queries the children of the new assetId. For example, "0" hides the header and disables
	 * upload, while any other id shows the header labelled with assetName.
	 */
	private void reloadDialogData(UploadEntity entityToUpload, String assetId, String assetName) {
		this.entityToUpload = entityToUpload;
		this.assetId = assetId;
		
		
		// update UI 
		boolean isRootFolder = "0".equals(assetId);
		if(isRootFolder) {
			uploadHeader.setVisibility(View.GONE);
		}
		else {
			uploadHeader.setVisibility(View.VISIBLE);
			btnFolderParent.setText(assetName);
		}
		// A new empty adapter keeps the previous folder's rows from showing while the loader runs.
		adapter = new AssetsCursorAdapter(getActivity(), null, 0, true, BasicFileViewWrapper.SELECTION_DIALOG);
		lvContent.setAdapter(adapter);
		if(isRootFolder) {
			btnUpload.setEnabled(false);
		}
		else {
			btnUpload.setEnabled(true);
		}
		// Restarting discards the previous query, which was built from the old assetId.
		getLoaderManager().restartLoader(0, null, this);
		
	}

	/**
	 * Pops the current folder and shows the new top, or the root once the stack is empty; returns
	 * false only when already at the root. For example, [A, B] with B shown pops to [A] and shows
	 * A; popping again leaves [] and shows the root.
	 */
	private boolean goStepBack() {

		for(DataWrapper w : pathStack) {
			LLog.d("UI", "%s: assetId=" + w.assetId + " name=" + w.assetName, DIALOG_TAG);
		}

		// need to reload lastAssetId
		if(pathStack.size() == 0) {
			return false;
		}

		pathStack.pop();

		if(pathStack.size() == 0) {

			reloadDialogData(entityToUpload, "0", null);
			return true;

		} else {

			DataWrapper wrapper = pathStack.peek();
			reloadDialogData(entityToUpload, wrapper.assetId, wrapper.assetName);

			if(isRootFolder()) {
				enableUploadButton(false);
			} else {
				disableUploadButtonOnPolicyViolation();
			}
		}

	return true;
	}
	
	/**
	 * Runs the change on the UI thread, so callers need not be on it.
	 */
	private void enableUploadButton(final boolean enabled) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnUpload.setEnabled(enabled);
			}
		});
	}
	
	/**
	 * Derived from the stack rather than from assetId, so it follows the path state.
	 */
	private boolean isRootFolder() {
		return pathStack.size()==0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Window features must be requested before the content is set up; onStart later supplies
		// the drawable for this icon.
		getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
		View v = inflater.inflate(R.layout.dialog_select_files, null);

		emptyText = (TextView) v.findViewById(R.id.textView1);

		String entityName = getUploadEntityName();
		getDialog().setTitle(entityName);


		lvContent = (ListView) v.findViewById(R.id.uploadListView);
		btnFolderParent = (Button) v.findViewById(R.id.upload_folder_parent);
		btnFolderParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				goStepBack();
			}
		});

		uploadHeader = (RelativeLayout) v.findViewById(R.id.uploadHeader);

		// notify the fragments handler
		((MainActivity)getActivity()).getHandlerFragments().sendEmptyMessage(2);


		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				//get cursor so we can see what we are clicking on
				Cursor c = adapter.getCursor();
				// The adapter cursor follows list positions, so moving it to the clicked position
				// reads that row's type.
				c.moveToPosition(position);
				LLog.d("UI", "%s: " + c.getString(c.getColumnIndex("type")), DIALOG_TAG);
				//if it is a folder do

				if (c.getInt(c.getColumnIndex("type")) == AssetManager.TYPE_FOLDER) {

					// Folders are opened; files cannot be upload targets, so their row is disabled
					// instead.
					onClick(c, position);

				} else { //not a folder, it is a file.
					view.setEnabled(false);
					view.setClickable(false);
					view.setBackgroundColor(Color.WHITE);
				}

			}
		});


		ImageView btnAddNewFolder = (ImageView) v.findViewById(R.id.uploadAddNewFolder);
		btnAddNewFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity act = (MainActivity) getActivity();

				// Creates the folder inside the folder currently shown; handleFolderCreated can
				// open such a folder once it is in the list.
				act.launchNewFolderDialog(assetId, false);
			}
		});

		btnAddNewFolder.setEnabled(true);
		btnAddNewFolder.setVisibility(View.VISIBLE);


		ImageView btnRename = (ImageView) v.findViewById(R.id.uploadRename);
		btnRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRename(false);
			}
		});

		btnUpload = (Button) v.findViewById(R.id.uploadFile);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A missing name or one matching the illegal pattern forces the rename dialog
				// first, which uploads after renaming; otherwise the upload starts with the
				// conflict check enabled.
				if(entityToUpload.getName() == null) {
					doRename(true);
				} else if(Constants.ILLEGAl_FILE_FOLDER_NAME_PATTERN.matcher(entityToUpload.getName()).find()) {
					doRename(true);
				}else {
					doUpload(true);
				}

			}
		});
		// Enabled at first; the policy check queued below may disable it again.
		btnUpload.setEnabled(true);

		Button btnCancel = (Button)v.findViewById(R.id.uploadCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invokeCancelClick();
			}

		});


		
		// On first display this pops the extra copy that constructPath put on top and shows that
		// folder. On recreation the stack is still empty here, so the root is shown and
		// onActivityCreated restores the path afterwards.
		if(!pathStack.isEmpty()) {
			DataWrapper wrapper = pathStack.pop();
			reloadDialogData(entityToUpload, wrapper.assetId, wrapper.assetName);
		}
		else {
			reloadDialogData(entityToUpload, "0", null);
		}

		// Policy evaluation and listener registration need the service, so they wait until
		// runAfterService runs the task.
		runAfterService(new Runnable() {
			public void run() {
				disableUploadButtonOnPolicyViolation();
				((MainActivity)getActivity()).getService().registerConnectivityChangeListenerUpload(AssetsSelectionDialog.this);
				isRegistered = true;
			}
		});
		
		return v;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// A cancelled dialog reports the same cancel request as the cancel button.
		invokeCancelClick();
	}

	/**
	 * Chooses the display name: the entity's own name, else the path name with the MIME type's
	 * extension appended when missing, else the untitled string. For example, path name "report"
	 * with extension "pdf" gives "report.pdf", while "report.pdf" is kept as is.
	 */
	private String getUploadEntityName() {
		String ret = getActivity().getString(R.string.file_name_untitled);

		// generate file name based on the mime type (entity is unnamed)
		if(entityToUpload.getName() != null) {
			ret = entityToUpload.getName();
		}
		else if(entityToUpload.getMimeType() != null) {
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(entityToUpload.getMimeType());
			if(extension != null) {
				String temp = entityToUpload.getNameFromPath();
				if(temp != null) {
					ret = (!temp.endsWith("." + extension)) ? (temp + "." + extension) : temp;
				}
			}
		}
		return ret;
	}

	/**
	 * With showDialog true, a same-named item in the target folder triggers a conflict prompt. For
	 * a file, Yes repeats the upload with the check skipped; for a folder, only OK is shown and
	 * nothing is uploaded. Without a conflict, and with a non-empty content URI, the upload is
	 * posted to the fragment handler.
	 */
	private void doUpload(boolean showDialog) {

		MainActivity mainActivity = (MainActivity)getActivity();
		
		// check if the asset with such name already exists at this folder
		String existingAssetId = mainActivity.getAssetManager().checkIfAssetExists(assetId, entityToUpload.getName());
		if(showDialog == true && existingAssetId != null) {
			String msg = getResources().getString(R.string._error_conflict_file_conflict, entityToUpload.getName());
			int type = mainActivity.getAssetManager().getAssetType(existingAssetId);
			int pbYesText = R.string._yes;
			if(type == AssetManager.TYPE_FOLDER) {
				msg = getResources().getString(R.string._error_conflict_item_already_exists, entityToUpload.getName());
				pbYesText = R.string._ok;
			}
			final int assetType = type;

			AlertDialog alert = new AlertDialog(R.string._error, msg, pbYesText, R.string._no) {
				@Override
				public void onPositiveButtonClick(DialogInterface dialog, int which) {

					if(assetType == AssetManager.TYPE_FILE) {
						doUpload(false);
					}
				}
				@Override
				public void onNegativeButtonClick(DialogInterface dialog, int which) {
				}
			};
			if(type == AssetManager.TYPE_FOLDER) {
				alert.setSkipNegativeButton(true);
			}
			alert.show(getFragmentManager(), DIALOG_TAG + "Conflict");
		}
		else if (TextUtils.isEmpty(entityToUpload.getContent().toString()) == false) {
			// The bundle carries the shown folder as parentId and a null assetId; the entity
			// itself travels in msg.obj.
			Bundle bundle = new Bundle();
			bundle.putString("parentId", assetId);
			bundle.putString("assetId", null);

			Message msg = Message.obtain();
			msg.what = Constants.UPLOAD_FILE;
			msg.setData(bundle);
			msg.obj = entityToUpload;

			// The dialog removes itself and pops the back stack before handing the upload to the
			// handler.
			getFragmentManager().beginTransaction().remove(this).commit();
			getFragmentManager().popBackStackImmediate();

			mainActivity.getHandlerFragments().sendMessage(msg);
		}
	}

	/**
	 * Show rename dialog
	 * @param doUpload If true, the upload button has been clicked.
	 */
	private void doRename(final boolean doUpload) {
		// Pre-fills the rename dialog with the derived display name.
		String entityName = getUploadEntityName();

		RenameDialog renameDialog;

		if (doUpload) { //show rename and upload btn
			String title = getActivity().getResources().getString(R.string._rename_and_upload);
			renameDialog = RenameDialog.newInstance(entityName, title , true);
		}
		else { //show rename only
			renameDialog = RenameDialog.newInstance(entityName);
		}

		renameDialog.show(getFragmentManager(), "RenameDialog");
		renameDialog.setOnRenameListener(new RenameDialog.OnRenameListener() {

			@Override
			public void onRename(String oldTitle, String newTitle) {
				//makes sure it can upload the file
				updatedFileName = newTitle;
				entityToUpload.setName(newTitle);
				disableUploadButtonOnPolicyViolation();

				getDialog().setTitle(newTitle);

				// In upload mode the conflict check runs again with the new name.
				if (doUpload) {
					doUpload(true);
				}
			}
		});


		if(doUpload) {
			String message = getActivity().getResources().getString(R.string._toast_check_file_name_before_upload);
			Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/******************************************
	 * 
	 * This is the click handler method to 
	 * the on click events for the asset folder
	 * 
	 * 
	 ******************************************
	 * @param assetCursor ,The cursor of the folder list
	 * @param pos         ,The position of the cursor that is clicked
	 */
	
	private void onClick(Cursor assetCursor, int pos) {

		// Pushes the clicked folder as the new top of the path and reloads the list for it; the
		// cursor must hold the assetId and name columns. Upload state is re-evaluated because the
		// target folder changed.
		assetCursor.moveToPosition(pos); 
		String assetId = assetCursor.getString(assetCursor.getColumnIndex("assetId"));
		String assetName = assetCursor.getString(assetCursor.getColumnIndex("name"));
		
		DataWrapper wrapper = new DataWrapper();
		wrapper.assetName = assetName;
		wrapper.assetId = assetId;
		pathStack.add(wrapper);
		LLog.d("UI", "%s: added to stack=%s", DIALOG_TAG, assetName);
		
		reloadDialogData(entityToUpload, assetId, assetName);
		disableUploadButtonOnPolicyViolation();

	}

	/**
	 * Cancel button has been pressed. Notify the handler and close the dialog.
	 */
	private void invokeCancelClick() {
		
		// Sends the cancel request to the fragment handler and pops the back stack; both the
		// cancel button and onCancel end here.
		Message msg = new Message();
		msg.what = Constants.CANCEL_REQUEST;
		msg.arg2 = 105;
		((MainActivity)getActivity()).getHandlerFragments().sendMessage(msg);
		this.getFragmentManager().popBackStack();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
	}



	@Override
	public void onStart() {

		super.onStart();
		
		// An unnamed entity is passed to getIconImage as an empty string.
		String entityName = (entityToUpload.getName() != null) ? entityToUpload.getName() : "";
		int res = getIconImage(entityName);
		getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, res);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Children of the current folder from the revisions URI: active entries whose status is
		// not deleted on the server, sorted by name case-insensitively. The id is placed in the
		// selection text, so each query uses assetId as it was when the loader was restarted.
		Uri uri = LynxContentProvider.CONTENT_URI_ASSETS_REVISIONS;
		String selection = "parentAssetId"
				+ "=\"" + assetId + "\" AND " 
				+ "activeState" + "=1"
				+ " AND " + "status"
				+ "!=" + AssetManager.REVISION_DELETED_ON_SERVER;

		return new CursorLoader(getActivity(), uri, null, selection, null, "a."
				+ "name" + " collate nocase asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		if (adapter != null && data != null) {
			// Only runs when both adapter and cursor exist; the empty label shows when the folder
			// has no children.
			adapter.swapCursor(data);
			LLog.t("UI", "%s: OnLoadFinished: called", DIALOG_TAG);

			if(data.getCount() > 0) {
				emptyText.setVisibility(View.GONE);
			}
			else {
				emptyText.setVisibility(View.VISIBLE);
			}

			// while uploading we can create a folder (automatically reselecting newly created folder path)
			if(autoFolderId != null) {
				// A folder created during this dialog may only appear in a later load; the pending
				// id is cleared once it is found and opened.
				if(handleFolderCreated(autoFolderId)) {
					autoFolderId = null;
				}
			}
		}
		else {
			LLog.t("UI", "%s: OnLoadFinished: adapter is null", DIALOG_TAG);
			emptyText.setVisibility(View.GONE);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Drops the cursor reference because the loader is about to close it.
		if(adapter != null) {
			adapter.swapCursor(null);
		}
		else {
			LLog.t("UI", "%s: OnLoaderReset: adapter is null", DIALOG_TAG);
		}

	}

	public int getIconImage(String entityName) {
		String fileType;
		
		try {
			// A name the utility rejects becomes the type INVALID, so an icon is still returned.
			fileType = Utility.getFileType(entityName).toLowerCase(Locale.getDefault());
		} catch (InvalidFileNameException e) {
			fileType = "INVALID";
		}
		
		return Utility.getDisplayIconFilename(fileType);
	}
	
	/**
	 * Builds the path from assetId up to the root by following parent ids recursively, inserting
	 * each ancestor at the bottom. The starting folder is added twice when isFirst is true. For
	 * example, B inside A inside the root gives [A, B, B]. Recursion stops at "0", at a null
	 * parent, or at an asset that cannot be loaded.
	 */
	private void constructPath(MainActivity activity, String assetId, boolean isFirst) {
		
		if("0".equals(assetId)) {
			return; // root node
		}
		
		Asset asset = activity.getAsset(assetId, activity.getAssetManager().getAssetLatestRevision(assetId));
		if(asset == null) {
			return;
		}
		
		DataWrapper wrapper = new DataWrapper();
		wrapper.assetId = assetId;
		wrapper.assetName = asset.getName();
		pathStack.add(0, wrapper);
		if(isFirst) {
			pathStack.add(0, wrapper);
		}

		String parentId = activity.getAssetParentId(assetId);
		if(parentId != null) {
			constructPath(activity, parentId, false);
		}
	}

	public String getLastAssetId() {
		return this.assetId;
	}

	/**
	 * Rebuilds the path for the current folder, including the duplicated top entry that
	 * constructPath adds.
	 */
	public void resetPaths(MainActivity activity) {
		pathStack.clear();
		constructPath(activity, assetId, true);
	}

	/**
	 * Open the created folder if it is already in the list.
	 * @param aid The asset id of the created folder.
	 * @return true if the folder has been found and opened, false if it is kept pending
	 * until the list contains it.
	 */	
	public boolean handleFolderCreated(String aid) {
		boolean canProceed = false;

		if(adapter != null) {
			// because of possible delays in syncing up the cursor, find if the asset folder exists in the model

			Cursor cursor = adapter.getCursor();
			// Scans rows from the first until the id matches; the loop condition stops at the
			// match, so the cursor position is that row when onClick runs.
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String assetId = cursor.getString(cursor.getColumnIndex("assetId"));
					if(aid.equals(assetId)) {
						canProceed = true;
					}
				} while (canProceed == false && cursor.moveToNext());

				// if the asset has been found, perform action on it
				if(canProceed) {
					onClick(cursor, cursor.getPosition());
				}
			}
		}
		
		// if not found, mark it as pending
		if(canProceed == false) {
			// Kept for onLoadFinished, which calls this method again after each load.
			autoFolderId = aid;
		}
		return canProceed;
	}

	/**
	 * Disable upload button if there is policy violation
	 */
	private void disableUploadButtonOnPolicyViolation() {
		// Builds a temporary Asset holding only the derived name for the policy query. If sync is
		// not enabled as a feature, the dialog dismisses itself. Otherwise upload is allowed only
		// outside the root, when the policy returns ALLOW for the current metered state and a
		// network is available.
		LynxService service = ((MainActivity)getActivity()).getService();
		Asset asset = new Asset();
		asset.setName(getUploadEntityName());
		boolean syncEnabledAsFeature = service.getPolicyManager().isSyncEnabledAsFeature();
		if (!syncEnabledAsFeature) {
			dismiss();
			return;
		}
		PolicyManagerAction action =  service.getPolicyManager().uploadActionForAsset(asset, LynxContext.getAppContext().isMeteredConnection());
		boolean isRootFolder = isRootFolder();

		if(isRootFolder) {
			enableUploadButton(false);
		}
		else {
			enableUploadButton(action == PolicyManagerAction.POLICY_MANAGER_ACTION_ALLOW && Utility.isNetworkAvailable(getActivity()));
		}
	}

	@Override
	public void onConnectionChange(LynxService connectionService) {

		// Ignores callbacks outside the registration window set by onCreateView and onDestroyView.
		if(isRegistered) {
			disableUploadButtonOnPolicyViolation();

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_ASSET_ID, assetId);
		outState.putString(BUNDLE_ENTITY_URI, entityToUpload.getContent().toString());
		// Stack index 0 is the bottom, so the arrays run from the outermost folder to the current
		// one.
		int size = pathStack.size();
		String [] assetNames = new String[size];
		String [] assetIds = new String[size];
		for(int i=0; i < size; i++) {
			DataWrapper wrapper = pathStack.get(i);
			assetNames[i] = wrapper.assetName;
			assetIds[i] = wrapper.assetId;
		}
		outState.putStringArray(BUNDLE_PATH_STACK_NAMES, assetNames);
		outState.putStringArray(BUNDLE_PATH_STACK_IDS, assetIds);
		outState.putString(BUNDLE_ENTITY_NAME, updatedFileName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(savedInstanceState != null) {
			String uri = savedInstanceState.getString(BUNDLE_ENTITY_URI);
			if(entityToUpload == null) {
				entityToUpload = new UploadEntity(getActivity(), Uri.parse(uri));
			}
			assetId = savedInstanceState.getString(BUNDLE_ASSET_ID);
			String [] assetNames = savedInstanceState.getStringArray(BUNDLE_PATH_STACK_NAMES);
			String [] assetIds = savedInstanceState.getStringArray(BUNDLE_PATH_STACK_IDS);
			DataWrapper wrapper = null;
			// Re-pushing in saved order rebuilds the stack bottom to top, and the last wrapper,
			// the current folder, is reloaded. With empty arrays nothing is reloaded and the root
			// stays shown.
			for(int i = 0; i < assetNames.length; i++) {
				wrapper = new DataWrapper();
				wrapper.assetName = assetNames[i];
				wrapper.assetId = assetIds[i];
				pathStack.add(wrapper);
			}
			
			if(wrapper != null) {
				reloadDialogData(entityToUpload, wrapper.assetId, wrapper.assetName);
			}
			
			updatedFileName = savedInstanceState.getString(BUNDLE_ENTITY_NAME);
			// Reapplies the renamed name so the title and the upload use it.
			if(updatedFileName != null) {
				entityToUpload.setName(updatedFileName);
				getDialog().setTitle(updatedFileName);
			}
		}
		
	}


	/*
	 * FOR DEBUGGING
	 */
	class AssetsContentObserver extends ContentObserver {

		public AssetsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Only logs the change notification.
			LLog.d("UI", "%s: AssetsContentObserver.onChange( " +  selfChange + ")", DIALOG_TAG);
		}
		
	}

	/**
	 * Replaces the entity used by later naming, icon and upload steps; the dialog title is not
	 * updated here.
	 */
	public void setUploadEntity(UploadEntity entityToUpload) {
		this.entityToUpload = entityToUpload;
	}




}
