/*
 * Static helpers for tablet layouts. setPadPadding acts only when the system property marks the
 * device as a tablet, the activity intent lacks the split flag and startup guide mode is off. In
 * that case it gives each listed view equal left and right padding: one twelfth of the screen
 * width in landscape, or zero in portrait. isScreenPortrait treats a null context as portrait.
 */
package com.hihonor.userexperience.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.RefSystemProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class UiUtils {
    private static final String TAG = "UiUtils";

    /**
     * Bit tested in the value returned by the intent's getHwFlags method. The activity counts as
     * split when this bit is set.
     */
    private static final int FLAG_HW_SPLIT_ACTIVITY = 0x00000004;

    /**
     * Divisor for side padding in landscape. For example, a screen 2400 pixels wide gives 200
     * pixels on each side.
     */
    private static final int PIXELS_TWELVE_PART = 12;

    private UiUtils() {
    }

    /**
     * isScreenPortrait
     * 
     * @param context context
     * @return True - isScreenPortrait. False - not
     */
    public static boolean isScreenPortrait(Context context) {
        return context == null || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * setPadPadding
     * 
     * @param activity activity
     * @param autoConfigResId autoConfigResId
     * @param isStartupGuideMode isStartupGuideMode
     */
    public static void setPadPadding(Activity activity, int[] autoConfigResId,
            boolean isStartupGuideMode) {
        // Any one of these conditions leaves every view's padding untouched. A tablet in portrait
        // still passes and has its side padding set to zero.
        if (autoConfigResId == null
                || autoConfigResId.length <= 0
                || isSplitActivity(activity)
                || !isPad()
                || isStartupGuideMode) {
            return;
        }

        int padding = 0;
        if(!isScreenPortrait(activity)){
            padding = getPadScreenWidth(activity);
        }
        for (int resId : autoConfigResId) {
            View subView = activity.findViewById(resId);
            if (subView != null) {
                // Only the left and right padding change; top and bottom keep their current
                // values.
                subView.setPadding(padding, subView.getPaddingTop(), padding, subView.getPaddingBottom());
            }
        }
    }

    private static int getPadScreenWidth(Activity activity) {
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels / PIXELS_TWELVE_PART;
    }

    /**
     * isPad
     *
     * @return True - isPad. False - not
     */
    public static boolean isPad() {
        // Compares the ro.build.characteristics property with "tablet". The call supplies an empty
        // default, which never matches.
        return "tablet".equals(RefSystemProperties.get("ro.build.characteristics", ""));
    }

    /**
     * getHwFlags is reached through reflection. If the lookup or the call throws one of the caught
     * exceptions, or the result is not an Integer, flag stays 0 and the activity is treated as not
     * split.
     */
    private static boolean isSplitActivity(Activity activity) {
        int flag = 0;
        try {
            Class<?> intentClazz = Class.forName("android.content.Intent");
            Method method = intentClazz.getMethod("getHwFlags");
            Object obj = method.invoke(activity.getIntent());
            if (obj instanceof Integer) {
                flag = (Integer) method.invoke(activity.getIntent());
            } else {
                Logger.warn(TAG, "Obj not intance of Integer");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            Logger.info(TAG, "isSplitActivity exception occurred.");
        }
        return (flag & FLAG_HW_SPLIT_ACTIVITY) != 0;
    }
}
