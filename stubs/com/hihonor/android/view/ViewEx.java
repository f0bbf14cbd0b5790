// Stand-in for the vendor framework's ViewEx (com.hihonor.android.view.ViewEx), so the app runs off-device:
// it hands out the platform's status bar disable flags.
package com.hihonor.android.view;

/**
 * View helpers.
 */
public final class ViewEx {
    /**
     * The platform's status bar disable flags (StatusBarManager.DISABLE_* without DISABLE_BACK, which the
     * callers add themselves), in the platform's order: expand, notification icons, notification alerts,
     * notification ticker, system info, home, recent.
     */
    private static final int[] STATUS_BAR_FLAGS = {
        0x00010000, 0x00020000, 0x00040000, 0x00080000, 0x00100000, 0x00200000, 0x01000000
    };

    private ViewEx() {
    }

    /**
     * Get a status bar disable flag by index. Called while classes load, so it never throws.
     *
     * @param index flag index, 0 to 6
     * @return the flag, or 0 for an unknown index
     */
    public static int getStatusBarFlag(int index) {
        if (index < 0 || index >= STATUS_BAR_FLAGS.length) {
            return 0;
        }
        return STATUS_BAR_FLAGS[index];
    }
}
