/*
 * Tells the log server that a file upload has finished, and turns the server's reply into a step
 * result for the upload flow. execute first calls notifyServerUploadSucc. That method builds the
 * HTTPS URL from the server address and channel id, signs a POST body of the common parameters
 * plus fileUniqueFlag and uploadTime with the access token, writes it over the shared connection
 * and parses the reply code. handleResponse then maps that code to success, a retry that names
 * which earlier step to restart from, or a final failure, and increments the statistics retry
 * count kept on the LogUploadInfo.
 */
package com.hihonor.idaptunnel.action;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.Action;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.response.ResponseResult;
import com.hihonor.idaptunnel.security.Signature;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 上报已上传成功文件Action类。
 */
public class NotifyServerUploadSuccAction extends Action {
    private static final String TAG = "NotifyServerUploadSuccAction";

    /**
     * Full request URL; the first placeholder takes the server address set by the domain lookup
     * and the second takes the channel id as appID.
     */
    private static final String SERVER_URL_REQ = "https://%s/v2/notifyUploadSucc?appID=%s";

    /**
     * Path-only form of the same endpoint; the signature is computed over this path rather than
     * the full URL, so both constants must name the same endpoint.
     */
    private static final String SERVER_URL_PATH = "/v2/notifyUploadSucc?appID=%s";

    private static final String REQ_PARAM_FILE_UNIQUE_FLAG = "fileUniqueFlag";

    private static final String REQ_PARAM_UPLOADED_TIME = "uploadTime";

    public NotifyServerUploadSuccAction(Conn conn) {
        super(conn);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public int execute(LogUploadInfo logUploadInfo) {
        int resCode = notifyServerUploadSucc(logUploadInfo);
        return handleResponse(logUploadInfo, resCode);
    }

    /**
     * Every code is recorded through CommonUtils.setErrorCode before the switch. All retrying
     * branches share one counter, getStatisRetryTimes, so a mix of different retryable errors
     * still stops once that total reaches MAX_RETRY_TIMES.
     */
    public int handleResponse(LogUploadInfo logUploadInfo, int resCode) {
        int result;
        if (logUploadInfo == null) {
            Logger.error(TAG, "logUploadInfo is null.");
            return ResponseResult.CMD_UPLOAD_END_FAIL;
        }
        int time = logUploadInfo.getStatisRetryTimes();
        CommonUtils.setErrorCode(resCode);
        switch (resCode) {
            case 0:
                result = 0;
                break;
            // A missing file id sends the flow back to requesting upload info; e.g. a counter of
            // 0, while below MAX_RETRY_TIMES, is stored as 1, RETRY_STATE_SERVER_UPLOAD_INFO is
            // set and CMD_NEED_RETRY is returned.
            case ResponseResult.REQUEST_SERVER_LOG_FILE_ID_MISS:
                if (time < MAX_RETRY_TIMES) {
                    logUploadInfo.setStatisRetryTimes(time + 1);
                    logUploadInfo.setOvercommRetryState(BusinessUtils.RETRY_STATE_SERVER_UPLOAD_INFO);
                    result = ResponseResult.CMD_NEED_RETRY;
                } else {
                    result = ResponseResult.CMD_UPLOAD_END_FAIL;
                }
                break;
            // The default code also arrives here for a null input, a failed connect, a failed
            // write or an unparsable reply, so all of these repeat only this notification step.
            case ResponseResult.CMD_DEFAULT_ERR_CODE:
            case ResponseResult.REQUEST_SERVER_SYSTEM_BUSY:
                if (time < MAX_RETRY_TIMES) {
                    logUploadInfo.setStatisRetryTimes(time + 1);
                    logUploadInfo.setOvercommRetryState(BusinessUtils.RETRY_STATE_SERVER_NOTIFY_SUCC);
                    result = ResponseResult.CMD_NEED_RETRY;
                } else {
                    result = ResponseResult.CMD_UPLOAD_END_FAIL;
                }
                break;
            // Country not supported restarts from the domain lookup, which fetches the server
            // address again.
            case ResponseResult.AUTH_STATE_COUNTRY_NOT_SUPPORT:
                if (time < MAX_RETRY_TIMES) {
                    logUploadInfo.setStatisRetryTimes(time + 1);
                    logUploadInfo.setOvercommRetryState(BusinessUtils.RETRY_STATE_SERVER_GET_DOMAIN);
                    result = ResponseResult.CMD_NEED_RETRY;
                } else {
                    result = ResponseResult.CMD_UPLOAD_END_FAIL;
                }
                break;
            // Any other code is stored as STATIS_RESULT_OTHER_ERR plus the code and ends with
            // CMD_UPLOAD_END_FAIL_MCC_NOT_MATCH rather than the plain end-fail result.
            default:
                logUploadInfo.setUploadErrCode(BusinessUtils.STATIS_RESULT_OTHER_ERR + resCode);
                result = ResponseResult.CMD_UPLOAD_END_FAIL_MCC_NOT_MATCH;
                break;
        }
        return result;
    }

    private int notifyServerUploadSucc(LogUploadInfo logUploadInfo) {
        // Every early exit below keeps this default, which handleResponse treats like a busy
        // server.
        int resCode = ResponseResult.CMD_DEFAULT_ERR_CODE;

        if (logUploadInfo == null) {
            Logger.error(TAG, "logUploadInfo is null.");
        } else {
            ConnInfo connInfo = new ConnInfo();
            String connUrl = String.format(Locale.ENGLISH, SERVER_URL_REQ,
                    logUploadInfo.getServerAddress(), logUploadInfo.getChannelId());
            connInfo.setConnectUrl(connUrl);

            String commonPara = logUploadInfo.getCommonParam();
            // Body has the form commonParam + "&fileUniqueFlag=abc&uploadTime=<current time>";
            // names and values are URL-encoded as UTF-8, while the common parameters are appended
            // unchanged.
            StringBuilder tmpReqParamBuf = new StringBuilder(16);
            try {
                tmpReqParamBuf.append(commonPara).append("&")
                        .append(URLEncoder.encode(REQ_PARAM_FILE_UNIQUE_FLAG, "UTF-8")).append('=')
                        .append(URLEncoder.encode(logUploadInfo.getFileUniqueFlag(), "UTF-8"))
                        .append("&")
                        .append(URLEncoder.encode(REQ_PARAM_UPLOADED_TIME, "UTF-8"))
                        .append('=').append(URLEncoder.encode(logUploadInfo.getCurrentTime(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, "UnsupportedEncodingException.");
            }
            String urlPath = String.format(Locale.ENGLISH, SERVER_URL_PATH, logUploadInfo.getChannelId());
            // The same body string is both signed and written, so it must be complete before
            // signing or the signature will not match what is sent.
            String urlSign = Signature.getReqUrlSign("POST", urlPath, tmpReqParamBuf.toString(),
                    logUploadInfo.getAccessToken());
            connInfo.setUrlSign(urlSign);

            int connectStatus = mConn.connect(connInfo);

            if (connectStatus != Conn.CONNECT_SUCCESS) {
                return resCode;
            }
            // Body bytes here use the platform default charset.
            boolean writeResult = mConn.write(tmpReqParamBuf.toString().getBytes(Charset.defaultCharset()));
            if (!writeResult) {
                return resCode;
            }
            String result = mConn.getResponse();

            // A reply that does not parse leaves resCode at the default error code.
            ResponseResult responseResult = ResponseResult.parse(result);
            if (responseResult != null) {
                resCode = responseResult.getResCode();
            }
        }

        return resCode;
    }
}
