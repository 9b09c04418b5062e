/*
 * Runs the whole sharing flow in Robolectric through the app harness. A sharing policy with a
 * seven-day duration is stored, the user signs in, opens a file's details and opens the sharing
 * dialog. The test closes that dialog once with a recipient half typed, then opens it again for
 * the rest of the run. It then checks the expiry control, the refusal of a malformed address, the
 * trimming and removal of an added address, and the completion of a typed name from the recipient
 * search. Finally it checks the stored share's fields and the banner link to the new share.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void shareFromDetailsFindsTheRecipientCreatesTheShareWithinThePolicysExpiryAndShowsItsLink() throws Exception {
        app.start();
        // The one rule has duration 7, which the expiry seek bar and its label are checked against
        // below.
        app.store.setPolicies("sharing", "[{\"operationType\":\"SHARING\",\"policyTag\":\"sharing-2\",\"rules\":[{\"ruleType\":"
                + "\"SHARING_SCOPE\",\"action\":\"ACCEPT\",\"locked\":true,\"fileExtList\":[\"*\"],\"duration\":7,"
                + "\"targetDomains\":[],\"matchType\":\"ALL\"}]}]");
        app.signIn();
        app.tapRow("Documents");
        // The folder listing arrives asynchronously, so the test waits up to 10 seconds for the
        // file's row before tapping it.
        app.waitUntil(() -> app.rowTitles().contains("readme.txt"), 10000);
        app.tapRow("readme.txt");
        View share = app.dialog("asset_metadata").getView().findViewById(R.id.btn_share);
        // The share button on the details dialog must be enabled for the click below to open the
        // sharing dialog.
        assertTrue(share.isEnabled());
        share.performClick();
        app.idle();
        // a recipient typed, and the dialog closed before the search for it starts
        View closed = app.dialog("SharingDialog").getView();
        ((EditText) closed.findViewById(R.id.txt_share_with)).setText("bob");
        closed.findViewById(R.id.cancelShare).performClick();
        // Advancing the paused main looper by 600 ms runs any work the closing dialog posted with
        // a delay, such as a search for "bob", and the dialog must still be gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(app.dialog("SharingDialog"));
        // The details and sharing dialogs are opened again, so every later step works on a fresh
        // sharing dialog.
        app.tapRow("readme.txt");
        app.dialog("asset_metadata").getView().findViewById(R.id.btn_share).performClick();
        app.idle();

        View sharing = app.dialog("SharingDialog").getView();
        // The seek bar's maximum equals the policy's duration of 7, and the label states the same
        // number of days.
        assertEquals(7, ((SeekBar) sharing.findViewById(R.id.seekbar_share_expiry)).getMax());
        assertEquals("Expires in 7 days", ((TextView) sharing.findViewById(R.id.tv_share_expiry)).getText().toString());
        // Android's window manager shows the dialog's window and gives it the focus
        ViewRootImpl window = (ViewRootImpl) sharing.getRootView().getParent();
        // AutoCompleteTextView shows its drop-down only when the field and its window both have
        // focus, so the window is made visible and focused before the recipient field asks for
        // focus.
        window.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        AutoCompleteTextView recipient = (AutoCompleteTextView) sharing.findViewById(R.id.txt_share_with);
        recipient.requestFocus();
        // "bob@" has no domain, so the add button raises the error dialog with the invalid-address
        // message.
        recipient.setText("bob@");
        sharing.findViewById(R.id.btn_add_users).performClick();
        app.idle();
        View error = app.dialog("ErrorMessageDialog").getView();
        assertEquals(app.activity.getString(R.string._share_invalid_email_address),
                ((TextView) error.findViewById(R.id.textViewMessage)).getText().toString());
        // Closing the error dialog leaves the sharing dialog on top for the next steps.
        error.findViewById(R.id.close).performClick();

        // an address added with spaces around it, then removed
        recipient.setText(" carol@cmx.test ");
        sharing.findViewById(R.id.btn_add_users).performClick();
        TableLayout added = (TableLayout) sharing.findViewById(R.id.tableLayoutEmailAddresses);
        // The spaces around the address are trimmed before its row is added to the table.
        assertEquals("carol@cmx.test", ((TextView) added.getChildAt(0).findViewById(R.id.tv_email_address)).getText().toString());
        added.getChildAt(0).findViewById(R.id.btn_delete_users).performClick();
        // Deleting the only row empties the table, so the share created below lists only the
        // completed recipient.
        assertEquals(0, added.getChildCount());

        // A one-element array lets the anonymous observer set a flag that the lambda below can
        // read.
        boolean[] filtered = {false};
        // The test treats the adapter's first invalidation as the sign that its filtering has run
        // for the typed text.
        recipient.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                filtered[0] = true;
            }
        });
        recipient.setText("bob");
        app.waitUntil(() -> filtered[0], 5000);
        // The delayed search for "bob" runs once the looper clock moves on 600 ms, and its results
        // then open the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.waitUntil(() -> recipient.isPopupShowing(), 10000);
        // The first suggestion is the full address, and completing it writes that address into the
        // field.
        assertEquals("bob@cmx.test", recipient.getAdapter().getItem(0));
        recipient.setListSelection(0);
        recipient.performCompletion();
        ((EditText) sharing.findViewById(R.id.txt_share_name)).setText("Welcome pack");
        ((EditText) sharing.findViewById(R.id.txt_share_message)).setText("Read this first");
        sharing.findViewById(R.id.creatShare).performClick();

        TextView banner = (TextView) sharing.findViewById(R.id.tv_banner_share_disabled);
        // The share is created asynchronously, and the banner becomes visible only once creation
        // has finished.
        app.waitUntil(() -> banner.getVisibility() == View.VISIBLE, 10000);
        // The first share the store holds is the one this dialog created.
        Map<String, Object> created = app.store.getShares().get(0);
        assertEquals("Welcome pack", created.get("name"));
        assertEquals("Read this first", created.get("message"));
        assertEquals(Arrays.asList("bob@cmx.test"), created.get("userIds"));
        assertEquals(7, created.get("permissions"));
        // The share's only file is the readme asset opened from the Documents folder.
        assertEquals("sf-readme", ((Map<?, ?>) ((List<?>) created.get("files")).get(0)).get("assetId"));
        assertEquals(app.activity.getString(R.string._share_review_link), banner.getText().toString().trim());
        // The banner text is a Spanned carrying a URLSpan, and the first span's URL must end with
        // the path to the share id the store assigned.
        URLSpan link = ((Spanned) banner.getText()).getSpans(0, banner.length(), URLSpan.class)[0];
        // The URL is passed as the failure message, so a mismatch shows the link that was actually
        // built.
        assertTrue(link.getURL(), link.getURL().endsWith("#/browse/shared/" + created.get("shareId")));
    }
}
