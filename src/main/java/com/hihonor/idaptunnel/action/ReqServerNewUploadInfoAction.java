/*
 * Requests the upload details the server wants for the file named by fileUniqueFlag, sending the
 * locally stored patch policy version with it. execute calls reqNewUploadInfoFromInfServer
 * repeatedly while the server reports a patch policy mismatch, up to MAX_RETRY_TIMES attempts.
 * handleResponse then turns the last code into success, a retry or a failure. Each attempt reads
 * the patch policy from shared preferences or the built-in default, builds the body and signs it
 * with the access token, and connects to the server address held on LogUploadInfo.
 * GetUploadInfoResponseResult then fills the LogUploadInfo from the reply.
 */
package com.hihonor.idaptunnel.action;

import android.text.TextUtils;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.Action;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.response.GetUploadInfoResponseResult;
import com.hihonor.idaptunnel.response.ResponseResult;
import com.hihonor.idaptunnel.security.Signature;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * 请求获取最新上报文件对应信息Action类。
 */
public class ReqServerNewUploadInfoAction extends Action {
    private static final String TAG = "ReqServerNewUploadInfoAction";

    private static final String SERVER_URL_REQ = "https://%s/v2/getNewUploadInfo?appID=%s";

    private static final String SERVER_URL_PATH = "/v2/getNewUploadInfo?appID=%s";

    private static final String REQ_PARAM_FILE_UNIQUE_FLAG = "fileUniqueFlag";

    private static final String REQ_PARAM_PATCH_VER = "patchVer";

    /**
     * Fallback used when no patchPolicy is stored, so a request without a stored policy sends
     * patchVer 0.
     */
    private static final String DEFAULT_PATCH_POLICY = "{\"patchVer\":\"0\", "
            + "\"patchNum\":\"10\", \"patchSize\":\"33554432\"}";

    public ReqServerNewUploadInfoAction(Conn conn) {
        super(conn);
    }

    @Override
    public int execute(LogUploadInfo logUploadInfo) {
        int resCode;
        // Counts attempts of the inner request; this count is separate from the retry counters on
        // LogUploadInfo, which handleResponse adjusts.
        int reqTimes = 0;

        // The do-while always sends at least one request; if every reply is a mismatch, it stops
        // after MAX_RETRY_TIMES attempts and that mismatch code then maps to a final failure.
        do {
            resCode = reqNewUploadInfoFromInfServer(logUploadInfo);
            reqTimes++;
        } while ((resCode == ResponseResult.REQUEST_PATCH_POLICY_UNMATCH) && (reqTimes < MAX_RETRY_TIMES));

        return handleResponse(logUploadInfo, resCode);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * 从服务器获取最新上报文件对应的信息。
     *
     * @param logUploadInfo 上传信息
     * @return 服务器返回的结果码
     */
    private synchronized int reqNewUploadInfoFromInfServer(LogUploadInfo logUploadInfo) {
        // Every early exit returns the default error code, except a failed connect, which returns
        // CMD_CONNECT_FAILED.
        int result = ResponseResult.CMD_DEFAULT_ERR_CODE;
        try {
            // Read again on each attempt, so a policy saved to preferences between attempts is
            // used by the next request; a null result returns the default code without connecting.
            GetUploadInfoResponseResult.PatchPolicy patchPolicy = getPatchPolicy();
            if (patchPolicy == null || logUploadInfo == null) {
                Logger.error(TAG, "patchPolicy or logUploadInfo is null.");
                return result;
            }
            Logger.info(TAG, "Local patchPolicy:", ResponseResult.toJson(patchPolicy));
            String patchVer = patchPolicy.getPatchVer(); // 补丁版本号
            String fileUniqueFlag = logUploadInfo.getFileUniqueFlag();

            ConnInfo connInfo = new ConnInfo();
            String connUrl = String.format(Locale.ENGLISH, SERVER_URL_REQ,
                    logUploadInfo.getServerAddress(), logUploadInfo.getChannelId());
            connInfo.setConnectUrl(connUrl);

            String reqParam = getReqParamStr(logUploadInfo, patchVer, fileUniqueFlag);
            String urlPath = String.format(Locale.ENGLISH, SERVER_URL_PATH, logUploadInfo.getChannelId());
            String urlSign = Signature.getReqUrlSign("POST", urlPath, reqParam,
                    logUploadInfo.getAccessToken());
            connInfo.setUrlSign(urlSign);

            int connectStatus = mConn.connect(connInfo);

            if (connectStatus != Conn.CONNECT_SUCCESS) {
                // 连接失败，清空已保存的服务器地址
                logUploadInfo.setServerAddress("");
                SharedPrefsUtils.saveStringValue("ServerDomain", "");
                // handleResponse retries this code without setting an overcomm retry state.
                result = ResponseResult.CMD_CONNECT_FAILED;
                return result;
            }
            // The same reqParam string that was signed is written, encoded as UTF-8.
            boolean isWriteSuccessful = mConn.write(reqParam.getBytes("UTF-8"));
            if (!isWriteSuccessful) {
                Logger.info(TAG, "conn write failure");
                return result;
            }
            String resData = mConn.getResponse();

            if (TextUtils.isEmpty(resData)) {
                Logger.info(TAG, "result is empty");
                return result;
            }

            GetUploadInfoResponseResult responseResult = ResponseResult.parse(resData, GetUploadInfoResponseResult
                    .class);
            if (responseResult == null) {
                Logger.info(TAG, "responseResult is null");
                return result;
            }
            // This call copies the reply into logUploadInfo; if it reports failure, the server's
            // own code is dropped and the default code is returned.
            boolean isParseSuccessful = responseResult.parseUploadInfoResponse(logUploadInfo);
            if (!isParseSuccessful) {
                return result;
            }
            result = responseResult.getResCode();
        } catch (IOException e) {
            Logger.error(TAG, "IOException.");
        } catch (NumberFormatException e) {
            Logger.error(TAG, "NumberFormatException.");
        }
        return result;
    }

    private GetUploadInfoResponseResult.PatchPolicy getPatchPolicy() {
        String patchPolicyString = SharedPrefsUtils.getStringValue("patchPolicy");
        if (TextUtils.isEmpty(patchPolicyString)) {
            patchPolicyString = DEFAULT_PATCH_POLICY;
        }
        return ResponseResult.parseObject(patchPolicyString, GetUploadInfoResponseResult.PatchPolicy.class);
    }

    /**
     * Builds commonParam + "&fileUniqueFlag=<flag>&patchVer=<ver>", URL-encoding names and values
     * as UTF-8 but appending commonParam unchanged; e.g. flag abc and version 0 give
     * "...&fileUniqueFlag=abc&patchVer=0".
     */
    private String getReqParamStr(LogUploadInfo logUploadInfo, String patchVer, String fileUniqueFlag)
            throws UnsupportedEncodingException {
        StringBuilder reqParamBuf = new StringBuilder(16);
        String commonPara = logUploadInfo.getCommonParam();
        reqParamBuf.append(commonPara);
        reqParamBuf.append('&');
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_FILE_UNIQUE_FLAG, "UTF-8"));
        reqParamBuf.append('=');
        reqParamBuf.append(URLEncoder.encode(fileUniqueFlag, "UTF-8"));
        reqParamBuf.append('&');
        reqParamBuf.append(URLEncoder.encode(REQ_PARAM_PATCH_VER, "UTF-8"));
        reqParamBuf.append('=');
        reqParamBuf.append(URLEncoder.encode(patchVer, "UTF-8"));
        return reqParamBuf.toString();
    }

    /**
     * 当请求完服务器处理响应结果。
     *
     * @param logUploadInfo 上传信息
     * @param resCode 服务器返回码
     * @return 执行动作返回值
     */
    private int handleResponse(LogUploadInfo logUploadInfo, int resCode) {
        int result;
        if (logUploadInfo == null) {
            Logger.error(TAG, "logUploadInfo is null in handleResponse.");
            return ResponseResult.CMD_UPLOAD_END_FAIL;
        }
        // Both retrying branches here share the GetAuthRetryTimes counter.
        int time = logUploadInfo.getGetAuthRetryTimes();
        CommonUtils.setErrorCode(resCode);
        switch (resCode) {
            // A connect failure is retried but leaves the overcomm retry state as it was; the
            // request has already cleared the stored server address.
            case ResponseResult.CMD_CONNECT_FAILED:
                if (time < MAX_RETRY_TIMES) {
                    logUploadInfo.setGetAuthRetryTimes(time + 1);
                    result = ResponseResult.CMD_NEED_RETRY;
                } else {
                    result = ResponseResult.CMD_UPLOAD_END_FAIL;
                }
                break;
            case 0: // 请求正常返回
                result = 0;
                break;
            // A busy server restarts from this step; e.g. a counter of 0, while below
            // MAX_RETRY_TIMES, becomes 1 and CMD_NEED_RETRY is returned.
            case ResponseResult.REQUEST_SERVER_SYSTEM_BUSY:
                if (time < MAX_RETRY_TIMES) {
                    logUploadInfo.setGetAuthRetryTimes(time + 1);
                    logUploadInfo.setOvercommRetryState(BusinessUtils.RETRY_STATE_SERVER_UPLOAD_INFO);
                    result = ResponseResult.CMD_NEED_RETRY;
                } else {
                    result = ResponseResult.CMD_UPLOAD_END_FAIL;
                }
                break;
            // These codes end the upload at once; a patch policy mismatch lands here only after
            // execute's loop has used up its attempts.
            case ResponseResult.REQUEST_SERVER_MISS_PARAM:
            case ResponseResult.REQUEST_SERVER_PARAM_ERR:
            case ResponseResult.AUTH_STATE_AUTHEN_FAILURE:
            case ResponseResult.REQUEST_PATCH_POLICY_UNMATCH:
            case ResponseResult.REQUEST_COUNTRY_NOT_SUPPORT:
            case ResponseResult.AUTH_STATE_COUNTRY_NOT_SUPPORT:
            case ResponseResult.REQUEST_SERVER_PHONE_NOT_SUPPORT:
                result = ResponseResult.CMD_UPLOAD_END_FAIL;
                break;
            // Unlisted codes are recorded as GET_AUTH_STATE_OTHER_ERR plus the code before the
            // upload ends.
            default:
                logUploadInfo.setUploadErrCode(BusinessUtils.GET_AUTH_STATE_OTHER_ERR + resCode);
                result = ResponseResult.CMD_UPLOAD_END_FAIL;
                break;
        }
        return result;
    }
}
