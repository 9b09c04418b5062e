/*
 * Resolves an asset's display path off the main thread and shows it in a row's TextView.
 * doInBackground asks the activity's service for the path of the asset id passed to execute, and
 * falls back to the root path when anything is missing. onPostExecute runs on the UI thread,
 * writes the text, stores it in the shared LRU cache and detaches the task from the row's
 * ViewHolder.
 */
package com.prinolix.cmx.android.adapter;

import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.logging.LLog;

public class PathLoaderTask extends AsyncTask<String, Void, String> {

    private MainActivity mainActivity;
    private TextView textView;
    private LruCache<String, String> pathsCache;
    private String assetId;
    private String parentAssetId;
    /**
     * The row holder that records which loader currently owns it; may be null.
     */
    private AssetsCursorAdapter.ViewHolder viewHolder;
    private static final String ROOT_PATH = "/";

    public PathLoaderTask(MainActivity activity, TextView aTextView, LruCache<String, String> aPathsCache, String aAssetId, String aParentAssetId,
                          AssetsCursorAdapter.ViewHolder aHolder) {

        mainActivity = activity;
        textView = aTextView;
        assetId = aAssetId;
        pathsCache = aPathsCache;
        parentAssetId = aParentAssetId;
        viewHolder = aHolder;
    }


    @Override
    protected String doInBackground(String...assetIds) {

        String edrive_path = null;
        String reqAssetId = assetIds[0];

        // A task cancelled before it starts skips the service call and returns null.
        if (isCancelled()) {
            LLog.d("LYNX-ASSERT", "PathLoaderTask - doInBackground canceled, assetId=" + reqAssetId);
            return null;
        }

        if (mainActivity != null) {

            if (mainActivity.getService() != null) {
                edrive_path = mainActivity.getService().constructPathToAsset(reqAssetId);
            }
            else {
                LLog.w("LYNX-ASSERT", "PathLoaderTask - doInBackground service=null, assetId=" + reqAssetId);
            }
        }
        else {
            LLog.w("LYNX-ASSERT", "PathLoaderTask - doInBackground mainActivity=null, assetId=" + reqAssetId);
        }

        // A null or empty path, or a missing activity or service, yields "/"; for example a
        // service result of "" is shown as "/".
        if (edrive_path == null || edrive_path.length() == 0) {
            return ROOT_PATH;
        }

        return edrive_path;
    }

    @Override
    protected void onPostExecute(String result) {
        if (!isCancelled()) {
            textView.setText(result);
            // The cache key is parentAssetId, not the asset id passed to execute.
            pathsCache.put(parentAssetId, result);
        }

        // Cleared only if the holder still points at this task, so a newer loader assigned to the
        // same row keeps its link.
        if (viewHolder != null && viewHolder.getPathLoader() == this) {
            viewHolder.setPathLoader(null);
        }
    }

    public String getAssetId() {
        return assetId;
    }
}
