/*
 * Shows the user agreement HTML asset as native text. On create it reads the guide-mode flag and
 * locates the asset. If the asset is found, it pulls the centred h4 title and h5 date into their
 * own text views, strips them from the body and appends the rest as styled text. In startup guide
 * mode the system bars are hidden, links take the theme's primary text colour and auto-linking is
 * turned off. The column width is applied again on every configuration change, and an empty asset
 * path finishes the activity before any views are bound.
 */
package com.hihonor.userexperience.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.common.utils.EdgesBorderUiUtils;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.userexperience.UserExperienceUtils;
import com.hihonor.userexperience.span.NoUnderlineSpan;

import java.util.Locale;

public class UserAgreeMentActivity extends BaseActivity
        implements NoUnderlineSpan.HyperlinkInterface {
    private static final String TAG = UserAgreeMentActivity.class.getCanonicalName();

    private static final int ERROR_POS = -1;

    private static final String USER_AGREEMENT_FILE = "user_agreement.html";

    /**
     * Set in onCreate before initViewMore runs, because initHtmlContent and startAction both
     * branch on it.
     */
    private boolean isStartupGuideMode = false;

    private HwColumnLinearLayout hwColumnLinearLayout;

    private TextView titleTextView;

    private TextView dateTextView;

    private TextView privacyTextView;

    private Button moreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isStartupGuideMode = UserExperienceUtils.isStartupGuideMode(this);
        setActivityOrientation();

        // Show the up navigation button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Guide mode hides the system bars. Outside guide mode the common style helper is applied
        // to the window instead.
        if (isStartupGuideMode) {
            setActivityOrientation();
            UserExperienceUtils.hideSystemBars(getWindow());
        }
        if (!isStartupGuideMode) {
            CommonsUtils.adapterYongStyle(this, getWindow());
        }
        // Binds the views before the border and column helpers run. configureColumnWidth receives
        // hwColumnLinearLayout, which stays null if initViewMore finished the activity.
        initViewMore();
        setEdgesRingBorder();
        configureColumnWidth(hwColumnLinearLayout, this);
        EdgesBorderUiUtils.setDisplayCutoutModeEdges(getWindow());
    }

    private void initViewMore() {
        String userAgreementPath = UserExperienceUtils.getAssetPath(this, USER_AGREEMENT_FILE, false);
        // An empty path logs an error and finishes the activity, so none of the view fields are
        // assigned.
        if (TextUtils.isEmpty(userAgreementPath)) {
            Logger.error(TAG, "The user experience improvement file is empty.");
            finish();
        } else {
            hwColumnLinearLayout = findViewById(R.id.hwcolumnlinearlayout);
            titleTextView = findViewById(R.id.privacy_title);
            dateTextView = findViewById(R.id.privacy_update_date);
            privacyTextView = findViewById(R.id.show_privacy);
            // The text views are looked up first because initHtmlContent writes the title, date
            // and body into them.
            initHtmlContent(this, userAgreementPath);
            ImageView logoImageView = findViewById(R.id.privacy_image);
            moreButton = findViewById(R.id.view_more);
            // The logo and the view-more button in this layout are hidden on this screen.
            logoImageView.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        }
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
        // Supplies the layout whose views initViewMore looks up by id.
        return R.layout.activity_show_html;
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
        // When isInternal is true, every "Wi-Fi" becomes "WLAN". Otherwise "WLAN" becomes "Wi-Fi"
        // unless the default language is "de". This runs before extraction, so the stripped
        // headings match the rewritten text.
        if (UserExperienceUtils.isInternal()) {
            webString = webString.replaceAll("Wi-Fi", "WLAN");
        } else {
            if (!"de".equals(Locale.getDefault().getLanguage())) {
                webString = webString.replaceAll("WLAN", "Wi-Fi");
            }
        }
        // Title and date come from the first centred h4 and the first centred h5. Each is empty
        // when its tags are absent.
        String title = getHtmlTitle(webString);
        String updateDate = getHtmlDate(webString);
        titleTextView.setText(title);
        dateTextView.setText(updateDate);
        // Removes the exact heading markup so the title and date do not appear twice. For example,
        // the title "Terms" removes <h4 align="center">Terms</h4> from the body.
        webString = webString.replace("<h4 align=\"center\">" + title + "</h4>", "");
        webString = webString.replace("<h5 align=\"center\">" + updateDate + "</h5>", "");

        Logger.info(TAG, "isStartupGuideMode = ", isStartupGuideMode);
        if (isStartupGuideMode) {
            // Resolves textColorPrimary to a resource id and then to a colour for the current
            // theme, so links look like body text. An auto-link mask of 0 stops the view from
            // turning plain URLs into links.
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textColorPrimary, outValue, true);
            int colorId = outValue.resourceId;
            int colorValue = context.getResources().getColor(colorId, context.getTheme());
            privacyTextView.setLinkTextColor(colorValue);
            privacyTextView.setAutoLinkMask(0);
        }

        if (!TextUtils.isEmpty(webString)) {
            Spanned spanned = Html.fromHtml(webString, Html.FROM_HTML_MODE_LEGACY);
            // The legacy-mode fromHtml result goes through resetClickableHtml, with a flag that is
            // true only outside guide mode. The result is appended to any text the view already
            // holds.
            if (spanned instanceof Spannable) {
                privacyTextView.append(
                        UserExperienceUtils.resetClickableHtml(
                                context, spanned,!isStartupGuideMode));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        // The action bar up button closes this screen; other items go to the base class.
        if (android.R.id.home == id) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void startAction() {
        // Called through the hyperlink interface. It only logs, and in guide mode the message says
        // links cannot open.
        if (isStartupGuideMode) {
            Logger.info(TAG, "Cannot open the link in the OOBE mode.");
        } else {
            Logger.info(TAG, "now start the browser to show the privacy policy.");
        }
    }

    /**
     * Returns the text between the first <h4 align="center"> and the next </h4>, or an empty
     * string if either tag is missing. For "<h4 align="center">Terms</h4>" it yields "Terms".
     */
    private String getHtmlTitle(String information) {
        String result;
        String startTag = "<h4 align=\"center\">";
        int startPos = information.indexOf(startTag);
        if (startPos == ERROR_POS) {
            result = "";
        } else {
            String subInformation =
                    information.substring(startTag.length() + startPos, information.length());
            int endPos = subInformation.indexOf("</h4>");
            if (endPos == ERROR_POS) {
                result = "";
            } else {
                result = subInformation.substring(0, endPos);
            }
        }
        return result;
    }

    /**
     * Same scan as getHtmlTitle, but it uses the first centred h5 and its closing </h5>.
     */
    private String getHtmlDate(String information) {
        String result;
        String startTag = "<h5 align=\"center\">";
        int startPos = information.indexOf(startTag);
        if (startPos == ERROR_POS) {
            result = "";
        } else {
            String subInformation =
                    information.substring(startTag.length() + startPos, information.length());
            int endPos = subInformation.indexOf("</h5>");
            if (endPos == ERROR_POS) {
                result = "";
            } else {
                result = subInformation.substring(0, endPos);
            }
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the column width again so the layout follows the new screen size or orientation.
        configureColumnWidth(hwColumnLinearLayout, this);
    }
}
