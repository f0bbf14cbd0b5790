/*
 * Asks the upload server where and how to send one log file, then sorts the server's answer into
 * success, retry or failure. execute calls reqUploadInfoFromInfServer again while the result is
 * REQUEST_PATCH_POLICY_UNMATCH, up to MAX_RETRY_TIMES attempts, and handleResponse maps the last
 * code. Each attempt reads the patch policy and splits the file into patches in a sibling
 * directory. When the upload is encrypted, each patch is AES-encrypted with a key from the
 * upload's secret and this instance's IV. The patches are then hashed, and a URL-encoded body is
 * built, signed and posted through mConn. The LogUploadInfo object carries the connect URL,
 * signature, secret and patch list from one step to the next.
 */
package com.hihonor.idaptunnel.action;

import android.text.TextUtils;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.Action;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.response.GetUploadInfoResponseResult;
import com.hihonor.idaptunnel.response.ResponseResult;
import com.hihonor.idaptunnel.security.Encrypter;
import com.hihonor.idaptunnel.security.MessageDigestUtils;
import com.hihonor.idaptunnel.security.SecurityUtils;
import com.hihonor.idaptunnel.security.Signature;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

public class ReqServerUploadInfoAction extends Action {
    /**
     * A longer file name is cut to its first 255 characters (substring end MAX_FILE_NAME_LENGTH -
     * 1) before it is sent as fileName.
     */
    private static final int MAX_FILE_NAME_LENGTH = 256;

    private static final String TAG = "ReqServerUploadInfoAction";

    private static final String AND_SYMBOL = "&";

    private static final String EQUAL_SYMBOL = "=";

    private static final String REQ_PARAM_LOG_TYPE = "logType";

    private static final String REQ_PARAM_PATCH_VER = "patchVer";

    private static final String REQ_PARAM_PATCH_NUM = "patchNum";

    private static final String REQ_PARAM_PATCH_SIZE = "patchSize";

    private static final String REQ_PARAM_FILE_NAME = "fileName";

    private static final String REQ_PARAM_FILE_SIZE = "fileSize";

    private static final String REQ_PARAM_FILE_HASH_LIST = "fileHashList";

    private static final String REQ_PARAM_ENC_KEY = "encryptKey";

    /**
     * Patches go into this subdirectory next to the file, or into SPLIT_NFF_OUT_DIR when the
     * repair-mode system property is set.
     */
    private static final String SPLIT_OUT_DIR = "split";

    private static final String SPLIT_NFF_OUT_DIR = "splitNff";


    /**
     * Used when no policy is stored: version "0", at most 10 patches and a patch size of 33554432
     * bytes (32 MiB).
     */
    private static final String DEFAULT_PATCH_POLICY = "{\"patchVer\":\"0\", \"patchNum\":\"10\", \"patchSize\":\"33554432\"}";

    /**
     * The same path, with appID filled from the channel id, is used both to build the request URL
     * and to compute the request signature.
     */
    private static final String SERVER_URL_PATH = "/v2/getUploadInfo?appID=%s";

    /**
     * The first placeholder is the server host from LogUploadInfo, the second the channel id used
     * as appID.
     */
    private static final String SERVER_URL_REQ = "https://%s" + SERVER_URL_PATH;

    /**
     * Generated once per action instance, so every patch encrypted by this instance uses the same
     * 16-byte IV, and this IV is sent together with the key in the encryptKey parameter.
     */
    private byte[] encryptIv = CommonUtils.genRandomBytesIv(16);

    /**
     * constructor
     *
     * @param conn
     *            connect
     */
    public ReqServerUploadInfoAction(Conn conn) {
        super(conn);
    }

    /**
     * Every call counts as an attempt, the first one included, so at most MAX_RETRY_TIMES requests
     * are sent. Only the code from the last attempt reaches handleResponse.
     */
    @Override
    public int execute(LogUploadInfo logUploadInfo) {
        int unMatchTime = 0;
        int code;
        do {
            code = reqUploadInfoFromInfServer(logUploadInfo);
            unMatchTime++;
        } while(code == ResponseResult.REQUEST_PATCH_POLICY_UNMATCH && unMatchTime < MAX_RETRY_TIMES);
        return handleResponse(logUploadInfo, code);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Reads the "patchPolicy" preference and falls back to DEFAULT_PATCH_POLICY when it is empty
     * or missing. If parsing yields null, reqUploadInfoFromInfServer stops with the default error
     * code.
     */
    private GetUploadInfoResponseResult.PatchPolicy getPatchPolicy() {
        String patchPolicyString = SharedPrefsUtils
                .getStringValue("patchPolicy");
        if (TextUtils.isEmpty(patchPolicyString)) {
            patchPolicyString = DEFAULT_PATCH_POLICY;
        }

        return ResponseResult
                .parseObject(patchPolicyString, GetUploadInfoResponseResult.PatchPolicy.class);
    }

    /**
     * Starts the request body and, as a side effect, stores the full connect URL on logUploadInfo,
     * which getResponseCode later reads. fileHashList is appended exactly as passed in.
     */
    private StringBuilder setReqParamByFile(StringBuilder reqParamBuf, File file, String fileHashList, LogUploadInfo logUploadInfo) throws UnsupportedEncodingException {
        String fileName = file.getName();
        if (fileName.length() > MAX_FILE_NAME_LENGTH) {
            fileName = fileName.substring(0, MAX_FILE_NAME_LENGTH - 1);
        }

        logUploadInfo.setConnectUrl(String.format(Locale.ENGLISH, SERVER_URL_REQ,
                logUploadInfo.getServerAddress(), logUploadInfo.getChannelId()));

        // The common parameters start the query without a leading "&". Every later field prepends
        // its own "&", so this method must run before setReqParamByPatch.
        reqParamBuf.append(logUploadInfo.getCommonParam());
        // log type
        reqParamBuf.append(AND_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_LOG_TYPE, "UTF-8"));
        reqParamBuf.append(EQUAL_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(String.valueOf(logUploadInfo.getUserType()),
                "UTF-8"));


        //file info
        reqParamBuf.append(AND_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_FILE_NAME, "UTF-8"));
        reqParamBuf.append(EQUAL_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(fileName, "UTF-8"));

        reqParamBuf.append(AND_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_FILE_SIZE, "UTF-8"));
        reqParamBuf.append(EQUAL_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(String.valueOf(file.length()), "UTF-8"));

        reqParamBuf.append(AND_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_FILE_HASH_LIST, "UTF-8"));
        reqParamBuf.append(EQUAL_SYMBOL);
        reqParamBuf.append(fileHashList);

        return reqParamBuf;
    }

    /**
     * Appends the key and patch fields after those written by setReqParamByFile. paramKey is "0"
     * when the upload is not encrypted. patchNum is the number of patches actually produced, not
     * the stored policy value.
     */
    private StringBuilder setReqParamByPatch(StringBuilder reqParamBuf, String patchVer, long patchPolicySize, int patchPolicyNum, String paramKey) throws UnsupportedEncodingException {
        reqParamBuf.append(AND_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_ENC_KEY, "UTF-8"));
        reqParamBuf.append(EQUAL_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(paramKey, "UTF-8"));

        // patch policy
        reqParamBuf.append(AND_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_PATCH_SIZE, "UTF-8"));
        reqParamBuf.append(EQUAL_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(String.valueOf(patchPolicySize), "UTF-8"));

        reqParamBuf.append(AND_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_PATCH_NUM, "UTF-8"));
        reqParamBuf.append(EQUAL_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(String.valueOf(patchPolicyNum), "UTF-8"));

        reqParamBuf.append(AND_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_PATCH_VER, "UTF-8"));
        reqParamBuf.append(EQUAL_SYMBOL);
        reqParamBuf.append(URLEncoder.encode(patchVer, "UTF-8"));
        return reqParamBuf;
    }

    /**
     * Signs the body for a POST to SERVER_URL_PATH using the access token, connects, writes the
     * body and parses the reply. The passed-in code is returned unchanged if the write fails, the
     * reply is empty, parsing returns null or parseUploadInfoResponse returns false.
     */
    private int getResponseCode(LogUploadInfo logUploadInfo, String reqParam, int code) throws IOException, NumberFormatException {
        String urlPath = String.format(Locale.ENGLISH, SERVER_URL_PATH,
                logUploadInfo.getChannelId());
        String urlSign = Signature.getReqUrlSign("POST",
                urlPath, reqParam, logUploadInfo.getAccessToken());
        int tempCode = code;
        logUploadInfo.setUrlSign(urlSign);
        // connect
        ConnInfo connInfo = new ConnInfo();
        connInfo.setConnectUrl(logUploadInfo.getConnectUrl());
        connInfo.setUrlSign(logUploadInfo.getUrlSign());
        // On a failed connect, the address on the object and the stored "ServerDomain" value are
        // both cleared, and CMD_CONNECT_FAILED is returned, which handleResponse may turn into a
        // retry.
        if (mConn.connect(connInfo) != Conn.CONNECT_SUCCESS) {
            // clear the domain name
            logUploadInfo.setServerAddress("");
            SharedPrefsUtils.saveStringValue("ServerDomain", "");
            tempCode = ResponseResult.CMD_CONNECT_FAILED;
        } else if (mConn.write(reqParam.getBytes("UTF-8"))) {
            // get response
            String result = mConn.getResponse();
            if (!TextUtils.isEmpty(result)) {
                GetUploadInfoResponseResult responseResult
                        = ResponseResult.parse(result, GetUploadInfoResponseResult.class);
                if(responseResult != null && responseResult.parseUploadInfoResponse(logUploadInfo)){
                    tempCode = responseResult.getResCode();
                }
            }
        }
        return tempCode;
    }

    /**
     * Runs one full attempt: policy, split, optional encryption, hashing, body building, then the
     * network call. A null input, a failed split, a failed patch list, an IOException or a
     * NumberFormatException leaves CMD_DEFAULT_ERR_CODE as the result.
     */
    private synchronized int reqUploadInfoFromInfServer(LogUploadInfo logUploadInfo) {
        int code = ResponseResult.CMD_DEFAULT_ERR_CODE;
        try {
            // step1 : get current file patch policy
            GetUploadInfoResponseResult.PatchPolicy patchPolicy = getPatchPolicy();

            if (patchPolicy == null || logUploadInfo == null) {
                Logger.error(TAG, "patchPolicy or logUploadInfo is null.");
                return code;
            }
            Logger.info(TAG, "Local patchPolicy:", ResponseResult.toJson(patchPolicy));

            int patchPolicyNum = patchPolicy.getPatchNum();
            String filePath = logUploadInfo.getFilePath();

            // step2 : split file to patches
            File file = new File(filePath);
            long fileSize = file.length();
            // Chooses the per-patch byte size; see getPatchPolicySize.
            long patchPolicySize = getPatchPolicySize(patchPolicy, fileSize, patchPolicyNum);
            // The split result replaces the policy's patch count, so the later steps use the count
            // that was actually produced. A negative result means the split failed.
            patchPolicyNum = FileUtils.splitFileBySize(file, patchPolicySize,
                    getSplitOutDir(file));
            Logger.info(TAG, "Split number:", patchPolicyNum, " Split size:", patchPolicySize);
            if (patchPolicyNum < 0) {
                return code;
            }

            // step3 : create and execute server request for uploading
            SecretKeySpec key = null;
            // "0" stays as the encryptKey value when encryption is off or the key JSON could not
            // be built.
            String paramKey = "0";
            if (logUploadInfo.isEncrypt()) {
                // key stays null when encryption is off, and createPatchUploadInfoList then hashes
                // the plain patches without encrypting them.
                key = createSecretKey(logUploadInfo);
                String jsonToString = CommonUtils.createJsonStringToServer(key, encryptIv);
                if (jsonToString != null) {
                    paramKey = URLEncoder.encode(jsonToString, "UTF-8");
                }
            }

            List<LogUploadInfo.PatchUploadInfo> patchUploadInfoList =
                    createPatchUploadInfoList(file, patchPolicyNum, key, logUploadInfo);
            // The list is stored before the null check, so after a failed encryption logUploadInfo
            // holds a null patch list.
            logUploadInfo.setPatchUploadInfoList(patchUploadInfoList);

            if (patchUploadInfoList == null) {
                Logger.error(TAG,"patchUploadInfoList is not initialized");
                return code;
            }

            // Each patch's path, MD5, SHA-256 and size are serialized to JSON and sent as
            // fileHashList.
            String fileHashList = ResponseResult.toJson(patchUploadInfoList);

            // Build the request parameters from the file and its patches
            StringBuilder reqParamBuf = new StringBuilder(16);
            reqParamBuf = setReqParamByFile(reqParamBuf, file, fileHashList, logUploadInfo);
            reqParamBuf = setReqParamByPatch(reqParamBuf, patchPolicy.getPatchVer(), patchPolicySize, patchPolicyNum, paramKey);
            String reqParam = reqParamBuf.toString();

            code = getResponseCode(logUploadInfo, reqParam, code);
        } catch (IOException e) {
            Logger.error(TAG, "IOException.");
        } catch (NumberFormatException e) {
            Logger.error(TAG, "NumberFormatException.");
        }

        return code;
    }

    /**
     * Returns Long.MAX_VALUE, which yields a single patch holding the whole file, when the file is
     * empty or missing, the policy size is not positive, or at most one patch is allowed. Example:
     * a 100 MiB file with 32 MiB × 10 fits, so 32 MiB is kept.
     */
    private long getPatchPolicySize(GetUploadInfoResponseResult.PatchPolicy patchPolicy, long fileSize, int patchPolicyNum) {
        long patchPolicySize = patchPolicy.getPatchSize();
        if (fileSize <= 0 || patchPolicySize <= 0 || patchPolicyNum <= 1) {
            patchPolicySize = Long.MAX_VALUE;
        } else {
            patchPolicySize = countOutSplitSizeByPolicy(fileSize, patchPolicySize,
                    patchPolicyNum);
        }
        return patchPolicySize;
    }

    /**
     * CommonUtils records the raw code before it is mapped. REQUEST_PATCH_POLICY_UNMATCH arrives
     * here only after execute has used up its attempts. The retry counter lives on logUploadInfo,
     * so it keeps counting across separate execute calls.
     */
    private int handleResponse(LogUploadInfo logUploadInfo, int code) {
        int retCode;
        if (logUploadInfo == null) {
            Logger.error(TAG, "logUploadInfo is null");
            return ResponseResult.CMD_UPLOAD_END_FAIL;
        }

        int retryTimes = logUploadInfo.getGetAuthRetryTimes();
        CommonUtils.setErrorCode(code);
        switch (code) {
            case 0:
                retCode = 0;
                break;
            case ResponseResult.REQUEST_SERVER_MISS_PARAM:
            case ResponseResult.REQUEST_SERVER_PARAM_ERR:
            case ResponseResult.AUTH_STATE_AUTHEN_FAILURE:
            case ResponseResult.REQUEST_PATCH_POLICY_UNMATCH:
            case ResponseResult.REQUEST_COUNTRY_NOT_SUPPORT:
            case ResponseResult.AUTH_STATE_COUNTRY_NOT_SUPPORT:
            case ResponseResult.REQUEST_SERVER_PHONE_NOT_SUPPORT:
                retCode = ResponseResult.CMD_UPLOAD_END_FAIL;
                break;
            // When the server is busy, the retry state is also marked so that the retry resumes at
            // this server upload-info step. A connect failure sets no such state.
            case ResponseResult.REQUEST_SERVER_SYSTEM_BUSY:
                if (retryTimes < MAX_RETRY_TIMES) {
                    logUploadInfo.setGetAuthRetryTimes(retryTimes + 1);
                    logUploadInfo.setOvercommRetryState(BusinessUtils.RETRY_STATE_SERVER_UPLOAD_INFO);
                    retCode = ResponseResult.CMD_NEED_RETRY;
                } else {
                    retCode = ResponseResult.CMD_UPLOAD_END_FAIL;
                }
                break;
            case ResponseResult.CMD_CONNECT_FAILED:
                if (retryTimes < MAX_RETRY_TIMES) {
                    logUploadInfo.setGetAuthRetryTimes(retryTimes + 1);
                    retCode = ResponseResult.CMD_NEED_RETRY;
                } else {
                    retCode = ResponseResult.CMD_UPLOAD_END_FAIL;
                }
                break;
            default:
                // Any unlisted code is kept by adding it to GET_AUTH_STATE_OTHER_ERR.
                logUploadInfo.setUploadErrCode(BusinessUtils.GET_AUTH_STATE_OTHER_ERR + code);
                retCode = ResponseResult.CMD_UPLOAD_END_FAIL;
                break;
        }
        return retCode;
    }

    /*
     * create secret key
     * */
    private SecretKeySpec createSecretKey(LogUploadInfo logUpload) {
        // A secret already on the upload is reused, so repeated attempts encrypt with the same
        // key. Otherwise a new one is made by hex-encoding an HMAC-SHA256 over the current time
        // and a 16-character random string, and stored for later calls.
        String secret = logUpload.getSecret();
        if (TextUtils.isEmpty(secret)) {
            //create secret key
            String randomString = SecurityUtils.getRandomString(16);
            byte[] rawHmac = MessageDigestUtils.digest2Byte(
                String.valueOf(System.currentTimeMillis()), randomString,
                "HmacSHA256");
            secret = SecurityUtils.bytes2Hex(rawHmac);
            logUpload.setSecret(secret);
        }
        return Encrypter.getKey(secret, "AES");
    }

    /**
     * With one patch the original file is used. Otherwise patch i is looked up as the file name
     * plus a three-digit suffix, e.g. a.zip.002 for i = 2, in the split directory. If any patch
     * fails to encrypt, the whole list is abandoned and null is returned.
     */
    private List<LogUploadInfo.PatchUploadInfo> createPatchUploadInfoList(File file, int patchPolicyNum, SecretKeySpec key, LogUploadInfo uploadInfo) {
        List<LogUploadInfo.PatchUploadInfo> patchInfoList = new ArrayList<LogUploadInfo.PatchUploadInfo>(16);
        for (int i = 0; i < patchPolicyNum; i++) {
            File patchFile;
            if (patchPolicyNum == 1) {
                patchFile = file;
            } else {
                patchFile = new File(getSplitOutDir(file) + File.separator + file.getName()
                        + String.format(Locale.ENGLISH, ".%03d", i));
            }
            if (key != null) {
                //encrypt
                patchFile = getFileWithEncrypt(patchFile, key, patchPolicyNum, uploadInfo);
                if (patchFile == null) {
                    return null;
                }
            }
            if (patchFile != null) {
                LogUploadInfo.PatchUploadInfo patchInfo;
                // The hashes and size describe the file that will actually be uploaded, which is
                // the encrypted file when a key is given.
                String fileMd5 = MessageDigestUtils.messageDigest(patchFile, "MD5");
                String fileSha256 = MessageDigestUtils.messageDigest(patchFile, "SHA-256");
                patchInfo = new LogUploadInfo.PatchUploadInfo().setFilePath(patchFile.toString())
                        .setFileMd5(fileMd5).setFileSha256(fileSha256)
                        .setFileSize(String.valueOf(patchFile.length()));
                patchInfoList.add(patchInfo);
            }
        }
        return patchInfoList;
    }

    /**
     * After a successful encryption, a split patch has its plaintext deleted. A single-patch
     * upload keeps the original file and records the encrypted copy's path on uploadInfo.
     */
    private File getFileWithEncrypt(File patchFile, SecretKeySpec key, int patchPolicyNum, LogUploadInfo uploadInfo) {
        File encryptFile =
                        Encrypter.getEncrypter("AES")
                                        .encryptFile(patchFile, key, encryptIv);
        if (encryptFile != null) {
            if (patchPolicyNum > 1) {
                if (!patchFile.delete()) {
                    Logger.info(TAG, "Delete patchFile failed:", patchFile.getName());
                }
            } else {
                uploadInfo.setEncryptFile(encryptFile.toString());
            }
        }
        // If encryption fails, null is returned: no unencrypted patch is uploaded in its place.
        return encryptFile;
    }

    /**
     * count out split size by given policy
     *
     * @param fileSize current file size
     * @param policySize max size of single file
     * @param policyNum max number of files
     *
     * @return count out split size by given policy
     */
    private long countOutSplitSizeByPolicy(long fileSize, long policySize, int policyNum) {
        // Ceiling division keeps the patch count at or below policyNum when the policy size is too
        // small. Example: 1,000,000,003 bytes against 10 × 33,554,432 gives 100,000,000 + 1 =
        // 100,000,001 bytes per patch, so ten patches cover the file.
        if (fileSize <= policyNum * policySize) {
            return policySize;
        }

        // If the first policy is not satisfied, it will be divided
        // to the maximum number and equalize the size
        if (fileSize % policyNum == 0) {
            policySize = fileSize / policyNum;
        } else {
            policySize = fileSize / policyNum + 1;
        }

        return policySize;
    }

    /**
     * get split out file dir
     *
     * @param file split file
     * @return get split out file dir
     */
    private String getSplitOutDir(File file) {
        // Called both when splitting and when locating patches, and it reads the property each
        // time. For dir/a.zip the result is dir/split, or dir/splitNff in repair mode.
        String outDir;
        if (getIsRepairMode()) {
            outDir = file.getParent() + File.separator + SPLIT_NFF_OUT_DIR;
        } else {
            outDir = file.getParent() + File.separator + SPLIT_OUT_DIR;
        }
        return outDir;
    }

    /**
     * get Is Repair Mode
     *
     * @return Is Repair Mode or not
     */
    private boolean getIsRepairMode() {
        // An unset property counts as false.
        boolean isRepairMode = SystemPropertiesEx.getBoolean("persist.sys.RepairMode", false);
        Logger.info(TAG, "isRepairMode=", isRepairMode);
        return isRepairMode;
    }
}
