/*
 * Makes the activity UI avoid the curved side edges and the display cutout. setRingArea switches
 * the window to side mode 1 and attaches one shared insets listener, which widens a view's left
 * and right padding by the system's side safe insets each time insets are dispatched.
 * setViewPadding and setActionBarPadding apply the same padding once, from ExtDisplaySizeUtilEx.
 * setDisplayCutoutModeEdges lets the window lay out into the cutout on the short edges.
 */
package com.hihonor.common.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.hihonor.android.view.DisplaySideRegionEx;
import com.hihonor.android.view.ExtDisplaySizeUtilEx;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.idaptunnel.common.Logger;

/**
 * 边屏相关工具
 *
 */
public class EdgesBorderUiUtils {
    private static final String TAG = "BorderUiUtils";

    /**
     * Name, resource type and package passed to getIdentifier, so the lookup finds the framework's
     * action bar container id rather than an app resource.
     */
    private static final String ACTION_BAR_CONTAINER = "action_bar_container";
    private static final String DEFAULT_TYPE_ID = "id";
    private static final String DEFAULT_PACKAGE_VALUE = "android";

    /**
     * Only static helpers, so no instances are created.
     */
    private EdgesBorderUiUtils() {

    }

    /**
     * 设置页面全屏留白
     *
     * @param window activity对应窗口
     */
    public static void setDisplaySideMode(Window window) {
        if (window == null) {
            Logger.error(TAG, "setDisplaySideMode window is NULL");
            return;
        }
        // 这里设置边屏模式为1，表示窗口占据全屏
        // 然后去通过View.setOnApplyWindowInsetsListener来设置边屏区域需要避让的内容，这样Ui就可以自动在可视区域。
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The extension wraps the window's current attribute object, so the side mode is set on
        // that same object.
        WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(layoutParams);
        layoutParamsEx.setDisplaySideMode(1);
    }

    /**
     * 边屏WindowInsets监听器
     */
    private static View.OnApplyWindowInsetsListener applyWindowInsetListener
            = new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            // When the insets carry no side region, the padding is left as is and the insets pass
            // through.
            DisplaySideRegionEx displaySideRegion = WindowManagerEx.LayoutParamsEx.getDisplaySideRegion(insets);
            if (displaySideRegion != null) {
                int safeInsetLeft = 0;
                int safeInsetRight = 0;
                // A null safe-inset rect leaves both insets at 0.
                Rect rect = displaySideRegion.getSafeInsets();
                if (rect != null) {
                    safeInsetLeft = rect.left;
                    safeInsetRight = rect.right;
                }
                // 当前左侧padding已不小于safeInsetLeft时，不再重复设置
                if (view.getPaddingLeft() >= safeInsetLeft) {
                    // The guard looks only at the left padding, so a repeat dispatch does not add
                    // the insets a second time.
                    Logger.info(TAG, "setRingArea view now padding = ",
                            view.getPaddingLeft());
                    return insets;
                }
                Logger.info(TAG, "setRingArea view safeLeft = ",
                        safeInsetLeft, "  safeRight = ", safeInsetRight);

                // Example: left padding 10 and safe insets of 40 on each side give padding 50 left
                // and right+40; on the next dispatch 50 ≥ 40, so it returns early.
                view.setPadding(view.getPaddingLeft() + safeInsetLeft,
                        view.getPaddingTop(),
                        view.getPaddingRight() + safeInsetRight,
                        view.getPaddingBottom());
            }
            // The insets are returned unchanged, so child views still receive them.
            return insets;
        }
    };

    /**
     * 设置边屏
     *
     * @param view 边屏区域需要避让的界面
     * @param activity activity
     */
    public static void setRingArea(View view, Activity activity) {
        // The mode and the listener need both the activity's window and the view, so nothing is
        // set up when either is missing.
        if (view == null || activity == null) {
            Logger.error(TAG, "setRingArea: view or activity is null");
            return;
        }

        // 设置由系统边屏计算的留白区域边距
        setDisplaySideMode(activity.getWindow());
        // 设置view的listener
        view.setOnApplyWindowInsetsListener(applyWindowInsetListener);
    }

    /**
     * 设置View的Padding
     *
     * @param view 指定View
     */
    public static void setViewPadding(View view) {
        if (view == null) {
            Logger.error(TAG, "setViewPadding: view is null");
            return;
        }
        // The inset is read from the display rather than from WindowInsets, and there is no guard
        // against applying it twice: two calls with a left inset of 40 add 80.
        Rect rect = ExtDisplaySizeUtilEx.getDisplaySafeInsets();
        int safeInsetLeft = 0;
        int safeInsetRight = 0;
        if (rect != null){
            safeInsetLeft = rect.left;
            safeInsetRight = rect.right;
        }
        view.setPadding(view.getPaddingLeft() + safeInsetLeft,
                view.getPaddingTop(),
                view.getPaddingRight() + safeInsetRight,
                view.getPaddingBottom());
    }

    /**
     * 通过ID值获取ActionBar容器View, 并设置相应的padding
     *
     * @param activity 界面
     */
    public static void setActionBarPadding(Activity activity) {
        if (activity == null) {
            Logger.error(TAG, "setActionBarPadding: activity is null");
            return;
        }
        // The view is null when the window has no action bar container; setViewPadding then logs
        // and returns.
        View actionBarView = getActionBarView(activity);
        setViewPadding(actionBarView);
    }

    /**
     * 通过ID值获取ActionBar容器View
     *
     * @param activity 界面
     * @return 返回ActionBar容器View
     */
    private static View getActionBarView(Activity activity) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        // The id is looked up in the "android" package, because the container belongs to the
        // framework decor rather than to the app.
        int viewId = activity.getResources().getIdentifier(ACTION_BAR_CONTAINER,
                DEFAULT_TYPE_ID, DEFAULT_PACKAGE_VALUE);
        return decorView.findViewById(viewId);
    }

    /**
     * 设置挖孔屏窗口延伸至刘海区域
     *
     * @param window activity对应窗口
     */
    public static void setDisplayCutoutModeEdges(Window window) {
        if (null == window) {
            Logger.error(TAG, "setCutoutMode window null");
            return;
        }
        // 这里设置为SHORT_EDGES模式，表示窗口延伸至挖孔区域
        // 然后去通过View.setOnApplyWindowInsetsListener来设置挖孔屏区域需要避让的内容，这样Ui就可以自动在可视区域。
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // setAttributes hands the changed params back so the window lays out again with the new
        // cutout mode.
        window.setAttributes(lp);
    }
}
