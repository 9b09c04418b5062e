/*
 * Drives the file details dialog through three previews in the Documents folder. First a text
 * file, whose HTML page the WebView loads from a local file. Then an image file, for which the
 * WebView gets a "format not supported" message as data. Last the text file again after the
 * gateway stops, which ends in the general error. The preview helper takes the details dialog that
 * is showing and taps its preview hint, so each step first taps a row and dismisses the dialog
 * afterwards.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDetailsTest {

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void detailsShowTheFileAndItsHtmlPreviewOrTheGatewaysRefusal() throws Exception {
        app.start();
        // Created before signing in, so Documents already lists it when first opened; the wait
        // below confirms that the listing has it.
        app.store.createFile("sf-documents", "photo.jpg", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff}, null);
        app.signIn();
        app.tapRow("Documents");
        app.waitUntil(() -> app.rowTitles().contains("photo.jpg"), 10000);

        app.tapRow("readme.txt");
        View details = preview();
        assertEquals("readme.txt", ((TextView) details.findViewById(R.id.tv_asset_name)).getText().toString());
        String metadata = ((TextView) details.findViewById(R.id.tv_asset_metadata)).getText().toString();
        // The size shown is the byte count of revision 1 of sf-readme: content of 57 bytes must
        // end the line with " - 57 bytes".
        assertTrue(metadata, metadata.endsWith(" - " + app.store.getContent("sf-readme", "1").length + " bytes"));
        WebView page = (WebView) details.findViewById(R.id.preview_web_view);
        app.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
        String html = new String(Files.readAllBytes(Paths.get(shadowOf(page).getLastLoadedUrl().substring("file://".length()))), "UTF-8");
        assertTrue(html, html.startsWith("<html>") && html.contains("<pre>Welcome to the company file store."));
        // Dismissed and idled before the next row is tapped, so the following lookup of
        // asset_metadata is not stuck on this one.
        app.dialog("asset_metadata").dismiss();
        app.idle();

        app.tapRow("photo.jpg");
        WebView refusal = (WebView) preview().findViewById(R.id.preview_web_view);
        // The refusal is loaded as data rather than a URL, so the wait is on getLastLoadData
        // instead of getLastLoadedUrl.
        app.waitUntil(() -> shadowOf(refusal).getLastLoadData() != null, 10000);
        assertTrue(shadowOf(refusal).getLastLoadData().data.contains(
                app.activity.getString(R.string._preview_error_format_not_supported, "photo.jpg")));
        app.dialog("asset_metadata").dismiss();
        app.idle();

        // the gateway out of reach: the preview gives up after its retries
        app.gateway.stop();
        app.tapRow("readme.txt");
        WebView unreachable = (WebView) preview().findViewById(R.id.preview_web_view);
        // Twice the earlier limit, leaving time for the retries before the general error appears.
        app.waitUntil(() -> shadowOf(unreachable).getLastLoadData() != null, 20000);
        assertTrue(shadowOf(unreachable).getLastLoadData().data.contains(app.activity.getString(R.string._preview_error_general)));
    }

    /** Taps "tap to preview" in the details dialog. */
    private View preview() {
        View details = app.dialog("asset_metadata").getView();
        View tapToView = details.findViewById(R.id.tv_preview_hint);
        // Checked before the click, because a disabled hint would ignore it and the later wait
        // would only time out.
        assertTrue(tapToView.isEnabled());
        tapToView.performClick();
        return details;
    }
}
