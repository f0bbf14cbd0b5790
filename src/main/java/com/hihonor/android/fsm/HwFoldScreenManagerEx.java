package com.hihonor.android.fsm;

import com.hihonor.idaptunnel.common.Logger;

/**
 * HwFoldScreenManagerEx
 */
public class HwFoldScreenManagerEx {
    private static final String TAG = "HwFoldScreenManagerEx";
    private static final int FULL_SCREEN_MODE = 1;

    private HwFoldScreenManagerEx() {}

    /**
     * Checks if the device is a foldable device.
     * @return boolean This returns false for since foldable is not supported.
     */
    public static boolean isFoldable() {
        Logger.info(TAG, "use local function:isFoldable");
        // Always false, whatever the device, so callers never take a foldable-only path.
        return false;
    }

    /**
     * Gets the fold state of the device
     * @return int FULL_SCREEN_MODE for foldScreen case
     */
    public static int getDisplayMode() {
        Logger.info(TAG, "use local function:getFoldableState");
        // Always FULL_SCREEN_MODE (1), whatever the fold state.
        return FULL_SCREEN_MODE;
    }
}
