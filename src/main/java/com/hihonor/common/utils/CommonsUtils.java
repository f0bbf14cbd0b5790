/*
 * Static helpers that read device region and build properties, open system settings screens, check
 * for a signed security app, queue an APK download, read and write a floating-task secure setting,
 * record upload statistics and style window system bars. Region lookups chain from the optb
 * property through isCountryCode and getRealCode into AreaConfigGenerator. Both report methods
 * stamp a MaintenanceLogInfo record with long2String and append it through writeMaintenanceLog,
 * which trims an oversized file to its tail under LOCK before appending. appContext and
 * fileVersion are plain static fields that stay null and 0 until their setters run.
 */
package com.hihonor.common.utils;

import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.telephony.HwTelephonyManager;
import com.hihonor.android.util.IMonitorEx;
import com.hihonor.common.constants.CommonConstant;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.MaintenanceLogInfo;
import com.hihonor.idaptunnel.userview.bean.AreaInfo;
import com.hihonor.idaptunnel.userview.model.AreaConfigGenerator;
import com.hihonor.idaptunnel.util.FileUtils;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Common utility methods
 */
public class CommonsUtils {
    // status and reasons reported with event 908000008
    public static final int ALLOW_UPLOAD_STATUS_UNUSUAL = 0;
    public static final int ALLOW_UPLOAD_STATUS_NORMAL = 1;
    /**
     * Reason codes sent with the status above through reportAllowUploadStatusEvent; they run from
     * -1 (not initialised) to 10 (every condition met).
     */
    public static final int ALLOW_UPLOAD_REASON_NOT_INIT = -1;
    public static final int ALLOW_UPLOAD_REASON_ERROR_VERSION = 1;
    public static final int ALLOW_UPLOAD_REASON_VERSION_NOT_FIND = 2;
    public static final int ALLOW_UPLOAD_REASON_NOT_IN_WHITE_LIST = 3;
    public static final int ALLOW_UPLOAD_REASON_OPTB_CUSTVERSION_ALLOW = 4;
    public static final int ALLOW_UPLOAD_REASON_PROHIBITED_LIST_NULL = 5;
    public static final int ALLOW_UPLOAD_REASON_ISO_LAN_COUNTRY_PROHIBITED = 6;
    public static final int ALLOW_UPLOAD_REASON_ISO_COUNTRY_ONE_PROHIBITED = 7;
    public static final int ALLOW_UPLOAD_REASON_ISO_COUNTRY_TWO_PROHIBITED = 8;
    public static final int ALLOW_UPLOAD_REASON_ISO_COUNTRY_NULL = 9;
    public static final int ALLOW_UPLOAD_REASON_ALL_CONDITION_SUITABLE = 10;
    private static final String TAG = "CommonsUtils";
    /**
     * download returns this -1 only when no DownloadManager is available; its other failures
     * return 0, so callers can tell the two cases apart.
     */
    public static final long DEFAULT_DOWNLOAD_ID = -1;
    private static final String EMPTY_STRING = "";
    private static final int ILLEGAL_DOWNLOAD_ID = -1;
    public static final String SECURITY_APP_PACKAGE_NAME = "com.hihonor.security";

    public static final String SECURITY_APP_PACKAGE_NAME_2 = "com.hihonor.security2";
    /**
     * Bit 7 (value 128) of the ro.mspes.config property; isShowMssLockView needs it set together
     * with MSS_MSPES.
     */
    private static final int MSS_FLAG = 1 << 7;

    /**
     * Bit 5 (value 32) of the same property value.
     */
    private static final int MSS_MSPES = 1 << 5;

    private static final String CONFIG_NAME_MSPES = "ro.mspes.config";

    /**
     * Holds whatever setCommonContext last stored, for the life of the process; null until that
     * call.
     */
    private static Context appContext;

    public static final String CURRENT_APP_PACKAGE_NAME = "com.hihonor.hiview";

    public static final int MSG_TYPE_FINISH_ACTIVITY = 1;
    public static final int MSG_TYPE_CONNECTIVITY_CHANGE = 2;
    public static final int MSG_TYPE_DOWNLOAD_TIMEOUT = 3;
    public static final int MSG_TYPE_DOWNLOAD_COMPLETE = 4;

    /**
     * 浮动任务开关
     */
    private static final String KEY_FLOAT_TASK_STATE = "float_task_state";

    /**
     * 浮动任务开关的ON状态值
     */
    private static final int FLOAT_TASK_STATE_ON = 1;

    /**
     * 浮动任务开关的OFF状态值
     */
    private static final int FLOAT_TASK_STATE_OFF = 0;

    private static final String XML_SYSTEM_ETC_HIVIEW_DIR = "/system/etc/hiview/";
    /**
     * Resolves to /data/log/remote_debug/ with a trailing separator, so callers append file names
     * directly.
     */
    public static final String RDEBUG_LOGFILE_ROOTDIR =
        File.separator + "data" + File.separator + "log" + File.separator + "remote_debug"
            + File.separator;

    /**
     * Writable copy of the hiview config directory under the platform data directory;
     * getConfigXmlByName prefers it over the read-only system copy.
     */
    private static final String XML_SYSTEM_HIVIEW_DIR =
        Environment.getDataDirectory().getPath() + "/system/hiview/";
    private static final String PACKAGE_NAME_PHONE = "com.android.phone";

    private static final int EVENT_ID_V908000008 = 908000008;
    private static final int EVENT_ID_V908004001 = 908004001;

    private static final String EVENT_V908004001_WIFI_UPLOAD_COUNT = "WIFI_UPLOAD_COUNT";
    private static final String EVENT_V908004001_MOBILE_UPLOAD_COUNT = "MOBILE_UPLOAD_COUNT";
    private static final String EVENT_V908004001_WIFI_UPLOAD_SUCC_COUNT = "WIFI_UPLOAD_SUCC_COUNT";

    private static final String EVENT_V908004001_MOBILE_UPLOAD_SUCC_COUNT =
        "MOBILE_UPLOAD_SUCC_COUNT";
    private static final String EVENT_V908004001_TIME = "TIME";
    /**
     * Root /data/log/ path; STATISTICAL_TEST_LOG_ROOT_PATH adds hiview/ to it for the maintenance
     * logs.
     */
    private static final String DATA_LOG = File.separator + "data" + File.separator + "log" + File.separator;
    /**
     * Millisecond precision plus an RFC 822 zone offset such as +0800, used for each record's
     * writeTime.
     */
    private static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    private static final String UPLOAD_DATE_TIME_FORMAT = "yyyy-MM-dd";
    /**
     * Line count the maintenance log is cut back to once it reaches CommonConstant.BYTE_LENGTH_MB
     * bytes.
     */
    private static final int NEW_LAST_LOG_LINE_NUM = 200;
    private static final String STATISTICAL_TEST_LOG_ROOT_PATH = DATA_LOG + "hiview" + File.separator;

    /**
     * Serialises the trim-and-append sequence in writeMaintenanceLog so two threads in this
     * process cannot interleave a trim with another thread's append.
     */
    private static final Object LOCK = new Object();

    private CommonsUtils() {
    }

    public static String getCountryCode() {
        // When msc.config.optb is unset this returns CommonConstant.ERROR_VERSION, which
        // isCountryCode then treats as "no country code".
        return SystemPropertiesEx.get("msc.config.optb", CommonConstant.ERROR_VERSION);
    }

    /**
     * get custVersion
     *
     * @return String type of custVersion
     */
    public static String getCustVersion() {
        // Empty string when ro.magic.cversion is unset.
        return SystemPropertiesEx.get("ro.magic.cversion", "");
    }

    public static String getDeviceLanguage(Context context) {
        if (context == null) {
            return "";
        }

        // Get locale dynamically
        Configuration configuration = context.getResources().getConfiguration();

        // Reads the first locale of the current configuration each call, so a runtime language
        // change is picked up without caching.
        return configuration.locale.getLanguage();
    }

    /**
     * 获取国家码
     */
    public static String getDeviceCountry(Context context) {
        if (context == null) {
            return "";
        }
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.locale.getCountry();
    }

    /**
     * 获取SIM卡的国家码
     */
    public static String getSimCountryIso(Context context, int sub) {
        if (context == null) {
            return "";
        }
        // The instanceof check yields null rather than a ClassCastException if the service is
        // missing or of another type; the empty-string return below covers that.
        TelephonyManager telephonyManager = null;
        if (context.getSystemService(
            Context.TELEPHONY_SERVICE) instanceof TelephonyManager) {
            telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager == null) {
            return "";
        }
        // sub selects the SIM slot; the vendor TelephonyManager wrapper performs the per-slot
        // lookup.
        return HwTelephonyManager.getDefault().getSimCountryIso(telephonyManager, sub);
    }

    public static int getVersionType() {
        int versionType;
        // ro.logsystem.usertype defaults to 0 when the property is absent; that value then falls
        // through to whichever branch its range selects.
        int userType = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
        // User types from commercial through R&D are passed through unchanged as version types;
        // overseas beta maps to the beta version type and anything else to commercial.
        if (userType >= CommonConstant.USERTYPE_COMMERCIAL && userType <= CommonConstant.USERTYPE_RND) {
            versionType = userType;
        } else if (userType == CommonConstant.USERTYPE_OVERSEA_BETA) {
            versionType = CommonConstant.VERSION_BETA;
        } else {
            versionType = CommonConstant.VERSION_COMMERCIAL;
        }

        return versionType;
    }

    public static boolean isCountryCode() {
        String strOptb = getCountryCode();
        // True only when optb is set and is neither the general-version nor the error marker; an
        // absent property yields ERROR_VERSION and so false.
        return !CommonConstant.GENERAL_VERSION.equals(strOptb) && !CommonConstant.ERROR_VERSION.equals(strOptb);
    }

    public static String getRealCode() {
        // Uses the optb country code when one is set, otherwise falls back to the customisation
        // version, so the area lookup always gets one of the two.
        return isCountryCode() ? getCountryCode() : getCustVersion();
    }

    /**
     * getIsoLang
     *
     * @return String type of isoLang
     */
    public static String getIsoLang() {
        boolean isCountryCode = isCountryCode();
        String realCode = getRealCode();
        // The flag tells findAreaInfo which kind of code realCode is; both values are read from
        // system properties separately on each call.
        AreaInfo areaInfo =
            AreaConfigGenerator.getInstance().findAreaInfo(realCode, isCountryCode);
        // No matching area gives an empty string, never null, from this method.
        return areaInfo == null ? EMPTY_STRING : areaInfo.getIsoLang();
    }

    /**
     * getIsoCountry
     *
     * @return String type of IsoCountry
     */
    public static String getIsoCountry() {
        boolean isCountryCode = isCountryCode();
        String realCode = getRealCode();
        AreaInfo areaInfo =
            AreaConfigGenerator.getInstance().findAreaInfo(realCode, isCountryCode);
        return areaInfo == null ? EMPTY_STRING : areaInfo.getIsoCountry();
    }

    /**
     * 根据策略功能文件名获取文件路径
     *
     * @param xmlName 策略功能文件名
     * @return 策略功能文件所在的路径
     */
    public static String getConfigXmlByName(String xmlName) {
        File file = new File(XML_SYSTEM_HIVIEW_DIR + xmlName);
        Logger.info(TAG, xmlName, " is exists :", file.exists());
        // Example: for "a.xml" the data-directory copy is returned when it exists, else
        // /system/etc/hiview/a.xml; the fallback path is returned without checking that it exists.
        return (file.exists() ? XML_SYSTEM_HIVIEW_DIR : XML_SYSTEM_ETC_HIVIEW_DIR) + xmlName;
    }

    /**
     * 保存当前应用的Context
     */
    public static void setCommonContext(Context context) {
        // Stores the given reference as is; passing an Activity would keep it alive in this static
        // field, so an application context fits better here.
        appContext = context;
    }

    /**
     * 获取当前应用的Context
     *
     * @return 当前应用的Context
     */
    public static Context getCommonContext() {
        return appContext;
    }

    /**
     * 打开移动网络设置界面
     */
    public static void startMobileNetworkSettings(Context context) {
        Logger.debug(TAG, "startMobileNetworkSettings enter.");
        if (context == null) {
            Logger.error(TAG, "context is null in startMobileNetworkSettings.");
            return;
        }
        // 平板上打开MobileNetworkSettings，否则打开MSimMobileNetworkSettings.DATA_ROAMING_SETTINGS
        try {
            // Only ActivityNotFoundException is caught; tablets get the MobileNetworkSettings
            // activity by class name, phones the multi-SIM data-roaming action, both restricted to
            // com.android.phone.
            if (isPad(context)) {
                Intent intent = new Intent();
                intent.setClassName(PACKAGE_NAME_PHONE,
                    PACKAGE_NAME_PHONE + ".MobileNetworkSettings");
                // NEW_TASK is required by Android whenever startActivity is called from a
                // non-Activity context, which this method may receive.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Intent intent =
                    new Intent("com.android.phone.MSimMobileNetworkSettings.DATA_ROAMING_SETTINGS");
                intent.setPackage(PACKAGE_NAME_PHONE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException err) {
            Logger.error(TAG, "startMobileNetworkSettings() ActivityNotFoundException occured.");
            try {
                // Second attempt when the first screen is absent: the public data-roaming settings
                // action, still restricted to the phone package; a second failure is only logged.
                Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                intent.setPackage(PACKAGE_NAME_PHONE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException errTwo) {
                Logger.error(TAG, "startMobileNetworkSettings() ActivityNotFoundException occured.");
            }
        }
    }

    private static boolean isPad(Context context) {
        if (context == null) {
            Logger.error(TAG, "context is null in isPad.");
            return false;
        }

        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masks out the size bucket; LARGE (3) and XLARGE (4) count as a tablet, SMALL (1) and
        // NORMAL (2) do not.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 打开wifi设置界面
     *
     * @param context context
     */
    public static void startWifiSettings(Context context) {
        Logger.debug(TAG, "startWifiSettings net_connect_wifi enter");
        if (context == null) {
            Logger.error(TAG, "context is null in startWifiSettings.");
            return;
        }
        try {
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Pinning the package stops another app's activity registered for the same action from
            // being chosen.
            intent.setPackage("com.android.settings");
            context.startActivity(intent);
        } catch (ActivityNotFoundException err) {
            Logger.error(TAG, "startWifiSettings ActivityNotFoundException.");
        }
    }

    /**
     * 是否显示MSS类型上锁提示框
     *
     * @param context context
     * @return boolean
     */
    public static boolean isShowMssLockView(Context context) {
        if (context == null) {
            Logger.error(TAG, "context is null in isShowMssLockView.");
            return false;
        }

        // 1. 是否为MSS类型
        String configValue = SystemPropertiesEx.get(CONFIG_NAME_MSPES);
        Logger.info(TAG, "ConfigValue:", configValue);
        // An unset property comes back empty here and means no MSS device, so no lock view.
        if (TextUtils.isEmpty(configValue)) {
            return false;
        }

        boolean isMss;
        try {
            // Long.decode accepts decimal, 0x or # hex and leading-zero octal. Example: "0xA0" is
            // 160 = 128 + 32, so both bits are set and isMss is true; "0x80" is 128 with bit 5
            // clear, so false.
            long config = Long.decode(configValue);

            boolean bit7 = (config & MSS_FLAG) != 0;
            boolean bit5 = (config & MSS_MSPES) != 0;

            isMss = bit7 && bit5;
        } catch (NumberFormatException e) {
            Logger.error(TAG, "isShowMssLockView NumberFormatException.");
            return false;
        }
        if (!isMss) {
            return false;
        }

        // 2. 是否存在安全中心
        if (isSecurityAppExist(context)) {
            return false;
        }
        return true;
    }

    public static boolean isSecurityAppExist(Context context) {
        // Either of the two security package names is enough.
        return isInstalledAndSignaturesMatch(context, SECURITY_APP_PACKAGE_NAME)
            || isInstalledAndSignaturesMatch(context, SECURITY_APP_PACKAGE_NAME_2);
    }

    private static boolean isInstalledAndSignaturesMatch(Context context, String packageName) {
        if (context == null) {
            Logger.error(TAG, "context is null in isInstalledAndSignaturesMatch.");
            return false;
        }

        boolean isInstalled = isPackageInstalled(context, packageName);
        // Compares this app's own package, com.hihonor.hiview, with the target; both installation
        // and a matching signature are required.
        boolean isSignaturesMatch =
            checkAppSignatures(context, CURRENT_APP_PACKAGE_NAME, packageName);

        Logger.info(TAG, "packageName:", packageName, " isInstalled:", isInstalled,
            " isSignaturesMatch:", isSignaturesMatch);
        return isInstalled && isSignaturesMatch;
    }

    private static boolean checkAppSignatures(Context context, String packageName1,
        String packageName2) {
        if (context == null) {
            Logger.error(TAG, "context is null in checkAppSignatures.");
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            Logger.error(TAG, "packageManager is null");
            return false;
        }
        // Any result other than SIGNATURE_MATCH, including the one returned for an unknown
        // package, counts as a mismatch.
        return packageManager.checkSignatures(packageName1, packageName2)
            == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * 判断该pkg是否已安装
     *
     * @param context     上下文
     * @param packageName 安装包名字
     * @return false没有安装或异常，true已安装
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null) {
            Logger.error(TAG, "context is null in isPackageInstalled.");
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                Logger.error(TAG, "PackageManager is null");
                return false;
            }
            // Flags 0 fetches only basic package info; a missing package throws
            // NameNotFoundException, handled below as not installed.
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(TAG, "failed to judge if the pkg has installed.");
            return false;
        }
    }

    /**
     * 下载安装包
     */
    public static long download(Context context, String url, String apkName) {
        if (context == null) {
            Logger.error(TAG, "context is null in download.");
            // Null context, empty URL and a path error all return 0, which differs from the -1
            // returned when DownloadManager is unavailable.
            return 0;
        }
        if (TextUtils.isEmpty(url)) {
            Logger.error(TAG, "url is null");
            return 0;
        }
        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        // set MIMETYPE
        request.setMimeType("application/vnd.android.package-archive");

        // set destDir
        try {
            // Target is <external storage>/Honor/mss/<apkName>, built from the canonical storage
            // path; getCanonicalPath is the source of the IOException handled below.
            File targetFile = new File(Environment.getExternalStorageDirectory().getCanonicalPath()
                + File.separator + "Honor" + File.separator + "mss" + File.separator + apkName);
            // An old file of the same name is removed first so the new download lands at exactly
            // this path; a failed delete is only logged.
            if (targetFile.exists()) {
                boolean isDelete = targetFile.delete();
                Logger.info(TAG, "isDelete value is", isDelete);
            }
            request.setDestinationUri(Uri.fromFile(targetFile));
        } catch (IOException e) {
            Logger.error(TAG, "download apk IOException");
            return 0;
        }

        request.allowScanningByMediaScanner();

        DownloadManager downloadManager = null;

        if (context.getSystemService(Context.DOWNLOAD_SERVICE) instanceof DownloadManager) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if (downloadManager == null) {
            return DEFAULT_DOWNLOAD_ID;
        }
        // The id from enqueue identifies this download in later DownloadManager queries and
        // completion broadcasts.
        return downloadManager.enqueue(request);
    }

    /**
     * 当前是否有网络
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isAvailable = false;
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = null;
        if (context.getSystemService(
            Context.CONNECTIVITY_SERVICE) instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Uses isAvailable of the active network, not isConnected, so a network that is
                // available but still connecting counts as true; no active network means false.
                isAvailable = networkInfo.isAvailable();
            }
        }
        return isAvailable;
    }

    /**
     * 设置浮动任务开关 是否允许新启动浮动任务(该值为0时表示不允许显示新浮动任务，否则允许显示)
     */
    public static void setFloatTaskEnabled(Context context, boolean isEnable) {
        if (context == null) {
            Logger.error(TAG, "context is null in setFloatTaskEnabled.");
            return;
        }
        // Writes 1 for enabled and 0 for disabled to the secure setting, which requires the caller
        // to hold permission to write secure settings.
        Settings.Secure.putInt(context.getContentResolver(), KEY_FLOAT_TASK_STATE,
            !isEnable ? FLOAT_TASK_STATE_OFF : FLOAT_TASK_STATE_ON);
    }

    /**
     * 获取浮动任务开关 是否允许新启动浮动任务(该值为0时表示不允许显示浮动任务，否则允许显示)
     */
    public static boolean getFloatTaskEnabled(Context context) {
        if (context == null) {
            Logger.error(TAG, "context is null in getFloatTaskEnabled.");
            // Without a context the switch is reported as on.
            return true;
        }
        int value = Settings.Secure.getInt(context.getContentResolver(),
            KEY_FLOAT_TASK_STATE, FLOAT_TASK_STATE_OFF);
        return value == FLOAT_TASK_STATE_ON;
    }

    /**
     * 上传是否允许统计
     */
    public static void reportAllowUploadStatusEvent(int status, int reason) {
        MaintenanceLogInfo maintenanceLog =
            MaintenanceLogInfo.getMaintenanceLogInstance();
        // Fields go onto the shared MaintenanceLogInfo instance before it is serialised with
        // toString and appended to the log named after event 908000008.
        maintenanceLog.addLogInfo("writeTime", long2String(System.currentTimeMillis()));
        maintenanceLog.addLogInfo("event_id", EVENT_ID_V908000008);
        maintenanceLog.addLogInfo("status", status);
        maintenanceLog.addLogInfo("reason", reason);
        writeMaintenanceLog(EVENT_ID_V908000008, maintenanceLog.toString());
    }

    /**
     * 上传和下载统计
     */
    public static void reportUploadStatusEvent() {
        // All four counters and the date come from shared preferences kept elsewhere; this method
        // only reads and reports them.
        int wifiUploadCount =
            SharedPrefsUtils.getIntValue("wifiUploadCount");
        int wifiUploadSuccCount =
            SharedPrefsUtils.getIntValue("wifiUploadSuccCount");
        int mobileUploadCount =
            SharedPrefsUtils.getIntValue("mobileUploadCount");
        int mobileUploadSuccCount =
            SharedPrefsUtils.getIntValue("mobileUploadSuccCount");
        String time = SharedPrefsUtils.getStringValue("upload_date");
        MaintenanceLogInfo maintenanceLog =
            MaintenanceLogInfo.getMaintenanceLogInstance();
        maintenanceLog.addLogInfo("writeTime", long2String(System.currentTimeMillis()));
        maintenanceLog.addLogInfo("wifiUploadCount", wifiUploadCount);
        maintenanceLog.addLogInfo("wifiUploadSuccCount", wifiUploadSuccCount);
        maintenanceLog.addLogInfo("mobileUploadCount", mobileUploadCount);
        maintenanceLog.addLogInfo("mobileUploadSuccCount", mobileUploadSuccCount);
        maintenanceLog.addLogInfo("upload_date", time);
        // The same values are written to the local debug log first and then sent as event
        // 908004001, so both sinks carry identical numbers.
        writeMaintenanceLog(EVENT_ID_V908004001, maintenanceLog.toString());

        // The stream must be opened, filled, sent and closed in this order; the chained setParam
        // calls all act on this one event.
        IMonitorEx.EventStreamEx event = IMonitorEx.openEventStream(EVENT_ID_V908004001);
        event.setParam(event, EVENT_V908004001_WIFI_UPLOAD_COUNT, wifiUploadCount)
            .setParam(event, EVENT_V908004001_WIFI_UPLOAD_SUCC_COUNT, wifiUploadSuccCount)
            .setParam(event, EVENT_V908004001_MOBILE_UPLOAD_COUNT, mobileUploadCount)
            .setParam(event, EVENT_V908004001_MOBILE_UPLOAD_SUCC_COUNT, mobileUploadSuccCount)
            .setParam(event, EVENT_V908004001_TIME, time);
        IMonitorEx.sendEvent(event);
        IMonitorEx.closeEventStream(event);
    }

    private static String long2String(long time) {
        // With DEFAULT_TIME_FORMAT the result carries milliseconds and the device zone offset.
        return date2String(new Date(time), DEFAULT_TIME_FORMAT);
    }

    public static String formatUploadTime(long lastUploadTime) {
        // Day-only yyyy-MM-dd form, for showing or comparing the day of the last upload.
        return date2String(new Date(lastUploadTime), UPLOAD_DATE_TIME_FORMAT);
    }

    private static String date2String(Date value, String pattern) {
        if (value == null || TextUtils.isEmpty(pattern)) {
            Logger.error(TAG, "value or pattern is empty, cannot convert, return null");
            // Null is returned only for a null date or empty pattern; the callers here always pass
            // a Date and a constant pattern.
            return null;
        }
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        return dateFormat.format(value);
    }

    private static void writeMaintenanceLog(int logSubType, String maintenanceLoginfo) {
        RandomAccessFile randomFile = null;
        try {
            // Example: sub type 908000008 writes to hiview/debug_hiview.908000008log under
            // /data/log.
            File logFile =
                new File(STATISTICAL_TEST_LOG_ROOT_PATH, "debug_hiview." + logSubType + "log");
            // Opening in "rw" mode creates the file if absent, before createFileIfNotExist applies
            // the system/log ownership.
            randomFile = new RandomAccessFile(logFile, "rw");
            synchronized (LOCK) {
                FileUtils.createFileIfNotExist(logFile, "system", "log");
                // 文件达到1MB时只保留最后的日志
                if (logFile.length() >= CommonConstant.BYTE_LENGTH_MB) {
                    String newLogLines = updateFileContent(logFile);
                    writeContentToFile(logFile, newLogLines);
                }
                // 在文件的尾部添加内容
                randomFile.seek(randomFile.length());
                // writeBytes keeps only the low byte of each char, so the record is stored as one
                // byte per character.
                randomFile.writeBytes(maintenanceLoginfo + System.lineSeparator());
            }
        } catch (FileNotFoundException ex) {
            Logger.error(TAG, "writeStatisticalTestLog FileNotFoundException");
        } catch (IOException ex) {
            Logger.error(TAG, "writeStatisticalTestLog IOException");
        } finally {
            FileUtils.safeClose(randomFile);
        }
    }

    // 记录最后200行的日志
    private static String updateFileContent(File logFile) {
        RandomAccessFile randomFile = null;
        final StringBuilder sbContent = new StringBuilder(CommonConstant.DEFAULT_READ_LOG_BUILDER_LENGTH);
        try {
            randomFile = new RandomAccessFile(logFile, "rw");
            long fileLength = randomFile.length();
            // A fresh RandomAccessFile starts at offset 0, so readPosition becomes fileLength - 1,
            // the last byte of the file.
            long readPosition = randomFile.getFilePointer();
            // 开始分行地读取
            int enterCount = 0;
            readPosition = fileLength + readPosition - 1;
            randomFile.seek(readPosition);
            // Walks backwards a byte at a time; each newline byte found causes the line after it
            // to be read and prepended, so sbContent stays in file order.
            while (readPosition > 0) {
                int readByte = randomFile.read();
                // 读取一行
                if (stringToAscii(System.lineSeparator()) == readByte) {
                    // readLine starts just after the newline just read; for the file's trailing
                    // newline it hits end of file and returns null, which still counts toward
                    // enterCount but adds no text.
                    String contentOneLine = randomFile.readLine();
                    if (contentOneLine != null) {
                        sbContent.insert(0, System.lineSeparator());
                        sbContent.insert(0, contentOneLine);
                    }
                    enterCount++;
                }
                // 读取最后的n行
                if (enterCount >= NEW_LAST_LOG_LINE_NUM) {
                    break;
                }
                // 移动指针继续往上读取
                randomFile.seek(--readPosition);
                // The first line has no newline before it, so it is read explicitly once the walk
                // reaches offset 0.
                if (readPosition == 0) {// 到达文件开头，读第一行
                    String contentOneLine = randomFile.readLine();
                    if (!TextUtils.isEmpty(contentOneLine)) {
                        sbContent.insert(0, System.lineSeparator());
                        sbContent.insert(0, contentOneLine);
                    }
                    break;
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.error(TAG, "updateFileContent FileNotFoundException");
        } catch (IOException ex) {
            Logger.error(TAG, "updateFileContent IOException");
        } finally {
            FileUtils.safeClose(randomFile);
        }
        // On an I/O error whatever was collected so far is returned, possibly empty, and
        // writeMaintenanceLog then overwrites the file with it.
        return sbContent.toString();
    }

    private static void writeContentToFile(File writeFile, String content) {
        FileWriter fileWriter = null;
        try {
            // FileWriter without append mode truncates the file before writing the kept lines.
            fileWriter = new FileWriter(writeFile);
            fileWriter.write(content);
            fileWriter.flush();
        } catch (IOException e) {
            Logger.error(TAG, "writeContentToFile IOException");
        } finally {
            FileUtils.safeClose(fileWriter);
        }
    }

    // String to ASCII
    private static int stringToAscii(String content) {
        // Sums the char codes of the whole string, so a one-character separator yields that
        // character's code, e.g. 10 for "\n".
        char[] chars = content.toCharArray(); // 把字符串转换为字符数组
        int result = 0;
        for (int c : chars) {
            result += c;
        }
        return result;
    }


    public static void adapterYongStyle(Context context, Window window) {
        if (context == null || window == null) {
            Logger.info(TAG, "context or window is null");
            return;
        }
        // Lays content out behind both the status and navigation bars with sticky immersive
        // behaviour; the status-bar icon colour is chosen in setVisibility.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;// visibility
        setVisibility(window, context, flag);
    }

    public static void adapterYongStyleForInvitationPage(Context context, Window window) {
        if (context == null || window == null) {
            Logger.info(TAG, "context or window is null");
            return;
        }
        // SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // visibility
        setVisibility(window, context, flag);
    }

    private static void setVisibility(Window window, Context context, int flag) {
        // This window flag is what lets the transparent status-bar colour set below take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        int newVal = decorView.getSystemUiVisibility();
        // Dark mode clears LIGHT_STATUS_BAR so status icons draw light; otherwise the flag is set
        // for dark icons over light content.
        if (isDarkTheme(context)) {
            newVal = newVal & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);// dark
        } else {
            newVal = newVal | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;// light
        }
        // The caller's layout flags are ORed onto the existing visibility bits rather than
        // replacing them.
        decorView.setSystemUiVisibility(newVal | flag);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 当前是否为暗黑模式
     *
     * @return true表示暗黑模式，false则不是
     */
    public static boolean isDarkTheme(Context context) {
        if (context != null) {
            int mode = UiModeManager.MODE_NIGHT_NO;
            UiModeManager uiModeManager = context
                .getSystemService(UiModeManager.class);
            if (uiModeManager != null) {
                mode = uiModeManager.getNightMode();
            }
            // Only MODE_NIGHT_YES counts; MODE_NIGHT_AUTO, MODE_NIGHT_NO, a missing service and a
            // null context all give false.
            if (mode == UiModeManager.MODE_NIGHT_YES) {
                return true;
            }

        }
        return false;
    }

    /**
     * Plain static field, 0 until setConfigFileServerVersion runs; nothing synchronises reads and
     * writes to it.
     */
    private static long fileVersion;

    public static void setConfigFileServerVersion(long version) {
        fileVersion = version;
    }

    public static long getConfigFileServerVersion() {
        return fileVersion;
    }
}
