/*
 * Looks up the platform's activity open or close animation pair by resource name and sets it as
 * the activity's pending transition.
 */
package com.hihonor.userexperience;

import android.app.Activity;

import com.hihonor.idaptunnel.common.Logger;

/**
 * 按名字查找系统的页面切换动画, 并设置给Activity
 */
public class HwAnimationReflection {
    private static final String TAG = "HwAnimationReflection";

    public static final int TRANSITION_OPEN = 1;

    private final Activity mActivity;

    public HwAnimationReflection(Activity activity) {
        mActivity = activity;
    }

    /**
     * 设置页面切换动画
     *
     * @param type 1 打开页面, 其它 关闭页面
     */
    public void overrideTransition(int type) {
        if (mActivity == null) {
            return;
        }
        // Type 1 picks activity_open_enter and activity_open_exit; any other value picks the close
        // pair.
        String prefix = (type == TRANSITION_OPEN) ? "activity_open_" : "activity_close_";
        int enterAnim = mActivity.getResources().getIdentifier(prefix + "enter", "anim", "android");
        int exitAnim = mActivity.getResources().getIdentifier(prefix + "exit", "anim", "android");
        // getIdentifier returns 0 for a name it can't find; both animations must exist, or nothing
        // is overridden.
        if (enterAnim == 0 || exitAnim == 0) {
            Logger.warn(TAG, "no transition animation for type ", type);
            return;
        }
        mActivity.overridePendingTransition(enterAnim, exitAnim);
    }
}
