/*
 * Shows a browsable list of log files kept under CommonConstantValues.USER_VIEW_PATH, with a menu
 * action that deletes all of them. onCreate builds the views and a UserViewPresenter, and the
 * presenter drives the screen by calling back through the UserView methods updateView,
 * deleteResultNotify and onBackPressedView. List clicks and back presses are forwarded to the
 * presenter, so moving into and out of folders is decided there. The flag mIsMenuShow controls
 * both the delete item's visibility and the navigation bar color, and it changes only through
 * setMenuVisible. A configuration change replaces the presenter and drops the adapter, so the list
 * is rebuilt.
 */
package com.hihonor.idaptunnel.userview.view;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.common.utils.EdgesBorderUiUtils;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.presenter.UserViewPresenter;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;
import com.hihonor.idaptunnel.util.ReflectionUtils;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.userexperience.UserExperienceUtils;
import com.hihonor.userexperience.ui.BaseActivity;

import java.io.File;

/**
 * UserViewActivity
 */
public class UserViewActivity extends Activity implements AdapterView.OnItemClickListener, UserView {

    private static final String TAG = UserViewActivity.class.getSimpleName();

    /**
     * Item id given to the only menu item added in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    private static final int DELETE_ID = 1;

    /**
     * Passed as both the quantity and the format argument of the plural string, so the form for 2
     * is chosen and the number 2 is inserted into the text.
     */
    private static final int YEARS = 2;

    private UploadDataAdapter mUploadDataAdapter;

    private ListView mUploadDataList;

    private LinearLayout mDataViewLayout;

    private RelativeLayout mNoDataViewLayout;

    private AlertDialog mDeleteLogFileDialog;

    private HwColumnLinearLayout mHwColumnLinearLayout;

    private UserViewPresenter mUserViewPresenter;

    /**
     * Starts true, so the delete item is shown until the first updateView or delete result says
     * otherwise.
     */
    private boolean mIsMenuShow = true;

    /**
     * Kept from onCreateOptionsMenu so later state changes can toggle the items; it stays null
     * until the menu is created, and checkOptionMenu does nothing then.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation request is applied before the layout is set and is applied again on
        // every configuration change.
        setActivityOrientation();
        CommonsUtils.adapterYongStyle(getApplicationContext(), getWindow());
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_historical_upload);
        // Ensures the log folder exists before the presenter is created and initialised below.
        FileUtils.createSystemFileDir(new File(CommonConstantValues.USER_VIEW_PATH));
        // initView must run before configureColumnWidth, because it is the step that assigns
        // mHwColumnLinearLayout.
        initView();
        BaseActivity.configureColumnWidth(mHwColumnLinearLayout, this);
        // The activity is passed as both constructor arguments.
        mUserViewPresenter = new UserViewPresenter(this, this);
        mUserViewPresenter.init();
        EdgesBorderUiUtils.setDisplayCutoutModeEdges(getWindow());
        Logger.info(TAG, "UserViewActivity onCreate");
    }

    private void initView() {
        // BusinessUtils keeps only the first context it receives, so later activity instances
        // reuse the same application context.
        BusinessUtils.setContext(getApplicationContext());
        ReflectionUtils.initContext();
        mUploadDataList = findViewById(R.id.list_view_data);
        mDataViewLayout = findViewById(R.id.data_view);
        mNoDataViewLayout = findViewById(R.id.no_data_view);
        mHwColumnLinearLayout = findViewById(R.id.no_data_layout);
        // Row clicks arrive in onItemClick, which passes them on to the presenter.
        mUploadDataList.setOnItemClickListener(this);
        setEdgesRingBorder();
    }

    private void setEdgesRingBorder() {
        EdgesBorderUiUtils.setActionBarPadding(this);
        EdgesBorderUiUtils.setRingArea(mDataViewLayout, this);
        EdgesBorderUiUtils.setRingArea(mNoDataViewLayout, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the row position is passed on, and the presenter resolves it to an entry.
        mUserViewPresenter.itemClickHandler(position);
    }

    @Override
    public void updateView(LogFile currentFile, LogFile rootFile) {
        // Both files are reduced to canonical paths so the root check compares resolved paths. An
        // empty result for either path stops the update and leaves the screen unchanged.
        String currentPath = CommonUtils.getCanonicalPath(currentFile);
        String rootPath = CommonUtils.getCanonicalPath(rootFile);
        if (TextUtils.isEmpty(currentPath) || TextUtils.isEmpty(rootPath)) {
            Logger.error(TAG, "currentPath or rootPath is null");
            return;
        }
        // At the root, a null child list switches to the empty view and returns before any adapter
        // is created or refreshed.
        if (currentPath.equals(rootPath)) { // 主界面
            if (currentFile.getChildList() == null) {
                mDataViewLayout.setVisibility(View.GONE);
                mNoDataViewLayout.setVisibility(View.VISIBLE);
                setMenuVisible(false);
                return;
            }
            mDataViewLayout.setVisibility(View.VISIBLE);
            mNoDataViewLayout.setVisibility(View.GONE);
            setMenuVisible(true);
        } else {
            // Inside a subfolder the list stays visible, but the delete-all item is hidden.
            setMenuVisible(false);
        }
        // The adapter is built once and then refreshed in place. restartPresenter clears it, so
        // a configuration change builds a fresh one.
        if (mUploadDataAdapter == null) {
            mUploadDataAdapter = new UploadDataAdapter(this, currentFile, this);
            mUploadDataList.setAdapter(mUploadDataAdapter);
        } else {
            mUploadDataAdapter.setCurrentFile(currentFile);
            mUploadDataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressedView() {
        // Calls the framework's back handling directly, because this class's own onBackPressed
        // forwards to the presenter and would loop back into it.
        super.onBackPressed();
    }

    @Override
    public void deleteResultNotify(boolean isSuccess) {
        // After a successful delete, the screen switches straight to the empty view and hides the
        // menu.
        if (isSuccess) {
            mDataViewLayout.setVisibility(View.GONE);
            mNoDataViewLayout.setVisibility(View.VISIBLE);
            setMenuVisible(false);
        } else {
            // The toast uses the context stored through BusinessUtils.setContext in initView, and
            // it is skipped if that context is null.
            if (BusinessUtils.getContext() != null) {
                Toast.makeText(BusinessUtils.getContext(), getText(R.string.delete_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        mUserViewPresenter.onBackPressedHandler();
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the framework tears the activity down.
        mUserViewPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result stays true for the home and delete items, marking them as handled. Any other
        // id returns whatever the framework's handler returns.
        boolean result = true;
        int itemId = item.getItemId();
        if (android.R.id.home == itemId) {
            onBackPressed();
        } else {
            if (itemId == DELETE_ID) {
                showDeleteLogFileDialog();
            } else {
                Logger.error(TAG, "onOptionsItemSelected is unknown");
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint({"PrivateResource", "ResourceType"})
    private void showDeleteLogFileDialog() {
        // Any dialog that is already open is dismissed first, so only one delete dialog is on
        // screen and the field refers to the newest one.
        if (mDeleteLogFileDialog != null && mDeleteLogFileDialog.isShowing()) {
            mDeleteLogFileDialog.dismiss();
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_content, null);
        TextView contentDescription = view.findViewById(R.id.tv_dialog_content_descript);
        LinearLayout deleteServerDataLayout = view.findViewById(R.id.id_is_server_deleted);
        // Hides the option to also delete server data when CommonUtils.isDomestic or isUs is true.
        // The checkbox's checked state is still read on confirm.
        if (CommonUtils.isDomestic() || CommonUtils.isUs()) {
            deleteServerDataLayout.setVisibility(View.GONE);
        }
        CheckBox deleteServerAndClient = view.findViewById(R.id.ckb_is_delete);
        String description = getResources().getQuantityString(
                R.plurals.delete_dialog_content_descript_new, YEARS, YEARS);
        contentDescription.setText(description);
        mDeleteLogFileDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_dialog_title)
                .setView(view)
                .setNegativeButton(R.string.delete_dialog_cancer, null)
                .setPositiveButton(R.string.delete_dialog_ok, new DialogInterface.OnClickListener() {
                    @SuppressLint({"MissingPermission"})
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox is read when the confirm button is clicked, not when the
                        // dialog is built.
                        mUserViewPresenter.deleteLogFile(deleteServerAndClient.isChecked());
                    }
                }).show();
        // The positive button is fetched after show(), because AlertDialog creates its buttons
        // only once the dialog is shown.
        final Button button = mDeleteLogFileDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            try {
                TypedValue outValue = new TypedValue();
                // Resolves the theme's colorError attribute to a color resource and applies it to
                // the confirm button. If that lookup throws UnsupportedOperationException, the
                // button keeps its default color.
                getTheme().resolveAttribute(android.R.attr.colorError, outValue, true);
                int colorId = outValue.resourceId;
                int colorValue = getResources().getColor(colorId, getTheme());
                button.setTextColor(colorValue);
            } catch (UnsupportedOperationException e) {
                Logger.error(TAG, "UnsupportedOperationException");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        String menuText = getString(R.string.delete_all_data);
        @SuppressLint ("UseCompatLoadingForDrawables")
        Drawable drawable = getResources().getDrawable(R.drawable.ic_menu_delete, getTheme());
        // The delete item is always shown as an action bar icon rather than inside the overflow
        // menu.
        menu.add(Menu.NONE, DELETE_ID, Menu.NONE, menuText).setIcon(drawable).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reapplies mIsMenuShow each time the menu is prepared, so a state set before the menu
        // existed still takes effect.
        checkOptionMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    private void checkOptionMenu() {
        Logger.info(TAG, "mIsMenuShow :", mIsMenuShow, ", mMenu :", mMenu);
        if (mMenu != null) {
            int menuSize = mMenu.size();
            // Every item in the menu follows the single flag, and visibility and enabled state
            // change together.
            if (mIsMenuShow) {
                for (int i = 0; i < menuSize; i++) {
                    mMenu.getItem(i).setVisible(true);
                    mMenu.getItem(i).setEnabled(true);
                }
            } else {
                for (int i = 0; i < menuSize; i++) {
                    mMenu.getItem(i).setVisible(false);
                    mMenu.getItem(i).setEnabled(false);
                }
            }
        }
    }

    private void setMenuVisible(boolean isVisible) {
        mIsMenuShow = isVisible;
        // The flag must be stored first, because both the menu check and the bar color read it.
        checkOptionMenu();
        setYoungStyleColor();
    }

    private void setYoungStyleColor() {
        Logger.info(TAG, "mIsMenuShow = ", mIsMenuShow);
        Window window = getWindow();
        if (mIsMenuShow) {
            // With the menu shown, the navigation bar uses navigation_bar_color. Otherwise it
            // copies the current status bar color.
            window.setNavigationBarColor(getResources().getColor(R.color.navigation_bar_color, getTheme()));
        } else {
            Logger.info(TAG, "Keep the NavigationBar and StatusBar color the same");
            window.setNavigationBarColor(window.getStatusBarColor());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation, presenter and column width are all redone for the new configuration, and
        // the column width is set after the presenter is recreated.
        setActivityOrientation();
        restartPresenter();
        BaseActivity.configureColumnWidth(mHwColumnLinearLayout, this);
    }

    private void setActivityOrientation() {
        // Tablets and devices where BaseActivity reports landscape support may rotate freely. All
        // other devices are locked to portrait.
        if (UserExperienceUtils.isTablet() || BaseActivity.isSupportLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void restartPresenter() {
        mUploadDataAdapter = null;
        mUserViewPresenter = new UserViewPresenter(this, this);
        // Initialises the new presenter the same way onCreate does.
        mUserViewPresenter.init();
    }
}
