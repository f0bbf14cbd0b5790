/*
 * Drives one log upload task through three states: initial, uploading and end. Entering the
 * initial state checks the network and file path; doInit then moves to uploading and posts
 * CMD_UPLOAD, which calls processActionResult. That hook is meant for subclasses to override, and
 * here it simply fails. Every path reaches the end state with a ResponseResult message code, which
 * is mapped to a public result code and passed to finished for cleanup, file handling and the
 * result broadcast, after which the looper quits. The task info object is shared by all states and
 * subclasses.
 */
package com.hihonor.idaptunnel.upload;

import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.idaptunnel.MainThreadProcess;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.response.ResponseResult;
import com.hihonor.idaptunnel.userview.presenter.LogFileJobExcutor;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;
import com.hihonor.idaptunnel.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 状态机基类
 */
public class UploadStateMachine extends SimpleStateMachine {

    /**
     * Public result codes sent with the result broadcast; initResultCode maps ResponseResult end
     * codes to these.
     */
    public static final int UPLOAD_FAIL_CODE = -1;

    public static final int SUCCESS_CODE = 0;

    public static final int FILE_NOTFOUND_CODE = -2;

    public static final int FAIL_UPLOAD_LATER_CODE = -3;

    public static final int MCC_NOT_MATCH = -4;

    public static final int RETRY_CODE = -5;

    public static final int CANCEL_UPLOADING_FILE = -6;

    private static final String TAG = "UploadStateMachine";

    /**
     * Divisor for the user-viewer capacity: only files up to a quarter of it are moved to the
     * viewer folder.
     */
    private static final int MAX_LENGTH_QUARTER = 4;

    protected State mInitState = new InitState();

    protected State mUploadingState = new UploadingState();

    protected State mUploadEndState = new UploadEndState();

    /**
     * 上传对象，包含上传问题所有的信息
     */
    protected LogUploadInfo mLogUploadInfo;

    /**
     * Maps ResponseResult message codes to public result codes; read in doUploadEndProcess, where
     * unlisted codes fall back to UPLOAD_FAIL_CODE.
     */
    private Map<Integer, Integer> resultCode = new HashMap<>(16);

    /**
     * Kept so the end state can quit this looper once the task is finished, which stops its
     * message loop.
     */
    private Looper mLooper;

    public UploadStateMachine(String name, LogUploadInfo logUploadInfo, Looper looper) {
        super(name, looper);
        mLooper = looper;
        mLogUploadInfo = logUploadInfo;
        initResultCode();
        addStates();
        setInitialState(mInitState);
    }

    protected final void addStates() {
        addState(mInitState);
        addState(mUploadingState);
        addState(mUploadEndState);
    }

    /**
     * UploadStateMachine 初始化方法
     */
    protected void doInit() {
        // HttpAuthStateMachine builds its protocol first and then calls this, because CMD_UPLOAD
        // is what triggers processActionResult.
        transitionTo(mUploadingState);
        sendMessage(obtainMessage(ResponseResult.CMD_UPLOAD));
    }

    /**
     * 子类重载方法，初始化状态的消息处理
     *
     * @return 是否处理消息
     */
    protected boolean doInitProcess() {
        return false;
    }

    protected boolean doUploadingProcess(Message message) {
        boolean processed = false;
        if (message != null) {
            Logger.info(TAG, "doUploadingProcess = ", message.what);
            switch (message.what) {
                case ResponseResult.CMD_UPLOAD:
                    processed = true;
                    // Its int result is not used here; the outcome travels in the message that
                    // processActionResult sends to the end state.
                    processActionResult();
                    break;
                default:
                    break;
            }
        }
        return processed;
    }

    /**
     * doUploading 上传完成后的回调方法
     *
     * @return 结果
     */
    protected int processActionResult() {
        transitionTo(mUploadEndState);
        sendMessage(obtainMessage(ResponseResult.CMD_UPLOAD_END_FAIL));
        return 0;
    }

    /**
     * 消息码到对外结果码的映射
     */
    private void initResultCode() {
        resultCode.put(ResponseResult.CMD_END_SUCCESS, SUCCESS_CODE);
        resultCode.put(ResponseResult.CMD_UPLOAD_END_FAIL, UPLOAD_FAIL_CODE);
        resultCode.put(ResponseResult.CMD_UPLOAD_END_FILE_NOTFOUND, FILE_NOTFOUND_CODE);
        resultCode.put(ResponseResult.CMD_UPLOAD_END_FAIL_UPLOAD_LATER, FAIL_UPLOAD_LATER_CODE);
        resultCode.put(ResponseResult.CMD_UPLOAD_END_FAIL_MCC_NOT_MATCH, MCC_NOT_MATCH);
        resultCode.put(ResponseResult.CMD_UPLOAD_CONNECT_FAIL, MCC_NOT_MATCH);
        resultCode.put(ResponseResult.CMD_NEED_RETRY, RETRY_CODE);
        resultCode.put(ResponseResult.CMD_UPLOAD_BY_CANCEL, CANCEL_UPLOADING_FILE);
    }

    /**
     * 上传结束状态对应的消息处理
     *
     * @param message 消息对象
     * @return 是否处理消息
     */
    protected boolean doUploadEndProcess(Message message) {
        if (message == null) {
            return false;
        }
        int errorCode = UPLOAD_FAIL_CODE;
        // For example, CMD_UPLOAD_CONNECT_FAIL maps to MCC_NOT_MATCH (-4), and an unlisted code
        // gives UPLOAD_FAIL_CODE (-1).
        if (resultCode.get(message.what) != null) {
            errorCode = resultCode.get(message.what);
        }
        // Cleanup and the broadcast run synchronously here; quitting the looper afterwards means
        // no later message is handled for this task.
        finished(mLogUploadInfo, errorCode);

        mLooper.quit();
        Logger.info(TAG, "after quit");
        return true;
    }

    /**
     * 非内部业务类型上传成功后： 1.上传的是rdebug文件，则删除rdebug文件 2.非rdebug文件，若大小不超过限制，则将上传完成的文件移动到用户版本查看路径下
     *
     * @param logUploadInfo 任务信息
     */
    private void handleFileOnNotInternalBusinessType(LogUploadInfo logUploadInfo) {
        File uploadedFile = new File(logUploadInfo.getFilePath());

        // Only an existing file under the remote-debug root is deleted. Anything else, including a
        // missing file, goes to the size check, where File.length() of a missing file is 0.
        if (uploadedFile.exists() && logUploadInfo.getFilePath().startsWith(CommonsUtils.RDEBUG_LOGFILE_ROOTDIR)) {
            if (!uploadedFile.delete()) {
                Logger.error(TAG, "remote debug file upload success, but delete failed: ",
                    logUploadInfo.getFilePath());
            }
        } else {
            long uploadedFileLength = uploadedFile.length();
            if (uploadedFileLength <= LogFileJobExcutor.USER_VIEWER_CAPACITY / MAX_LENGTH_QUARTER) {
                File userViewerFile = new File(CommonConstantValues.USER_VIEW_PATH);
                File userViewerFileDest = new File(
                    CommonConstantValues.USER_VIEW_PATH + File.separator + uploadedFile.getName());
                // The viewer folder is created if needed, and checkupViewerFolder is given the
                // incoming size before the file is placed there.
                if (!userViewerFile.exists()) {
                    FileUtils.createSystemFileDir(userViewerFile);
                }
                LogFileJobExcutor logFileJobExcutor = new LogFileJobExcutor();
                logFileJobExcutor.checkupViewerFolder(userViewerFile, uploadedFileLength);

                // A move is tried first. If rename fails and the source still exists, the file is
                // copied instead, which leaves the original in place; a copy failure is only
                // logged.
                if (!uploadedFile.renameTo(userViewerFileDest)) {
                    Logger.info(TAG, "fail to rename sourceFile to", userViewerFileDest.getName());
                    if (uploadedFile.exists()) {
                        try {
                            FileUtils.copyFileOrThrow(uploadedFile, userViewerFileDest);
                        } catch (IOException e) {
                            Logger.error(TAG, "IOException.");
                        }
                    }
                }
            } else {
                Logger.error(TAG, "uploaded file size beyond USER_VIEWER_CAPACITY/4");
            }
        }
    }

    /**
     * 内部业务类型时，直接删除用户查看目录。
     */
    private void handleFileOnInternalBusinessType() {
        File userViewerFile = new File(CommonConstantValues.USER_VIEW_PATH);
        if (userViewerFile.exists()) {
            FileUtils.deleteDirectory(userViewerFile);
            Logger.info(TAG, "delete success ");
        }
    }

    /**
     * 上传任务完成时的收尾工作
     *
     * @param logUploadInfo 任务要素
     * @param code 任务执行的返回值
     */
    public void finished(LogUploadInfo logUploadInfo, int code) {
        if (logUploadInfo == null) {
            return;
        }
        // The task status is reset to TASK_INIT for every code, retry included.
        BusinessUtils.setTaskStatus(logUploadInfo, BusinessUtils.TASK_INIT);
        // A retry keeps the encrypted file and the task-list entry so the task can run again;
        // every other code removes both.
        if (code != RETRY_CODE) {
            FileUtils.deleteEncryptedFile(logUploadInfo);
            BusinessUtils.getTaskList().remove("" + logUploadInfo.getTaskId());

            if (code == SUCCESS_CODE) {
                if (!CommonUtils.isInternalBusinessType()) {
                    handleFileOnNotInternalBusinessType(logUploadInfo);
                }
            }
            // For the internal business type, the user viewer folder is deleted on every non-retry
            // result, whether success or failure.
            if (CommonUtils.isInternalBusinessType()) {
                handleFileOnInternalBusinessType();
            }
            // This runs after the viewer move, so after a success in a process not running as the
            // system UID, FileUtils.deleteFile is also called for the task.
            if (code == SUCCESS_CODE && Process.myUid() != Process.SYSTEM_UID) {
                Logger.error(TAG, "current user not main user, delete upload file");
                FileUtils.deleteFile(logUploadInfo);
            }
        }
        // A cancelled task also gets its file deleted; its code is not RETRY_CODE, so the block
        // above has already run for it.
        if (code == CANCEL_UPLOADING_FILE) {
            Logger.info(TAG, "deleteCancelFiles = ", logUploadInfo.getFilePath());
            FileUtils.deleteFile(logUploadInfo);
        }
        // These last three steps run for every code, so the result broadcast and endProcess happen
        // even for a retry.
        FileUtils.cleanFilesGeneratedWhenUploading(logUploadInfo);
        CommonUtils.sendResultBroadcast(BusinessUtils.getContext(), logUploadInfo, code);
        MainThreadProcess.getInstance().endProcess();
    }

    /**
     * 初始状态
     */
    class InitState extends State {

        @Override
        public void enter() {
            NetworkUtils.updateNetWorkType();
            int networkType = NetworkUtils.updateNetWorkType();
            Logger.info(TAG, "currentNetWorkType:", networkType);
            // An unknown network type or an empty file path fails the task at once with
            // CMD_UPLOAD_END_FAIL, without calling doInit.
            if (networkType == NetworkUtils.TYPE_UNKNOWN || TextUtils.isEmpty(mLogUploadInfo.getFilePath())) {
                Logger.warn(TAG, "current network unknown or file path is null");
                transitionTo(mUploadEndState);
                sendMessage(obtainMessage(ResponseResult.CMD_UPLOAD_END_FAIL));
            } else {
                // The task flags decide whether the current network type may be used.
                if (!NetworkUtils.isAllowUpload(mLogUploadInfo.getFlags())) {
                    Logger.warn(TAG, "not allow to upload in current network");
                    transitionTo(mUploadEndState);
                    sendMessage(obtainMessage(ResponseResult.CMD_UPLOAD_END_FAIL));
                } else {
                    doInit();
                }
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            // Messages in the initial state go to doInitProcess, which returns false unless a
            // subclass overrides it.
            return doInitProcess();
        }
    }

    /**
     * 上传状态
     */
    class UploadingState extends State {

        @Override
        public boolean processMessage(Message msg) {
            return doUploadingProcess(msg);
        }
    }

    /**
     * 结束状态
     */
    class UploadEndState extends State {

        @Override
        public boolean processMessage(Message msg) {
            Logger.info(TAG, "UploadEndState");
            return doUploadEndProcess(msg);
        }
    }
}
