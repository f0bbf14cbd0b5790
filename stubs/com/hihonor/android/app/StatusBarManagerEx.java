// Stand-in for the vendor framework's StatusBarManagerEx (com.hihonor.android.app.StatusBarManagerEx), so
// the app runs off-device: there is no system status bar here to disable.
package com.hihonor.android.app;

import android.content.Context;

/**
 * Status bar control. Off-device it does nothing.
 */
public class StatusBarManagerEx {
    private static final int DISABLE_NONE = 0;

    /**
     * Flags for disable() that turn nothing off, i.e. enable everything again.
     *
     * @return the empty disable mask
     */
    public static int getDisableNoneFlag() {
        return DISABLE_NONE;
    }

    /**
     * Replace the status bar disable mask. Off-device there is no status bar, so this does nothing.
     *
     * @param context context
     * @param what disable flags
     */
    public void disable(Context context, int what) {
    }
}
