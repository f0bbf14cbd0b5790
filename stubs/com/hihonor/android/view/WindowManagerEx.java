// Stand-in for the vendor framework's WindowManagerEx (com.hihonor.android.view.WindowManagerEx), so the app
// runs off-device: there is no side (curved edge) display here.
package com.hihonor.android.view;

import android.view.WindowInsets;
import android.view.WindowManager.LayoutParams;

/**
 * Window manager extras.
 */
public final class WindowManagerEx {
    private WindowManagerEx() {
    }

    /**
     * Vendor extras on window attributes.
     */
    public static class LayoutParamsEx {
        /**
         * constructor
         *
         * @param layoutParams window attributes to extend
         */
        public LayoutParamsEx(LayoutParams layoutParams) {
        }

        /**
         * Let the window draw under the display's cutout on every edge.
         *
         * @param layoutParams window attributes to change
         */
        public static void setDisplayCutoutModeAlways(LayoutParams layoutParams) {
            if (layoutParams != null) {
                layoutParams.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            }
        }

        /**
         * Get the side display region carried by the insets.
         *
         * @param insets window insets
         * @return always null: there is no side display here
         */
        public static DisplaySideRegionEx getDisplaySideRegion(WindowInsets insets) {
            return null;
        }

        /**
         * Set how the window uses the side display. Without a side display this does nothing.
         *
         * @param mode side display mode
         */
        public void setDisplaySideMode(int mode) {
        }
    }
}
