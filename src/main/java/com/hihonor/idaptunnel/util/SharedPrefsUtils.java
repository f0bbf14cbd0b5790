/*
 * Stores and reads single boolean, int and string values in the default SharedPreferences of a
 * Context that is looked up again on every call. Each save opens an editor, puts one value and
 * commits it. Each read falls back to false, 0, the empty string or a default the caller passes.
 * The public key constants are names for callers to pass in as the key argument.
 */
package com.hihonor.idaptunnel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 管理一些全局的SharedPrefs数据
 *
 */

public final class SharedPrefsUtils {
    /**
     * Nothing in this class reads these keys itself, so each entry holds whatever type its caller
     * last saved under it.
     */
    public static final String SERVER_DOMAIN = "ServerDomain";
    public static final String KEY_MOBILE_UPLOAD_SUCC_COUNT = "mobileUploadSuccCount";
    public static final String KEY_MOBILE_UPLOAD_COUNT = "mobileUploadCount";
    public static final String KEY_WIFI_UPLOAD_SUCC_COUNT = "wifiUploadSuccCount";
    public static final String KEY_WIFI_UPLOAD_COUNT = "wifiUploadCount";
    public static final String KEY_UPLOAD_DATE = "upload_date";
    public static final String ALARM_TIMES = "AlarmTimes";
    public static final String PATCH_POLICY = "patchPolicy";

    private SharedPrefsUtils() {

    }

    /**
     * The device context is used whenever it is non-null, and BusinessUtils.getContext() only
     * otherwise; because this runs on every call, a later read can resolve to a different context
     * than an earlier save.
     */
    private static Context getContext() {
        return BusinessUtils.getDeviceContext() == null ? BusinessUtils.getContext() : BusinessUtils.getDeviceContext();
    }

    /**
     * 保存Boolean类型key-value
     *
     * @param key
     * @param value
     */
    public static void saveBooleanValue(String key, boolean value) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // commit() writes before returning, so the calling thread waits on storage I/O; its
        // boolean success result is not checked.
        editor.commit();
    }

    /**
     * 获取指定的key对应的Boolean型的值
     *
     * @param key
     * @return 如果不存在, 返回false
     */
    public static boolean getBooleanValue(String key) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        return pref.getBoolean(key, false);
    }

    /**
     * 保存Int类型key-value
     *
     * @param key
     * @param value
     */
    public static void saveIntValue(String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 获取指定的key对应的int型的值
     *
     * @param key
     * @return 如果不存在, 返回0
     */
    public static int getIntValue(String key) {
        // A missing key and a stored 0 both return 0, so callers cannot tell them apart.
        return getIntValue(key, 0);
    }

    /**
     * 获取指定的key对应的int型的值
     *
     * @param key
     * @param defValue 默认值，用于key不存在的时候
     * @return
     */
    public static int getIntValue(String key, int defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A key stored with a non-int type makes getInt throw ClassCastException instead of
        // returning defValue.
        return pref.getInt(key, defValue);
    }

    /**
     * 保存string类型key-value
     *
     * @param key
     * @param value
     */
    public static void saveStringValue(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 获取指定的key对应的String型的值
     *
     * @param key
     * @return 如果不存在, 返回空字符串
     */
    public static String getStringValue(String key) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key and a stored empty string give the same result.
        return pref.getString(key, "");
    }
}
