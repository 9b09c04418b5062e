package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;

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
        app.tapRow("Projects");
        app.waitUntil(() -> app.rowTitles().equals(Collections.singletonList("Plans")), 10000);
        app.activity.onBackPressed();
        app.waitUntil(() -> app.rowTitles().contains("Documents"), 5000);
        assertEquals(Arrays.asList("Documents", "Photos", "Projects"), app.rowTitles().subList(0, 3));
    }
}
