/*
 * Chooses the upload steps to run from the retry state recorded in a LogUploadInfo and returns
 * them, in order, as an UploadingProtocol. A full run requests a domain, requests upload info,
 * uploads files and notifies success; later retry states leave out the steps before the stage they
 * resume at. Each added action gets a new connection object, and only the file upload uses
 * HttpsStorageServerConn.
 */
package com.hihonor.idaptunnel.builder;

import com.hihonor.idaptunnel.action.NotifyServerUploadSuccAction;
import com.hihonor.idaptunnel.action.ReqServerGetDomainAction;
import com.hihonor.idaptunnel.action.ReqServerNewUploadInfoAction;
import com.hihonor.idaptunnel.action.ReqServerUploadInfoAction;
import com.hihonor.idaptunnel.action.UploadFilesAction;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.conn.HttpsCertificationCommonConn;
import com.hihonor.idaptunnel.conn.HttpsStorageServerConn;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.ActionBuilder;
import com.hihonor.idaptunnel.framework.UploadingProtocol;
import com.hihonor.idaptunnel.util.BusinessUtils;

public class HttpAuthBuilder extends ActionBuilder {

    private final static String TAG = HttpAuthBuilder.class.getSimpleName();

    /**
     * Single shared instance; build reads and writes no fields of this class, so one object serves
     * every caller.
     */
    private static HttpAuthBuilder httpAuthBuilder = new HttpAuthBuilder();

    public static ActionBuilder getInstance() {
        return httpAuthBuilder;
    }

    /**
     * Returns an empty protocol for null input; buildCommonParam runs before the retry state is
     * read.
     */
    @Override
    public UploadingProtocol build(LogUploadInfo logUploadInfo) {
        UploadingProtocol uploadingProtocol = new UploadingProtocol();
        if (logUploadInfo == null) {
            Logger.error(TAG, "logUploadInfo is null.");
            return uploadingProtocol;
        }
        logUploadInfo.buildCommonParam();
        int retryState = logUploadInfo.getOvercommRetryState();
        Logger.info(TAG, "RetryState: ", retryState);
        switch (retryState) {
            // A state of 0 is handled like the domain stage and gets the full four-step chain,
            // starting from the domain request.
            case 0:
            case BusinessUtils.RETRY_STATE_SERVER_GET_DOMAIN:
                // 请求域名状态流程
                uploadingProtocol.addAction(new ReqServerGetDomainAction(new HttpsCertificationCommonConn()));
                // 请求上传信息状态流程
                uploadingProtocol.addAction(new ReqServerUploadInfoAction(new HttpsCertificationCommonConn()));
                // 上传日志状态流程
                uploadingProtocol.addAction(new UploadFilesAction(new HttpsStorageServerConn()));
                // 通知服务器上传完成状态流程
                uploadingProtocol.addAction(new NotifyServerUploadSuccAction(new HttpsCertificationCommonConn()));
                break;
            // 重新请求上传信息或请求上传失败
            case BusinessUtils.RETRY_STATE_SERVER_UPLOAD_INFO:
                uploadingProtocol.addAction(new ReqServerUploadInfoAction(new HttpsCertificationCommonConn()));
                uploadingProtocol.addAction(new UploadFilesAction(new HttpsStorageServerConn()));
                uploadingProtocol.addAction(new NotifyServerUploadSuccAction(new HttpsCertificationCommonConn()));
                break;
            // Only the upload and the success notice are rerun, so info fetched earlier is reused.
            case BusinessUtils.RETRY_STATE_SERVER_UPLOAD_ACT:
                uploadingProtocol.addAction(new UploadFilesAction(new HttpsStorageServerConn()));
                uploadingProtocol.addAction(new NotifyServerUploadSuccAction(new HttpsCertificationCommonConn()));
                break;
            case BusinessUtils.RETRY_STATE_SERVER_NOTIFY_SUCC:
                uploadingProtocol.addAction(new NotifyServerUploadSuccAction(new HttpsCertificationCommonConn()));
                break;
            // Resuming fetches upload info through ReqServerNewUploadInfoAction instead of
            // ReqServerUploadInfoAction, then uploads and notifies as in the other chains.
            case BusinessUtils.RETRY_STATE_SERVER_RESUME_INFO:
                uploadingProtocol.addAction(new ReqServerNewUploadInfoAction(new HttpsCertificationCommonConn()));
                uploadingProtocol.addAction(new UploadFilesAction(new HttpsStorageServerConn()));
                uploadingProtocol.addAction(new NotifyServerUploadSuccAction(new HttpsCertificationCommonConn()));
                break;
            // Any other state adds no action, so the returned protocol is empty.
            default:
                break;
        }
        return uploadingProtocol;
    }
}
