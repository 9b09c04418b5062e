/*
 * Walks the settings list on page 2 of the main pager. About shows the version, Connection shows
 * the host, the gateway's port and the Custom option, and Legal turns the same list into two pages
 * whose WebViews load license.html and open_source.html from src/main/assets, until back returns.
 * Troubleshooting changes the log level and restores it, then mails the log. The tap helper always
 * clicks in the list of that settings fragment, which is why tap(0) and tap(1) inside Legal open
 * its pages.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void settingsShowAboutConnectionLegalPagesAndTroubleshooting() throws Exception {
        app.start();
        app.signIn();
        app.activity.getMainViewPager().setCurrentItem(2);
        app.idle();

        tap(0);
        assertEquals("Version: 1.0", text(app.dialog("AboutDialog").getView(), R.id.app_version));
        app.dialog("AboutDialog").getView().findViewById(R.id.close).performClick();

        tap(1);
        // Found through the platform getFragmentManager rather than app.dialog.
        View connection = app.activity.getFragmentManager().findFragmentByTag("ConnectionSettingsDialog").getView();
        assertEquals("cmx.test", text(connection, R.id.txt_machineip));
        // The port must be the one the test gateway actually listens on.
        assertEquals(String.valueOf(app.gateway.getPort()), text(connection, R.id.txt_port));
        assertEquals("Custom", text(connection, R.id.tv_hostname_options));
        connection.findViewById(R.id.close).performClick();

        tap(2);
        for (int page = 0; page < 2; page++) {
            tap(page);
            WebView html = (WebView) app.dialog("TermsDialog").getView().findViewById(R.id.license_web_view);
            String file = page == 0 ? "license.html" : "open_source.html";
            // The loaded data must equal the asset file's text exactly, read as UTF-8.
            assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets", file)), "UTF-8"),
                    shadowOf(html).getLastLoadDataWithBaseURL().data);
            app.dialog("TermsDialog").getView().findViewById(R.id.close).performClick();
            app.idle();
        }
        app.activity.onBackPressed();
        app.idle();

        tap(3);
        View troubleshooting = app.dialog("TroubleShootingDialog").getView();
        Spinner level = (Spinner) troubleshooting.findViewById(R.id.log_level);
        int opened = level.getSelectedItemPosition();
        // Selecting position 4 must store DEBUG and switch debug logging on.
        level.setSelection(4);
        app.idle();
        assertEquals("DEBUG", LynxContext.getAppContext().getUsersPreferencesManager().getString(LLog.PREFRENCES_LOG_LEVEL, null));
        assertTrue(LLog.logEnabled(LogLevel.DEBUG));
        level.setSelection(opened); // and back to the level the dialog opened with
        app.idle();
        // What is stored is the log_level_array entry at the restored position.
        assertEquals(app.activity.getResources().getStringArray(R.array.log_level_array)[opened],
                LynxContext.getAppContext().getUsersPreferencesManager().getString(LLog.PREFRENCES_LOG_LEVEL, null));

        troubleshooting.findViewById(R.id.btn_email).performClick();
        // The started intent carries the mail intent as EXTRA_INTENT, as a chooser does, and the
        // attached stream must be a non-empty file.
        Intent mail = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    private void tap(int position) {
        ListView list = (ListView) app.activity.getTabPagerAdapter().getItem(2).getView().findViewById(android.R.id.list);
        // getView builds a fresh row for the click, so the list need not be laid out; the position
        // also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
