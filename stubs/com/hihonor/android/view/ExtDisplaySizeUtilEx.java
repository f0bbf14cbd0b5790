// Stand-in for the vendor framework's ExtDisplaySizeUtilEx (com.hihonor.android.view.ExtDisplaySizeUtilEx),
// so the app runs off-device: there is no side (curved edge) display here.
package com.hihonor.android.view;

import android.graphics.Rect;

/**
 * Display size helpers.
 */
public final class ExtDisplaySizeUtilEx {
    private ExtDisplaySizeUtilEx() {
    }

    /**
     * Get the insets that keep content off the side display.
     *
     * @return empty insets: there is no side display here
     */
    public static Rect getDisplaySafeInsets() {
        return new Rect();
    }
}
