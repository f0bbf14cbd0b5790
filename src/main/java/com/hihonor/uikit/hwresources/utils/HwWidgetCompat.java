package com.hihonor.uikit.hwresources.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

/**
 * HwWidgetCompat
 */
public class HwWidgetCompat {
    /**
     * Holds only static helpers, so the private constructor prevents instances.
     */
    private HwWidgetCompat() {}

    /**
     * Wraps the context with the given style when the theme does not define the given attribute.
     *
     * @param context context
     * @param attrId attrId
     * @param styleId styleId
     * @return the new context that wrapped
     */
    public static Context wrapContext(@NonNull Context context, @AttrRes int attrId, @StyleRes int styleId) {
        TypedValue outValue = new TypedValue();
        // resolveRefs is false, so any value for attrId counts as defined. The style is applied
        // only when the theme has no such attribute.
        if (!context.getTheme().resolveAttribute(attrId, outValue, false)) {
            return new ContextThemeWrapper(context, styleId);
        } else {
            // The caller's context is returned as is, with no wrapper.
            return context;
        }
    }
}
