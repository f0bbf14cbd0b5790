// Stand-in for the vendor framework's ActionBarEx (com.hihonor.android.widget.ActionBarEx), so the app runs
// off-device: it sets the stock action bar's background.
package com.hihonor.android.widget;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

/**
 * Action bar helpers.
 */
public final class ActionBarEx {
    private ActionBarEx() {
    }

    /**
     * Set the app bar background.
     *
     * @param actionBar action bar
     * @param drawable background
     */
    public static void setAppbarBackground(ActionBar actionBar, Drawable drawable) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(drawable);
        }
    }
}
