/*
 * Holds the state of one log upload task: the log file and its encryption settings, device and
 * version fields, server connection data, retry counters, and the list of patches for a split
 * upload. getLogUploadInfo builds an instance from a Bundle. On the way it calls setUrlInfo,
 * setDetailInfo and setUserType, then logs the result through printLogUploadInfo. setUserType
 * reads the relative-device flag, so that flag must be stored first. buildCommonParam later joins
 * the version and device fields into a URL-encoded query string and caches it in commonParam.
 * Several setters ignore null or empty input, so a value that was set earlier is kept rather than
 * cleared.
 */
package com.hihonor.idaptunnel.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.security.MessageDigestUtils;
import com.hihonor.idaptunnel.util.BusinessUtils;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上传信息
 *
 */
public class LogUploadInfo implements Serializable {
    /**
     * 未加密状态
     */
    public static final int STATUS_UNENCRYPTED = 1;

    /**
     * Charset name passed to every URLEncoder.encode call in buildCommonParam.
     */
    private static final String UTF_8 = "UTF-8";

    private static final long serialVersionUID = 1486234242L;

    private static final String TAG = LogUploadInfo.class.getSimpleName();

    /**
     * Joins a key to its value, both in the log lines of printLogUploadInfo and in the query pairs
     * of buildCommonParam.
     */
    private static final String EQUAL_SYMBOL = "=";

    /**
     * Separates the query pairs in buildCommonParam; no leading or trailing separator is written.
     */
    private static final String AND_SYMBOL = "&";

    private String filePath;

    /**
     * Starts false; getLogUploadInfo reads the encryption key from the bundle only when this flag
     * is true.
     */
    private boolean isEncrypt = false;

    private boolean isPrivacy;

    private boolean isVisible;

    private boolean isReConnnect;

    private boolean isRefresh;

    private boolean isSetTime = false;

    /**
     * A new instance starts in the STATUS_UNENCRYPTED state until setStatus changes it.
     */
    private int status = STATUS_UNENCRYPTED;

    private int timeReconnect = 0;

    private int timeAuthOverTime = 0;

    private String accessToken;

    /**
     * Stays null until setUploadPeriod receives a non-empty value.
     */
    private String mUploadPeriod = null;

    /**
     * Starts empty so that setUploadErrCode can append to it without a null check.
     */
    private String mUploadErrCode = "";

    private File uploadFile;

    private String uploadFileTag = null;

    /**
     * Filled by buildCommonParam, which returns this field. setCommonParam can also overwrite it
     * directly.
     */
    private String commonParam = null;

    private long id;

    private long startPos;

    private long endPos;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public String getCommonParam() {
        return commonParam;
    }

    public void setCommonParam(final String commonParam) {
        this.commonParam = commonParam;
    }

    private String connectUrl = null;

    private String host;

    private int port;

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    private String taskId;

    private String secret;

    private String policy;

    private int flags;

    private String sn;

    private long size;

    private String timeStamp;

    private String response;

    private String sign;

    private String isPause;

    private String logDetailInfo;

    private int userType;

    private int versionType;

    /**
     * Boxed but initialised to false, so unboxing in isRelativeDeviceType does not meet null on a
     * freshly built instance.
     */
    private Boolean isRelativeDeviceType = false;

    public String getUrlSign() {
        return urlSign;
    }

    public void setUrlSign(String urlSign) {
        this.urlSign = urlSign;
    }

    private String urlSign;

    private int channelId;

    private String feedBackPackageName;

    private String feedBackClassName;

    private String uploadPath;

    private String callbackAddress;

    private String uploadAddress;

    private int uploadType;

    private long startTime;

    private String contentRange;

    private String encryptFile; // 加密文件

    private int timeOut; // 超时

    private String productName;

    private String romVersion;

    private String zipTime;

    private String serverAddress;

    private String systemVersion;

    private String magicVersion;

    private String model;

    private String encryptType = null;

    private String connectionType = null;

    private String interfaceUrl = null;

    private int getAuthRetryTimes;

    private int getServerAddressRetryTimes;

    private int resumeGetAuthRetryTimes;

    private int uploadingRetryTimes;

    private int statisRetryTimes;

    private String mcc;

    private String currentTime;

    private String storageDomain;

    private String storageRegion;

    private int overcommRetryState = 0;

    private int overseaBetaRetryTimes;

    private int overseaBetaRetryGetPasswordTimes;

    private String bucketName;

    private String accessKey;

    private String accessKeyId;

    private String fileUniqueFlag;

    private String clientVersion;

    public String getUploadPeriod() {
        return mUploadPeriod;
    }

    public void setUploadPeriod(String uploadPeriod) {
        // Null or empty input is ignored, so an earlier period is kept instead of being cleared.
        if (!TextUtils.isEmpty(uploadPeriod)) {
            mUploadPeriod = uploadPeriod;
        }
    }

    public String getUploadErrCode() {
        return mUploadErrCode;
    }

    public void setUploadErrCode(String uploadErrCode) {
        // Appends rather than replaces, ending each code with a semicolon. For example, "E1" then
        // "E2" leaves "E1;E2;". Null and empty codes are skipped.
        if ((uploadErrCode != null) && !("".equals(uploadErrCode))) {
            mUploadErrCode = mUploadErrCode + uploadErrCode + ";";
        }
    }

    public int getOvercommRetryState() {
        return overcommRetryState;
    }

    public void setOvercommRetryState(int overcommRetryState) {
        this.overcommRetryState = overcommRetryState;
    }

    public int getOverseaBetaRetryTimes() {
        return overseaBetaRetryTimes;
    }

    public void setOverseaBetaRetryTimes(int overseaBetaRetryTimes) {
        this.overseaBetaRetryTimes = overseaBetaRetryTimes;
    }

    public int getOverseaBetaRetryGetPasswordTimes() {
        return overseaBetaRetryGetPasswordTimes;
    }

    public void setOverseaBetaRetryGetPasswordTimes(int overseaBetaRetryGetPasswordTimes) {
        this.overseaBetaRetryGetPasswordTimes = overseaBetaRetryGetPasswordTimes;
    }

    public String getStorageDomain() {
        return storageDomain;
    }

    public void setStorageDomain(String storageDomain) {
        this.storageDomain = storageDomain;
    }

    public String getStorageRegion() {
        return storageRegion;
    }

    public void setStorageRegion(String storageRegion) {
        this.storageRegion = storageRegion;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        // Keeps the previous country code when the input is null or empty. buildCommonParam needs
        // this value to be non-empty.
        if (!TextUtils.isEmpty(mcc)) {
            this.mcc = mcc;
        }
    }

    public int getGetAuthRetryTimes() {
        return getAuthRetryTimes;
    }

    public void setGetAuthRetryTimes(int getAuthRetryTimes) {
        this.getAuthRetryTimes = getAuthRetryTimes;
    }

    public int getGetServerAddressRetryTimes() {
        return getServerAddressRetryTimes;
    }

    public void setGetServerAddressRetryTimes(int getServerAddressRetryTimes) {
        this.getServerAddressRetryTimes = getServerAddressRetryTimes;
    }

    public int getResumeGetAuthRetryTimes() {
        return resumeGetAuthRetryTimes;
    }

    public void setResumeGetAuthRetryTimes(int resumeGetAuthRetryTimes) {
        this.resumeGetAuthRetryTimes = resumeGetAuthRetryTimes;
    }

    public int getUploadingRetryTimes() {
        return uploadingRetryTimes;
    }

    public void setUploadingRetryTimes(int uploadingRetryTimes) {
        this.uploadingRetryTimes = uploadingRetryTimes;
    }

    public int getStatisRetryTimes() {
        return statisRetryTimes;
    }

    public void setStatisRetryTimes(int statisRetryTimes) {
        this.statisRetryTimes = statisRetryTimes;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        // Empty product names are ignored, so a missing bundle key leaves productName as it was.
        if (!TextUtils.isEmpty(productName)) {
            this.productName = productName;
        }
    }

    public String getRomVersion() {
        return romVersion;
    }

    public void setRomVersion(String romVersion) {
        // Empty input is skipped; buildCommonParam returns "" while romVersion is still empty.
        if (!TextUtils.isEmpty(romVersion)) {
            this.romVersion = romVersion;
        }
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getIsPause() {
        return this.isPause;
    }

    public void setIsPause(String isPause) {
        this.isPause = isPause;
    }

    public String getZipTime() {
        return zipTime;
    }

    public void setZipTime(String zipTime) {
        // Ignores empty values, keeping any zip time already stored.
        if (!TextUtils.isEmpty(zipTime)) {
            this.zipTime = zipTime;
        }
    }

    public String getLogDetailInfo() {
        return logDetailInfo;
    }

    public void setLogDetailInfo(String logDetailInfo) {
        this.logDetailInfo = logDetailInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean isEncrypted) {
        this.isEncrypt = isEncrypted;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        // An empty key does not overwrite a stored one. getLogUploadInfo calls this only for
        // encrypted uploads.
        if (!TextUtils.isEmpty(secret)) {
            this.secret = secret;
        }
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public boolean isPrivacy() {
        return isPrivacy;
    }

    public void setPrivacy(boolean privacy) {
        isPrivacy = privacy;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCallbackAddress() {
        return callbackAddress;
    }

    public void setCallbackAddress(String callbackAddress) {
        this.callbackAddress = callbackAddress;
    }

    public String getUploadAddress() {
        return uploadAddress;
    }

    public void setUploadAddress(String uploadAddress) {
        this.uploadAddress = uploadAddress;
    }

    public int getUploadType() {
        return uploadType;
    }

    public void setUploadType(int type) {
        this.uploadType = type;
    }

    public String getContentRange() {
        return contentRange;
    }

    public void setContentRange(String contentRange) {
        this.contentRange = contentRange;
    }

    public String getEncryptFile() {
        return encryptFile;
    }

    public void setEncryptFile(String encryptFile) {
        this.encryptFile = encryptFile;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getFeedBackPackageName() {
        return feedBackPackageName;
    }

    public void setFeedBackPackageName(String feedBackPackageName) {
        this.feedBackPackageName = feedBackPackageName;
    }

    public String getFeedBackClassName() {
        return feedBackClassName;
    }

    public void setFeedBackClassName(String feedBackClassName) {
        this.feedBackClassName = feedBackClassName;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getTimeReconnect() {
        return timeReconnect;
    }

    public void setTimeReconnect(int timeReconnect) {
        this.timeReconnect = timeReconnect;
    }

    public int getTimeAuthOverTime() {
        return timeAuthOverTime;
    }

    public void setTimeAuthOverTime(int timeAuthOverTime) {
        this.timeAuthOverTime = timeAuthOverTime;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        // Skips empty input. The only caller shown passes the device's Android version, and
        // buildCommonParam requires it.
        if (!TextUtils.isEmpty(systemVersion)) {
            this.systemVersion = systemVersion;
        }
    }

    public String getMagicVersion() {
        return magicVersion;
    }

    public void setMagicVersion(String magicVersion) {
        this.magicVersion = magicVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getFileUniqueFlag() {
        return fileUniqueFlag;
    }

    public void setFileUniqueFlag(String fileUniqueFlag) {
        this.fileUniqueFlag = fileUniqueFlag;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public int getVersionType() {
        return versionType;
    }

    public void setVersionType(int versionType) {
        this.versionType = versionType;
    }

    public String getInterfaceUrl() {
        return interfaceUrl;
    }

    public void setInterfaceUrl(String url) {
        interfaceUrl = url;
    }

    public void setResponse(final String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public boolean isRelativeDeviceType() {
        return this.isRelativeDeviceType;
    }

    public void setRelativeDeviceType(boolean relativeDeviceType) {
        this.isRelativeDeviceType = relativeDeviceType;
    }

    /**
     * 获取基础信息
     *
     * @param bundle bundle
     * @return LogUploadInfo
     */
    public static LogUploadInfo getLogUploadInfo(Bundle bundle) {
        // A null bundle yields null rather than an empty object, so callers must check the result.
        if (bundle == null) {
            Logger.error(TAG, "getLogUploadInfo bundle is null");
            return null;
        }
        LogUploadInfo info = new LogUploadInfo();
        // Missing keys fall back to the Bundle defaults: 0 for numbers, false for booleans, null
        // for strings.
        info.setId(bundle.getLong("id"));
        info.setFilePath(bundle.getString("filepath"));
        info.setSize(bundle.getLong("size"));
        info.setEncrypt(bundle.getBoolean("encrypt"));
        info.setPrivacy(bundle.getBoolean("ttp_privacy"));
        info.setFlags(bundle.getInt("flags"));
        info.setChannelId(bundle.getInt("ttp_channelId"));
        info.setFeedBackPackageName(bundle.getString("feedBackPackageName"));
        info.setFeedBackClassName(bundle.getString("feedBackClassName"));
        // The start time comes from the clock at build time, not from the bundle.
        info.setStartTime(System.currentTimeMillis());
        // The key is read only for encrypted uploads; otherwise secret stays null.
        if (info.isEncrypt()) {
            info.setSecret(bundle.getString("encryptKey"));
        }
        // These three setters drop empty strings, so a missing key leaves the field null.
        info.setProductName(bundle.getString("ttp_productName"));
        info.setRomVersion(bundle.getString("ttp_romVersion"));
        info.setZipTime(bundle.getString("ttp_zipTime"));
        info.setEncryptType(bundle.getString("encryptType"));
        info.setConnectionType(bundle.getString("connectionType"));
        // Fills interfaceUrl, host and port from the JSON string stored under the "url" key.
        setUrlInfo(info, bundle);
        // Copied only when non-empty, so an empty string in the bundle leaves contentRange null.
        if (!TextUtils.isEmpty(bundle.getString("contentRange"))) {
            info.setContentRange(
                    bundle.getString("contentRange"));
        }

        // Long detail text is dropped by setDetailInfo, not shortened.
        setDetailInfo(info, bundle);

        // 这里获取上传类型
        int versionType = bundle.getInt("ttp_usertype", 1);
        info.setVersionType(versionType);
        // Must be stored before setUserType runs, because setUserType reads it for version types 3
        // and 5.
        boolean isRelativeDeviceFlag = bundle
                .getBoolean("relative_device_flag",
                        false);
        info.setRelativeDeviceType(isRelativeDeviceFlag);
        setUserType(info, versionType);  // 设置userType

        info.setMcc(bundle.getString("ttp_mcc"));
        // System and magic versions come from the running device, not from the bundle caller.
        info.setSystemVersion(DeviceInfo.getAndroidVersion());
        info.setMagicVersion(DeviceInfo.getMagicVersion());
        // The model is taken from the same "ttp_productName" key as productName, so both fields
        // hold the same string.
        info.setModel(bundle.getString("ttp_productName"));
        info.setSn(bundle.getString("sn"));
        // Logs the built object before it is returned.
        printLogUploadInfo(info);
        return info;
    }

    /**
     * Writes one key=value line per field to the info log, most keys matching the bundle keys they
     * came from. The secret, sn, host, port and URL are not included.
     */
    private static void printLogUploadInfo(LogUploadInfo info) {
        // Only the initial capacity; the builder grows as the lines are appended.
        StringBuilder stringBuilder = new StringBuilder(16);
        stringBuilder.append("size").append(EQUAL_SYMBOL).append(info.getSize())
                .append(System.lineSeparator());
        stringBuilder.append("encrypt").append(EQUAL_SYMBOL).append(info.isEncrypt())
                .append(System.lineSeparator());
        stringBuilder.append("ttp_privacy").append(EQUAL_SYMBOL).append(info.isPrivacy())
                .append(System.lineSeparator());
        stringBuilder.append("flags").append(EQUAL_SYMBOL).append(info.getFlags())
                .append(System.lineSeparator());
        stringBuilder.append("ttp_channelId").append(EQUAL_SYMBOL).append(info.getChannelId())
                .append(System.lineSeparator());
        stringBuilder.append("feedBackPackageName").append(EQUAL_SYMBOL)
                .append(info.getFeedBackPackageName())
                .append(System.lineSeparator());
        stringBuilder.append("feedBackClassName").append(EQUAL_SYMBOL)
                .append(info.getFeedBackClassName())
                .append(System.lineSeparator());
        stringBuilder.append("StartTime").append(EQUAL_SYMBOL).append(info.getStartTime())
                .append(System.lineSeparator());
        stringBuilder.append("ttp_productName").append(EQUAL_SYMBOL).append(info.getProductName())
                .append(System.lineSeparator());
        stringBuilder.append("ttp_romVersion").append(EQUAL_SYMBOL).append(info.getRomVersion())
                .append(System.lineSeparator());
        stringBuilder.append("ttp_zipTime").append(EQUAL_SYMBOL).append(info.getZipTime())
                .append(System.lineSeparator());
        stringBuilder.append("encryptType").append(EQUAL_SYMBOL).append(info.getEncryptType())
                .append(System.lineSeparator());
        stringBuilder.append("connectionType").append(EQUAL_SYMBOL)
                .append(info.getConnectionType())
                .append(System.lineSeparator());
        stringBuilder.append("contentRange").append(EQUAL_SYMBOL).append(info.getContentRange())
                .append(System.lineSeparator());
        stringBuilder.append("logDetailedInfo").append(EQUAL_SYMBOL)
                .append(info.getLogDetailInfo())
                .append(System.lineSeparator());
        stringBuilder.append("ttp_usertype").append(EQUAL_SYMBOL).append(info.getUserType())
                .append(System.lineSeparator());
        stringBuilder.append("model").append(EQUAL_SYMBOL).append(info.getModel())
                .append(System.lineSeparator());
        Logger.info(TAG, "printLogUploadInfo: ", stringBuilder.toString());
    }

    /**
     * 设置detailInfo
     *
     * @param info LogUploadInfo
     * @param bundle bundle
     */
    private static void setDetailInfo(LogUploadInfo info, Bundle bundle) {
        // Keeps only non-empty text whose length is at most BusinessUtils.LOG_DETAIL_INFO_LENGTH.
        // Longer text is discarded entirely, so logDetailInfo stays null in that case.
        String detailInfo = bundle.getString("logDetailedInfo");
        if (!TextUtils.isEmpty(detailInfo)) {
            if (detailInfo.length() <= BusinessUtils.LOG_DETAIL_INFO_LENGTH) {
                info.setLogDetailInfo(detailInfo);
            }
        }
    }

    /**
     * 根据版本类型和关联设备标记设置用户类型
     */
    private static void setUserType(LogUploadInfo info, int versionType) {
        // Maps the version type to a user type. Types 1 and 6 map to business. Types 3 and 5 map
        // to relative-device when the flag is set, otherwise to beta. Type 2 maps to fans. Any
        // other value, such as 0 or 4, maps to dev. For example, type 5 with the relative flag
        // true gives USER_TYPE_RELATIVE_DEVICE.
        if ((versionType == 1) || (versionType == 6)) {
            info.setUserType(BusinessUtils.USER_TYPE_BUSINESS);
        } else if ((versionType == 3) || (versionType == 5)) {
            if (info.isRelativeDeviceType()) {
                info.setUserType(BusinessUtils.USER_TYPE_RELATIVE_DEVICE);
            } else {
                info.setUserType(BusinessUtils.USER_TYPE_BETA);
            }
        } else if (versionType == 2) {
            info.setUserType(BusinessUtils.USER_TYPE_FANS);
        } else {
            info.setUserType(BusinessUtils.USER_TYPE_DEV);
        }
    }

    /**
     * Parses the "url" bundle entry as a JSON object. org.json's optString returns "" and optInt
     * returns 0 for absent keys. So {"host":"h","port":443} gives interfaceUrl "", host "h" and
     * port 443.
     */
    private static void setUrlInfo(LogUploadInfo info, Bundle bundle) {
        String urlJson = bundle.getString("url");
        // With no entry, only an error is logged and the three URL fields keep their current
        // values.
        if (urlJson == null) {
            Logger.error(TAG, "urlJson is null");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(urlJson);
                info.setInterfaceUrl(jsonObject.optString("url"));
                info.setHost(jsonObject.optString("host"));
                info.setPort(jsonObject.optInt("port"));
            } catch (JSONException e) {
                // Malformed JSON is logged and swallowed, so getLogUploadInfo still returns an
                // object without URL data.
                Logger.error(TAG, "jsonObject JSONException");
            }
        }
    }

    /**
     * 构建上传通用参数
     *
     * @return String
     */
    public String buildCommonParam() {
        // All three version fields must be non-empty. Otherwise "" is returned and commonParam is
        // left untouched.
        if (TextUtils.isEmpty(romVersion)
                || TextUtils.isEmpty(magicVersion) || TextUtils.isEmpty(systemVersion)) {
            Logger.info(TAG, "Not all version parameter available");
            return "";
        }
        // The model, country code and serial number are also required, with the same "" result if
        // any is missing.
        if (TextUtils.isEmpty(model) || TextUtils.isEmpty(mcc)
                || TextUtils.isEmpty(sn)) {
            Logger.info(TAG, "Not all device parameter available");
            return "";
        }
        // Pairs are written in a fixed order: countryCode, magicVersion, model, romVersion, shaSN,
        // osVersion. Every key and value is URL-encoded, so a model "A B" is written as model=A+B.
        // The serial number is hashed with MessageDigestUtils using "SHA-256" before encoding, so
        // the raw serial number does not appear in the query.
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(URLEncoder.encode("countryCode", UTF_8)).append(EQUAL_SYMBOL)
                    .append(URLEncoder.encode(mcc, UTF_8))
                    .append(AND_SYMBOL)
                    .append(URLEncoder.encode("magicVersion", UTF_8)).append(EQUAL_SYMBOL)
                    .append(URLEncoder.encode(magicVersion, UTF_8))
                    .append(AND_SYMBOL)
                    .append(URLEncoder.encode("model", UTF_8)).append(EQUAL_SYMBOL)
                    .append(URLEncoder.encode(model, UTF_8))
                    .append(AND_SYMBOL)
                    .append(URLEncoder.encode("romVersion", UTF_8)).append(EQUAL_SYMBOL)
                    .append(URLEncoder.encode(romVersion, UTF_8))
                    .append(AND_SYMBOL)
                    .append(URLEncoder.encode("shaSN", UTF_8)).append(EQUAL_SYMBOL)
                    .append(URLEncoder.encode(MessageDigestUtils.messageDigest(sn, "SHA-256"),
                            UTF_8))
                    .append(AND_SYMBOL)
                    .append(URLEncoder.encode("osVersion", UTF_8)).append(EQUAL_SYMBOL)
                    .append(URLEncoder.encode(systemVersion, UTF_8));
            // Caches the result so that getCommonParam returns the same string without rebuilding
            // it.
            commonParam = builder.toString();
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Logger.error(TAG, "buildCommonParam UnsupportedEncodingException.");
        }
        // If encoding throws, the value cached earlier is returned, which is null if nothing was
        // ever built or set.
        return commonParam;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
    }

    public String getUploadFileTag() {
        return uploadFileTag;
    }

    public void setUploadFileTag(String tag) {
        this.uploadFileTag = tag;
    }

    public long getStartPos() {
        return startPos;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public void setEndPos(long endPos) {
        this.endPos = endPos;
    }

    /**
     * 分片上传文件信息
     */
    public static class PatchUploadInfo implements Serializable {
        private String mFilePath;

        @Expose
        private String fileMd5;

        @Expose
        private String fileSha256;

        @Expose
        private String fileSize;

        private String mUploadMethod;

        private String mUploadUrl;

        private String mUploadHeaders;

        /**
         * 获取文件路径
         *
         * @return 文件路径
         */
        public String getFilePath() {
            return mFilePath;
        }

        /**
         * 获取文件的md5
         *
         * @return fileMd5
         */
        public String getFileMd5() {
            return fileMd5;
        }

        /**
         * 获取文件的sha256
         *
         * @return fileSha256
         */
        public String getFileSha256() {
            return fileSha256;
        }

        /**
         * 获取文件的大小
         *
         * @return string
         */
        public String getFileSize() {
            return fileSize;
        }

        public String getUploadMethod() {
            return mUploadMethod;
        }

        public String getUploadUrl() {
            return mUploadUrl;
        }

        public String getUploadHeaders() {
            return mUploadHeaders;
        }

        /**
         * Each setter returns this, so a PatchUploadInfo can be filled in one chained expression.
         */
        public PatchUploadInfo setFilePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public PatchUploadInfo setFileMd5(String fileMd5) {
            this.fileMd5 = fileMd5;
            return this;
        }

        public PatchUploadInfo setFileSha256(String fileSha256) {
            this.fileSha256 = fileSha256;
            return this;
        }

        public PatchUploadInfo setFileSize(String fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public PatchUploadInfo setUploadMethod(String uploadMethod) {
            mUploadMethod = uploadMethod;
            return this;
        }

        public PatchUploadInfo setUploadUrl(String uploadUrl) {
            mUploadUrl = uploadUrl;
            return this;
        }

        public PatchUploadInfo setUploadHeaders(String uploadHeaders) {
            mUploadHeaders = uploadHeaders;
            return this;
        }

        @Override
        public String toString() {
            // Includes all seven fields, the upload URL and headers among them, in the returned
            // text.
            final StringBuilder sb = new StringBuilder();
            sb.append("PatchUploadInfo{");
            sb.append("mFilePath='").append(mFilePath).append('\'');
            sb.append(", fileMd5='").append(fileMd5).append('\'');
            sb.append(", fileSha256='").append(fileSha256).append('\'');
            sb.append(", fileSize='").append(fileSize).append('\'');
            sb.append(", mUploadMethod='").append(mUploadMethod).append('\'');
            sb.append(", mUploadUrl='").append(mUploadUrl).append('\'');
            sb.append(", mUploadHeaders='").append(mUploadHeaders).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Set from the list size inside setPatchUploadInfoList. It is not recounted if the caller
     * later changes the list it passed in.
     */
    private int patchNum;

    private int patchListCursor;

    private List<PatchUploadInfo> patchUploadInfoList;

    public int getPatchNum() {
        return patchNum;
    }

    public int getPatchListCursor() {
        // Returns the stored cursor only when a list exists and the cursor is below its size;
        // otherwise returns 0. For example, a cursor of 3 with three patches returns 0.
        if (patchUploadInfoList != null && patchListCursor < patchUploadInfoList.size()) {
            return patchListCursor;
        } else {
            return 0;
        }
    }

    /**
     * Stores the value unchecked; the range check happens on read, in getPatchListCursor.
     */
    public void setPatchListCursor(int patchListCursor) {
        this.patchListCursor = patchListCursor;
    }

    /**
     * Replacing the list always resets the cursor to 0. A null list also sets the patch count to
     * 0.
     */
    public void setPatchUploadInfoList(List<PatchUploadInfo> patchUploadInfo) {
        if (patchUploadInfo == null) {
            this.patchUploadInfoList = null;
            this.patchNum = 0;
            this.patchListCursor = 0;
        } else {
            // Keeps the caller's list reference as it is, so later changes to that list are seen
            // through getPatchUploadInfoList.
            this.patchUploadInfoList = patchUploadInfo;
            this.patchNum = patchUploadInfoList.size();
            this.patchListCursor = 0;
        }
    }

    /**
     * Returns the stored reference, which is null when no list has been set.
     */
    public List<PatchUploadInfo> getPatchUploadInfoList() {
        return patchUploadInfoList;
    }
}
