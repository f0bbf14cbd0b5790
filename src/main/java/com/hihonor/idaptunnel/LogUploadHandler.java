/*
 * Runs log-upload work on the looper it is given, handling the three message codes that
 * LogUploadService posts: upload a LogUploadInfo, send a post verification request from a Bundle,
 * or cancel a File's upload. Uploads are checked against the upload tactics and the task status
 * before they go to UploadThreadManager, and cancels are recorded in MainThreadProcess's cancel
 * list. Post requests always end with a call to MainThreadProcess.endProcess, so the service can
 * stop once it is idle.
 */
package com.hihonor.idaptunnel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.common.controller.HiViewUploadTacticsController;
import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;
import com.hihonor.idaptunnel.util.PostMsg;

import java.io.File;

/**
 * message loop of log upload.
 *
 */
public class LogUploadHandler extends Handler {
    /**
     * message to start uploading log.
     */
    public static final int EVENT_UPLOAD_LOG = 1;

    /**
     * message to send post verification request.
     */
    public static final int EVENT_SEND_POST_REQ = 2;

    /**
     * message to cancel uploading file.
     */
    public static final int EVENT_CANCEL_UPLOAD_FILE = 3;

    private static final String TAG = "LogUploadHandler";

    /**
     * Constructor, the message of looper will be processed in the new thread
     *
     * @param looper looper
     * @param context context
     */
    public LogUploadHandler(Looper looper, Context context) {
        // Binds the handler to the caller's looper, so handleMessage runs on that looper's thread;
        // LogUploadService passes the looper of its HandlerThread.
        super(looper);
        if (context != null) {
            // The application context is stored rather than the context passed in; with a null
            // context nothing is stored.
            CommonsUtils.setCommonContext(context.getApplicationContext());
            if (looper != null) {
                Logger.debug(TAG, "looper = ", looper.toString());
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Logger.error(TAG, "Msg is null.");
            return;
        }
        Logger.info(TAG, "msg = ", msg.what, " received");
        // A payload of the wrong type is dropped without a log, except that EVENT_SEND_POST_REQ
        // still calls endProcess.
        switch (msg.what) {
            case EVENT_UPLOAD_LOG:
                if (msg.obj instanceof LogUploadInfo) {
                    handleUploadLog((LogUploadInfo) msg.obj);
                }
                break;
            case EVENT_SEND_POST_REQ:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    PostMsg.handlePostMsg(bundle);
                }
                // Called whether or not a Bundle arrived; END_PROCESS stops LogUploadService only
                // when BusinessUtils reports no task and no process running.
                MainThreadProcess.getInstance().endProcess();
                break;
            case EVENT_CANCEL_UPLOAD_FILE:
                if (msg.obj instanceof File) {
                    File cancelFile = (File) msg.obj;
                    Logger.info(TAG, "EVENT_CANCEL_REMOTE_DEBUG = ", cancelFile);
                    handleCancelUploadingLog(cancelFile);
                }
                break;
            default:
                Logger.error(TAG, "Unhandled event", msg.what);
                break;
        }
    }

    private void handleUploadLog(LogUploadInfo logUploadInfo) {
        // When the upload tactics forbid uploading, the log file is deleted instead of being kept
        // for later, and no task status is set.
        if (!HiViewUploadTacticsController.getInstance().isAllowUpload()) {
            Logger.info(TAG, "HiView File not upload and delete:", logUploadInfo.getFilePath());
            FileUtils.deleteFile(logUploadInfo);
            return;
        }
        // The task id is set to the file path before isTaskProcessingByInfo runs, so the check and
        // the later status update both see the path as the id.
        logUploadInfo.setTaskId(logUploadInfo.getFilePath());
        if (BusinessUtils.isTaskProcessingByInfo(logUploadInfo)) {
            Logger.info(TAG, "Task is Processing path=", logUploadInfo.getTaskId());
            return;
        }
        // Marked TASK_INIT before it is handed over; UploadThreadManager either starts a thread
        // now or queues the info when three uploads are already running.
        BusinessUtils.setTaskStatus(logUploadInfo, BusinessUtils.TASK_INIT);
        UploadThreadManager.upload(logUploadInfo);
    }

    /**
     * A file that no longer exists is ignored. The canonical path is used because
     * isCancelUploadingFile matches the cancel list by exact string, so two spellings of one path
     * must reduce to the same text.
     */
    private void handleCancelUploadingLog(File zipFile) {
        if (zipFile.exists()) {
            String filePath = CommonUtils.getCanonicalPath(zipFile);
            boolean isCancelProcess = BusinessUtils.isTaskProcessingByCancel(filePath);
            // The path is added only when isTaskProcessingByCancel returns true; addCancelInfoList
            // skips null and duplicate paths.
            if (!isCancelProcess) {
                Logger.info(TAG, "Task is cancel Processing path = ", filePath);
                return;
            }
            MainThreadProcess.getInstance().addCancelInfoList(filePath);
        }
    }
}
