// Stand-in for the vendor framework's LayoutParamsEx (com.hihonor.android.view.LayoutParamsEx), so the app
// runs off-device: the stock window attributes have no vendor flags, so adding them does nothing.
package com.hihonor.android.view;

import android.view.WindowManager.LayoutParams;

/**
 * Vendor extras on window attributes.
 */
public class LayoutParamsEx {
    /**
     * constructor
     *
     * @param layoutParams window attributes to extend
     */
    public LayoutParamsEx(LayoutParams layoutParams) {
    }

    /**
     * Add vendor window flags. The stock platform has none, so this does nothing.
     *
     * @param flags flags to add
     */
    public void addHwFlags(int flags) {
    }
}
