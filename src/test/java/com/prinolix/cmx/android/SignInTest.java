/*
 * Tests sign-in through the app harness. The first test checks the rows listed once sign-in has
 * finished. The second refuses the tokens and checks the log and the login bar. It then recreates
 * the activity while two dialogs are open, signs in again from the restored setup screen and waits
 * for polling to resume. Two setup tests check that an IP address used as the host name is refused
 * and that an untrusted gateway certificate opens no sign-in page. The last test checks that
 * DeviceSettings built from a builder keep the logged-in state and that persist and reset reach
 * freshly created settings.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinolix.cmx.android.model.DeviceSettings;
import com.prinolix.cmx.android.ui.dialog.ErrorMessageDialog;
import com.prinolix.cmx.android.ui.dialog.MessageDialog;
import com.prinolix.cmx.android.utility.LynxPreferences;

import java.io.StringWriter;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void signInShowsTheSyncFoldersAndPcs() throws Exception {
        app.start();
        app.signIn();
        // Laptop is the last expected row, so waiting for it lets the full list be compared in one
        // step.
        app.waitUntil(() -> app.rowTitles().contains("Laptop"), 10000);
        assertEquals(Arrays.asList("Documents", "Photos", "Projects", "Office PC", "Laptop"), app.rowTitles());
        assertEquals(View.GONE, app.filesPage().findViewById(R.id.textView1).getVisibility());
        assertEquals(3, app.store.getDevices().size());
    }

    @Test
    public void tokenRefusedShowsTheLoginBarWhichSignsInAgain() throws Exception {
        app.start();
        app.store.setPollTimeout(1);
        app.signIn();
        // The refresh token is kept so the log can be searched for it after the refusal.
        String refreshToken = app.app.getDeviceSettings().getFedAuthToken().getRefreshToken();
        StringWriter log = new StringWriter();
        // The pattern "%m%n" writes only each message, so the search below matches message text
        // alone.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        app.store.expireTokens(true);
        app.waitUntil(() -> loginBar().getVisibility() == View.VISIBLE, 10000);
        // The appender is removed once the bar shows, so later logging is not captured.
        Logger.getRootLogger().removeAppender(appender);
        assertTrue(log.toString().contains("Refresh token not refreshed"));
        assertFalse(log.toString().contains(refreshToken)); // the refused refresh token is not written to the log

        // Tapping the login bar opens the setup screen in login mode.
        loginBar().performClick();
        app.idle();
        // a device configuration that failed on an unknown certificate shows its error without Close
        app.activity.launchDeviceConfigFailedErrorMessage(R.string._unknown_certificate);
        app.idle();
        app.recreate(); // the device turns: both dialogs come back as they were
        app.idle();
        // The Close button is INVISIBLE, not just disabled, on the restored certificate error.
        assertEquals(View.INVISIBLE, app.dialog(ErrorMessageDialog.DIALOG_TAG_DEVICE_CONFIG_FAILED).getView()
                .findViewById(R.id.close).getVisibility());
        // After recreation the setup screen is still in login mode with the machine address field
        // disabled, so only the email is entered.
        assertTrue(app.setUp().isLoginMode());
        assertFalse(app.setUp().getView().findViewById(R.id.txt_machineip).isEnabled());
        ((EditText) app.setUp().getView().findViewById(R.id.txt_email)).setText(AppHarness.EMAIL);
        app.setUp().getView().findViewById(R.id.nextloginButton).performClick();
        app.followBrowser();
        // Signing in has finished once the access token the app now holds is one the store
        // accepts.
        app.waitUntil(() -> app.store.isValidToken(app.app.getDeviceSettings().getFedAuthToken().getAccessToken()), 10000);
        // A successful sign-in closes the setup screen.
        assertNull(app.setUp());
        app.waitUntil(() -> app.gateway.isPolled() && app.gateway.isQuiet(300), 10000); // the long poll waits again
        assertEquals(View.GONE, loginBar().getVisibility());
    }

    @Test
    public void setUpRefusesAnAddressAsHostName() throws Exception {
        app.start();
        // The setup screen appears asynchronously after start, so the test waits for it before
        // filling it in.
        app.waitUntil(() -> app.setUp() != null, 5000);
        app.fillSetUp("10.0.0.1", String.valueOf(app.gateway.getPort()), AppHarness.EMAIL);
        View next = app.setUp().getView().findViewById(R.id.nextloginButton);
        // Next is disabled for a dotted IPv4 host, and the click below still shows the
        // invalid-host message.
        assertFalse(next.isEnabled());
        next.performClick();
        app.idle();
        MessageDialog error = (MessageDialog) app.activity.getSupportFragmentManager().findFragmentByTag("MessageDialog");
        assertEquals(app.activity.getString(R.string._error_invalid_hostname),
                ((TextView) error.getView().findViewById(R.id.textViewMessage)).getText().toString());
        // The service handler is checked after the click, so any message the click had queued
        // would be seen.
        assertFalse(app.service.getServiceHandler().hasMessages(5));
    }

    @Test
    public void setUpRefusesAGatewayWhoseCertificateTheDeviceDoesNotTrust() throws Exception {
        // clearProperty returns the previous trust store path, which the finally block puts back
        // so later tests keep it.
        String trustStore = System.clearProperty("javax.net.ssl.trustStore"); // the device trusts the usual authorities only
        try {
            app.start();
            app.waitUntil(() -> app.setUp() != null, 5000);
            app.fillSetUp("cmx.test", String.valueOf(app.gateway.getPort()), AppHarness.EMAIL);
            app.setUp().getView().findViewById(R.id.nextloginButton).performClick();
            // The 20-second limit leaves time for the TLS handshake to fail before the error
            // dialog opens.
            app.waitUntil(() -> app.dialog("ErrorMessageDialog") != null, 20000);
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
        assertEquals(app.activity.getString(R.string._unknown_certificate),
                ((TextView) app.dialog("ErrorMessageDialog").getView().findViewById(R.id.textViewMessage)).getText().toString());
        // No activity was started for the browser sign-in page after the certificate was refused.
        assertNull(shadowOf(app.app).getNextStartedActivity()); // no sign-in page opened
        assertEquals("", LynxPreferences.getPreferences().getSSLCertPublicKey()); // nor its key kept
    }

    @Test
    public void settingsBuiltFromTheSignedInOnesStaySignedInAndBuiltOnesAreSavedAndReset() {
        DeviceSettings signedIn = new DeviceSettings();
        // setAsLoggedIn marks the source, and the builder's copy must keep that state.
        signedIn.setAsLoggedIn();
        assertTrue(new DeviceSettings.Builder(signedIn).build().isLoggedIn());

        DeviceSettings built = new DeviceSettings.Builder().fedAuthCode("code").loggedIn(true).build();
        // persist writes the built values where a newly constructed DeviceSettings reads them
        // back.
        built.persist();
        assertEquals("code", new DeviceSettings().getFedAuthCode());
        assertTrue(new DeviceSettings().isLoggedIn());
        // reset clears the logged-in state that later DeviceSettings read.
        built.reset();
        assertFalse(new DeviceSettings().isLoggedIn());
    }

    /**
     * The login bar is the files page's textView0, which the token test checks for visibility.
     */
    private View loginBar() {
        return app.filesPage().findViewById(R.id.textView0);
    }
}
