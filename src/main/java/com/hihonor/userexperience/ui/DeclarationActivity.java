/*
 * Shows the user experience improvement plan, loaded from an HTML asset chosen by region, as
 * styled text inside a column layout. onCreate picks guide or normal mode and calls initViewMore,
 * which finds the views and passes the asset path to initHtmlContent. That method moves the title
 * and date into their own views, adjusts wording and links, and renders the rest of the body.
 * Outside the China area, a body containing a table is split around its first two tables: the text
 * pieces go to three TextViews and each table is rebuilt as rows of weighted TextViews. Tapped
 * links reach startAction, which opens the privacy policy in a browser except in startup guide
 * mode.
 */
package com.hihonor.userexperience.ui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.common.utils.EdgesBorderUiUtils;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.userexperience.HwAnimationReflection;
import com.hihonor.userexperience.TableParser;
import com.hihonor.userexperience.UserExperienceUtils;
import com.hihonor.userexperience.span.NoUnderlineSpan;

import java.util.List;
import java.util.Locale;

/**
 * User experience improvement content display activity.
 */
public class DeclarationActivity extends BaseActivity implements NoUnderlineSpan.HyperlinkInterface {
    private static final String TAG = DeclarationActivity.class.getCanonicalName();

    /**
     * Set once in onCreate before any view work. It decides link behaviour, whether the more
     * button shows, and whether system bars are hidden.
     */
    private boolean isStartupGuideMode = false;

    private TextView privacyTextView;

    private HwColumnLinearLayout hwColumnLinearLayout;

    /**
     * Set in initViewMore. It selects the HTML asset, the URL pattern stripped from the text and
     * the policy URL opened, and it turns off the tabbed table layout.
     */
    private boolean isChinaArea;

    // user's declaration
    private final static String USER_IMPROVEMENT_PLAN_CHINA = "user_improvement_plan.html";

    // user's declaration in oversea
    private final static String USER_IMPROVEMENT_PLAN_OVERSEA = "user_improvement_plan_oversea.html";

    private TextView titleTextView;
    private TextView dateTextView;

    private Button moreButton;

    /**
     * Equals the value String.indexOf returns when nothing is found.
     */
    private static final int ERROR_POS = -1;

    /**
     * Package and class used together as an explicit component by the more button.
     */
    private static final String PRIVACY_PACKAGE_NAME = "com.hihonor.systemmanager";

    private static final String PRIVACY_MAIN_CLASS_NAME = "com.hihonor.dataprivacycenter.MainActivity";

    /**
     * Opened by buildCommonBrowserIntent outside the China area; the CN variant is opened inside
     * it.
     */
    private static final String HONOR_PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy/worldwide/";

    private static final String HONOR_PRIVACY_POLICY_URL_CN
            = "https://www.vendor.example/cn/privacy/privacy-policy/";

    private static final String HONOR_BROWSER_PACKAGE_NAME = "com.hihonor.browser";

    private static final String ANDROID_BROWSER_PACKAGE_NAME = "com.android.browser";

    /**
     * Used as a regular expression by replaceEndTextLink. The escaped ampersand matches a literal
     * "&#40;" and "&#41;" around the URL, so the parenthesised URL is cut from the text.
     */
    private static final String HONOR_PRIVACY_POLICY_URL_CHINA
            = "\\&#40;" + HONOR_PRIVACY_POLICY_URL_CN + "\\&#41;";

    private static final String HONOR_PRIVACY_POLICY_URL_OVERSEA
            = "\\&#40;https://www.vendor.example/global/privacy/privacy-policy/\\&#41;";

    /**
     * Computed in initHtmlContent before setTextLinkInStartupMode runs, because that method
     * chooses which views to style from it.
     */
    private boolean hasTable;

    private LinearLayout tabLinearLayout;

    private TextView privacyStartTextView;

    private TextView privacyMiddleTextView;

    private TextView privacyEndTextView;

    private LinearLayout permissionTabView;

    private LinearLayout rightsTabView;

    /**
     * Filled by getValueFromAttribute only on the tabbed path, the same path that calls
     * showTableView. These three fields stay zero otherwise.
     */
    private float tableTextSize;

    private int topBottomPadding;

    private int startEndPadding;

    /**
     * Chooses the parent layout and the column weights in showTableView.
     */
    private static final int PERMISSION_TAB_TYPE = 0;

    private static final int RIGHTS_TAB_TYPE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first because initViewMore and initHtmlContent branch on this flag.
        isStartupGuideMode = UserExperienceUtils.isStartupGuideMode(this);
        setActivityOrientation();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Guide Mode
        if (isStartupGuideMode) {
            setActivityOrientation();
            UserExperienceUtils.hideSystemBars(getWindow());
        }
        // Not Guide Mode
        if (!isStartupGuideMode) {
            CommonsUtils.adapterYongStyle(this, getWindow());
        }
        // Must run after super.onCreate so the layout's views exist. It can finish the activity
        // early when no asset path is found.
        initViewMore();
        setEdgesRingBorder();
        configureColumnWidth(hwColumnLinearLayout, this);
        EdgesBorderUiUtils.setDisplayCutoutModeEdges(getWindow());
    }

    private void initViewMore() {
        String contentPath;
        isChinaArea = UserExperienceUtils.isChinaArea();
        if (isChinaArea) {
            contentPath = UserExperienceUtils.getAssetPath(this, USER_IMPROVEMENT_PLAN_CHINA, false);
        } else {
            contentPath = UserExperienceUtils.getAssetPath(this, USER_IMPROVEMENT_PLAN_OVERSEA, false);
        }
        // An empty path means the asset could not be located, so the activity closes before any
        // view lookup.
        if (TextUtils.isEmpty(contentPath)) {
            Logger.error(TAG, "The user experience improvement file is empty.");
            finish();
            return;
        }

        hwColumnLinearLayout = this.findViewById(R.id.hwcolumnlinearlayout);
        titleTextView = findViewById(R.id.privacy_title);
        dateTextView = findViewById(R.id.privacy_update_date);
        privacyTextView = findViewById(R.id.show_privacy);
        ImageView agreementIconImageView = findViewById(R.id.agreement_icon);
        agreementIconImageView.setVisibility(View.GONE);

        tabLinearLayout = findViewById(R.id.privacy_linearlayout);
        privacyStartTextView = findViewById(R.id.show_privacy_start);
        privacyMiddleTextView = findViewById(R.id.show_privacy_middle);
        privacyEndTextView = findViewById(R.id.show_privacy_end);
        permissionTabView = findViewById(R.id.tab_permission);
        rightsTabView = findViewById(R.id.tab_rights);

        // Called only after every view field above is assigned, because it writes to all of them.
        initHtmlContent(this, contentPath);
        moreButton = findViewById(R.id.view_more);
        if (isStartupGuideMode) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
        }
        // The target activity is named explicitly. If it is not installed, the
        // ActivityNotFoundException is logged and the click does nothing more.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                try {
                    intent.setClassName(PRIVACY_PACKAGE_NAME, PRIVACY_MAIN_CLASS_NAME);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, "ActivityNotFoundException occur.");
                }
            }
        });
    }

    private void setEdgesRingBorder() {
        EdgesBorderUiUtils.setRingArea(getWindow().getDecorView(), this);
        EdgesBorderUiUtils.setActionBarPadding(this);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_show_privacy;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the HTML and removes the title and date headings from it. In normal mode it also makes
     * links clickable and removes the raw policy URL from the text. It then renders the body
     * either as one TextView or as the tabbed table layout.
     */
    private void initHtmlContent(Context context, String url) {
        if (context == null) {
            Logger.error(TAG, "context is null.");
            return;
        }
        if (privacyTextView == null || TextUtils.isEmpty(url)) {
            Logger.error(TAG, "webText or url is null.");
            return;
        }
        String webString = UserExperienceUtils.getStringFromHtmlFile(context, url);
        // Internal builds show "WLAN". Other builds show "Wi-Fi", except when the default language
        // is German, where the text is left unchanged.
        if (UserExperienceUtils.isInternal()) {
            webString = webString.replaceAll("Wi-Fi", "WLAN");
        } else {
            if (!"de".equals(Locale.getDefault().getLanguage())) {
                webString = webString.replaceAll("WLAN", "Wi-Fi");
            }
        }
        String title = getHtmlTitle(webString);
        String updateDate = getHtmlDate(webString);

        titleTextView.setText(title);
        dateTextView.setText(updateDate);
        // These removals only work when the headings match the exact tag form searched by
        // getHtmlTitle and getHtmlDate; otherwise the headings stay in the body.
        webString = webString.replace("<h4 align=\"center\">" + title + "</h4>", "");
        webString = webString.replace("<h5 align=\"center\">" + updateDate + "</h5>", "");
        Logger.info(TAG, "isStartupGuideMode = ", isStartupGuideMode);
        hasTable = TableParser.hasTableTag(webString);
        if (isStartupGuideMode) {
            setTextLinkInStartupMode(context);
        } else {
            privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            privacyStartTextView.setMovementMethod(LinkMovementMethod.getInstance());
            privacyMiddleTextView.setMovementMethod(LinkMovementMethod.getInstance());
            privacyEndTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Only in normal mode, where the link span itself opens the policy, is the
            // parenthesised URL after it removed from the text.
            webString = replaceEndTextLink(webString);
        }

        // An empty result leaves every content view blank.
        if (!TextUtils.isEmpty(webString)) {
            if (hasTable && !isChinaArea) {
                getValueFromAttribute(context);
                privacyTextView.setVisibility(View.GONE);
                tabLinearLayout.setVisibility(View.VISIBLE);
                showTabPrivacyContent(context, webString);
            } else {
                privacyTextView.setVisibility(View.VISIBLE);
                tabLinearLayout.setVisibility(View.GONE);
                setSpannable(context, webString, privacyTextView);
            }
        }
    }

    /**
     * Resolves three theme attributes by numeric id and reads the dimensions they point to: the
     * table text size in pixels, the vertical cell padding and the horizontal cell padding. Both
     * paddings are truncated to int.
     */
    private void getValueFromAttribute(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(33620248, outValue, true);
        tableTextSize = context.getResources().getDimension(outValue.resourceId);
        context.getTheme().resolveAttribute(33620316, outValue, true);
        topBottomPadding = (int) context.getResources().getDimension(outValue.resourceId);
        context.getTheme().resolveAttribute(33620187, outValue, true);
        startEndPadding = (int) context.getResources().getDimension(outValue.resourceId);
    }

    /**
     * Also removes every U+200E character before matching, so the URL pattern is not broken by
     * those marks. An empty input is returned unchanged.
     */
    private String replaceEndTextLink(String webString) {
        if (!TextUtils.isEmpty(webString)) {
            if (isChinaArea) {
                webString = webString.replaceAll("\u200e", "")
                        .replaceAll(HONOR_PRIVACY_POLICY_URL_CHINA, "");
            } else {
                webString = webString.replaceAll("\u200e", "")
                        .replaceAll(HONOR_PRIVACY_POLICY_URL_OVERSEA, "");
            }
        }
        return webString;
    }

    /**
     * In guide mode links are coloured with the theme's primary text colour so they look like body
     * text, and auto-linking is switched off so plain URLs are not turned into links. Only the
     * views that will be shown are styled.
     */
    private void setTextLinkInStartupMode(Context context) {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, outValue, true);
        int colorId = outValue.resourceId;
        int colorValue = context.getResources().getColor(colorId, context.getTheme());
        if (hasTable && !isChinaArea) {
            privacyStartTextView.setLinkTextColor(colorValue);
            privacyStartTextView.setAutoLinkMask(0);
            privacyMiddleTextView.setLinkTextColor(colorValue);
            privacyMiddleTextView.setAutoLinkMask(0);
            privacyEndTextView.setLinkTextColor(colorValue);
            privacyEndTextView.setAutoLinkMask(0);
        } else {
            privacyTextView.setLinkTextColor(colorValue);
            privacyTextView.setAutoLinkMask(0);
        }
    }

    /**
     * For example, "A<table>T1</table>B<table>T2</table>C" puts A in the start view, T1 in the
     * permission table, B in the middle view, T2 in the rights table and C in the end view. With
     * one table, the middle view and the rights table stay empty and everything after T1 goes to
     * the end view. With none, the whole string goes to the end view.
     */
    private void showTabPrivacyContent(Context context, String webString) {
        int firstTableIndex = webString.indexOf("<table>");
        if (firstTableIndex > -1) {
            String content = webString.substring(0, firstTableIndex);
            content = replaceEndTagWithEmpty(content);
            setSpannable(context, content, privacyStartTextView);
            webString = webString.substring(firstTableIndex);
            webString = showTableByType(context, PERMISSION_TAB_TYPE, webString);
            firstTableIndex = webString.indexOf("<table>");
            if (firstTableIndex > -1) {
                content = webString.substring(0, firstTableIndex);
                content = replaceEndTagWithEmpty(content);
                setSpannable(context, content, privacyMiddleTextView);
                webString = webString.substring(firstTableIndex);
                webString = showTableByType(context, RIGHTS_TAB_TYPE, webString);
            }
        }
        setSpannable(context, webString, privacyEndTextView);
    }

    /**
     * Removes the paragraph tags from the last "<p>" onward, so the text just before a table is
     * not rendered as a separate paragraph block. For example, "<p>a</p><p>b</p>" becomes
     * "<p>a</p>b".
     */
    private String replaceEndTagWithEmpty(String webString) {
        if (!TextUtils.isEmpty(webString)) {
            String startTag = "<p>";
            String endTag = "</p>";
            int startPos = webString.lastIndexOf(startTag);
            if (startPos > -1) {
                String childString = webString.substring(startPos).replace(startTag, "").replace(endTag, "");
                webString = webString.substring(0, startPos) + childString;
            }
        }
        return webString;
    }

    /**
     * Appends rather than replaces, so the text adds to what the view already holds; each view
     * receives text at most once per load. Links stay active only outside guide mode. A parse
     * result that is not Spannable is dropped.
     */
    private void setSpannable(Context context, String webString, TextView textView) {
        if (!TextUtils.isEmpty(webString)) {
            Spanned spanned = Html.fromHtml(webString, Html.FROM_HTML_MODE_LEGACY);
            if (spanned instanceof Spannable) {
                textView.append(UserExperienceUtils
                        .resetClickableHtml(context, spanned, !isStartupGuideMode));
            }
        }
    }

    /**
     * Expects webString to start at a table. It draws that table's parsed rows and returns what
     * follows the first "</table>".
     */
    private String showTableByType(Context context, int type, String webString) {
        List<List<String>> tabItems = TableParser.getTabContent(webString);
        showTableView(context, tabItems, type);
        int endPosition = webString.indexOf("</table>") + "</table>".length();
        if (endPosition != ERROR_POS) {
            webString = webString.substring(endPosition);
        }
        return webString;
    }

    /**
     * Each parsed row becomes a horizontal LinearLayout. Row 0 is drawn in bold as the header.
     * Cells use zero width with weights, so a permission row with three columns splits its width
     * 1.5 : 4 : 8 and a rights row 1.5 : 2 : 3. Every column after the third gets the same weight
     * as the third.
     */
    private void showTableView(Context context, List<List<String>> tabItems, int type) {
        LinearLayout.LayoutParams params;
        LinearLayout parent;
        if (type == PERMISSION_TAB_TYPE) {
            parent = permissionTabView;
        } else {
            parent = rightsTabView;
        }
        for (int i = 0; i < tabItems.size(); i++) {
            List<String> tabRowString = tabItems.get(i);
            LinearLayout tableRow = new LinearLayout(context);
            for (int j = 0; j < tabRowString.size(); j++) {
                TextView textView = new TextView(context);
                textView.setText(Html.fromHtml(tabRowString.get(j), Html.FROM_HTML_MODE_LEGACY));
                textView.setTextColor(getResources().getColor(
                        R.color.privacy_table_text_primary, getTheme()));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tableTextSize);
                if (i == 0) {
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                }
                textView.setPadding(startEndPadding, topBottomPadding, startEndPadding, topBottomPadding);
                textView.setBackgroundColor(getResources().getColor(
                        R.color.privacy_table_color, getTheme()));
                if (j == 0) {
                    params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f);
                } else if (j == 1) {
                    params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                            type == (PERMISSION_TAB_TYPE) ? 4f : 2f);
                } else {
                    params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                            type == (PERMISSION_TAB_TYPE) ? 8f : 3f);
                }
                // The 1 px margins on every side leave gaps between neighbouring cell backgrounds.
                params.topMargin = 1;
                params.bottomMargin = 1;
                params.leftMargin = 1;
                params.rightMargin = 1;
                textView.setLayoutParams(params);
                tableRow.addView(textView);
            }
            parent.addView(tableRow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected;
        int itemId = item.getItemId();
        // The Up arrow finishes the activity instead of navigating to a parent activity.
        if (android.R.id.home == itemId) {
            finish();
            isSelected = true;
        } else {
            isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    /**
     * Link callback from NoUnderlineSpan.HyperlinkInterface. In guide mode the tap is only logged.
     * Otherwise the browser is launched first, then the open transition is applied.
     */
    @Override
    public void startAction() {
        if (isStartupGuideMode) {
            Logger.info(TAG, "Cannot open the link in the OOBE mode.");
        } else {
            Logger.info(TAG, "now start the browser to show the privacy policy.");
            showPrivacyPolicy(this);
            HwAnimationReflection hwAnimationReflection = new HwAnimationReflection(this);
            hwAnimationReflection.overrideTransition(HwAnimationReflection.TRANSITION_OPEN);
        }
    }

    private void showPrivacyPolicy(Context context) {
        if (context == null) {
            Logger.warn(TAG, "start PolicyInBrowser: context is null.");
        } else {
            // Falls back to the stock browser package and switches to the preferred package only
            // when it is installed. Because setPackage limits the match to that one package, a
            // missing activity is logged with no further fallback.
            String packageName = ANDROID_BROWSER_PACKAGE_NAME;
            if (UserExperienceUtils.hasPackageInfo(getPackageManager(),
                    HONOR_BROWSER_PACKAGE_NAME)) {
                packageName = HONOR_BROWSER_PACKAGE_NAME;
            }

            Intent intent = buildCommonBrowserIntent();
            intent.setPackage(packageName);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG, "ActivityNotFoundException occur.");
            }
        }
    }

    /**
     * Builds a browsable VIEW intent whose URL depends on the region flag set in initViewMore.
     */
    private Intent buildCommonBrowserIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUri = Uri.parse(HONOR_PRIVACY_POLICY_URL);
        if (isChinaArea) {
            contentUri = Uri.parse(HONOR_PRIVACY_POLICY_URL_CN);
        }
        intent.setData(contentUri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    /**
     * Returns the text between the first centred h4 opening tag and the next "</h4>" after it, so
     * "<h4 align="center">Plan</h4>" yields "Plan". It returns "" if either tag is missing.
     */
    private String getHtmlTitle(String information) {
        String startTag = "<h4 align=\"center\">";
        int startPos = information.indexOf(startTag);
        if (startPos == ERROR_POS) {
            return "";
        }
        String sub = information.substring(startTag.length() + startPos, information.length());
        startTag = "</h4>";
        int endPos = sub.indexOf(startTag);
        if (endPos == ERROR_POS) {
            return "";
        }
        return sub.substring(0, endPos);
    }

    /**
     * Same search as getHtmlTitle, but for the centred h5 heading that holds the update date.
     */
    private String getHtmlDate(String information) {
        String startTag = "<h5 align=\"center\">";
        int startPos = information.indexOf(startTag);
        if (startPos == ERROR_POS) {
            return "";
        }
        String sub = information.substring(startTag.length() + startPos, information.length());
        startTag = "</h5>";
        int endPos = sub.indexOf(startTag);
        if (endPos == ERROR_POS) {
            return "";
        }
        return sub.substring(0, endPos);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column width for the new configuration on the same layout used in
        // onCreate.
        configureColumnWidth(hwColumnLinearLayout, this);
    }
}
