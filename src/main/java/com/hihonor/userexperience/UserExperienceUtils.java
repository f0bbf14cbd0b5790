/*
 * Picks the localized HTML file to show, from the APK assets or from a filesystem root. It probes
 * folder names built from the default locale's language and region plus the msc.config.opta and
 * msc.config.optb system properties, then falls back to a shared region, the language alone and
 * finally English. Loaded HTML can be read back as text with style blocks dropped, and its links
 * can be rewired so a tap opens a chosen browser or mail app, or made inert. The remaining methods
 * work on system UI and device state: hiding navigation and status bars, focus flags,
 * startup-guide detection, tablet, area and computer-mode checks, and whether the user-improvement
 * jars exist. The class cannot be instantiated and holds only static final fields; the one piece
 * of state kept between calls lives in a short-lived DecorViewFinder that polls for a window's
 * decor view.
 */
package com.hihonor.userexperience;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.app.StatusBarManagerEx;
import com.hihonor.android.cust.HwCfgFilePolicy;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.view.LayoutParamsEx;
import com.hihonor.android.view.ViewEx;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.idaptunnel.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Utils for locale specific html assets, links, system bars and device state.
 *
 */
public class UserExperienceUtils {
    /**
     * TAG.
     */
    private static final String TAG = "UserExperienceUtils";

    /**
     * STRING_BUILDER_CAPACITY.
     */
    private static final int STRING_BUILDER_CAPACITY = 16;

    /**
     * STATUS_BAR_DISABLE_BACK.
     */
    private static final int STATUS_BAR_DISABLE_BACK = 0x00400000;

    /**
     * androidBrowserPackageName.
     * 
     */
    private static final String ANDROID_BROWSER_PACKAGE_NAME = "com.android.browser";

    /**
     * honorBrowserPackageName.
     * 
     */
    private static final String HONOR_BROWSER_PACKAGE_NAME = "com.hihonor.browser";

    /**
     * Package of the startup guide.
     */
    private static final String OOBE_MAIN_PACKAGE = "com.hihonor.hnstartupguide";

    /**
     * SCRIPTS.
     * 
     */
    private static final String SCRIPT_QAAG = "qaag";

    /**
     * CONFIG_OPTA.
     * 
     */
    private static final String CONFIG_OPTA = "msc.config.opta";

    /**
     * CONFIG_OPTB.
     * 
     */
    private static final String CONFIG_OPTB = "msc.config.optb";
    /**
     * OPTB_156.
     * 
     */
    private static final String OPTB_156 = "156";
    /**
     * en.
     * 
     */
    private static final String LANGUAGE_EN = "en";
    /**
     * pt.
     * 
     */
    private static final String LANGUAGE_PT = "pt";
    /**
     * es.
     * 
     */
    private static final String LANGUAGE_ES = "es";
    /**
     * my.
     * 
     */
    private static final String LANGUAGE_MY = "my";
    /**
     * zh.
     * 
     */
    private static final String LANGUAGE_ZH = "zh";
    /**
     * REGION_MO.
     * 
     */
    private static final String REGION_MO = "MO";
    /**
     * REGION_HK.
     * 
     */
    private static final String REGION_HK = "HK";
    /**
     * REGION_GB.
     * 
     */
    private static final String REGION_GB = "GB";
    /**
     * REGION_PT.
     * 
     */
    private static final String REGION_PT = "PT";
    /**
     * REGION_US.
     * 
     */
    private static final String REGION_US = "US";
    /**
     * REGION_PH.
     * 
     */
    private static final String REGION_PH = "PH";
    /**
     * REGION_ES.
     * 
     */
    private static final String REGION_ES = "ES";
    /**
     * REGION_GQ.
     * 
     */
    private static final String REGION_GQ = "GQ";
    /**
     * REGION_BR.
     * 
     */
    private static final String REGION_BR = "BR";
    /**
     * REGION_ZG.
     * 
     */
    private static final String REGION_ZG = "ZG";
    /**
     * REGION_TW.
     * 
     */
    private static final String REGION_TW = "TW";
    /**
     * REGION_CN.
     * 
     */
    private static final String REGION_CN = "CN";

    /**
     *current os screen is tablet
     */
    public static boolean isTablet() {
        // Compares the whole ro.build.characteristics value exactly, so a value that lists more
        // than one characteristic, or an unset property read as empty, gives false.
        return "tablet".equals(SystemPropertiesEx.get("ro.build.characteristics", ""));
    }

    /**
     * isHasPackageInfo.
     * @param pm manager
     * @param name pkg name
     * @return true if having the pkg, else false
     */
    public static boolean hasPackageInfo(PackageManager pm, String name) {
        // A null manager returns false instead of throwing. Otherwise the package counts as
        // present exactly when the lookup does not throw NameNotFoundException; the returned info
        // is discarded.
        if (pm != null) {
            try {
                pm.getPackageInfo(name, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException exception) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * get html filepath by locale.
     *
     */
    public static String getAssetPath(Context context, String fileName, boolean isIncludeSchema) {
        String assetPath = "";
        // Returns the empty string, not a path, when context is null or fileName is empty, so
        // callers can test the result with TextUtils.isEmpty.
        if (context == null || TextUtils.isEmpty(fileName)) {
            return assetPath;
        }

        AssetManager assetManager = context.getAssets();

        // Language, region and script are lowercased with the English locale, so folder names
        // built from them stay lowercase whatever the device's current case rules are.
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
        String region = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);
        String script = Locale.getDefault().getScript().toLowerCase(Locale.ENGLISH);
        Logger.info(TAG, "language:",lang," script:",script);
        String fileFolder = "";

        // For the qaag script the region is overridden before any lookup: my becomes ZG and en
        // becomes GB, whatever country the locale carries.
        if (SCRIPT_QAAG.equals(script)) {
            if (LANGUAGE_MY.equals(lang)) {
                region = REGION_ZG;
            }
            if (LANGUAGE_EN.equals(lang)) {
                region = REGION_GB;
            }
        }


        // First pass uses the locale's own language and the region as adjusted above.
        fileFolder = getAssetFolderName(assetManager, lang, region, fileName);

        // Second pass runs when nothing matched, or when the match is any folder whose name
        // contains zh. The region is swapped for a shared one, and the lookup repeats only if that
        // changes it, compared ignoring case because mapToSharedRegion returns upper case. A
        // repeated lookup replaces the first match even when it finds nothing. Example: es-MX has
        // region mx, which maps to US, so the retry probes es_us folders.
        if (TextUtils.isEmpty(fileFolder) || fileFolder.contains(LANGUAGE_ZH)) {
            String tempRegion = mapToSharedRegion(region,lang);
            if (!region.equalsIgnoreCase(tempRegion)) {
                fileFolder = getAssetFolderName(assetManager, lang, tempRegion,fileName);
            }
            // The mapped region is kept even when no retry ran, so the next check sees the shared
            // region.
            region = tempRegion;
        }

        // Third pass drops the region and tries the language alone. It is skipped when region is
        // empty, because the first lookup then already probed the bare language as its langRegion
        // candidate.
        if (TextUtils.isEmpty(fileFolder) && !TextUtils.isEmpty(region)) {
            fileFolder = getAssetFolderName(assetManager, lang, "",fileName);
        }

        // The last resort is English with no region. If that also finds nothing, fileFolder stays
        // empty and the path below is still built, with an empty folder segment.
        if (TextUtils.isEmpty(fileFolder)) {
            fileFolder = getAssetFolderName(assetManager, "en", "",fileName);
        }

        if (isIncludeSchema) {
            assetPath = "file:///android_asset/html/" + fileFolder + "/" + fileName;
        } else {
            assetPath = "html/" + fileFolder + "/" + fileName;
        }

        Logger.info(TAG, "getAssetPath:",assetPath);

        return assetPath;
    }

    /**
     * Maps a locale to the region whose folders it shares, returning an upper-case constant or the
     * input region unchanged. Spanish: GQ and PH go to ES, and every other region, including none,
     * goes to US. Portuguese: anything but BR goes to PT. Chinese: a default language tag
     * containing Hans goes to CN; otherwise HK or MO go to HK and the rest go to TW. So zh-Hant-MO
     * gives HK, and zh-Hant with no country gives TW. getFilePath repeats this mapping inline.
     */
    private static String mapToSharedRegion(String region, String lang) {
        String tempRegion = region;
        if (LANGUAGE_ES.equals(lang)) {
            if (REGION_GQ.equalsIgnoreCase(region) || REGION_PH.equalsIgnoreCase(region)) {
                tempRegion = REGION_ES;
            } else {
                tempRegion = REGION_US;
            }
        } else if (LANGUAGE_PT.equals(lang) && !REGION_BR.equalsIgnoreCase(region)) {
            tempRegion = REGION_PT;
        } else if (LANGUAGE_ZH.equals(lang)) {
            if (Locale.getDefault().toLanguageTag().contains("Hans")) {
                tempRegion = REGION_CN;
            } else if (REGION_HK.equalsIgnoreCase(region) || REGION_MO.equalsIgnoreCase(region)) {
                tempRegion = REGION_HK;
            } else {
                tempRegion = REGION_TW;
            }
        } else {
            Logger.info(TAG, "other language");
        }
        return tempRegion;
    }

    /**
     * Returns the first folder under html/ that holds fileName, or empty if none does. Example
     * with lang fr, region fr, opta 7 and optb 12: the candidates are fr_fr-opta7-optb12,
     * fr_fr-optb12, fr_fr and fr, in that order. When optb contains 156, the lang_region-opta999
     * folder is tried second and the lang-opta999 folder fourth. An unset property simply drops
     * its suffix from every candidate.
     */
    private static String getAssetFolderName(AssetManager assetManager, String lang, String region, String fileName) {
        String fileFolder = "";
        String regionSuffix = "";
        String configOpta = "";
        String configOptb = "";
        if (!TextUtils.isEmpty(region)) {
            regionSuffix = "_" + region.toLowerCase(Locale.ENGLISH);
        }
        configOpta = SystemPropertiesEx.get(CONFIG_OPTA, "");
        configOptb = SystemPropertiesEx.get(CONFIG_OPTB, "");
        // This brand folder name is built from the raw optb value and ro.product.brand exactly as
        // stored, for example optb12-somebrand, before any -optb prefix is added.
        String configOptbForUSA = "optb" + configOptb + "-"+ SystemPropertiesEx.get("ro.product.brand","");
        // When optb contains 840 and that brand folder holds the file, it wins over every
        // locale-based candidate. Otherwise the normal search runs on the same property values.
        if (configOptb.contains("840") && isFileExist(assetManager, configOptbForUSA, fileName)) {
            fileFolder = configOptbForUSA;
        } else {
            // A property becomes a suffix only when it is set, so an unset property adds nothing
            // to the folder name rather than a bare -opta.
            if (!"".equals(configOpta)) {
                configOpta = "-opta" + configOpta;
            }
            if (!"".equals(configOptb)) {
                configOptb = "-optb" + configOptb;
            }

            String langRegionOptaOptb = lang + regionSuffix + configOpta + configOptb;
            String langRegionOptb = lang + regionSuffix + configOptb;
            String langRegion = lang + regionSuffix;
            String langRegionOpta999Optb = lang + regionSuffix + "-opta999" + configOptb;
            String langOpta999Optb = lang + "-opta999" + configOptb;

            if (isFileExist(assetManager, langRegionOptaOptb, fileName)) {
                fileFolder = langRegionOptaOptb;
            } else if (configOptb.contains(OPTB_156) && isFileExist(assetManager, langRegionOpta999Optb, fileName)) {
                fileFolder = langRegionOpta999Optb;
            } else if (isFileExist(assetManager, langRegionOptb, fileName)) {
                fileFolder = langRegionOptb;
            } else if (configOptb.contains(OPTB_156) && isFileExist(assetManager, langOpta999Optb, fileName)) {
                fileFolder = langOpta999Optb;
            } else if (!langRegion.equalsIgnoreCase(langRegionOptaOptb) && isFileExist(assetManager, langRegion, fileName)) {
                fileFolder = langRegion;
            } else if (!lang.equalsIgnoreCase(langRegion) && isFileExist(assetManager, lang, fileName)) {
                fileFolder = lang;
            } else {
                Logger.info(TAG, "langCountry not match or file not exist");
            }
        }
        return fileFolder;
    }

    /**
     * Dose file exist.
     *
     * @param assetManager The application's AssetManager.
     * @param fileFolder The folder of the file
     * @param fileName The name of the  file whose existence
     * @return true if exist , otherwise false
     */
    public static boolean isFileExist(AssetManager assetManager, String fileFolder, String fileName) {
        // Null or empty pathname
        if (assetManager == null || TextUtils.isEmpty(fileFolder) || TextUtils.isEmpty(fileName)) {
            // Folders are looked up under the html/ asset directory, the same prefix that
            // getAssetPath adds to its result.
            return false;
        }

        try {
            // Only the folder's direct entries are listed, and the name must match exactly, case
            // included, so a fileName containing a slash never matches.
            String[] fileList = assetManager.list("html/" + fileFolder);
            for (String file : fileList) {
                if (fileName.equals(file)) {
                    return true;
                }
            }
        } catch (IOException iOEx) {
            // A listing failure is logged and treated as not found, so the folder search moves on
            // to its next candidate.
            Logger.error(TAG, "IOException in isFileExist.");
        }
        return false;
    }

    /**
     * Dose file exist.
     *
     * @param rootDirectoryPath The rootDirectoryPath of the file
     * @param fileFolder The fileFolder of the file
     * @param fileName The name of the  file whose existence
     * @return true if exist , otherwise false
     */
    public static boolean isFileExist(String rootDirectoryPath, String fileFolder, String fileName) {
        // Null or empty pathname
        if (TextUtils.isEmpty(rootDirectoryPath) || TextUtils.isEmpty(fileName)) {
            // Unlike the asset variant, an empty folder is allowed here and means the file sits
            // directly under the root.
            return false;
        }

        String filePath = "";
        if (TextUtils.isEmpty(fileFolder)) {
            filePath = rootDirectoryPath + "/" + fileName;
        } else {
            filePath = rootDirectoryPath + "/" + fileFolder + "/" + fileName;
        }

        File file = new File(filePath);
        // A zero-length file counts as missing, so an empty file never wins a lookup in
        // getFolderName.
        if (!file.exists() || file.length() == 0) {
            Logger.error(TAG, file.getName() + " does not exist");
            return false;
        } else {
            return true;
        }
    }

    /**
     * get html text from assets.
     * @param context to get html file
     * @param filePath the filePath of html
     * @return html text
     */
    public static String getStringFromHtmlFile(Context context, String filePath) {
        // Returns empty when context or path is null, and also when opening or reading fails,
        // because each IOException is caught and logged. A caller therefore cannot tell a missing
        // file from an empty one.
        String result = "";
        if (context == null || filePath == null) {
            return result;
        }
        BufferedReader reader = null;
        InputStreamReader in = null;
        InputStream inputStream = null;
        try {
            // filePath is relative to the assets root, as in the output of getAssetPath when
            // isIncludeSchema is false.
            inputStream = context.getAssets().open(filePath);
            in = new InputStreamReader(inputStream, "utf-8");
            reader = new BufferedReader(in);
            StringBuilder stringBuilder = new StringBuilder(STRING_BUILDER_CAPACITY);
            String lineString = "";
            // Styles are removed line by line. A line containing <style turns copying off and is
            // itself dropped, lines in between are dropped, and a line containing </style turns
            // copying back on and is kept. Example: the lines a, <style>, b, </style>, c yield a,
            // </style>, c. A line holding both tags only hits the first branch, so copying stays
            // off until a later </style line.
            boolean isReadCurrentLine = true;
            while ((lineString = reader.readLine()) != null) {
                if (lineString.contains("<style")) {
                    isReadCurrentLine = false;
                } else if (lineString.contains("</style")) {
                    isReadCurrentLine = true;
                } else {
                    Logger.info(TAG, "not style tag");
                }
                if (isReadCurrentLine) {
                    // Each kept line is followed by the platform line separator, so the result
                    // ends with one and the file's own line endings are not preserved.
                    stringBuilder.append(lineString).append(System.lineSeparator());
                }
            }
            result = stringBuilder.toString();
        } catch (FileNotFoundException exceptionFNF) {
            Logger.error(TAG, "file not found");
        } catch (UnsupportedEncodingException exceptionUE) {
            Logger.error(TAG, "UnsupportedEncodingException");
        } catch (IOException exceptionIo) {
            Logger.error(TAG, "IOException");
        } finally {
            // Each layer is closed separately, outermost first, each in its own try, so a failure
            // closing one still lets the inner streams be closed.
            if (reader != null) {
                try {
                        reader.close();
                } catch (IOException exceptionIo) {
                        Logger.error(TAG,"bufferedReader close IOException.");
                }
            }
            if (in != null) {
                try {
                        in.close();
                } catch (IOException exceptionIo) {
                        Logger.error(TAG,"inputStreamReader close IOException.");
                }
            }
            if (inputStream != null) {
                try {
                        inputStream.close();
                } catch (IOException exceptionIo) {
                        Logger.error(TAG,"inputStream close IOException.");
                }
            }
        }
        return result;
    }

    /**
     * tell region is in internal or not.
     * 
     * @return true is internal.
     */
    public static boolean isInternal() {
        // Reads the product's built-in locale properties, not the user's current locale, and
        // compares them case-sensitively.
        String language = SystemPropertiesEx.get("ro.product.locale.language");
        String region = SystemPropertiesEx.get("ro.product.locale.region");
        return "zh".equals(language) && "CN".equals(region);
    }

    /**
     * reset clickable html and set color to layout-theme accent color.
     * 
     * @param context the context
     * @param spannedHtml spannedHtml
     * @param isClickable clickable flag
     * @return clickable html
     */
    public static CharSequence resetClickableHtml(Context context, Spanned spannedHtml,
                                                 final boolean isClickable) {
        CharSequence clickableHtml = "";
        // Null input gives an empty, unstyled string instead of null.
        if (context == null || spannedHtml == null) {
            Logger.warn(TAG, "the argument is illegal!");
            return clickableHtml;
        }

        // Spans are added to this copy, so spannedHtml itself is left unchanged.
        final SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        clickableHtml = clickableHtmlBuilder;
        Logger.info(TAG, " resetClickableHtml() isClickable:",isClickable);

        // Non-clickable mode adds one ClickableSpan over the whole text; its click does nothing
        // and it turns underlining off. The existing URLSpans are not removed.
        // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at the end extend this span.
        if (!isClickable) {
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    super.updateDrawState(textPaint);
                    textPaint.setUnderlineText(false);
                }
            };
            clickableHtmlBuilder.setSpan(span, 0, spannedHtml.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return clickableHtmlBuilder;
        }

        // Clickable mode keeps each URLSpan and, through setLinkClickable, lays a new
        // ClickableSpan over the same range with the same flags.
        final URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(),
                URLSpan.class);

        if (urls != null) {
            for (URLSpan span : urls) {
                setLinkClickable(context, clickableHtmlBuilder, span, isClickable);
            }
        }

        return clickableHtmlBuilder;
    }

    /**
     * set TextView is clickable.
     * 
     * @param context the context
     * @param clickableHtmlBuilder SpannableStringBuilder
     * @param urlSpan span
     * @param isClickable clickable flag
     */
    private static void setLinkClickable(final Context context,
                                               final SpannableStringBuilder clickableHtmlBuilder,
                                               final URLSpan urlSpan, final boolean isClickable) {
        // The range and flags are read from the builder before the new span is added, so the new
        // span covers exactly the link text.
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        final String uriString = urlSpan.getURL();
        
        // A link with a null URL gets no new span and keeps only its original URLSpan.
        if (uriString == null) {
           Logger.error(TAG,"uriString is null.");
        } else {
            // The URI is parsed once here and captured by the span, so each tap reuses it.
            final Uri uri = Uri.parse(uriString);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // isClickable is true on every shown path, because resetClickableHtml returns
                    // before calling setLinkClickable when it is false.
                    if (isClickable) {
                         startDefaultApp(widget, uri);
                    }
                }
    
                @Override
                public void updateDrawState(TextPaint textPaint) {
                    super.updateDrawState(textPaint);
                    // On each draw, the link colour comes from the theme's textColorLink
                    // attribute: it is resolved to a resource id, and that colour is loaded with
                    // the same theme. Underlining is then turned off.
                    TypedValue typedValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.textColorLink, 
                                                        typedValue, true);
                    int colorResId = typedValue.resourceId;
                    int color = context.getResources().getColor(
                                            colorResId, context.getTheme());
                    textPaint.setColor(color);
                    textPaint.setUnderlineText(false);
                }
            };
            clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
        }
    }

    /**
     * startDefaultApp.
     *
     * @param view the view.
     * @param uri the uri.
     */
    private static void startDefaultApp(View view, Uri uri) {
        Context context = view.getContext();
        // Builds an ACTION_VIEW intent and pins a package only when that package is installed and
        // enabled; otherwise the system resolves the intent. The scheme checks are exact and
        // case-sensitive, so a scheme written as HTTP gets no pinned browser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // if browser, or email then query browser package.
        if (TextUtils.equals("http", uri.getScheme())
                || TextUtils.equals("https", uri.getScheme())) {
            // The browser is pinned only when enabled, so a disabled browser falls back to normal
            // resolution.
            String packageName = getDefaultBrowserApp(context);
            if (isPackageEnabled(context, packageName)) {
                intent.setPackage(packageName);
            }
        }

        // mailto links try com.android.email first, then com.hihonor.email. Any scheme other than
        // http, https or mailto leaves the intent without a package.
        if (TextUtils.equals("mailto", uri.getScheme())) {
            if (isPackageEnabled(context, "com.android.email")) {
                intent.setPackage("com.android.email");
            } else if (isPackageEnabled(context, "com.hihonor.email")) {
                intent.setPackage("com.hihonor.email");
            } else {
                Logger.info(TAG,"Not email package.");
            }
        }

        intent.setData(uri);

        try {
            // If no activity handles the intent, including a pinned package that cannot take this
            // URI, the failure is only logged and the tap does nothing.
            context.startActivity(intent);
        } catch (ActivityNotFoundException exceptionANNF) {
            Logger.error(TAG,"Activity was not found for intent, " + intent.toString());
        }
    }

    /**
     * get system default browser.
     * 
     * @param context the context
     * @return the type of browser
     */
    private static String getDefaultBrowserApp(Context context) {
        // When isChinaArea is false, the stock browser package is returned. Otherwise the vendor
        // browser is returned only if it is installed. Whether it is enabled is checked later, in
        // startDefaultApp.
        if (!isChinaArea()) {
            return ANDROID_BROWSER_PACKAGE_NAME;
        }
        return isBrowserPreInstall(context, HONOR_BROWSER_PACKAGE_NAME) 
                                 ? HONOR_BROWSER_PACKAGE_NAME : ANDROID_BROWSER_PACKAGE_NAME;
    }

    /**
     * check package is enabled.
     * 
     * @param context context
     * @param packageName package name
     * @return enabled flag
     */
    private static boolean isPackageEnabled(Context context, String packageName) {
        boolean isPackageEnabled = false;
        try {
            // A missing package leaves the result false through the caught exception.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            isPackageEnabled = info.enabled;
        } catch (PackageManager.NameNotFoundException exception) {
            Logger.error(TAG,"NameNotFoundException in isPackageEnabled.");
        }
        return isPackageEnabled;
    }

    /**
     * get area Flag.
     * 
     * @return area flag
     */
    public static boolean isChinaArea() {
        // Exact comparison with the msc.config.optb property; an unset property reads as 0 and
        // never matches. getAssetFolderName uses a looser substring test on the same property.
        String areaFlag = SystemPropertiesEx.get(CONFIG_OPTB, "0");
        return areaFlag.equals(OPTB_156);
    }

    /**
     * check is browser car be found.
     * 
     * @param context the context of package
     * @param browserPackageName the package name of brower
     * @return if yes return true, else return false
     */
    private static boolean isBrowserPreInstall(Context context, String browserPackageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                                                     browserPackageName, 0);
            // Any returned info counts as installed, whether or not the app is enabled.
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            Logger.error(TAG,"NameNotFoundException in isBrowserPreInstall, package name is "
                                          + browserPackageName);
        }
        return false;
    }

    /**
     * get the path of url.
     *
     * @param rootDirectoryPath The rootDirectoryPath of the file
     * @param fileName The name of the  file
     * @return the path of the file, or empty if fileName is empty
     */
    public static String getFilePath(String rootDirectoryPath, String fileName) {
        // Returns empty only when fileName is empty. Otherwise the result is always
        // root/folder/fileName, even when no folder matched, which gives root//fileName.
        String filePath = "";
        // Null or empty pathname
        if (TextUtils.isEmpty(fileName)) {
            return filePath;
        }

        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
        String region = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);
        // The first pass probes the default locale's language and region under rootDirectoryPath.
        String fileFolder = getFolderName(rootDirectoryPath, lang, region,fileName);

        // Same region mapping as mapToSharedRegion, written out inline, so the two
        // must change together. Unlike getAssetPath, no qaag script mapping is applied here.
        if (TextUtils.isEmpty(fileFolder) || fileFolder.contains(LANGUAGE_ZH)) {
            String tempRegion = region;
            if (LANGUAGE_ES.equals(lang)) {
                if (REGION_GQ.equalsIgnoreCase(region) || REGION_PH.equalsIgnoreCase(region)) {
                    tempRegion = REGION_ES;
                } else {
                    tempRegion = REGION_US;
                }
            } else if (LANGUAGE_PT.equals(lang) && !REGION_BR.equalsIgnoreCase(region)) {
                tempRegion = REGION_PT;
            } else if (LANGUAGE_ZH.equals(lang)) {
                if (Locale.getDefault().toLanguageTag().contains("Hans")) {
                    tempRegion = REGION_CN;
                } else if (REGION_HK.equalsIgnoreCase(region) || REGION_MO.equalsIgnoreCase(region)) {
                    tempRegion = REGION_HK;
                } else {
                    tempRegion = REGION_TW;
                }
            } else {
                Logger.info(TAG, "other language");
            }

            // As in getAssetPath, the retry runs only if the mapping changed the region, and its
            // result replaces the first match even when empty.
            if (!region.equalsIgnoreCase(tempRegion)) {
                fileFolder = getFolderName(rootDirectoryPath, lang, tempRegion,fileName);
            }
            region = tempRegion;
        }


        // Language-only retry, skipped when region is empty for the same reason as in
        // getAssetPath.
        if (TextUtils.isEmpty(fileFolder) && !TextUtils.isEmpty(region)) {
            fileFolder = getFolderName(rootDirectoryPath, lang, "",fileName);
        }

        if (TextUtils.isEmpty(fileFolder)) {
            // English fallback. An empty result still flows into the path built below.
            fileFolder = getFolderName(rootDirectoryPath, "en", "",fileName);
        }
        filePath = rootDirectoryPath + "/" + fileFolder + "/" + fileName;
        Logger.debug(TAG, "getFilePath:", filePath);
        return filePath;
    }

    /**
     * Filesystem counterpart of getAssetFolderName, with the same candidate order and 156 rule but
     * without the 840 brand folder. A candidate counts only if root/candidate/fileName exists and
     * is non-empty.
     */
    private static String getFolderName(String rootDirectoryPath, String lang, String region, String fileName) {
        String fileFolder = "";
        String regionSuffix = "";
        String configOpta = "";
        String configOptb = "";
        if (!TextUtils.isEmpty(region)) {
            regionSuffix = "_" + region.toLowerCase(Locale.ENGLISH);
        }
        configOpta = SystemPropertiesEx.get(CONFIG_OPTA, "");
        configOptb = SystemPropertiesEx.get(CONFIG_OPTB, "");
        if (!"".equals(configOpta)) {
            configOpta = "-opta" + configOpta;
        }
        if (!"".equals(configOptb)) {
            configOptb = "-optb" + configOptb;
        }

        String langRegionOptaOptb = lang + regionSuffix + configOpta + configOptb;
        String langRegionOptb = lang + regionSuffix + configOptb;
        String langRegion = lang + regionSuffix;
        String langRegionOpta999Optb = lang + regionSuffix + "-opta999" + configOptb;
        String langOpta999Optb = lang + "-opta999" + configOptb;

        if (isFileExist(rootDirectoryPath, langRegionOptaOptb, fileName)) {
            fileFolder = langRegionOptaOptb;
        } else if (configOptb.contains(OPTB_156) && isFileExist(rootDirectoryPath, langRegionOpta999Optb, fileName)) {
            fileFolder = langRegionOpta999Optb;
        } else if (isFileExist(rootDirectoryPath, langRegionOptb, fileName)) {
            fileFolder = langRegionOptb;
        } else if (configOptb.contains(OPTB_156) && isFileExist(rootDirectoryPath, langOpta999Optb, fileName)) {
            fileFolder = langOpta999Optb;
        } else if (!langRegion.equalsIgnoreCase(langRegionOptaOptb) && isFileExist(rootDirectoryPath, langRegion, fileName)) {
            fileFolder = langRegion;
        } else if (!lang.equalsIgnoreCase(langRegion) && isFileExist(rootDirectoryPath, lang, fileName)) {
            fileFolder = lang;
        } else {
            Logger.info(TAG, "langCountry not match or file not exist");
        }
        return fileFolder;
    }

    private static boolean isDeviceBootNotCompleted(Context context) {
        // A null context is logged and reported as boot completed.
        if (context == null) {
            Logger.error(TAG, "isDeviceBootNotCompleted() return false because context is null.");
            return false;
        }

        boolean result = true;
        // Returns false only when the device is provisioned, user setup is complete, and no
        // startup-guide home activity resolves; otherwise it returns true. So while the startup
        // guide still resolves, the result stays true even after setup. The logged value reflects
        // only the two settings.
        boolean setupDone = isDeviceProvisioned(context) && isUserSetupComplete(context);

        result = !setupDone;

        Logger.debug(TAG, "isDeviceBootNotCompleted() return: ", result);
        if (setupDone && !isOobeActivityEnabled(context)) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean isDeviceProvisioned(Context context) {
        // DEVICE_PROVISIONED is a global setting; a missing value reads as 0, meaning not
        // provisioned.
        return Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    private static boolean isUserSetupComplete(Context context) {
        // user_setup_complete is read from secure settings; a missing value reads as 0, meaning
        // setup is not complete.
        return Settings.Secure.getInt(
                context.getContentResolver(),
                "user_setup_complete", 0) != 0;
    }

    private static boolean isOobeActivityEnabled(Context context) {
        // Looks for a HOME activity in the startup-guide package; any match counts as enabled.
        Intent startupIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(OOBE_MAIN_PACKAGE);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(startupIntent, 0);
        if (list != null && list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The appearance mode of the device is displayed during the first startup.
     *
     * @patams context get context
     */
    public static boolean isStartupGuideMode(Context context) {
        // A null context gives false, because the method it forwards to returns false for null.
        return isDeviceBootNotCompleted(context);
    }

    /**
     * UI_SYSTEM_FLAGS.
     */
    private static final int UI_FLAGS_HIDE_NAVIGATION_OOBE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * SYSTEM_UI_FLAG_IMMERSIVE.
     */
    private static final int SYSTEM_UI_FLAG_IMMERSIVE_GESTURE_ISOLATED = 0x00000200;

    /**
     * UI_FLAGS_HIDE_NAVIGATION.
     */
    private static final int UI_FLAGS_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                       | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                       | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                       | STATUS_BAR_DISABLE_BACK
                       | ViewEx.getStatusBarFlag(3);

    /**
     * PEEK_DECOR_VIEW_RETRIES.
     */
    private static final int PEEK_DECOR_VIEW_RETRIES = 3;

    /**
     * Window variant: ORs the flags into the window's LayoutParams and writes them back with
     * setAttributes so the change takes effect. Existing visibility bits are kept. Below Honeycomb
     * it does nothing.
     */
    private static void addVisibilityFlag(Window window, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.systemUiVisibility |= flags;
            window.setAttributes(winParams);
        }
    }

    /**
     * View variant: ORs the flags into the decor view's current visibility, keeping the bits
     * already set.
     */
    private static void addVisibilityFlag(final View decorView, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int newVis = decorView.getSystemUiVisibility();
            newVis |= flags;
            decorView.setSystemUiVisibility(newVis);
        }
    }

    private static void addImmersiveFlagsToDecorView(Window window, final int vis) {
        // The flags are applied once the decor view exists, which may be immediately or on a later
        // Handler post; see DecorViewFinder.
        getDecorView(window, new OnDecorViewInstalledListener() {
            @Override
            public void onDecorViewInstalled(View decorView) {
                addVisibilityFlag(decorView, vis);
            }
        });
    }

    private static void getDecorView(final Window window, final OnDecorViewInstalledListener callback) {
        // Each call gets its own finder, so separate lookups do not share retry state.
        new DecorViewFinder().getDecorView(window, callback, PEEK_DECOR_VIEW_RETRIES);
    }

    private interface OnDecorViewInstalledListener {

        void onDecorViewInstalled(View decorView);
    }

    /**
     * Polls Window.peekDecorView until the decor view appears. The first check runs synchronously
     * inside getDecorView, and each miss posts another check while retries remain. With 3 retries
     * that is one direct check plus up to three posted ones, then a warning and no callback.
     */
    private static class DecorViewFinder {
        /**
         * The Handler binds to the looper of the thread that constructs the finder, so posted
         * checks run on that thread, and constructing it on a thread without a looper throws.
         */
        private final Handler mHandler = new Handler();

        private Window mWindow;
        private OnDecorViewInstalledListener mCallback;
        private int mRetries;
        private Runnable mCheckDecorViewRunnable = new Runnable() {
            @Override
            public void run() {
                View decorView = mWindow.peekDecorView();
                if (decorView != null) {
                    mCallback.onDecorViewInstalled(decorView);
                } else {
                    // Decrement before testing: the values 2, 1 and 0 each post again, and the
                    // miss that reaches -1 stops polling.
                    mRetries--;
                    if (mRetries >= 0) {
                        mHandler.post(mCheckDecorViewRunnable);
                    } else {
                        Logger.warn(TAG,"Cannot get decor view of window: ", mWindow);
                    }
                }
            }
        };

        /**
         * getDecorView.
         *
         * @param  window window
         * @param  callback callback
         * @param  retries retries
         */
        public void getDecorView(Window window, OnDecorViewInstalledListener callback,
                                  int retries) {
            // The fields must be set before run, since the runnable reads all three.
            mWindow = window;
            mRetries = retries;
            mCallback = callback;
            mCheckDecorViewRunnable.run();
        }

    }

    /**
     * hideSystemBars.
     *
     * @param window window.
     */
    public static void hideSystemBars(Window window) {
        // Sets the immersive hide-navigation flags both on the window params and on the decor
        // view, then makes the navigation bar transparent. Below Lollipop it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addVisibilityFlag(window, UI_FLAGS_HIDE_NAVIGATION_OOBE);
            addImmersiveFlagsToDecorView(window, UI_FLAGS_HIDE_NAVIGATION_OOBE);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * disableStatusBar.
     *
     * @param context context.
     */
    public static void disableStatusBar(Context context) {
        final StatusBarManagerEx statusBarManager = new StatusBarManagerEx();
        // ORs ViewEx.getStatusBarFlag for indexes 0 through 6 with STATUS_BAR_DISABLE_BACK into
        // one mask passed to disable.
        statusBarManager.disable(
                context,
                ViewEx.getStatusBarFlag(0) | ViewEx.getStatusBarFlag(1)
                        | ViewEx.getStatusBarFlag(2) | ViewEx.getStatusBarFlag(3)
                        | ViewEx.getStatusBarFlag(4) | ViewEx.getStatusBarFlag(5)
                        | ViewEx.getStatusBarFlag(6) | STATUS_BAR_DISABLE_BACK);
    }

    /**
     * enableStatusBar.
     *
     * @param context context.
     */
    public static void enableStatusBar(Context context) {
        // Allow status bar expansion
        final StatusBarManagerEx statusBarManager = new StatusBarManagerEx();
        // Passing the disable-none flag replaces the earlier mask, so calling this after
        // disableStatusBar restores the status bar.
        statusBarManager.disable(context, StatusBarManagerEx.getDisableNoneFlag());
    }

    /**
     * hideNavigationBar.
     *
     * @param window window.
     */
    public static void hideNavigationBar(Window window) {
        if (window == null) {
            return;
        }

        // Replaces the whole visibility value with the OOBE flags rather than OR-ing them in, so
        // other visibility bits are cleared. The comparison skips the set when nothing would
        // change.
        if (window.getDecorView().getSystemUiVisibility() != UI_FLAGS_HIDE_NAVIGATION_OOBE) {
            window.getDecorView().setSystemUiVisibility(UI_FLAGS_HIDE_NAVIGATION_OOBE);
        }
    }

    /**
     * dialogHideNavigation.
     *
     * @param window window.
     */
    public static void dialogHideNavigation(Window window) {
        if (window != null) {
            // The extended flag is added through a LayoutParamsEx that wraps the window's own
            // params object, which is then written back with setAttributes.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            LayoutParamsEx layoutParamsEx = new LayoutParamsEx(layoutParams);
            layoutParamsEx.addHwFlags(SYSTEM_UI_FLAG_IMMERSIVE_GESTURE_ISOLATED);
            window.setAttributes(layoutParams);

            window.setAttributes(layoutParams);

            // The decor visibility is OR'd with UI_FLAGS_HIDE_NAVIGATION, keeping the bits already
            // set.
            int oldSystemUiFlag = window.getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(oldSystemUiFlag | UI_FLAGS_HIDE_NAVIGATION);

        }
    }

    private static final int ACTIVITY_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * activityHideNavigationBar.
     *
     * @param activity activity.
     */
    public static void activityHideNavigationBar(Activity activity) {
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                // Adds the stable, fullscreen and hide-navigation flags to the current visibility.
                // It then sets the display cutout mode to always on the window params and writes
                // them back.
                int oldSystemUiFlag = window.getDecorView().getSystemUiVisibility();
                window.getDecorView().setSystemUiVisibility(
                        oldSystemUiFlag | ACTIVITY_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                WindowManager.LayoutParams lp = window.getAttributes();
                WindowManagerEx.LayoutParamsEx.setDisplayCutoutModeAlways(lp);
                window.setAttributes(lp);
            }
        }
    }

    /**
     * RemainFocusOfOtherWindow.
     *
     * @param window window.
     */
    public static void addNotFocusFlag(Window window) {
        if (window != null) {
            // Passing FLAG_NOT_FOCUSABLE as both value and mask changes only that bit;
            // clearNotFocusFlag reverses it.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * clearNotFocusFlag.
     *
     * @param window window.
     */
    public static void clearNotFocusFlag(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private static final String FILE_SLASH_SEPARATOR = "/";
    private static final String CORE_JAR = "HiViewTunnel-core.jar";
    private static final String UE_JAR = "HiViewTunnel-ue.jar";
    /**
     * The absolute paths here, and the product and cust paths, are probed directly with
     * File.exists.
     */
    private static final String PATH_HIVIEWTUNNEL_CORE =
            "/version/jar/HiViewTunnel_core" + FILE_SLASH_SEPARATOR + CORE_JAR;
    private static final String PATH_HIVIEWTUNNEL_UE =
            "/version/jar/HiViewTunnel_ue" + FILE_SLASH_SEPARATOR + UE_JAR;
    private static final String PATH_OVERSEA_HIVIEWTUNNEL_CORE =
            "/version/region_comm/oversea/jar/HiViewTunnel_core" + FILE_SLASH_SEPARATOR + CORE_JAR;
    private static final String PATH_OVERSEA_HIVIEWTUNNEL_UE =
            "/version/region_comm/oversea/jar/HiViewTunnel_ue" + FILE_SLASH_SEPARATOR + UE_JAR;
    private static final String PATH_PRODUCT_HIVIEWTUNNEL_CORE =
            "/product_h/jar/HiView" + FILE_SLASH_SEPARATOR + CORE_JAR;
    private static final String PATH_PRODUCT_HIVIEWTUNNEL_UE =
            "/product_h/jar/HiView" + FILE_SLASH_SEPARATOR + UE_JAR;
    /**
     * The two relative paths are resolved through HwCfgFilePolicy in checkFileByInterface, not
     * with File.
     */
    private static final String PATH_PRODUCT_OVERSEA_HIVIEWTUNNEL_CORE =
            "jar/HiView" + FILE_SLASH_SEPARATOR + CORE_JAR;
    private static final String PATH_PRODUCT_OVERSEA_HIVIEWTUNNEL_UE =
            "jar/HiView" + FILE_SLASH_SEPARATOR + UE_JAR;
    private static final String PATH_CUST_HIVIEWTUNNEL_CORE =
            "/data/cust/jar" + FILE_SLASH_SEPARATOR + CORE_JAR;
    private static final String PATH_CUST_HIVIEWTUNNEL_UE =
            "/data/cust/jar" + FILE_SLASH_SEPARATOR + UE_JAR;

    /**
     * Check if show User Improvement Settings.
     *
     * @return boolean.
     */
    public static boolean isShowUserImproveSettings() {
        // True as soon as any core or ue jar is found. The checks stop at the first hit, in the
        // order version, cust data, product.
        return (checkVersionPath() || checkDataPath() || checkProductPath());
    }

    private static boolean checkVersionPath() {
        // Either jar, in either the default or the oversea version directory, counts.
        return ((hasFile(PATH_HIVIEWTUNNEL_CORE) || hasFile(PATH_HIVIEWTUNNEL_UE))
                || (hasFile(PATH_OVERSEA_HIVIEWTUNNEL_CORE)
                        || hasFile(PATH_OVERSEA_HIVIEWTUNNEL_UE)));
    }

    private static boolean checkDataPath() {
        return (hasFile(PATH_CUST_HIVIEWTUNNEL_CORE) || hasFile(PATH_CUST_HIVIEWTUNNEL_UE));
    }

    private static boolean checkProductPath() {
        // The absolute product paths are tried first, then the relative ones through
        // checkFileByInterface.
        return (hasFile(PATH_PRODUCT_HIVIEWTUNNEL_CORE)
                || hasFile(PATH_PRODUCT_HIVIEWTUNNEL_UE)
                || checkFileByInterface(PATH_PRODUCT_OVERSEA_HIVIEWTUNNEL_CORE)
                || checkFileByInterface(PATH_PRODUCT_OVERSEA_HIVIEWTUNNEL_UE));
    }

    private static boolean hasFile(String pathString) {
        if (pathString == null) {
            return false;
        }
        // Checks existence only; unlike isFileExist, an empty file counts here.
        File file = new File(pathString);
        return file.exists();
    }

    private static boolean checkFileByInterface(String pathString) {
        if (pathString == null) {
            return false;
        }
        boolean isExists = false;
        try {
            // getCfgFile resolves the relative path with type 0, and a null result counts as
            // missing. If the class is absent at runtime, the NoClassDefFoundError is caught and
            // the result is false.
            File file = HwCfgFilePolicy.getCfgFile(pathString, 0);
            isExists = (file != null) && file.exists();
        } catch (NoClassDefFoundError error) {
            Logger.error(TAG,"HwCfgFilePolicy NoClassDefFoundError");
        }
        return isExists;
    }

    /**
     * wether or not is in ComputerMode.
     *
     * @return boolean
     */
    public static boolean isComputerMode() {
        boolean isInPcCast = false;
        boolean isInPad = false;
        try {
            // HwPCUtils is reached by reflection, so this code compiles and runs without it; a
            // missing class or method is logged and gives false.
            Class<?> cls = Class.forName("android.util.HwPCUtils");
            if (cls != null) {
                Method methodEnableInPad = cls.getMethod("enabledInPad");
                // Each method is called once to check the return type and again to read the value.
                // Passing cls as the receiver works only for static methods; otherwise the
                // IllegalArgumentException is caught.
                Object retObj = methodEnableInPad.invoke(cls);
                if (retObj instanceof Boolean) {
                    isInPad = (boolean) methodEnableInPad.invoke(cls);
                } else {
                    Logger.warn(TAG,"objPad not boolean instance.");
                }

                Method methodEnableInPc = cls.getMethod("isPcCastMode");
                Object retObjPc = methodEnableInPc.invoke(cls);
                if (retObjPc instanceof Boolean) {
                    isInPcCast = (boolean) methodEnableInPc.invoke(cls);
                } else {
                    Logger.warn(TAG,"objPc not boolean instance.");
                }

                Logger.info(TAG,"enabledInPad = ", isInPad, ",isPcCastMode = ", isInPcCast);
            }

        } catch (ClassNotFoundException classNotFoundException) {
            Logger.error(TAG,"fail to getIsInPCScreen ClassNotFoundException");
        } catch (NoSuchMethodException noSuchMethodException) {
            Logger.error(TAG,"fail to getIsInPCScreen NoSuchMethodException");
        } catch (IllegalAccessException illegalAccException) {
            Logger.error(TAG,"fail to getIsInPCScreen IllegalAccessException");
        } catch (InvocationTargetException targetException) {
            Logger.error(TAG,"fail to getIsInPCScreen InvocationTargetException");
        } catch (IllegalArgumentException illegalArgumentException) {
            Logger.error(TAG,"fail to getIsInPCScreen IllegalArgumentException");
        }
        // Both values must be true. isInPcCast is assigned last and only on success, so any caught
        // failure leaves it false and the result is false.
        return isInPcCast && isInPad;
    }

    /**
     * The private constructor prevents instances; the class is used only through its static
     * members.
     */
    private UserExperienceUtils() {
    }
}
