/*
 * Shows the user experience improvement plan page and lets the user opt in or out with a switch
 * stored in the secure setting user_experience_involved. onCreate works out the entry flow from
 * the portal_key extra, then builds the text, the historical-data row, the switch and a
 * description with bold and link spans. onResume syncs the switch, its listener writes each
 * change, and in the bootstrap flow onDestroy writes the final state again. Link spans open
 * agreement, privacy or permission pages, and outside China a second secure flag is held enabled
 * only while the page is visible.
 */
package com.hihonor.userexperience.ui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.widget.ActionBarEx;
import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.common.utils.EdgesBorderUiUtils;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.userexperience.UserExperienceUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The invitation class
 *
 */
public class InvitationActivity extends BaseActivity {
    private static final String LOG_TAG = "InvitationActivity";
    /**
     * Secure setting holding the opt-in state as ENABLED (1) or DISABLED (0); an absent value is
     * read as DISABLED throughout this class.
     */
    private static final String COLUMN_USER_EXPERIENCE_INVOLVED = "user_experience_involved";
    /**
     * Secure flag written only when not in the China area: ENABLED from onStart and DISABLED again
     * in onStop.
     */
    private static final String KEY_ENABLE_PERMISSION_DIALOG = "user_experience_hiviewtunnel_involved";

    /**
     * Fraction of the real screen height given to the header image in initPageHome.
     */
    private static final float HEIGHT_PROPORTION = 0.5f;
    private static final float CONTENT_PROPORTION = 0.6f;

    /**
     * Package and class of the explicit component opened from the historical-data row; the row is
     * hidden unless this package is installed.
     */
    private static final String TARGET_PACKAGE_NAME = "com.hihonor.hiviewtunnel";
    private static final String TARGET_CLASS_NAME = "com.hihonor.idaptunnel.userview.view.UserViewActivity";
    private static final String INTENT_EXTRA_PORTAL_KEY = "portal_key";
    /**
     * Span types for NoUnderLineClickSpan: the privacy value opens DeclarationActivity, and any
     * other value opens UserAgreeMentActivity.
     */
    private static final String INTENT_DECLARATION_TYPE_KEY_USER_AGREEMENT = "user_agreement";
    private static final String INTENT_DECLARATION_TYPE_KEY_PRIVACY = "privacy";

    /**
     * Read once when the class loads; together with the China-area check, initAgreeSwitch uses it
     * to decide whether the switch is locked on.
     */
    private static final boolean IS_USER_EXPERIENCE_OPTION =
            SystemPropertiesEx.getBoolean("ro.config.user_experience_option", false);
    private static final boolean IS_HIDE_PRODUCT_INFO =
            SystemPropertiesEx.getBoolean("ro.build.hide", false);

    private static final int DISABLED = 0;
    private static final int ENABLED = 1;

    private TextView descriptionTextView;
    /**
     * Entry flow, which is always SETTING_KEY or BOOTSTRAP_KEY once onCreate finishes; onResume
     * and onDestroy branch on it.
     */
    private String accessKey;
    private LinearLayout historicalUploadData;
    /**
     * Typeface for both link span types, created once per class load.
     */
    private static final Typeface CHINESE_MEDIUM = Typeface.create("HwChinese-medium", Typeface.NORMAL);
    private Switch agreeSwitch;
    /**
     * Set in initViews during onCreate, so onStart and onStop read an already computed value.
     */
    private boolean isChinaArea;
    /**
     * Becomes true after the first onResume, or straight away on a restore, so the bootstrap
     * default applies only once.
     */
    private boolean hasResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonsUtils.adapterYongStyleForInvitationPage(getApplicationContext(),getWindow());
        initPageHome();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ActionBarEx.setAppbarBackground(actionBar,
                    getResources().getDrawable(android.R.color.transparent, getTheme()));
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                    .getColor(android.R.color.transparent, getTheme())));
            actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources()
                    .getColor(android.R.color.transparent, getTheme())));
            // true: show return icon
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // A null intent or a missing extra leaves accessKey null, and the check below replaces
        // null with SETTING_KEY.
        try {
            accessKey = getPortal(getIntent());
        } catch (Resources.NotFoundException e) {
            Logger.error(LOG_TAG, "NotFoundException");
        }
        // Any value other than the two known keys, including null, falls back to the settings
        // flow; for example "foo" becomes SETTING_KEY.
        if (!PortalKeys.SETTING_KEY.equals(accessKey) &&
                !PortalKeys.BOOTSTRAP_KEY.equals(accessKey)) {
            accessKey = PortalKeys.SETTING_KEY;
        }
        // A page recreated with saved state has shown its bootstrap default already.
        hasResumed = savedInstanceState != null;
        // Must run before setEdgesRingBorder, which pads descriptionTextView, a field that is only
        // assigned inside initDescriptionView.
        initViews();
        setEdgesRingBorder();
        EdgesBorderUiUtils.setDisplayCutoutModeEdges(getWindow());
    }

    private void initViews() {
        TextView userExperienceContent = findViewById(R.id.content);
        // Cached for onStart and onStop; the description and the click spans query the area again
        // themselves.
        isChinaArea = UserExperienceUtils.isChinaArea();
        if (isChinaArea) {
            userExperienceContent.setText(R.string.user_experience_improvement_plan_description);
        } else {
            userExperienceContent.setText(R.string.user_experience_plan_explanation_new);
        }
        // Get historical upload data views
        initHistoricalDataView();
        // Get join string views
        initJoinString();

        // init Agree Switch
        initAgreeSwitch();
        // init description views
        initDescriptionView();
    }

    private void initJoinString() {
        TextView joinTextView = findViewById(R.id.agree_policy_textView);
        // The plan-choice string is used as a format string with the user_exp_improve text as its
        // only argument; the result is plain text with no link span.
        String tmpInfo = getResources().getString(R.string.user_experience_plan_choice);
        String linkStr = getResources().getString(R.string.user_exp_improve);
        String agreeInfo = String.format(tmpInfo, linkStr);
        joinTextView.setText(agreeInfo);
    }

    private void initDescriptionView() {
        String descriptionInfo;
        if (UserExperienceUtils.isChinaArea()) {
            descriptionInfo = getResources().getString(R.string.user_experience_improvement_plan);
        } else {
            descriptionInfo = getResources().getString(R.string.user_experience_improvement_plan_oversea);
        }
        descriptionTextView = findViewById(R.id.user_experience_description);
        // The link ranges respond to taps only because the LinkMovementMethod is set on the next
        // line.
        descriptionTextView.setText(getBoldAndLinkString(descriptionInfo));
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Removes <b>…</b> and <a>…</a> markers in two passes and records the character ranges of the
     * text they enclosed. It then puts a text appearance span on each bold range and a click span
     * on each link range, and returns null for null input.
     */
    private SpannableString getBoldAndLinkString(String srcStr) {
        SpannableString spannable;
        if (srcStr == null) {
            Logger.error(LOG_TAG, " srcStr is null");
            spannable = null;
        } else {
            // The character order is described as follows: extra < b zone > extra </ b > extra
            String[] boldStr = srcStr.split("<b>|</b>");
            Logger.info(LOG_TAG, "boldStr.length", boldStr.length);
            StringBuilder boldBuilder = new StringBuilder(16);
            // Running length of the text appended so far, which is the start offset of the next
            // piece.
            int boldSearchIndex = 0;
            ArrayList<int[]> boldIndex = new ArrayList<>(16);
            for (int i = 0; i < boldStr.length; i++) {
                boldBuilder.append(boldStr[i]);
                if ((i & 1) != 0) {
                    int startBoldIndex = boldSearchIndex;
                    int endBoldIndex = boldSearchIndex + boldStr[i].length();
                    boldIndex.add(new int[] {startBoldIndex, endBoldIndex});
                    Logger.info(LOG_TAG, "bold index : ", startBoldIndex, "  ", endBoldIndex);
                }
                boldSearchIndex += boldStr[i].length();
            }
            // Second pass over the text without bold markers: "xyyz<a>ww</a>" gives ["xyyz","ww"]
            // because split drops trailing empty strings, so the link covers 4 to 6 of "xyyzww".
            // Bold offsets were measured while the <a> markers were still present, so they line up
            // with the final text wherever no <a> marker comes before the bold run.
            String[] colorStr = boldBuilder.toString().split("<a>|</a>");
            StringBuilder colorBuilder = new StringBuilder(16);
            int colorSearchIndex = 0;
            ArrayList<int[]> colorIndex = new ArrayList<>(16);
            for (int i = 0; i < colorStr.length; i++) {
                colorBuilder.append(colorStr[i]);
                if ((i & 1) != 0) {
                    int startColorIndex = colorSearchIndex;
                    int endColorIndex = colorSearchIndex + colorStr[i].length();
                    colorIndex.add(new int[] {startColorIndex, endColorIndex});
                    Logger.info(LOG_TAG, "bold index : ", startColorIndex, "  ", endColorIndex);

                }
                colorSearchIndex += colorStr[i].length();
            }
            // The final span text contains neither marker, so both range lists index into it
            // directly.
            spannable = new SpannableString(colorBuilder);
            setBoldSpan(spannable, boldIndex);
            setClickSpan(spannable, colorIndex);
        }
        return spannable;
    }

    private void setBoldSpan(SpannableString spannable, ArrayList<int[]> boldIndex) {
        for (int[] item : boldIndex) {
            spannable.setSpan(
                    new TextAppearanceSpan(this, R.style.MyTextAppearance), item[0], item[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The link target depends on position: the first link opens the user agreement in the China
     * area and privacy elsewhere, the second opens the permission statement page, and the third
     * and later links open privacy.
     */
    private void setClickSpan(SpannableString spannable, ArrayList<int[]> colorIndex) {
        for (int i = 0; i < colorIndex.size(); i++) {
            ClickableSpan clickSpan;
            if (i == 0) {
                if (UserExperienceUtils.isChinaArea()) {
                    clickSpan = new NoUnderLineClickSpan(INTENT_DECLARATION_TYPE_KEY_USER_AGREEMENT);
                } else {
                    clickSpan = new NoUnderLineClickSpan(INTENT_DECLARATION_TYPE_KEY_PRIVACY);
                }
            } else if (i == 1) {
                clickSpan = new NoUnderLineClickSpanPermission();
            } else {
                clickSpan = new NoUnderLineClickSpan(INTENT_DECLARATION_TYPE_KEY_PRIVACY);
            }
            int[] itemSpan = colorIndex.get(i);
            spannable.setSpan(clickSpan,
                    itemSpan[0],itemSpan[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Returns the portal_key extra, or null when the intent is null or the extra is absent.
     */
    private String getPortal(Intent intent) {
        String portalKey;
        if(intent == null) {
            Logger.error(LOG_TAG,"intent is null");
            portalKey = null;
        } else {
            portalKey = intent.getStringExtra(INTENT_EXTRA_PORTAL_KEY);
        }
        return  portalKey;
    }

    /**
     * Left empty; views are set up in onCreate through initViews.
     */
    @Override
    protected void initView() {
    }

    @Override
    protected int getLayout() {
        return R.layout.userexperience_invitation_main;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
    }

    /**
     * Sets content padding and gravity, then sizes the header image to half the real screen
     * height. When that height is larger than the screen width, the image is aligned to its bottom
     * edge.
     */
    private void initPageHome() {
        updateLayoutPadding();
        setContentGravity();
        WindowManager windowManager = null;
        // The instanceof check means an unexpected or missing service skips the image sizing
        // instead of throwing.
        if (getSystemService(Context.WINDOW_SERVICE) instanceof WindowManager) {
            windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        }
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            display.getRealSize(screenSize);
            // With a 1080x2340 screen the height is 1170, which is more than 1080, so FIT_END is
            // used; in 2340x1080 landscape it is 540, so FIT_CENTER is used.
            int imageHeight = (int) Math.floor(screenSize.y * HEIGHT_PROPORTION);
            ImageView userExperienceImageView = findViewById(R.id.home_page);
            ViewGroup.LayoutParams params = userExperienceImageView.getLayoutParams();
            params.height = imageHeight;
            userExperienceImageView.setLayoutParams(params);
            if (imageHeight > screenSize.x) {
                userExperienceImageView.setScaleType(ImageView.ScaleType.FIT_END);
            } else {
                userExperienceImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs again because rotation changes the screen size, which drives both the image height
        // and its scale type.
        initPageHome();
        setActivityOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivityOrientation();
        // In the bootstrap flow the switch shows checked on the page's first resume. After that,
        // and in every other flow, it mirrors the stored setting, which counts as disabled when
        // absent, so an opt-out made here outlasts a visit to a linked page. setChecked fires the
        // change listener when the state flips, so this can also write the setting.
        boolean checked = PortalKeys.BOOTSTRAP_KEY.equals(accessKey) && !hasResumed
                || Settings.Secure.getInt(getContentResolver(),
                COLUMN_USER_EXPERIENCE_INVOLVED, DISABLED) == ENABLED;
        hasResumed = true;
        // Guards the case where the layout has no switch.
        if (agreeSwitch != null) {
            agreeSwitch.setChecked(checked);
        }
    }

    /**
     * When product info is hidden, in the China area, and the option property is off, the switch
     * is locked on and the setting is forced to ENABLED. Otherwise the switch stays editable and
     * persists each toggle.
     */
    private void initAgreeSwitch() {
        agreeSwitch = findViewById(R.id.agree_policy_switch);
        if (IS_HIDE_PRODUCT_INFO && UserExperienceUtils.isChinaArea() && !IS_USER_EXPERIENCE_OPTION) {
            agreeSwitch.setChecked(true);
            agreeSwitch.setEnabled(false);
            // Writes only when the value reads DISABLED, including when it is absent, so an
            // enabled setting is not rewritten.
            if (Settings.Secure.getInt(getContentResolver(),
                    COLUMN_USER_EXPERIENCE_INVOLVED, DISABLED) == DISABLED) {
                Settings.Secure.putInt(getContentResolver(), COLUMN_USER_EXPERIENCE_INVOLVED, ENABLED);
            }
        } else {
            // The listener is attached only in this branch, so a locked switch never writes the
            // setting through it.
            agreeSwitch.setEnabled(true);
            agreeSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
    }

    /**
     * Persists each toggle at once; it also fires when onResume calls setChecked with a different
     * state.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Context context = InvitationActivity.this;
                    switch (compoundButton.getId()) {
                        case R.id.agree_policy_switch:
                            // Record the user's choice for the user experience improvement plan
                            Settings.Secure.putInt(context.getContentResolver(),
                                    COLUMN_USER_EXPERIENCE_INVOLVED,
                                    isChecked ? ENABLED : DISABLED);
                            break;
                        default:
                            break;
                    }
                }
            };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // In the bootstrap flow the switch state is written again on exit, so the setting matches
        // the switch even when no listener was attached.
        if (PortalKeys.BOOTSTRAP_KEY.equals(accessKey) && agreeSwitch != null) {
            Settings.Secure.putInt(getContentResolver(),
                    COLUMN_USER_EXPERIENCE_INVOLVED, agreeSwitch.isChecked() ? ENABLED : DISABLED);
        }
    }

    /**
     * The row stays visible and clickable only when the target package is installed and the
     * UserViewer log directory exists; otherwise it is removed from the layout.
     */
    private void initHistoricalDataView() {
        historicalUploadData = findViewById(R.id.uploaded_data);
        if (historicalUploadData != null) {
            boolean isHiViewTunnelInstalled = UserExperienceUtils.hasPackageInfo(getPackageManager(),
                    TARGET_PACKAGE_NAME);
            // Builds "<canonical data directory>/log/UserViewer".
            String userViewerLogPath = CommonUtils.getCanonicalPath(Environment.getDataDirectory()) +
                    File.separator + "log" + File.separator + "UserViewer";
            if (!isHiViewTunnelInstalled || !isDirExist(userViewerLogPath)) {
                historicalUploadData.setVisibility(View.GONE);
            } else {
                historicalUploadData.setOnClickListener(mOnClickListener);
            }
        }
    }

    /**
     * Returns true for any existing entry at the path, whether file or directory.
     */
    private boolean isDirExist(String path) {
        File dir = new File(path);
        return dir.exists();
    }

    /**
     * Opens the explicit target component; if it cannot be found, the error is logged and the page
     * stays.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(TARGET_PACKAGE_NAME, TARGET_CLASS_NAME));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.error(LOG_TAG, "Do not find the Activity");
            }
        }
    };

    /**
     * Adds side spacing to the title, content, uploaded-data click area, divider and description;
     * join_experience gets setViewPadding instead. It needs descriptionTextView, so it runs after
     * initViews.
     */
    private void setEdgesRingBorder() {
        EdgesBorderUiUtils.setActionBarPadding(this);
        // To add some spacing on both sides of an item, the side
        // with a hyphen is called the ring side.
        View title = findViewById(R.id.title);
        EdgesBorderUiUtils.setRingArea(title, this);
        View content = findViewById(R.id.content);
        EdgesBorderUiUtils.setRingArea(content, this);

        View clickView = findViewById(R.id.uploaded_click);
        EdgesBorderUiUtils.setRingArea(clickView, this);

        View listDivider = findViewById(R.id.list_divider_layout);
        EdgesBorderUiUtils.setRingArea(listDivider, this);

        View joinExperience = findViewById(R.id.join_experience);
        EdgesBorderUiUtils.setViewPadding(joinExperience);

        EdgesBorderUiUtils.setRingArea(descriptionTextView, this);

    }

    /**
     * The two entry-flow values accepted from portal_key, matched case-sensitively with equals.
     */
    private static final class PortalKeys {
        public static final String SETTING_KEY = "setting_access";
        public static final String BOOTSTRAP_KEY = "Bootstrap_access";
    }

    /**
     * Link span with no underline; its type chooses which declaration page a tap opens.
     */
    private class NoUnderLineClickSpan extends ClickableSpan  {
        private String type;

        public NoUnderLineClickSpan(String type) {
            this.type = type;
        }

        /**
         * Takes the link color from the theme's textColorLink through its resourceId, so the
         * attribute must point to a color resource. It also applies the medium typeface and
         * removes the underline.
         */
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            try {
                TypedValue outValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorLink, outValue, true);
                int colorId = outValue.resourceId;
                int colorValue = getResources().getColor(colorId, getTheme());
                if (textPaint != null) {
                    textPaint.setColor(colorValue);
                    textPaint.setTypeface(CHINESE_MEDIUM);
                    textPaint.setUnderlineText(false);
                }
            } catch (UnsupportedOperationException e) {
                Logger.error(LOG_TAG, "UnsupportedOperationException");
            }
        }

        /**
         * Only taps on a TextView start a page; a missing activity is logged rather than thrown.
         */
        public void onClick(View widget) {
            if (widget instanceof TextView) {
                Intent intent = new Intent();
                try {
                    if (!isPrivacy(type)) {
                        intent.setAction("com.hihonor.userexperience.USER_AGREEMENT");
                        intent.setClass(InvitationActivity.this, UserAgreeMentActivity.class);
                    } else {
                        intent.setAction("com.hihonor.userexperience.USER_EXPERIENCE_PLAN");
                        intent.setClass(InvitationActivity.this, DeclarationActivity.class);
                    }
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    Logger.error(LOG_TAG, "ActivityNotFoundException");
                }
            }
        }
    }

    /**
     * Link span for the second link, drawn the same way as NoUnderLineClickSpan but always opening
     * PermissionStatementActivity.
     */
    private class NoUnderLineClickSpanPermission extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            try {
                TypedValue outValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorLink, outValue, true);
                int colorId = outValue.resourceId;
                int colorValue = getResources().getColor(colorId, getTheme());
                if (textPaint != null) {
                    textPaint.setColor(colorValue);
                    textPaint.setTypeface(CHINESE_MEDIUM);
                    textPaint.setUnderlineText(false);
                }
            } catch (UnsupportedOperationException e) {
                Logger.error(LOG_TAG, "UnsupportedOperationException");
            }
        }

        @Override
        public void onClick(View widget) {
            if (widget instanceof TextView) {
                Intent intent = new Intent();
                try {
                    intent.setClass(InvitationActivity.this, PermissionStatementActivity.class);
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    Logger.error(LOG_TAG, "ActivityNotFoundException");
                }
            }
        }
    }

    /**
     * A null or unknown type counts as not privacy, which leads to the user agreement page.
     */
    private boolean isPrivacy(String type) {
        return INTENT_DECLARATION_TYPE_KEY_PRIVACY.equals(type);
    }

    /**
     * Applies the same start and end margin to four containers while keeping their top and bottom
     * padding; relative padding swaps sides in right-to-left layouts.
     */
    private void updateLayoutPadding() {
        int margin = getColumnLayoutMargin(this);
        LinearLayout layoutDescription = findViewById(R.id.description_view);
        layoutDescription.setPaddingRelative(margin, layoutDescription.getPaddingTop(),
                margin, layoutDescription.getPaddingBottom());

        LinearLayout layoutUpload = findViewById(R.id.uploaded_data);
        layoutUpload.setPaddingRelative(margin, layoutUpload.getPaddingTop(),
                margin, layoutUpload.getPaddingBottom());

        LinearLayout layoutJoinExp = findViewById(R.id.join_experience);
        layoutJoinExp.setPaddingRelative(margin, layoutJoinExp.getPaddingTop(),
                margin, layoutJoinExp.getPaddingBottom());

        LinearLayout layoutExpDescription = findViewById(R.id.ue_description);
        layoutExpDescription.setPaddingRelative(margin, layoutExpDescription.getPaddingTop(),
                margin, layoutExpDescription.getPaddingBottom());
    }

    /**
     * Posted to the view's message queue, so the centering runs after the current setup finishes
     * rather than during onCreate or a configuration change.
     */
    private void setContentGravity() {
        TextView contentTextView = findViewById(R.id.content);
        contentTextView.post(new Runnable() {
            @Override
            public void run() {
                contentTextView.setGravity(Gravity.CENTER);
            }
        });
    }

    /**
     * Not in the China area, the permission-dialog flag is ENABLED only while the page is visible,
     * between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!isChinaArea) {
            Settings.Secure.putInt(getContentResolver(), KEY_ENABLE_PERMISSION_DIALOG, ENABLED);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isChinaArea) {
            Settings.Secure.putInt(getContentResolver(), KEY_ENABLE_PERMISSION_DIALOG, DISABLED);
        }
    }
}
