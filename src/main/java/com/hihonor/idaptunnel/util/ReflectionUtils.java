/*
 * Wraps Java reflection for looking up classes and methods and invoking them. Lookup failures
 * become null, and invocation failures become UnsupportedOperationException. The static fields
 * resolve Context.createDeviceProtectedStorageContext once, at class load. initContext stores
 * either the context returned by that method (API 24 and up) or the plain context through
 * BusinessUtils.setDeviceContext.
 */
package com.hihonor.idaptunnel.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.hihonor.idaptunnel.common.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具类，用于反射获取类、方法及调用方法
 */
public class ReflectionUtils {
    private static final String TAG = ReflectionUtils.class.getSimpleName();

    private static final String CLASS_NAME_CONTEXT = "android.content.Context";

    /**
     * Static initializers run in textual order, so TAG is ready for any error logged here and
     * CLASS_CONTEXT exists before METHOD_CREATE_CONTEXT looks the method up. If the lookup fails,
     * the method stays null and invoke throws, which createDeviceProtectedStorageContext catches.
     */
    private static final Class<?> CLASS_CONTEXT = getClass(CLASS_NAME_CONTEXT);

    private static final Method METHOD_CREATE_CONTEXT = getMethod(CLASS_CONTEXT,
            "createDeviceProtectedStorageContext");

    private ReflectionUtils() {
        // private constructor
    }

    /**
     * 获取类方法
     *
     * @param className 类名
     * @return Class
     */
    public static Class<?> getClass(String className) {
        // Returns null instead of throwing when the class cannot be found.
        Class<?> classObj = null;
        try {
            classObj = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            Logger.error(TAG, "className not found:" + className);
        }
        return classObj;
    }

    /**
     * 反射调用带参数方法
     *
     * @param owner  拥有者
     * @param method 方法
     * @param args   参数
     * @return Object
     */
    public static Object invoke(Object owner, Method method, Object... args) {
        // A null method and every invocation failure both surface as
        // UnsupportedOperationException, so callers catch a single type. The original cause is not
        // kept.
        if (method == null) {
            throw new UnsupportedOperationException();
        }
        try {
            return method.invoke(owner, args);
        } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException ex) {
            Logger.error(TAG, "invoke exception occur");
            throw new UnsupportedOperationException();
        }
    }

    /**
     * 反射调用无参数方法
     *
     * @param owner  拥有者
     * @param method 方法
     * @return Object
     */
    public static Object invoke(Object owner, Method method) {
        if (method == null) {
            throw new UnsupportedOperationException();
        }
        try {
            // owner is the receiver of the call; the call passes no arguments.
            return method.invoke(owner);
        } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException ex) {
            Logger.error(TAG, "invoke exception");
            throw new UnsupportedOperationException();
        }
    }

    /**
     * 获取指定类户方法
     *
     * @param classObj       类实例
     * @param methodName     方法名称
     * @param parameterTypes 参数类型
     * @return Method
     */
    public static Method getMethod(Class<?> classObj, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        // A null class or empty name returns null without any lookup. getMethod finds only public
        // methods, inherited ones included.
        if (classObj != null && !TextUtils.isEmpty(methodName)) {
            try {
                method = classObj.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException ex) {
                Logger.error(TAG, "getMethod exception occur");
            }
        }
        return method;
    }

    /**
     * 创建上下文
     *
     * @param context 上下文
     * @return 上下文
     */
    public static Context createDeviceProtectedStorageContext(Context context) {
        Context deviceContext = null;
        try {
            // Any invocation failure, or a result that is not a Context, ends as null.
            Object object = invoke(context, METHOD_CREATE_CONTEXT);
            deviceContext = object instanceof Context ? (Context) object : null;
        } catch (UnsupportedOperationException ex) {
            Logger.error(TAG, "createDeviceProtectedStorageContext exception:");
        }
        return deviceContext;
    }

    /**
     * init context
     */
    public static void initContext() {
        Context context = BusinessUtils.getContext();
        // On API 24 (N) and later, the device-protected context is used; on older versions, the
        // plain context is stored as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.info(TAG, "moveDataForNVersion isNVersion");
            Context deviceProtectedContext = ReflectionUtils.createDeviceProtectedStorageContext(context);
            // If creation fails, nothing is stored, so any earlier device context is left as it
            // was.
            if (deviceProtectedContext == null) {
                Logger.error(TAG, "Failed to create deviceProtectedStorageContext");
            } else {
                BusinessUtils.setDeviceContext(deviceProtectedContext);
            }
        } else {
            BusinessUtils.setDeviceContext(context);
        }
    }
}
