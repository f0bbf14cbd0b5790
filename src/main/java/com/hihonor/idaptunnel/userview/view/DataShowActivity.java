/*
 * Shows the text of one log file whose path arrives in the FILE_PATH intent extra. onCreate builds
 * the LogFile, sets up the views and hands the file to DataShowPresenter, whose text is delivered
 * through updateView. Long text is shown in 20000-character pages: the first page goes into the
 * main TextView and the rest is kept in mContentString. Each touch that finds the scroll view at
 * its bottom appends one more page as a newly inflated view. Binary files start with the loading
 * bar in place of the scroll view until updateView swaps them back.
 */
package com.hihonor.idaptunnel.userview.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.common.utils.EdgesBorderUiUtils;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.parser.LogFileParserProvider;
import com.hihonor.idaptunnel.userview.presenter.DataShowPresenter;
import com.hihonor.idaptunnel.userview.presenter.UserViewPresenter;
import com.hihonor.userexperience.ui.BaseActivity;
import com.hihonor.userexperience.ui.UiUtils;

/**
 * 业务数据查看界面
 */
public class DataShowActivity extends Activity implements DataShow {
    private static final String TAG = DataShowActivity.class.getSimpleName();
    /**
     * Page size in characters, both for the first view and for each appended chunk.
     */
    private static final int LEN = 20000;
    private TextView mContentText;
    /**
     * Text not yet shown; null or empty once every page has been appended.
     */
    private String mContentString = null;
    private LinearLayout mLinearLayout;
    private ScrollView mScrollView;
    private LinearLayout mLoadingBar;
    private DataShowPresenter mDataShowPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is set here and again on every configuration change.
        setActivityOrientation();
        CommonsUtils.adapterYongStyle(getApplicationContext(), getWindow());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // With no intent or extra, logFile stays null, and the presenter is still created with
        // null.
        String filePath = "";
        if (getIntent() != null) {
           filePath = getIntent().getStringExtra(UserViewPresenter.FILE_PATH);
        } else {
            Logger.error(TAG, "cannot get intent");
        }

        LogFile logFile = null;
        // getStringExtra may return null; TextUtils.isEmpty covers that case as well as the empty
        // default.
        if (!TextUtils.isEmpty(filePath)) {
            logFile = new LogFile(filePath);
            if (actionBar != null) {
                actionBar.setTitle(logFile.getName());
            }
        }

        setContentView(R.layout.activity_data_show);
        initView();
        // This must follow initView, since it changes the visibility of views found there; the
        // presenter is created afterwards, so the loading bar is already shown when it starts.
        setBinProgressBar(logFile);
        mDataShowPresenter = new DataShowPresenter(this, logFile);
        mDataShowPresenter.initData();
        mDataShowPresenter.dataShow();
        updateLayoutPadding();
        EdgesBorderUiUtils.setDisplayCutoutModeEdges(getWindow());

        Logger.info(TAG, "onCreate finish");
    }

    private void initView() {
        mContentText = findViewById(R.id.tv_content);
        mLinearLayout = findViewById(R.id.linear_layout);
        mScrollView = findViewById(R.id.scroll_view);
        mLoadingBar = findViewById(R.id.progress_bar_area);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 滑动到底部时追加显示剩余内容
                View v = mScrollView.getChildAt(0);
                if (v != null) {
                    // The view is at the bottom when content height minus viewport height equals
                    // the scroll offset, e.g. 5000 - 1800 = 3200. Returning false leaves normal
                    // scrolling to the ScrollView.
                    if (v.getHeight() - mScrollView.getHeight() == mScrollView.getScrollY()) {
                        updateTextView();
                    }
                }
                return false;
            }
        });
        setEdgesRingBorder();
    }

    private void setEdgesRingBorder() {
        View pageBackground = this.getWindow().getDecorView();
        EdgesBorderUiUtils.setRingArea(pageBackground, this);
        EdgesBorderUiUtils.setActionBarPadding(this);
    }

    private void setBinProgressBar(LogFile logFile) {
        if (logFile == null) {
            return;
        }
        String fileName = logFile.getName();
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        // Only files that the parser provider treats as bin files show the loading bar; other
        // files keep the scroll view visible.
        if (!LogFileParserProvider.getInstance().isBinFile(fileName)) {
            return;
        }
        mScrollView.setVisibility(View.GONE);
        mLoadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean status;
        // The home arrow acts like the back key, and super is still called for the item.
        if (android.R.id.home == id) {
            onBackPressed();
            status = super.onOptionsItemSelected(item);
        } else {
            status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    @Override
    public void updateView(String showString) {
        // Visibility is reset first, so a bin file's loading bar is hidden even when the text is
        // empty.
        mLoadingBar.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(showString)) {
            // For example, with 45000 characters, 20000 are shown now and 25000 are kept for
            // updateTextView.
            if (showString.length() > LEN) {
                mContentString = showString.substring(LEN);
                mContentText.setText(showString.substring(0, LEN));
            } else {
                mContentText.setText(showString);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the activity finishes its own destroy.
        mDataShowPresenter.destroy();
        super.onDestroy();
    }

    /**
     * Each call moves at most LEN characters from mContentString into a new inflated TextView at
     * the end of the layout. Continuing the 45000 example, the first call adds 20000 and keeps
     * 5000, the second adds 5000 and sets the field to null, and later calls do nothing.
     */
    public void updateTextView() {
        if (!TextUtils.isEmpty(mContentString)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.textview_show, null);
            TextView textView1 = view.findViewById(R.id.tv_content1);
            textView1.setVisibility(View.VISIBLE);
            String content = null;
            if (mContentString.length() > LEN) {
                content = mContentString.substring(0, LEN);
                mContentString = mContentString.substring(LEN);
            } else {
                content = mContentString;
                mContentString = null;
            }
            textView1.setText(content);
            mLinearLayout.addView(view);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Padding and orientation are recomputed for the new configuration.
        updateLayoutPadding();
        setActivityOrientation();
    }

    private void setActivityOrientation() {
        // Pads and devices that allow landscape follow the system orientation; all others are
        // locked to portrait.
        if (UiUtils.isPad() || BaseActivity.isSupportLandscape()) {
            // 跟随系统
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void updateLayoutPadding() {
        LinearLayout layoutDataShow = findViewById(R.id.linear_layout);
        int columnMargin = BaseActivity.getColumnLayoutMargin(this);
        // Only start and end padding change; top and bottom keep their current values.
        layoutDataShow.setPaddingRelative(columnMargin, layoutDataShow.getPaddingTop(), columnMargin,
                layoutDataShow.getPaddingBottom());
    }
}
