/*
 * Browses the Files page the way a user does, through AppHarness: tapping into folders and back,
 * pulling to refresh after the gateway's store changes, and searching from the top level. Each
 * test waits on the rows the list shows rather than on internal state.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void browseIntoAFolderAndBack() throws Exception {
        app.start();
        app.signIn();
        // Counted before browsing, so the check at the end only sees observers that folder pages
        // added and did not remove.
        int observers = app.assetObservers();
        app.tapRow("Projects");
        app.waitUntil(() -> app.rowTitles().equals(Collections.singletonList("Plans")), 10000);
        app.activity.onBackPressed();
        app.waitUntil(() -> app.rowTitles().contains("Documents"), 5000);
        assertEquals(Arrays.asList("Documents", "Photos", "Projects"), app.rowTitles().subList(0, 3));
        assertEquals(observers, app.assetObservers()); // the pages left behind no longer watch the assets
    }

    @Test
    public void pullToRefreshListsWhatChangedOnTheGateway() throws Exception {
        app.start();
        app.signIn();
        app.tapRow("Projects");
        app.waitUntil(() -> app.rowTitles().contains("Plans"), 10000);
        // Filed under "sf-projects", the parent whose children the open Projects page lists.
        app.store.createFile("sf-projects", "budget.txt", "Q3 budget\n".getBytes("UTF-8"), null);
        app.pullToRefresh();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.filesPage().findViewById(R.id.swipe_container);
        // Checked right after the pull, before the gateway's answer is handled, to show the
        // gesture started a refresh.
        assertTrue(swipe.isRefreshing());
        app.waitUntil(() -> !swipe.isRefreshing() && app.rowTitles().contains("budget.txt"), 20000);
        assertEquals(Arrays.asList("budget.txt", "Plans"), app.rowTitles());
    }

    /** Job 5: the gateway no longer knows the app's last change; the refresh ends, and a later one is sent. */
    @Test
    public void refreshEndsWhenTheGatewayNoLongerKnowsTheLastChange() throws Exception {
        app.start();
        app.signIn();
        app.tapRow("Projects");
        app.store.createFile("sf-projects", "budget.txt", "Q3 budget\n".getBytes("UTF-8"), null);
        app.waitUntil(() -> app.rowTitles().contains("budget.txt"), 20000);
        // From here the gateway no longer knows the change the app last saw.
        app.store.restartChangeFeed();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.filesPage().findViewById(R.id.swipe_container);
        // The second pass shows the first refresh did not leave the page unable to start another.
        for (int refresh = 0; refresh < 2; refresh++) {
            app.pullToRefresh();
            assertTrue(swipe.isRefreshing());
            // Only the spinner stopping is awaited; the rows are not checked here.
            app.waitUntil(() -> !swipe.isRefreshing(), 20000);
        }
    }

    @Test
    public void searchAllFilesFromTheTopLevel() throws Exception {
        app.start();
        app.signIn();
        MenuItem search = shadowOf(app.activity).getOptionsMenu().findItem(R.id.action_search_all_files);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("read", false);
        app.waitUntil(() -> app.rowTitles().equals(Collections.singletonList("readme.txt")), 5000);
        // The path row names the folder holding the match, with a trailing slash.
        app.waitUntil(() -> path().equals("Documents/"), 5000);
    }

    /**
     * Reads the path of the first row, so it is called only once the list holds a row.
     */
    private String path() {
        ListView list = app.filesList();
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fragment_files_item_path)).getText().toString();
    }
}
