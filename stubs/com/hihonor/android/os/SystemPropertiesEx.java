// Stand-in for the vendor framework's SystemPropertiesEx (com.hihonor.android.os.SystemPropertiesEx), so the
// app runs off-device: it reads android.os.SystemProperties.
package com.hihonor.android.os;

import android.os.SystemProperties;

/**
 * System property reader.
 */
public final class SystemPropertiesEx {
    private SystemPropertiesEx() {
    }

    /**
     * Get a property value.
     *
     * @param key property name
     * @return the value, or "" when it is not set
     */
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    /**
     * Get a property value.
     *
     * @param key property name
     * @param def value when the property is not set
     * @return the value, or def when it is not set
     */
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    /**
     * Get a property as an int.
     *
     * @param key property name
     * @param def value when the property is not set or not a number
     * @return the value
     */
    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    /**
     * Get a property as a boolean.
     *
     * @param key property name
     * @param def value when the property is not set or not a boolean
     * @return the value
     */
    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
