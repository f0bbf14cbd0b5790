/*
 * Base for this app's screens: onCreate fixes the orientation, sets the subclass layout and turns
 * on the action bar's up button. It then runs the subclass hooks initView, initListener and
 * initData in that order. The up button acts as back, and a new intent replaces the one getIntent
 * returns. On pads the content view gets padding that depends on startup guide mode, and
 * orientation and padding are reapplied on configuration changes. Static helpers size
 * HwColumnSystem margins and HwColumnLinearLayout widths from the window, or from the display when
 * the window matches its parent.
 */
package com.hihonor.userexperience.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.uikit.hwcolumnsystem.widget.HwColumnSystem;
import com.hihonor.userexperience.UserExperienceUtils;

public abstract class BaseActivity extends Activity {
    /**
     * Read once in onCreate after the init hooks, so it is still false while they run.
     */
    private boolean isStartupGuideMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityOrientation();
        // The layout is set before the init hooks, so their view lookups find its views.
        setContentView(getLayout());
        super.onCreate(savedInstanceState);
        initActionBarParams();
        initView();
        initListener();
        initData();
        isStartupGuideMode = UserExperienceUtils.isStartupGuideMode(this);
        if (UiUtils.isPad()) {
            setPadPadding();
        }
    }

    private void initActionBarParams() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first started the activity.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Treats the action bar's up button as a back press and consumes the event.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Layout resource id handed to setContentView in onCreate.
     */
    protected abstract int getLayout();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void initData();

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        setActivityOrientation();
        // Unlike onCreate, padding is reapplied here without the UiUtils.isPad check.
        setPadPadding();
    }

    protected void setPadPadding() {
        UiUtils.setPadPadding(this, new int[]{android.R.id.content}, isStartupGuideMode);
    }

    /**
     * These lifecycle overrides only delegate to super; a subclass overriding them must still call
     * super, as Activity requires.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 是否为支持横屏的折叠屏显示模式
     * @return boolean
     */
    public static boolean isSupportLandscape() {
        // True only on a foldable device whose display mode is 1.
        return HwFoldScreenManagerEx.isFoldable()
                && HwFoldScreenManagerEx.getDisplayMode() == 1;
    }

    /**
     * 设置页面方向
     */
    public void setActivityOrientation() {
        // Pads and that fold mode may rotate freely; every other device is held in portrait.
        if (UiUtils.isPad() || isSupportLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 计算HwColumnLayout中的margin值
     * @param activity activity
     * @return int
     */
    public static int getColumnLayoutMargin(Activity activity) {
        // A null activity returns 0. The window's own width and height are used unless they are
        // MATCH_PARENT, in which case the display size replaces them: with lp.width MATCH_PARENT
        // and a 1080-pixel-wide display, width becomes 1080, while an lp.width of 800 stays 800.
        int margin = 0;
        if (activity != null) {
            HwColumnSystem columnSystem = new HwColumnSystem(activity, 0);
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                width = lp.width;
            }
            if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                height = lp.height;
            }
            columnSystem.updateConfigation(activity, width, height, dm.density);
            margin = columnSystem.getMargin();
        }
        return margin;
    }

    /**
     * 计算HwColumnLayout的宽度值
     * @param columnLayout columnLayout
     * @param activity activity
     */
    public static void configureColumnWidth(HwColumnLinearLayout columnLayout, Activity activity) {
        // Null arguments make this a no-op. Sizes resolve the same way as in
        // getColumnLayoutMargin.
        if (activity != null && columnLayout != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            int width = lp.width;
            int height = lp.height;
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
                width = dm.widthPixels;
            }
            if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                height = dm.heightPixels;
            }
            columnLayout.configureColumn(width, height, dm.density);
        }
    }
}
