package com.hihonor.idaptunnel.data;

import android.os.Build;

import com.hihonor.idaptunnel.common.Logger;

/**
 * Define some method about the device information
 *
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static final int ILLEGAL_INDEX = -1;

    private DeviceInfo() {

    }

    /**
     * Get Sn
     *
     * @return Sn
     */
    public static String getSn() {
        // Build.getSerial throws SecurityException when the caller lacks the phone-state
        // permission it requires.
        return Build.getSerial();
    }

    /**
     * Get Android Version
     *
     * @return Android Version
     */
    public static String getAndroidVersion() {
        return RefSystemProperties.getAndroidVersion();
    }

    /**
     * Get Magic Version
     *
     * @return Magic Version
     */
    public static String getMagicVersion() {
        return RefSystemProperties.getMagicVersion();
    }

    /**
     * Get Model
     *
     * @return Model
     */
    public static String getModel() {
        return RefSystemProperties.getModel();
    }

    /**
     * Get OS Version
     *
     * @return OS Version
     */
    public static String getVersion() {
        // Underscores become hyphens, then everything before the first "V100" is dropped, e.g.
        // "ABC_V100R001 " gives "V100R001". Without "V100", the hyphenated string is returned
        // untrimmed.
        String newVersion = RefSystemProperties.getVersionString().replace("_", "-");
        int index = newVersion.indexOf("V100");
        if (index == ILLEGAL_INDEX) {
            Logger.debug(TAG, "newVersion ", newVersion);
        } else {
            newVersion = newVersion.substring(index).trim();
        }
        return newVersion;
    }
}
