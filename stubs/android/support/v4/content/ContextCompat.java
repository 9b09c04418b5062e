/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat, which no registry
 * serves at a version that has it: only the member this app calls.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id);
    }
}
