/*
 * Adapts a cursor of asset rows, plus an optional array of devices listed after them, to list rows
 * whose layout depends on search mode and the view type given at construction. newView inflates a
 * layout and tags it with a ViewHolder, and bindView reads that holder back and builds a wrapper
 * that fills the row from the current cursor row. Folder paths for briefcase and search rows come
 * from a static cache keyed by parent asset id and shared by every instance. On a cache miss, a
 * PathLoaderTask fills the cache and the row's path view in the background. A briefcase or search
 * wrapper must receive its folder path before updateViewContent writes it to the view.
 */
package com.prinolix.cmx.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.model.FilePath;

import java.io.IOException;
import java.util.List;

/**
 * This class inflates and binds the view Finds the views which are required to
 * inflate (make it visible) and bind (add the data)
 */
public class AssetsCursorAdapter extends CursorAdapter {

    /**
     * One of the view-type constants in BasicFileViewWrapper; outside search mode it selects the
     * row layout in newView and the wrapper in bindView.
     */
    private final int mViewType;
    final Context context;
    protected LayoutInflater inflater;
    private static final float ITEM_ALPHA_DISABLED = 0.5f;
    private static final float ITEM_ALPHA_ENABLED = 1f;

    private final boolean ignoreDisabledItems;

    /**
     * Shared by all adapters and handed to each PathLoaderTask; holds at most 50 parent-id-to-path
     * entries and evicts the least recently used.
     */
    private static final LruCache<String, String> pathsCache = new LruCache<String, String>(50);

    private boolean enablePathsCaching = false;
    /**
     * Passed to new path loader tasks; stays null unless enablePathsCaching was called with true.
     */
    private MainActivity mainActivity = null;
    private boolean searchMode = false;

    private String loadingMessage = null;

    /**
     * Rows listed after the cursor rows outside search mode; null until setDevices is called.
     */
    private Device[] devices = null;

    public AssetsCursorAdapter(final Context context, final Cursor c, final int flags, final boolean ignoreDisabledItems, final int assetsViewType) {
        super(context, c, flags);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.ignoreDisabledItems = ignoreDisabledItems;
        mViewType = assetsViewType;
    }

    /**
     * Used to ignore disabled files
     */
    public boolean isIgnoreDisabledItems() {
        return ignoreDisabledItems;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        ViewInterface wrapper = null;
        if (searchMode) {
            wrapper = new SearchViewHolder(holder.mainView, context);

            final String id = cursor.getString(cursor.getColumnIndex("assetId"));
            final String parentId = cursor.getString(cursor.getColumnIndex("parentAssetId"));

            loadPaths(holder, id, parentId, context, (DetailFileViewWrapper) wrapper);
            wrapper.updateViewContent(cursor);
        } else {

            // Any type other than folder counts as a file; when disabled items are ignored, files
            // are dimmed to half opacity and folders stay fully opaque.
            final boolean isFile = cursor.getInt(cursor.getColumnIndex("type")) != AssetManager.TYPE_FOLDER;

            if (isFile && ignoreDisabledItems) {
                view.setAlpha(ITEM_ALPHA_DISABLED);
                view.setFocusable(true);
            } else {
                view.setAlpha(ITEM_ALPHA_ENABLED);
                view.setFocusable(false);
            }

            if (mViewType == BasicFileViewWrapper.BRIEFCASE_VIEW) {

                final String assetId = cursor.getString(cursor.getColumnIndex("assetId"));

                wrapper = new BriefcaseViewHolder(holder.getMainView(), context);

                // Backup assets store a serialized FilePath; if it can't be read, the error is
                // logged and the row shows an empty path.
                if (cursor.getInt(cursor.getColumnIndex("backupAssetFlag")) == 1) {
                    String folderPath = "";
                    try {
                        folderPath = FilePath.deserialize(cursor.getBlob(cursor.getColumnIndex("sourcePath"))).generateSourcePath();
                    } catch (final ClassNotFoundException e) {
                        LLog.w("LYNX-ASSERT", "AssetsCursorAdapter - Failed to create source path", e);
                    } catch (final IOException e) {
                        LLog.w("LYNX-ASSERT", "AssetsCursorAdapter - Failed to create source path", e);
                    }
                    ((BriefcaseViewHolder) wrapper).setFolderPath(folderPath);

                } else {

                    final String parentID = cursor.getString(cursor.getColumnIndex("parentAssetId"));
                    // Files still on their way to the server keep their local source path
                    if (cursor.getInt(cursor.getColumnIndex("status")) == AssetManager.REVISION_CONTENT_INSYNC_ORPHAN
                            || cursor.getInt(cursor.getColumnIndex("status")) == AssetManager.REVISION_MODIFIED_LOCALY_ORPHAN) {
                        ((BriefcaseViewHolder) wrapper).setFolderPath(new String(cursor.getBlob(cursor.getColumnIndex("sourcePath"))));
                    } else {

                        loadPaths(holder, assetId, parentID, context, (DetailFileViewWrapper) wrapper);
                    }

                }

            } else {
                // For the other view types, the wrapper comes from ResourceCreator, which is given
                // the current cursor row.
                wrapper = new ResourceCreator(holder.mainView, context).getViewHolder(cursor);
            }

            // Runs after the folder path is set, because the briefcase wrapper copies its stored
            // path to the view here.
            wrapper.updateViewContent(cursor);
        }
    }

    /**
     * Returns the loading message to be used in Path Field
     */
    private String getLoadingMessage(final Context ctx) {
        // The string is read once per adapter, from the first context passed in, and reused for
        // every later row.
        if (loadingMessage == null) {
            loadingMessage = ctx.getResources()
                    .getString(R.string._loading_path);
        }
        return loadingMessage;

    }

    /**
     * Shows the cached folder path, or the loading message while a task loads it
     */
    private void loadPaths(final ViewHolder holder, final String id, final String parentId, final Context context, final DetailFileViewWrapper wrapper) {
        // Views are recycled, so the holder may still own a task started for an earlier row. A
        // task for a different asset is cancelled without interrupting it, while a task for this
        // same asset is left running and no second one starts.
        final PathLoaderTask task = holder.getPathLoader();
        final boolean taskRunning;
        if (task != null) {
            taskRunning = id.equals(task.getAssetId());
            if (!taskRunning) {
                task.cancel(false);
            }
        } else {
            taskRunning = false;
        }

        // Example: if parent P has a cached path, that path is shown. If there is no entry and no
        // matching task, a new task starts and the loading message shows until the task writes the
        // path view.
        String path = getPathFromCache(parentId);
        if (path == null && !taskRunning) {
            LLog.d("LYNX-ASSERT", "AssetsCursorAdapter - No path in cache: " + id);
            path = getLoadingMessage(context);
            final TextView pathView = ((TextView) holder.mainView.findViewById(R.id.fragment_files_item_path));
            final PathLoaderTask newTask = new PathLoaderTask(mainActivity, pathView, pathsCache, id, parentId, holder);
            // Kept on the holder so the next bind of this recycled view can cancel or keep it.
            holder.setPathLoader(newTask);
            newTask.execute(id);
        }

        if (path == null && taskRunning) {
            path = getLoadingMessage(context);
        }

        // Only SearchViewHolder and BriefcaseViewHolder are expected here; any other
        // DetailFileViewWrapper subclass fails the cast.
        if (wrapper instanceof SearchViewHolder) {
            ((SearchViewHolder) wrapper).setFolderPath(path);
        } else {
            ((BriefcaseViewHolder) wrapper).setFolderPath(path);
        }
    }

    public static String getPathFromCache(final String parentId) {
        // LruCache rejects null keys, so a null parent id returns null without a lookup.
        if (pathsCache != null && parentId != null) {
            return pathsCache.get(parentId);
        }
        return null;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        View view = null;
        if (searchMode) {
            view = inflater.inflate(R.layout.fragment_files_search_item, parent, false);
        } else {
            // A view type other than the three constants leaves view null, and setTag below then
            // throws NullPointerException.
            switch (mViewType) {
                case BasicFileViewWrapper.FILES_VIEW:
                case BasicFileViewWrapper.SELECTION_DIALOG:
                    view = inflater.inflate(R.layout.fragment_files_item, parent, false);
                    break;
                case BasicFileViewWrapper.BRIEFCASE_VIEW:
                    view = inflater.inflate(R.layout.fragment_briefcase_item, parent, false);
                    break;
            }
        }

        holder.setMainView(view);
        view.setTag(holder);

        return view;

    }

    /**
     * The list is copied into an array, so later changes to it are not seen; a null list throws
     * NullPointerException.
     */
    public void setDevices(final List<Device> devices) {
        this.devices = devices.toArray(new Device[devices.size()]);

    }

    @Override
    public int getCount() {
        // Example: 5 cursor rows and 2 devices give a count of 7 outside search mode; in search
        // mode, devices are not counted.
        if (searchMode || devices == null || devices.length <= 0) {
            return super.getCount();
        }
        return super.getCount() + devices.length;
    }

    /**
     * Counts cursor rows only, so subclasses can tell asset positions from device positions.
     */
    public int getAssetsCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(final int position) {
        // Positions past the cursor rows map into devices: with 5 cursor rows, position 6 returns
        // devices[1].
        if (searchMode || position < super.getCount()) {
            return super.getItem(position);
        }
        return devices[position - super.getCount()];
    }

    // Not all items are enabled when disabled items are ignored
    @Override
    public boolean areAllItemsEnabled() {
        return !ignoreDisabledItems;
    }

    /**
     * The activity is kept only while caching is enabled, so disabling caching also drops the
     * reference.
     */
    public void enablePathsCaching(final boolean enablePathsCaching, final MainActivity mainActivity) {
        this.enablePathsCaching = enablePathsCaching;
        if (!this.enablePathsCaching) {
            this.mainActivity = null;
        } else {
            this.mainActivity = mainActivity;
        }

    }

    public void setSearchMode(final boolean searchMode) {
        this.searchMode = searchMode;
    }

    protected boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Set as each row view's tag in newView; it keeps the inflated row and the path loader
     * currently bound to it, so bindView can find both on recycled views.
     */
    protected static class ViewHolder {
        private View mainView;

        private PathLoaderTask pathLoader = null;

        public ViewHolder() {
        }

        public View getMainView() {
            return mainView;
        }

        public void setMainView(final View mainView) {
            this.mainView = mainView;
        }

        public PathLoaderTask getPathLoader() {
            return pathLoader;
        }

        public void setPathLoader(final PathLoaderTask task) {
            pathLoader = task;
        }
    }

}
