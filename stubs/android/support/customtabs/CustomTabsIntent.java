/*
 * Stand-in for the support library's android.support.customtabs.CustomTabsIntent, which no
 * registry serves. A Custom Tab is a browser page: launchUrl opens the URL with an ACTION_VIEW
 * intent, and the toolbar styling has nothing to style. Only the members this app calls.
 */
package android.support.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CustomTabsIntent {

    public void launchUrl(Activity context, Uri url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, url));
    }

    public static final class Builder {

        public Builder(CustomTabsSession session) {
        }

        public Builder setToolbarColor(int color) {
            return this;
        }

        public Builder setCloseButtonIcon(Bitmap icon) {
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent();
        }
    }
}
