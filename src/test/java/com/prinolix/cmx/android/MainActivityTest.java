/*
 * Starts the app with nobody signed in and expects the set-up dialog to be showing and not in
 * login mode.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void startNotSignedInShowsSetUp() throws Exception {
        app.start();
        // The set-up fragment can appear after start returns, hence the wait before it is checked.
        app.waitUntil(() -> app.setUp() != null, 5000);
        assertTrue(app.setUp().getDialog().isShowing());
        assertFalse(app.setUp().isLoginMode());
    }
}
