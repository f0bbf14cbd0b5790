/*
 * Reads Android system properties through reflection on android.os.SystemProperties and derives
 * device version strings from them. The class and its get and set methods are looked up once, when
 * this class loads, and every call reuses them. get returns the caller's default whenever the
 * reflected call fails or returns a non-string. getVersionString picks the first usable id among
 * several properties and otherwise falls back to the Build display string.
 */
package com.hihonor.idaptunnel.data;

import android.os.Build;
import android.util.Log;

import com.hihonor.idaptunnel.util.ReflectionUtils;

import java.lang.reflect.Method;

/**
 * Reflection system properties
 *
 */
public class RefSystemProperties {
    private static final String TAG = RefSystemProperties.class.getCanonicalName();

    private static final String INVALID_STRING = "NULL";
    private static final String CLASS_NAME = "android.os.SystemProperties";
    private static final String CLASS_BUILD = "android.os.Build";
    private static final String FIELD_DISPLAY_NAME = "DISPLAY";

    private static final int INDEX_RELEASE_VERSION = 0;
    private static final int INDEX_CUST_VERSION = 1;
    private static final int INDEX_DISPLAY_VERSION = 2;
    private static final int TOTAL_VERSION_COUNT = 3;

    private static final Class<?> CLASS_SYSTEM_PROPERTIES = ReflectionUtils.getClass(CLASS_NAME);
    private static final Method METHOD_GET = ReflectionUtils.getMethod(CLASS_SYSTEM_PROPERTIES, "get", String.class,
            String.class);
    private static final Method METHOD_SET = ReflectionUtils.getMethod(CLASS_SYSTEM_PROPERTIES, "set", String.class,
            String.class);

    private RefSystemProperties() {

    }

    /**
     * Get the value for the given key.
     *
     * @param key Key Value
     * @param def Default Value
     * @return Access value
     */
    public static String get(String key, String def) {
        String returnValue = def;
        try {
            // Only UnsupportedOperationException from the reflected call is caught; in that case
            // def is returned.
            Object obj = ReflectionUtils.invoke(null, METHOD_GET, key, def);
            if (obj instanceof String) {
                returnValue = (String) ReflectionUtils.invoke(null, METHOD_GET, key, def);
            } else {
                Log.w(TAG, "Not instance of String");
            }

        } catch (UnsupportedOperationException e) {
            return returnValue;
        }
        return returnValue;
    }

    /**
     * Set the value for the given key.
     *
     * @param key Key Value
     * @param val Access value
     * @return Sign result
     */
    public static String set(String key, String val) {
        // The result stays null unless the reflected call returns a String.
        String returnValue = null;
        try {
            Object obj = ReflectionUtils.invoke(null, METHOD_SET, key, val);
            if (obj instanceof String) {
                returnValue = (String) obj;
            } else {
                Log.w(TAG, "Not instance of String.");
            }
        } catch (UnsupportedOperationException e) {
            return returnValue;
        }
        return returnValue;
    }

    /**
     * Get Magic version cmd string
     *
     * @return Magic version cmd string
     */
    public static String getMagicVersion() {
        // The default "0" is what comes back when no usable value is read.
        return get("ro.build.version.magic", "0");
    }

    /**
     * Get Model Version cmd string
     *
     * @return Model Version cmd string
     */
    public static String getModel() {
        return Build.PRODUCT;
    }

    /**
     * Get Android cmd string
     *
     * @return Android cmd string
     */
    public static String getAndroidVersion() {
        return get("ro.build.version.release", "0");
    }

    /**
     * Get version name
     *
     * @return Version name string
     */
    public static String getVersionString() {
        // The slots are checked in order: release id, then cust id, then display id, and the first
        // that is not "NULL" wins. For example, if the release id is unset and the cust id is
        // "X1", the result is "X1" even when a display id exists. If all three are "NULL", the
        // build number is returned.
        String[] version = new String[TOTAL_VERSION_COUNT];
        version[INDEX_RELEASE_VERSION] = get("ro.build.realversion.id", INVALID_STRING);
        version[INDEX_CUST_VERSION] = get("ro.build.cust.id", INVALID_STRING);

        String display = get("ro.honor.build.display.id", INVALID_STRING);
        // The generic ro.build.display.id is consulted only when the first display property yields
        // the "NULL" default.
        if (INVALID_STRING.equals(display)) {
            display = get("ro.build.display.id", INVALID_STRING);
        }

        version[INDEX_DISPLAY_VERSION] = display;

        // This is computed before the loop, so the reflective Build lookup runs on every call,
        // even when a property wins.
        String fullVersionId = getBuildNumber();
        for (String versionId : version) {
            if (!INVALID_STRING.equals(versionId)) {
                fullVersionId = versionId;
                break;
            }
        }

        return fullVersionId;
    }

    /**
     * Get build number
     *
     * @return Version number
     */
    public static String getBuildNumber() {
        String display = null;
        try {
            Class<?> buildClass = Class.forName(CLASS_BUILD);
            // Build.DISPLAY is static, so get receives null as the instance. If reflection fails,
            // display stays null and the direct field read below supplies the value.
            Object obj = buildClass.getDeclaredField(FIELD_DISPLAY_NAME).get(null);
            display = obj.toString();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getBuildNumber fail IllegalAccessException");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getBuildNumber fail ClassNotFoundException");
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "getBuildNumber fail NoSuchFieldException");
        }
        if (display == null) {
            display = Build.DISPLAY;
        }
        return display;
    }

    /**
     * Get product name
     *
     * @return Product name
     */
    public static String getProductName() {
        return Build.PRODUCT;
    }
}
