/*
 * Deletes a user's log data on remote log servers and on the device, and trims the local
 * UserViewer log folder. For each log type (Hiview, then UE), a signed request to an interface
 * server returns a log server domain and an access token, which are stored in a shared
 * LogUploadInfo. A second signed request to that domain then asks for deletion. Both requests go
 * through repeatRequestServer and requestServer, which read the target URL and Authorization value
 * from that same LogUploadInfo, so both must be stored before each send. Local files come from a
 * LogFile tree built once in the constructor, while checkupViewerFolder separately applies an age
 * limit and a size cap to a given folder.
 */
package com.hihonor.idaptunnel.userview.presenter;

import android.text.TextUtils;

import com.hihonor.common.GrsConfigManager;
import com.hihonor.common.constants.CommonConstant;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.conn.AndroidCaTrustManager;
import com.hihonor.idaptunnel.data.DeviceInfo;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.Factories;
import com.hihonor.idaptunnel.security.MessageDigestUtils;
import com.hihonor.idaptunnel.security.Signature;
import com.hihonor.idaptunnel.userview.bean.AreaInfo;
import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.model.AreaConfigGenerator;
import com.hihonor.idaptunnel.userview.model.UserViewModel;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps one LogFile snapshot and one LogUploadInfo, so a single instance carries the
 * request state of one deletion sequence from step to step.
 */
public class LogFileJobExcutor {
    private static final String TAG = LogFileJobExcutor.class.getSimpleName();

    private static final String RES_CODE = "resCode";

    private static final String SERVER_DOMAIN = "serverDomain";

    private static final String ACCESS_TOKEN = "accessToken";

    private static final String EQUAL_SYMBOL = "=";

    private static final String AND_SYMBOL = "&";

    /**
     * Negative so that Calendar.add moves the current time back two years; files last modified
     * before that point count as overtime in isOverTimeFile.
     */
    private static final int OVER_YEARS = -2;

    private static final String UTF_8 = "UTF-8";

    /**
     * Maximum attempts in repeatRequestServer, so a server that keeps failing is contacted three
     * times before null is returned.
     */
    private static final int REPEAT_TIMES = 3;

    private static final String RES_CODE_SUC = "0";

    private static final String INVALID_VALUE = "";

    private static final String DATA_OPERATION_DELETE = "delete";

    private static final String ERROR_VERSION = "-1";

    private static final String GENERAL_VERSION = "999";

    private static final String POST = "POST";

    private static final String UUID_PATH = "/log/hiview/uuid";

    private static final String UUID_SECOND_PATH = "/log/uuid";

    private static final int HTTP_RESPONSE_CODE_OK = 200;

    /**
     * Size cap in bytes for the UserViewer folder: 360 × 1024 × 1024 = 377487360, i.e. 360 MiB.
     * checkupViewerFolder evicts files until the kept size plus the incoming size fits within it.
     */
    public static final long USER_VIEWER_CAPACITY = 377487360L;

    private static final int UE_LOG_TYPE = 1;

    /**
     * Any logType other than this value or UE_LOG_TYPE makes both URL builders log an error and
     * return an empty URL.
     */
    private static final int HIVIEW_LOG_TYPE = 0;

    /**
     * End-of-stream value returned by InputStream.read.
     */
    private static final int READ_FINISH_SYMBOL = -1;

    private static final String APPID_OVERSEAS = "<OVERSEAS_APP_ID>";

    private static final String APPID_DOMESTIC = "<DOMESTIC_APP_ID>";

    private static final String APPID_OVERSEAS_UE = "<OVERSEAS_UE_APP_ID>";

    private static final String APPID_DOMESTIC_UE = "<DOMESTIC_UE_APP_ID>";

    /**
     * Root of the local UserViewer tree; its child list is filled once in the constructor, and
     * those entries are what deleteClientLogFile removes.
     */
    private LogFile mLogFile;

    /**
     * Shared request state: the URL, common parameters and signature of the current request, plus
     * the server domain and access token returned by the interface server. Each request step
     * overwrites the fields it sets.
     */
    private LogUploadInfo mLogUploadInfo;

    public LogFileJobExcutor() {
        // The child list is a snapshot taken here, so files created after construction are not
        // removed by deleteClientLogFile.
        mLogFile = new LogFile(CommonConstantValues.USER_VIEW_PATH);
        UserViewModel userViewModel = new UserViewModel();
        mLogFile.setChildList(userViewModel.getFileList(mLogFile));
        mLogUploadInfo = new LogUploadInfo();
    }

    /**
     * 执行服务器和客户端的删除工作
     *
     * @return 删除结果
     */
    public boolean deleteServerAndClientDataRequest() {
        // 先请求接口服务器获取log服务器地址，令牌
        boolean requestInterfaceResult = requestInterfaceServerGetDomain(HIVIEW_LOG_TYPE);
        // Each step returns early on failure, so local files are removed only after both the
        // Hiview and the UE server deletions succeed. A UE failure leaves the Hiview server data
        // already deleted.
        if (!requestInterfaceResult) {
            Logger.error(TAG, "deleteServerAndClientDataRequest requestInterfaceResult = false");
            return false;
        }

        // 再用获取的地址，请求删除服务器数据
        boolean deleteServerDataResult = requestDataOperationServer(HIVIEW_LOG_TYPE);
        if (!deleteServerDataResult) {
            Logger.error(TAG, "deleteServerAndClientDataRequest deleteServerDataResult = false");
            return false;
        }

        // 先请求接口服务器获取log服务器地址，令牌
        boolean requestUeInterfaceResult = requestInterfaceServerGetDomain(UE_LOG_TYPE);
        // From here on, mLogUploadInfo holds the UE domain and token in place of the Hiview ones,
        // which is why the UE data-operation request has to follow directly.
        if (!requestUeInterfaceResult) {
            Logger.error(TAG, "deleteUeServerAndClientDataRequest requestUeInterfaceResult = false");
            return false;
        }

        // 再用获取的地址，请求删除服务器数据
        boolean deleteUeServerDataResult = requestDataOperationServer(UE_LOG_TYPE);
        if (!deleteUeServerDataResult) {
            Logger.error(TAG, "deleteUeServerAndClientDataRequest deleteUeServerDataResult = false");
            return false;
        }

        // 删除客户端数据
        boolean deleteClientLogFileRes = deleteClientLogFile();
        Logger.info(TAG, "deleteClientLogFileRes result:", deleteClientLogFileRes);

        // deleteClientLogFile returns true on every path, so the outcome of this method is decided
        // by the four server steps.
        return deleteClientLogFileRes;
    }

    /**
     * 请求接口服务器获取log服务器地址及令牌
     *
     * @param logType 需要获取的log类型 0 为Hiviewlog
     * @return 请求结果，对于handle失败，不处理
     */
    private boolean requestInterfaceServerGetDomain(int logType) {
        // 获取url
        String interfaceUrl = getInterfaceOperationUrl(logType);
        // requestServer reads the URL from mLogUploadInfo rather than from a parameter, so it has
        // to be stored before repeatRequestServer runs.
        mLogUploadInfo.setConnectUrl(interfaceUrl);

        // 获取请求参数
        String requestCommonParamStr = requestCommonParam();
        mLogUploadInfo.setCommonParam(requestCommonParamStr);
        Logger.info(TAG, "requestCommonParamStr:");

        // 生成请求签名
        String interfaceUrlSign = Signature.getReqUrlSign(POST, interfaceUrl, requestCommonParamStr,
                Signature.getAuthToken());
        // No access token exists yet, so the interface request is signed with
        // Signature.getAuthToken(); requestServer sends this signature as the Authorization
        // header.
        mLogUploadInfo.setUrlSign(interfaceUrlSign);

        // 发送请求，获取请求结果
        String interfServerResponse = repeatRequestServer(requestCommonParamStr);

        // 处理请求结果
        return handleInterfServerResponse(interfServerResponse);
    }

    /**
     * Builds the interface server URL. The host comes from GrsConfigManager.getLogServiceUrl,
     * called with true for oversea beta users and false otherwise. The appID query parameter is
     * one of four constants, picked by log type and region; for example, a UE request from an
     * oversea beta user uses APPID_OVERSEAS_UE. An unknown type yields an empty string.
     */
    private String getInterfaceOperationUrl(int logtype) {
        String interfaceOperationUrl = "";
        if (logtype == HIVIEW_LOG_TYPE) {
            if (CommonUtils.getUserType() == CommonConstant.USERTYPE_OVERSEA_BETA) {
                interfaceOperationUrl = String.format(Locale.ENGLISH, "https://%s/v2/getServerDomain?appID=" +
                                "%s",
                        GrsConfigManager.getInstance().getLogServiceUrl(true), APPID_OVERSEAS);
            } else {
                interfaceOperationUrl = String.format(Locale.ENGLISH, "https://%s/v2/getServerDomain?appID=" +
                                "%s",
                        GrsConfigManager.getInstance().getLogServiceUrl(false), APPID_DOMESTIC);
            }
        } else if (logtype == UE_LOG_TYPE) {
            if (CommonUtils.getUserType() == CommonConstant.USERTYPE_OVERSEA_BETA) {
                interfaceOperationUrl = String.format(Locale.ENGLISH, "https://%s/v2/getServerDomain?appID=" +
                                "%s",
                        GrsConfigManager.getInstance().getLogServiceUrl(true), APPID_OVERSEAS_UE);
            } else {
                interfaceOperationUrl = String.format(Locale.ENGLISH, "https://%s/v2/getServerDomain?appID=" +
                                "%s",
                        GrsConfigManager.getInstance().getLogServiceUrl(false), APPID_DOMESTIC_UE);
            }
        } else {
            Logger.error(TAG, "Can't parse this type log : ", logtype);
        }
        return interfaceOperationUrl;
    }

    /**
     * 处理接口服务器的响应结果
     *
     * @param interfServerResponse 服务器响应结果
     * @return 成功与否
     */
    public boolean handleInterfServerResponse(String interfServerResponse) {
        // A null or empty body counts as failure, and that includes the null returned after three
        // failed attempts in repeatRequestServer.
        if (TextUtils.isEmpty(interfServerResponse)) {
            Logger.error(TAG, "interfServerResponse is empty");
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(interfServerResponse);
            String resCode = jsonObject.optString(RES_CODE);
            // Only the exact string "0" is success. optString returns "" for a missing key, so an
            // absent resCode also fails. Example:
            // {"resCode":"0","serverDomain":"d","accessToken":"t"} stores d and t and returns
            // true.
            if (TextUtils.isEmpty(resCode) || !RES_CODE_SUC.equals(resCode)) {
                Logger.error(TAG, "handleInterfServerResponse resCode=" + resCode);
                return false;
            }
            String serverDomain = jsonObject.optString(SERVER_DOMAIN);
            String accessToken = jsonObject.optString(ACCESS_TOKEN);
            // Only the domain is checked; the token is stored even when empty. Both values feed
            // getDataOperationUrl and the data-operation signature.
            if (!TextUtils.isEmpty(serverDomain)) {
                mLogUploadInfo.setServerAddress(serverDomain);
                mLogUploadInfo.setAccessToken(accessToken);
                return true;
            } else {
                Logger.error(TAG, "server domain is null");
                return false;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "handleInterfServerResponse JSONException in handleInterfServerResponse.");
            return false;
        }
    }

    /**
     * 请求删除服务器数据
     *
     * @param logtype 需要删除的服务器类型
     * @return 结果
     */
    public boolean requestDataOperationServer(int logtype) {
        // 获取url
        String dataOperationUrl = getDataOperationUrl(logtype);
        // Uses the server address left in mLogUploadInfo by handleInterfServerResponse, so
        // requestInterfaceServerGetDomain must first succeed for the same log type.
        mLogUploadInfo.setConnectUrl(dataOperationUrl);

        // 获取请求参数
        String deleteRequestParamStr = deleteRequestParam(DATA_OPERATION_DELETE);
        Logger.info(TAG, "deleteRequestParamStr:");

        // 生成请求签名
        String dataOperationUrlSign = Signature.getReqUrlSign(POST, dataOperationUrl, deleteRequestParamStr,
                mLogUploadInfo.getAccessToken());
        // Unlike the interface request, this one is signed with the access token returned by the
        // interface server.
        mLogUploadInfo.setUrlSign(dataOperationUrlSign);

        // 发送请求，获取请求结果
        String dataOperationServerResp = repeatRequestServer(deleteRequestParamStr);

        // 处理收到的删除响应
        return handleDataOperationResponse(dataOperationServerResp);
    }

    /**
     * Makes the same appID choice as getInterfaceOperationUrl, but the host is the domain stored
     * from the interface response. Unknown types return an empty string.
     */
    private String getDataOperationUrl(int logtype) {
        String dataOperationUrl = "";
        if (logtype == HIVIEW_LOG_TYPE) {
            if (CommonUtils.getUserType() == CommonConstant.USERTYPE_OVERSEA_BETA) {
                dataOperationUrl = String.format(Locale.ENGLISH, "https://%s/v2/dataOperation?appID=%s",
                        mLogUploadInfo.getServerAddress(), APPID_OVERSEAS);
            } else {
                dataOperationUrl = String.format(Locale.ENGLISH, "https://%s/v2/dataOperation?appID=%s",
                        mLogUploadInfo.getServerAddress(), APPID_DOMESTIC);
            }
        } else if (logtype == UE_LOG_TYPE) {
            if (CommonUtils.getUserType() == CommonConstant.USERTYPE_OVERSEA_BETA) {
                dataOperationUrl = String.format(Locale.ENGLISH, "https://%s/v2/dataOperation?appID=%s",
                        mLogUploadInfo.getServerAddress(), APPID_OVERSEAS_UE);
            } else {
                dataOperationUrl = String.format(Locale.ENGLISH, "https://%s/v2/dataOperation?appID=%s",
                        mLogUploadInfo.getServerAddress(), APPID_DOMESTIC_UE);
            }
        } else {
            Logger.error(TAG, "Can't parse this type log : ", logtype);
        }
        return dataOperationUrl;
    }

    /**
     * 处理服务器删除响应
     *
     * @param dataOperationServerResp 删除响应结果
     * @return 结果
     */
    public boolean handleDataOperationResponse(String dataOperationServerResp) {
        if (TextUtils.isEmpty(dataOperationServerResp)) {
            Logger.error(TAG, "dataOperationServerResp is empty");
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(dataOperationServerResp);
            String resCode = jsonObject.optString(RES_CODE);
            Logger.info(TAG, "requestDataOperationServer resCode: ", resCode);

            // Success only when resCode equals "0"; no other field of the body is used.
            if (!TextUtils.isEmpty(resCode) && RES_CODE_SUC.equals(resCode)) {
                return true;
            }
            return false;
        } catch (JSONException e) {
            Logger.error(TAG, "requestDataOperationServer in handleDataOperationResponse.");
            return false;
        }
    }

    /**
     * 获取请求参数
     *
     * @return 请求参数
     */
    private String requestCommonParam() {
        // Produces an application/x-www-form-urlencoded body in a fixed key order: model,
        // romVersion, magicVersion, osVersion, countryCode, shaSN. The countryCode key carries the
        // MCC from getMcc. Keys and values go through urlEncode, except the shaSN value, which is
        // appended exactly as getDeviceSymbol returns it.
        StringBuilder sb = new StringBuilder();
        // model=xx
        sb.append(urlEncode("model")).append(EQUAL_SYMBOL).append(urlEncode(DeviceInfo.getModel()));
        sb.append(AND_SYMBOL);
        // romVersion=xx
        sb.append(urlEncode("romVersion")).append(EQUAL_SYMBOL).append(urlEncode(DeviceInfo.getVersion()));
        sb.append(AND_SYMBOL);
        // magicVersion=xx
        sb.append(urlEncode("magicVersion")).append(EQUAL_SYMBOL).append(
            urlEncode(DeviceInfo.getMagicVersion()));
        sb.append(AND_SYMBOL);
        // osVersion=xx
        sb.append(urlEncode("osVersion")).append(EQUAL_SYMBOL).append(urlEncode(DeviceInfo.getAndroidVersion()));
        sb.append(AND_SYMBOL);
        // mcc=xx
        sb.append(urlEncode("countryCode")).append(EQUAL_SYMBOL).append(urlEncode(getMcc()));
        sb.append(AND_SYMBOL);

        // Logged before shaSN is appended, so the logged parameters leave out the device
        // identifier.
        Logger.info(TAG, "requestCommonParam:", sb.toString());
        // shaSN=xx
        String shaSN = getDeviceSymbol();
        // A null identifier is only logged, and building the body continues.
        if (shaSN == null) {
            Logger.error(TAG, "shaSN is null");
        }
        sb.append(urlEncode("shaSN")).append(EQUAL_SYMBOL).append(shaSN);

        return sb.toString();
    }

    /**
     * 获取删除请求参数
     *
     * @param operation 请求类型 （delete）
     * @return 请求参数
     */
    public String deleteRequestParam(String operation) {
        // Prefixes the operation to freshly rebuilt common parameters. For example,
        // deleteRequestParam("delete") gives op=delete&model=...&shaSN=....
        StringBuilder sb = new StringBuilder();
        // op=xx
        sb.append(urlEncode("op")).append(EQUAL_SYMBOL).append(urlEncode(operation));
        sb.append(AND_SYMBOL);

        sb.append(requestCommonParam());

        return sb.toString();
    }

    /**
     * 获取设备唯一标识
     *
     * @return 设备唯一标识
     */
    public String getDeviceSymbol() {
        // Every user type except oversea commercial sends a SHA-256 digest of the serial number.
        // Oversea commercial users send the UUID read from the file system instead, which is null
        // when neither UUID file exists.
        if (CommonUtils.getUserType() != CommonConstant.USERTYPE_OVERSEA_COMMERCIAL) {
            return MessageDigestUtils.messageDigest(DeviceInfo.getSn(), "SHA-256");
        } else {
            return getUuid();
        }
    }

    /**
     * Returns null for null or empty input, the UTF-8 form-encoded string otherwise, and an empty
     * string if UTF-8 encoding throws. Example: "a b&c" becomes "a+b%26c".
     */
    private String urlEncode(String str) {
        String urlEncode = null;
        if (str != null && str.length() != 0) {
            urlEncode = "";
            try {
                urlEncode = URLEncoder.encode(str, UTF_8);
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, str + " UnsupportedEncodingException");
            }
        }
        return urlEncode;
    }

    /**
     * 重复请求服务器
     *
     * @param requestParam 请求内容
     * @return 服务器响应
     */
    public String repeatRequestServer(String requestParam) {
        // Makes up to REPEAT_TIMES attempts with no delay between them and returns the first
        // non-empty response. Null means every attempt failed or returned an empty body.
        for (int i = 1; i <= REPEAT_TIMES; i++) {
            String response = requestServer(requestParam);
            if (!TextUtils.isEmpty(response)) {
                return response;
            }
        }
        return null;
    }

    /**
     * 请求服务器
     *
     * @param requestParam 请求内容
     * @return 服务器响应
     */
    private String requestServer(String requestParam) {
        // A null body returns at once, without opening a connection.
        if (requestParam == null) {
            return null;
        }

        HttpsURLConnection urlConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            Logger.info(TAG, " requestServer requestParam: ");
            // The URL and the Authorization value come from mLogUploadInfo, which the caller sets
            // for the current request.
            urlConnection = Factories.getInstance().createHttpsCertifConnection(mLogUploadInfo.getConnectUrl());
            urlConnection.setSSLSocketFactory(AndroidCaTrustManager.getSslSocketFactory());
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(BusinessUtils.READ_TIMEOUT);
            urlConnection.setConnectTimeout(BusinessUtils.CONNECT_TIMEOUT);

            // 设置是否输出
            urlConnection.setDoOutput(true);

            // 设置通用的请求属性
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("connection", "keep-alive");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Authorization", mLogUploadInfo.getUrlSign());

            urlConnection.connect();
            Logger.info(TAG, "connect success");

            outputStream = urlConnection.getOutputStream();
            // The body is encoded with the platform default charset, while the response below is
            // decoded as UTF-8.
            outputStream.write(requestParam.getBytes(Charset.defaultCharset()));
            StringBuilder respInfo = new StringBuilder(16);

            byte[] readBytes = new byte[1024];
            // Reading the response code sends the request, so the body has to be written before
            // this call.
            int resp = urlConnection.getResponseCode();

            int readLen = 0;
            // Only HTTP 200 is read. Any other status, like an IOException, gives null, which
            // makes repeatRequestServer try again.
            if (resp == HTTP_RESPONSE_CODE_OK) {
                inputStream = urlConnection.getInputStream();
                // Reads 1024-byte chunks into a growing buffer until read returns -1. All
                // collected bytes are then decoded at once, so a multi-byte UTF-8 character split
                // across two chunks stays intact.
                readLen = inputStream.read(readBytes);
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                while (readLen != READ_FINISH_SYMBOL) {
                    received.write(readBytes, 0, readLen);
                    readLen = inputStream.read(readBytes);
                }
                respInfo.append(received.toString(UTF_8));
                return respInfo.toString();
            } else {
                Logger.error(TAG, "requestServer resp=" + resp);
                return null;
            }
        } catch(IOException e) {
            Logger.error(TAG, "IOException in requestServer.");
            return null;
        } finally {
            // Runs on every path, including the early returns, so the streams are closed and the
            // connection is released after each attempt.
            FileUtils.safeClose(inputStream);
            FileUtils.safeClose(outputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * 删除指定文件
     *
     * @return 结果
     */
    public boolean deleteClientLogFile() {
        // A missing or empty child list counts as success. Otherwise each snapshot entry is passed
        // to deleteFileDir, and true is returned whatever those calls do.
        List<LogFile> childList = mLogFile.getChildList();
        if (childList == null || childList.isEmpty()) {
            return true;
        }
        for (LogFile file : childList) {
            mLogFile.deleteFileDir(file);
        }
        return true;
    }

    /**
     * Resolves the MCC from the area table. Country codes "999" and "-1" fall back to matching the
     * customization version against each AreaInfo locale; any other code is matched against
     * AreaInfo.getCode(). The first match wins. No match, an empty customization version or a
     * missing table gives null.
     */
    private String getMcc() {
        String mcc = null;
        List<AreaInfo> areaInfos = AreaConfigGenerator.getInstance().getAreaInfoList();
        String countryCode = CommonUtils.getCountryCode();

        if (areaInfos != null) {
            if (GENERAL_VERSION.equals(countryCode) || ERROR_VERSION.equals(countryCode)) {
                String cust = CommonUtils.getCustVersion();
                if (!TextUtils.isEmpty(cust)) {
                    for (AreaInfo areaInfo : areaInfos) {
                        if (cust.equals(areaInfo.getLocale())) {
                            mcc = areaInfo.getMcc();
                            break;
                        }
                    }
                } else {
                    Logger.error(TAG, "No available mcc");
                }
            } else {
                for (AreaInfo areaInfo : areaInfos) {
                    if (areaInfo.getCode().equals(countryCode)) {
                        mcc = areaInfo.getMcc();
                        break;
                    }
                }
            }
        }
        return mcc;
    }

    /**
     * UserViewer文件夹检查和清理
     * 
     * @param userViewFolder UserViewer文件夹
     * @param willUpdateSize 待导出的文件大小
     */
    public void checkupViewerFolder(File userViewFolder, long willUpdateSize) {
        // A missing folder or a null listing leaves the folder untouched.
        if (userViewFolder == null || !userViewFolder.exists()) {
            return;
        }
        File[] listFile = userViewFolder.listFiles();
        if (listFile == null) {
            return;
        }

        // Sorted oldest first by last-modified time, so both passes below handle earlier files
        // before newer ones.
        Arrays.sort(listFile, new Comparator<File>() {
            @Override
            public int compare(final File lhs, final File rhs) {
                return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
            }
        });

        long fileSizeForCapacityCtrl = 0;
        // Ends as the index just past the last overtime file deleted, because fileCount runs one
        // ahead of the zero-based index; the size pass starts there.
        int startFileNum = 0;

        int fileCount = 0;
        for (File file : listFile) {
            fileCount++;
            // Regular files older than two years are deleted, and the rest add to the running
            // size. A subdirectory is removed entirely and is not counted.
            if (file.isFile()) {
                // 1、清理超时的日志
                if (isOverTimeFile(file)) {
                    boolean isFileDeleteSuc = file.delete();
                    if (!isFileDeleteSuc) {
                        Logger.info(TAG, "file deleted fail");
                    }
                    Logger.info(TAG, "deleted overtime file:", file.getName());
                    startFileNum = fileCount;
                } else {
                    // 2、统计未超时文件大小
                    fileSizeForCapacityCtrl += file.length();
                }
            } else {
                FileUtils.deleteDirectory(file);
                Logger.error(TAG, "directory can't be exist in UserViewer");
            }
        }

        // 4、 统计文件总大小，空间大了就按时间顺序删除日志 （小于360,从startFileNum开始删除）
        for (int i = startFileNum; i < listFile.length; i++) {
            // Stops as soon as the kept size plus the incoming size fits the cap. Example: kept
            // files total 350 MiB and willUpdateSize is 20 MiB, so 370 > 360 and the oldest file,
            // say 15 MiB, is removed. Then 335 + 20 = 355 fits and the loop ends.
            if (fileSizeForCapacityCtrl + willUpdateSize <= USER_VIEWER_CAPACITY) {
                break;
            }
            File file = listFile[i];
            // The length is read before the delete because File.length() returns 0 once the file
            // is gone.
            fileSizeForCapacityCtrl -= file.length();
            boolean isFileDeleteSuc = file.delete();
            if (!isFileDeleteSuc) {
                Logger.info(TAG, "deleted fail:", file.getName());
            }
            Logger.info(TAG, "deleted for full:", file.getName());
        }
    }

    /**
     * 判断文件是否超过2年
     * 
     * @param file 判断文件
     * @return true 超过2年
     */
    private boolean isOverTimeFile(File file) {
        // Compares the last-modified time with the current time moved back two years in the
        // default time zone; strictly older returns true. Example: a file last changed 25 months
        // ago is overtime, while one changed 23 months ago is not.
        long lastTime = file.lastModified();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.YEAR, OVER_YEARS);
        long timeStamp = calendar.getTimeInMillis();
        if (lastTime < timeStamp) {
            return true;
        }
        return false;
    }

    /**
     * 读取uuid
     *
     * @return String uuid
     */
    public String getUuid() {
        // Tries UUID_PATH first and UUID_SECOND_PATH as a fallback; if neither exists, the result
        // is null.
        File file = new File(UUID_PATH);
        if (!file.exists()) {
            file = new File(UUID_SECOND_PATH);
            if (!file.exists()) {
                return null;
            }
        }
        char[] buf = new char[1024];
        String result = null;
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), UTF_8);
            // A single read of at most 1024 chars. An empty file or an IOException leaves the
            // result null.
            int len = reader.read(buf);
            if (len > 0) {
                result = String.valueOf(buf, 0, len);
            }
        } catch (IOException e) {
            Logger.error(TAG, "IOException in getUuid.");
        } finally {
            FileUtils.safeClose(reader);
        }
        return result;
    }
}
