/*
 * Static helpers for a log-upload component: reading device properties (user type, country code,
 * locale region, custom version, watch build), reading app version data, measuring free space,
 * pulling attribute values out of an XML asset, building the JSON key descriptor, and broadcasting
 * upload results. The class holds two pieces of mutable static state, alarmTimes and errorCode,
 * which callers change through setters. sendResultBroadcast reads errorCode when it builds the
 * intent, so setErrorCode has to run before the broadcast for the code to reach the receiver. The
 * country checks build on the two reflective property readers, and getExternalStorage builds on
 * getCanonicalPath, which also runs during class initialisation to compute UPLOADING_PATH.
 */
package com.hihonor.idaptunnel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.data.RefSystemProperties;
import com.hihonor.idaptunnel.security.SecurityUtils;
import com.hihonor.idaptunnel.upload.UploadStateMachine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class of common
 *
 */
public class CommonUtils {
    /**
     * Upload result broadcast action
     */
    public static final String ACTION_UPLOAD_RESULT_INTENT = "com.hihonor.lcagent.UPLOAD_RESULT";

    /**
     * UTF-8
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * its length is 16
     */
    public static final int IV_LENGTH = 16;

    /**
     * JSON field of the encryption key
     */
    public static final String ENCRYPT_VALUE = "key";

    /**
     * config upload patch file name
     */
    public static final String PATCH_FILE_SUFFIX = ".%03d";

    /**
     * uploading directory.
     */
    public static final String UPLOADING_PATH = getExternalStorage() + "/LogUpload/uploading/";

    /**
     * Log tag used by every Logger call in this class.
     */
    private static final String TAG = "LogUpload.SecurityUtils";

    /**
     * JSON field names written by createJsonStringToServer next to ENCRYPT_VALUE.
     */
    private static final String ALGORITHM = "algorithm";

    private static final String IV_VALUE = "iv";

    /**
     * Transformation name that is sent Base64-encoded as the algorithm field; no cipher is built
     * from it here.
     */
    private static final String ALGORITHM_PADDING = "AES/CBC/PKCS5Padding";

    /**
     * Passed to sendBroadcast, so only receivers holding this permission get the result intent.
     */
    private static final String USER_BROADCAST_PERMISSION = "com.hihonor.idaptunnel.SEND_RESULT";

    /**
     * System property parsed by both getUserType and isInternalBusinessType.
     */
    private static final String USER_PROP = "ro.logsystem.usertype";

    private static final String BROADCAST_EXTRA_FILE_PATH = "filePath";

    private static final String BROADCAST_EXTRA_POLICY = "serverCommand";

    private static final String BROADCAST_EXTRA_CONTENT_RANGE = "contentRange";

    /**
     * Numeric country codes compared with the msc.config.optb property; 156 and 840 are the ISO
     * 3166 numeric codes for China and the United States.
     */
    private static final String COUNTRY_CODE_CN = "156";

    private static final String COUNTRY_CODE_US = "840";

    private static final int VERSION_CODES_N_VERSION = 24;

    /**
     * 重试次数
     */
    private static final int RETRY_TIMES = 3;

    private static final int RADIO = 1000;

    /**
     * Returned when StatFs rejects an existing path; it equals FILE_NOT_EXIST_SIZE, so callers see
     * -1 in both failure cases.
     */
    private static final int ILLEGAL_SDCARD_AVAILABLE_SIZE = -1;

    /**
     * Used as the property default (as the string "-1") and kept as the result when the value does
     * not parse.
     */
    private static final int INIT_USER_TYPE = -1;

    /**
     * The only user type for which isInternalBusinessType returns true.
     */
    private static final int INTERNAL_BUSINESS_TYPE = 1;

    private static final int FILE_NOT_EXIST_SIZE = -1;

    /**
     * Process-wide value that starts at 1; this class only stores and returns it through the
     * accessors.
     */
    private static int alarmTimes = 1;

    /**
     * Starts at 0 and is copied into every result broadcast as the "errorCode" extra.
     */
    private static int errorCode;

    /**
     * Private constructor so the class is only used through its static members.
     */
    private CommonUtils() {
    }

    public static int getAlarmTimes() {
        return alarmTimes;
    }

    public static void setAlarmTimes(int alarmTime) {
        alarmTimes = alarmTime;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * Must be called before sendResultBroadcast, which reads the value at send time.
     */
    public static void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     * getExternalStorage
     *
     * @return getCanonicalPath
     */
    public static String getExternalStorage() {
        // Resolves the storage root through getCanonicalPath, so the result is null when
        // canonicalisation throws.
        File rootFile = Environment.getExternalStorageDirectory();
        return getCanonicalPath(rootFile);
    }

    /**
     * getAppVersion
     *
     * @param context context
     * @return packageInfo.versionCode
     */
    public static int getAppVersion(Context context) {
        // Stays 0 when context is null or the package lookup fails; the lookup is on the app's own
        // package with flags 0.
        int versioncode = 0;
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                versioncode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, "NameNotFoundException");
            }
        }
        return versioncode;
    }

    /**
     * getHiViewTunnelVersion
     *
     * @param context context
     * @return packageInfo.versionName
     */
    public static String getHiViewTunnelVersion(Context context) {
        // Falls back to "0" under the same conditions as getAppVersion.
        String versionName = "0";
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, "NameNotFoundException");
            }
        }
        return versionName;
    }

    /**
     * 通知用户组件执行结果
     *
     * @param context  上下文资源
     * @param info  bridge包参数实例
     * @param result  上传结果
     */
    public static void sendResultBroadcast(Context context, LogUploadInfo info, int result) {
        // Returns silently, and no broadcast is sent, without a context or upload info.
        if (context == null || info == null) {
            return;
        }
        Intent feedBack = new Intent(ACTION_UPLOAD_RESULT_INTENT);
        // Explicit component taken from the upload info, so the intent goes to the requesting
        // receiver class.
        feedBack.setClassName(info.getFeedBackPackageName(), info.getFeedBackClassName());
        feedBack.putExtra(BROADCAST_EXTRA_FILE_PATH, info.getFilePath());
        feedBack.putExtra(BROADCAST_EXTRA_CONTENT_RANGE, info.getContentRange());

        String policy = info.getPolicy();
        String uploadPeriod = info.getUploadPeriod();
        boolean isPolicyNull = TextUtils.isEmpty(policy);
        boolean isUploadPeriodNull = TextUtils.isEmpty(uploadPeriod);
        // Merges policy and upload period: "a" and "b" give "a;b", an empty policy with "b" gives
        // "b", and an empty period leaves the policy unchanged.
        if (!isUploadPeriodNull) {
            if (isPolicyNull) {
                policy = uploadPeriod;
            } else {
                policy += ";";
                policy += uploadPeriod;
            }
        }

        Logger.error(TAG, "sendResultBroadcast policy:" + policy);
        // Uses the emptiness flags captured before merging, so the extra is added only when at
        // least one of the two inputs was non-empty.
        if (!isPolicyNull || !isUploadPeriodNull) {
            feedBack.putExtra(BROADCAST_EXTRA_POLICY, policy);
        }
        feedBack.putExtra("uploadResult", result);
        feedBack.putExtra("errorCode", CommonUtils.getErrorCode());

        // 上传结果日志
        Logger.info(TAG, "errorCode is ", CommonUtils.getErrorCode());
        if (result == UploadStateMachine.SUCCESS_CODE) {
            Logger.info(TAG, "Upload successfully!");
        } else {
            Logger.info(TAG, "Upload fail! resultCode: ", result);
        }
        feedBack.putExtra("submitFlag", info.getFlags());
        Logger.info(TAG, "submitFlag ", info.getFlags());
        // 各类网络类型统一标识
        // The network type is read at send time, not at upload time.
        final int uploadFlag = NetworkUtils.convertFlag(NetworkUtils.getNetWorkType());
        feedBack.putExtra("resultFlag", uploadFlag);
        feedBack.putExtra("uploadErrCode", info.getUploadErrCode());
        feedBack.putExtra("id", info.getId());
        // Delivery needs both the explicit component and the USER_BROADCAST_PERMISSION held by
        // that receiver.
        context.sendBroadcast(feedBack, USER_BROADCAST_PERMISSION);
    }

    /**
     * getStatAvailableSize
     *
     * @param path path
     * @return availableSize
     */
    public static long getStatAvailableSize(final File path) {
        // Stays -1 when path is null or does not exist; in that case nothing is logged.
        long sdcardAvailableSize = FILE_NOT_EXIST_SIZE;
        if (path != null && path.exists()) {
            try {
                final StatFs stat = new StatFs(path.getPath());
                final long blockSize = stat.getBlockSizeLong();
                final long availableBlocks = stat.getAvailableBlocksLong();
                // Free bytes are available blocks times block size; for example, 1,000,000 blocks
                // of 4096 bytes gives 4,096,000,000.
                sdcardAvailableSize = availableBlocks * blockSize;
            } catch (IllegalArgumentException illegalAEx) {
                // StatFs throws IllegalArgumentException when it cannot stat the path.
                sdcardAvailableSize = ILLEGAL_SDCARD_AVAILABLE_SIZE;
                Logger.error(TAG, "cannot access path.");
            }
            Logger.info(TAG, "path:", path.getPath(), ", AvailableSize:", sdcardAvailableSize);
        }

        return sdcardAvailableSize;
    }

    /**
     * isInternalBusinessType
     *
     * @return ret
     */
    public static boolean isInternalBusinessType() {
        // True only when the property parses to exactly 1: "1" gives true, while "0", an unset
        // property (default "-1") or "abc" give false.
        boolean ret = true;
        String userTypeStr = RefSystemProperties.get(USER_PROP, "" + INIT_USER_TYPE);
        int userType = INIT_USER_TYPE;
        try {
            userType = Integer.parseInt(userTypeStr);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "NumberFormatException occur");
        }
        if (userType != INTERNAL_BUSINESS_TYPE) {
            ret = false;
        }

        return ret;
    }

    /**
     * getCountryCode
     *
     * @return countryCode
     */
    public static String getCountryCode() {
        // Calls SystemProperties.get(key, "") through reflection; the result is null when any
        // reflective step throws, and "" when the property is unset.
        String countryCode = null;

        try {
            final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            if (systemPropertiesClass != null) {
                final Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
                if (getMethod != null) {
                    // A null receiver works because get is a static method.
                    Object obj = getMethod.invoke(null, "msc.config.optb", "");
                    if (obj instanceof String) {
                        countryCode = (String) obj;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "SystemProperties ClassNotFoundException in getCountryCode.");
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "SystemProperties NoSuchMethodException in getCountryCode.");
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "SystemProperties IllegalArgumentException in getCountryCode.");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "SystemProperties InvocationTargetException in getCountryCode.");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "SystemProperties IllegalAccessException");
        }

        return countryCode;
    }

    /**
     * getCountryLocalRegion
     *
     * @return countryLocalRegion
     */
    public static String getCountryLocalRegion() {
        // Same reflective lookup as getCountryCode, applied to the product locale region property.
        String countryLocalRegion = null;

        try {
            final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            if (systemPropertiesClass != null) {
                final Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
                if (getMethod != null) {
                    Object obj = getMethod.invoke(null, "ro.product.locale.region", "");
                    if (obj instanceof String) {
                        countryLocalRegion = (String) obj;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "SystemProperties ClassNotFoundException in getCountryLocalRegion.");
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "SystemProperties NoSuchMethodException in getCountryLocalRegion.");
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "SystemProperties IllegalArgumentException in getCountryLocalRegion.");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "SystemProperties InvocationTargetException in getCountryLocalRegion.");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "SystemProperties IllegalAccessException in getCountryLocalRegion.");
        }

        return countryLocalRegion;
    }

    /**
     * Get custom version
     *
     * @return cust custom version.
     */
    public static String getCustVersion() {
        // Empty string when the custom version property is unset.
        return SystemPropertiesEx.get("ro.magic.cversion", "");
    }

    /**
     * load xml assets file
     *
     * @param fileName file name
     * @param tagName  name of the elements to read
     * @param attrName  name of the attribute to read
     * @return list
     */
    static List<String> loadAsset(String fileName, String tagName, String attrName) throws IOException,
            XmlPullParserException {
        // Collects, in document order, the named attribute of every element whose name matches
        // tagName; the list is empty when there is no context, and an element without the
        // attribute adds null.
        List<String> target = new ArrayList<>(16);
        InputStream is = null;
        Context context = BusinessUtils.getContext();
        if (context == null) {
            Logger.error(TAG, "getting context failed by null");
        } else {
            AssetManager assetManager = context.getAssets();
            Logger.debug(TAG, "assets in Partial : ", assetManager.toString());
            is = assetManager.open(fileName);
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(is, DEFAULT_CHARSET);

            // Walks the pull-parser events until END_DOCUMENT; IOException and
            // XmlPullParserException from open or next propagate to the caller.
            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = xmlParser.getName();
                    // Element names are matched case-sensitively.
                    if (name.equals(tagName)) {
                        // The attribute is looked up in the namespace of the element itself.
                        final String nameSpace = xmlParser.getNamespace();
                        target.add(xmlParser.getAttributeValue(nameSpace, attrName));
                    }
                }
            }

            // Closes the asset stream once the whole document has been read.
            FileUtils.closeStream(is);
        }
        return target;
    }

    /**
     * getUserType
     *
     * @return userType
     */
    public static int getUserType() {
        // Same parsing as isInternalBusinessType, but returns the raw value (-1 when unset or
        // unparsable) and logs it.
        String userTypeStr = RefSystemProperties.get(USER_PROP, "" + INIT_USER_TYPE);
        int userType = INIT_USER_TYPE;
        try {
            userType = Integer.parseInt(userTypeStr);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "NumberFormatException occur");
        }
        Logger.info(TAG, "userType is ", userType);
        return userType;
    }

    /**
     * is DeVice Domestic
     *
     * @return <code>true</code> CN Device.
     */
    public static boolean isDomestic() {
        // Domestic when either source points to China: optb "156", or the region "CN" in any case.
        // For example, optb "" with region "cn" gives true; null from a failed lookup matches
        // neither. Each call makes two reflective property reads.
        if (!COUNTRY_CODE_CN.equals(CommonUtils.getCountryCode())
                && !"CN".equalsIgnoreCase(CommonUtils.getCountryLocalRegion())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * judge US
     *
     * @return isUSCountry
     */
    public static boolean isUs() {
        // Decided only by the optb code; a null from a failed lookup gives false.
        String countryCode = CommonUtils.getCountryCode();
        return COUNTRY_CODE_US.equals(countryCode);
    }

    /**
     * createJsonStringToServer
     *
     * @param secretKey secretKey
     * @param iv iv
     * @return jsonObjectString
     */
    public static String createJsonStringToServer(SecretKeySpec secretKey, byte[] iv) {
        // Returns null when secretKey is null or when encoding or JSON building throws; otherwise
        // it returns a JSON object with algorithm, key and iv fields, each Base64-encoded.
        String jsonObjectString = null;
        if (secretKey != null) {
            try {
                JSONObject object = new JSONObject();
                // The algorithm name itself is Base64-encoded, so the receiver has to decode all
                // three fields.
                String algorithmPadding = Base64.encodeToString(ALGORITHM_PADDING.getBytes(DEFAULT_CHARSET),
                        Base64.DEFAULT);
                // Base64.DEFAULT wraps lines and ends the output with a newline, so each field
                // value carries a trailing "\n". For example, a 16-byte key becomes 24 characters
                // plus that newline.
                String aesKeyString = Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
                String ivString = Base64.encodeToString(iv, Base64.DEFAULT);
                object.put(ALGORITHM, algorithmPadding);
                object.put(ENCRYPT_VALUE, aesKeyString);
                object.put(IV_VALUE, ivString);
                jsonObjectString = object.toString();
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.error(TAG, "JSONException");
            }
        }
        return jsonObjectString;
    }

    /**
     * genRandomBytesIv
     *
     * @param length length
     * @return iv
     */
    public static byte[] genRandomBytesIv(final int length) {
        // The IV is the UTF-8 bytes of a random string, so its byte count matches length only when
        // every character encodes to one byte; for example, 16 ASCII characters give 16 bytes.
        String ivString = SecurityUtils.getRandomString(length);
        byte[] iv;
        try {
            iv = ivString.getBytes(DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "UnsupportedEncodingException");
            // Falls back to an empty array if UTF-8 encoding is reported as unsupported.
            iv = new byte[0];
        }
        return iv;
    }

    /**
     * Returns null for a null file or when resolution throws IOException. Callers that concatenate
     * the result, such as the initialiser of UPLOADING_PATH, then get the text "null" as the
     * prefix.
     */
    public static String getCanonicalPath(File file) {
        String canonicalPath = null;
        try {
            if (null != file) {
                canonicalPath = file.getCanonicalPath();
            }
        } catch (IOException ioEx) {
            Logger.error(TAG, "IOException occur");
        }
        return canonicalPath;
    }

    /**
     * True only when ro.build.characteristics is exactly "watch", compared case-sensitively.
     */
    public static boolean isWatch() {
        return "watch".equals(SystemPropertiesEx.get("ro.build.characteristics", ""));
    }
}
