// Stand-in for the vendor UI kit's HwWidgetInstantiator (com.hihonor.uikit.hwresources.utils.HwWidgetInstantiator),
// so the app runs off-device: there are no device-specific widget variants here, so every lookup ends at the
// widget class itself.
package com.hihonor.uikit.hwresources.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates the device-specific variant of a widget by class name.
 */
public final class HwWidgetInstantiator {
    private static final String TAG = "HwWidgetInstantiator";

    /**
     * Type of the plain widget, with no device-specific variant.
     */
    private static final String TYPE_DEFAULT = "";

    private HwWidgetInstantiator() {
    }

    /**
     * Get the device type whose widget variant to use.
     *
     * @param context context
     * @param widgetKind kind of widget asked about
     * @param defaultType type to use when the device names none
     * @return the type; always the plain widget's here
     */
    public static String getCurrentType(Context context, int widgetKind, int defaultType) {
        return TYPE_DEFAULT;
    }

    /**
     * Get the class name of a widget's variant for a device type.
     *
     * @param context context
     * @param widgetClass the widget's class
     * @param type device type from getCurrentType
     * @return the widget's own class name for the plain type, else the name with the type appended
     */
    public static String getDeviceClassName(Context context, Class<?> widgetClass, String type) {
        if (widgetClass == null) {
            return null;
        }
        if (type == null || type.isEmpty()) {
            return widgetClass.getName();
        }
        return widgetClass.getName() + type;
    }

    /**
     * Create a widget by class name through its (Context) constructor.
     *
     * @param context context
     * @param className class to create
     * @param widgetClass class the result must be
     * @return the new widget, or null when the class is missing, is not a widgetClass or cannot be created
     */
    public static Object instantiate(Context context, String className, Class<?> widgetClass) {
        if (context == null || className == null || widgetClass == null) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className, true, widgetClass.getClassLoader());
            if (!widgetClass.isAssignableFrom(clazz)) {
                Log.w(TAG, className + " is not a " + widgetClass.getName());
                return null;
            }
            return clazz.getConstructor(Context.class).newInstance(context);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
                | IllegalAccessException e) {
            Log.w(TAG, "cannot create " + className + ": " + e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "constructor of " + className + " failed: " + e.getCause());
        }
        return null;
    }
}
