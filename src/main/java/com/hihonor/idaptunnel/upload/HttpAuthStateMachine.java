/*
 * Runs an upload task through an authentication-based upload protocol inside the base upload state
 * machine. doInit records the server-get-domain retry state and builds the protocol from the task
 * info before the base class moves to the uploading state. processActionResult then runs the
 * protocol and, for a multi-patch task, retries once in resume mode. It then either returns to the
 * initial state or ends with the result code.
 */
package com.hihonor.idaptunnel.upload;

import android.os.Looper;

import com.hihonor.idaptunnel.MainThreadProcess;
import com.hihonor.idaptunnel.action.UploadFilesAction;
import com.hihonor.idaptunnel.builder.HttpAuthBuilder;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.ActionBuilder;
import com.hihonor.idaptunnel.framework.UploadingProtocol;
import com.hihonor.idaptunnel.response.ResponseResult;
import com.hihonor.idaptunnel.util.BusinessUtils;

import java.util.List;

/**
 * 用于处理认证业务的状态机
 */
public class HttpAuthStateMachine extends UploadStateMachine {
    private static final String TAG = "HttpAuthStateMachine";

    private UploadingProtocol mUploadingProtocol = null;

    public HttpAuthStateMachine(String name, LogUploadInfo logUploadInfo, Looper looper) {
        super(name, logUploadInfo, looper);
    }

    /**
     * UploadStateMachine 初始化方法
     */
    @Override
    public void doInit() {
        Logger.info(TAG, "doInit");
        mLogUploadInfo.setOvercommRetryState(BusinessUtils.RETRY_STATE_SERVER_GET_DOMAIN);
        ActionBuilder actionBuilder = HttpAuthBuilder.getInstance();
        // Built before super.doInit sends CMD_UPLOAD, because handling that message calls
        // processActionResult, which needs this protocol.
        mUploadingProtocol = actionBuilder.build(mLogUploadInfo);
        super.doInit();
    }

    @Override
    protected int processActionResult() {
        Logger.info(TAG, "processActionResult");
        // Each run starts from the first patch.
        mLogUploadInfo.setPatchListCursor(0);
        int ret = mUploadingProtocol.start(mLogUploadInfo);
        boolean isCancelUploadTask = MainThreadProcess.getInstance().isCancelUploadingFile(mLogUploadInfo.getFilePath());
        // A retry happens only for a task that was not cancelled and whose failure the protocol
        // attributes to the upload-files action.
        if (!isCancelUploadTask && ret != 0
            && UploadFilesAction.getActionTag().equals(mUploadingProtocol.getErrorInfo())) {
            ret = retryUpload();
        }
        // 108: 重新回到初始状态
        if (ret == ResponseResult.CMD_UPLOAD_TO_INIT_STATE) {
            transitionTo(mInitState);
        } else {
            // Any other result, success included, ends the machine with ret as the message code,
            // which the end state maps to an external result code.
            transitionTo(mUploadEndState);
            sendMessage(obtainMessage(ret));
        }
        return 0;
    }

    private int retryUpload() {
        Logger.info(TAG, "retryUpload enter retry upload the file");
        int ret;
        List<LogUploadInfo.PatchUploadInfo> patchUploadInfoList = mLogUploadInfo.getPatchUploadInfoList();
        // A task with zero or one patch cannot resume, so it fails outright; otherwise the
        // protocol is rebuilt in resume-info mode and run once more.
        if (patchUploadInfoList == null || patchUploadInfoList.size() <= 1) {
            Logger.info(TAG, "retryUpload patch size is null or 1");
            ret = ResponseResult.CMD_UPLOAD_END_FAIL;
        } else {
            mLogUploadInfo.setOvercommRetryState(BusinessUtils.RETRY_STATE_SERVER_RESUME_INFO);
            mUploadingProtocol = HttpAuthBuilder.getInstance().build(mLogUploadInfo);
            ret = mUploadingProtocol.start(mLogUploadInfo);
        }
        return ret;
    }

}
