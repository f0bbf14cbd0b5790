// Stand-in for the vendor framework's DisplaySideRegionEx (com.hihonor.android.view.DisplaySideRegionEx), so
// the app runs off-device: there is no side (curved edge) display here.
package com.hihonor.android.view;

import android.graphics.Rect;

/**
 * Side display region of a window.
 */
public class DisplaySideRegionEx {
    /**
     * Get the insets that keep content off the side display.
     *
     * @return empty insets: there is no side display here
     */
    public Rect getSafeInsets() {
        return new Rect();
    }
}
