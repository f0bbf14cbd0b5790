/*
 * Shows a dialog listing five permission statements (device information, storage, location,
 * application list and Bluetooth) and closes the activity when that dialog goes away. onCreate
 * checks startup guide mode and hides the navigation bar in that mode. showDialog then inflates
 * the layout, fills the list through PermissionStatementsAdapter, sets a title that includes the
 * item count and shows the dialog; onDestroy dismisses it.
 */
package com.hihonor.userexperience.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.hiviewtunnel.R;
import com.hihonor.uikit.hwtextview.widget.HwTextView;
import com.hihonor.userexperience.UserExperienceUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Permission statement
 *
 */
public class PermissionStatementActivity extends Activity {
    private HwTextView mTitleHead;
    private TextView mTitleSub;
    private ListView mListView;
    private AlertDialog mDialog;
    /**
     * Decided once in onCreate; it controls hiding the navigation bar on both the activity and the
     * dialog window.
     */
    private boolean isStartupGuideMode = false;
    private static final String THEME_PERMISSION_DIALOG =
            "Theme.HiViewTunnelPermissionStatements";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isStartupGuideMode = UserExperienceUtils.isStartupGuideMode(this);
        if (isStartupGuideMode) {
            UserExperienceUtils.activityHideNavigationBar(this);
        }
        showDialog();
    }

    private void showDialog() {
        PermissionStatementsItem[] items = initItems();
        // Returning here leaves the activity open with no dialog and no call to finish.
        if (items.length == 0) {
            return;
        }
        View view = View.inflate(this, R.layout.hiviewtunnel_permission_statements, null);
        PermissionStatementsAdapter arrayAdapter =
                new PermissionStatementsAdapter(this, Arrays.asList(items));
        if (view != null) {
            mListView = view.findViewById(R.id.permission_statements_listview);
            mListView.setAdapter(arrayAdapter);
            mTitleHead =
                view.findViewById(R.id.hiviewtunnel_permission_statements_title_text_head);
            mTitleSub =
                view.findViewById(R.id.hiviewtunnel_permission_statements_title_text_sub);
            // The count comes from items.length, so with the five items below the subtitle is
            // formatted with 5.
            PermissionStatementsItem title = initTitles(items.length);
            mTitleHead.setText(title.getHead());
            mTitleSub.setText(title.getSub());
            Resources resource = getResources();
            // getIdentifier returns 0 when the style name is not found, and the builder then uses
            // the context's default alert dialog theme.
            int themeId = resource.getIdentifier(THEME_PERMISSION_DIALOG, "style", getPackageName());
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, themeId);
            dialogBuilder.setView(view);
            // The confirm button dismisses and finishes; the dismiss listener also finishes, so
            // any way of closing the dialog ends the activity.
            dialogBuilder.setNeutralButton(
                    resource.getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    }).setOnDismissListener((dialog)-> finish());
            mDialog = dialogBuilder.create();
            // The not-focus flag is added before show and cleared after it, with navigation hiding
            // in between in guide mode; keep this order.
            UserExperienceUtils.addNotFocusFlag(mDialog.getWindow());
            mDialog.show();
            if (isStartupGuideMode) {
                UserExperienceUtils.dialogHideNavigation(mDialog.getWindow());
            }
            UserExperienceUtils.clearNotFocusFlag(mDialog.getWindow());
        }
    }

    /**
     * getString inserts the count into the subtitle, and the result is then passed through
     * String.format with the English locale.
     */
    private PermissionStatementsItem initTitles(int length) {
        Resources resource = getResources();
        return new PermissionStatementsItem(
                resource.getString(R.string.permission_statements_text_head),
                String.format(Locale.ENGLISH,
                        resource.getString(R.string.permission_statements_text_sub, length)));
    }

    /**
     * The array order sets the list order, and its length feeds the title count.
     */
    private PermissionStatementsItem[] initItems() {
        Resources resource = getResources();
        PermissionStatementsItem[] items = {
            new PermissionStatementsItem(resource.getString(
                    R.string.device_information_text_head),
                    resource.getString(R.string.device_information_text_sub)),
            new PermissionStatementsItem(resource.getString(
                    R.string.storage_permission_text_head),
                    resource.getString(R.string.storage_permission_text_sub)),
            new PermissionStatementsItem(resource.getString(
                    R.string.location_permission_text_head),
                    resource.getString(R.string.location_permission_text_sub)),
            new PermissionStatementsItem(resource.getString(
                    R.string.application_list_permission_text_head),
                    resource.getString(R.string.application_list_permission_text_sub)),
            new PermissionStatementsItem(resource.getString(
                    R.string.bluetooth_permission_text_head),
                    resource.getString(R.string.bluetooth_permission_text_sub))
        };
        return items;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

}
