/*
 * Asks the interface server which log server to use and stores the answer for the later upload
 * steps. execute builds the URL from the interface URL and channel id, signs it with the global
 * auth token, connects, posts the common parameters and then lets handleResponse parse the reply.
 * On success the returned domain is put on the LogUploadInfo and persisted as ServerDomain. The
 * returned access token is kept there for signing the following requests.
 */
package com.hihonor.idaptunnel.action;

import android.text.TextUtils;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.Action;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.response.GetDomainResponseResult;
import com.hihonor.idaptunnel.response.ResponseResult;
import com.hihonor.idaptunnel.security.Signature;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 请求获取服务器地址Action类。
 *
 */
public class ReqServerGetDomainAction extends Action {
    private static final String TAG = "ReqServerGetDomainAction";

    private static final String SERVER_URL_PATH = "/v2/getServerDomain?appID=%s";

    public ReqServerGetDomainAction(Conn conn) {
        super(conn);
    }

    @Override
    public int execute(LogUploadInfo logUploadInfo) {
        // A null input, a failed connect or a failed write all return CMD_UPLOAD_CONNECT_FAIL
        // without recording an error code; only a request that was written reaches handleResponse.
        int result = ResponseResult.CMD_UPLOAD_CONNECT_FAIL;
        if (logUploadInfo == null) {
            Logger.error(TAG, "logUploadInfo is null.");
            return result;
        }
        String host = logUploadInfo.getInterfaceUrl();
        String urlPath = String.format(Locale.ENGLISH, SERVER_URL_PATH, logUploadInfo.getChannelId());
        String connUrl = host + urlPath;
        ConnInfo connInfo = new ConnInfo();
        connInfo.setConnectUrl(connUrl);
        // Unlike the later steps, the signature covers the full URL including host, and it uses
        // Signature.getAuthToken rather than the access token on LogUploadInfo, which this step
        // itself sets.
        String urlSign = Signature.getReqUrlSign("POST", connUrl, logUploadInfo.getCommonParam(),
                Signature.getAuthToken());
        connInfo.setUrlSign(urlSign);

        int connectStatus = mConn.connect(connInfo);

        if (connectStatus == Conn.CONNECT_SUCCESS) {
            boolean isWriteSuccessful = writeRequestParam(logUploadInfo);
            if (isWriteSuccessful) {
                result = handleResponse(logUploadInfo);
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * 处理获取服务器域名的响应结果。
     *
     * @param logUploadInfo 上传信息
     * @return 执行动作返回值
     */
    private int handleResponse(LogUploadInfo logUploadInfo) {
        int retval;
        String result = mConn.getResponse();
        GetDomainResponseResult responseResult = ResponseResult.parse(result, GetDomainResponseResult.class);
        // Missing or unparsable replies count as the default code and are retried like a busy
        // server.
        int resultCode = ResponseResult.CMD_DEFAULT_ERR_CODE;
        if (responseResult != null) {
            resultCode = responseResult.getResCode();
        }
        CommonUtils.setErrorCode(resultCode);
        switch (resultCode) {
            case 0: // 请求正常返回
                if (responseResult != null) {
                    String serverDomain = responseResult.getServerDomain();
                    // An empty domain keeps the previous address, but the access token is always
                    // replaced by whatever value the reply carries.
                    if (!TextUtils.isEmpty(serverDomain)) {
                        logUploadInfo.setServerAddress(serverDomain);
                        SharedPrefsUtils.saveStringValue("ServerDomain", serverDomain);
                    }
                    String accessToken = responseResult.getAccessToken();
                    logUploadInfo.setAccessToken(accessToken);
                }
                retval = 0;
                break;
            case ResponseResult.CMD_DEFAULT_ERR_CODE:
            case ResponseResult.REQUEST_SERVER_SYSTEM_BUSY:
                // Uses its own counter, separate from the other steps; e.g. a counter of 2, while
                // below MAX_RETRY_TIMES, becomes 3 and the flow restarts from this lookup.
                int time = logUploadInfo.getGetServerAddressRetryTimes();
                if (time < MAX_RETRY_TIMES) {
                    logUploadInfo.setGetServerAddressRetryTimes(time + 1);
                    logUploadInfo.setOvercommRetryState(BusinessUtils.RETRY_STATE_SERVER_GET_DOMAIN);
                    retval = ResponseResult.CMD_NEED_RETRY;
                } else {
                    retval = ResponseResult.CMD_UPLOAD_END_FAIL;
                }
                break;
            // Any other server code ends the upload without retry.
            default:
                retval = ResponseResult.CMD_UPLOAD_END_FAIL;
                break;
        }
        return retval;
    }

    /**
     * 向接口服务器发送获取服务器域名的POST请求。
     *
     * @param logUploadInfo 上传信息
     * @return 写入是否成功
     */
    private boolean writeRequestParam(LogUploadInfo logUploadInfo) {
        // The body is exactly the common parameters in UTF-8, the same string that execute signed.
        return mConn.write(logUploadInfo.getCommonParam().getBytes(Charset.forName("UTF-8")));
    }
}
