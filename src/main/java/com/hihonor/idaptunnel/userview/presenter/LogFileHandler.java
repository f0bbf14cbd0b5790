/*
 * Runs file tree and deletion jobs on a worker looper and posts each result to the handler given
 * at construction. mLogFile is the current node. INIT_DATA lists its children as a directory.
 * UN_ZIP_CURRENT_FILE replaces it with the unpacked archive. GET_DIRECTORY_CHILD_LIST replaces it
 * with the message's file when one is given. Each of these sends the updated node as UPDATE_VIEW.
 * The two delete requests run the job executor and send back a boolean, and the server-and-client
 * one also stores its outcome in shared preferences.
 */
package com.hihonor.idaptunnel.userview.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.bean.LogZipFile;
import com.hihonor.idaptunnel.userview.model.UserViewBaseModel;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

public class LogFileHandler extends Handler {
    private static final String TAG = "LogFileHandler";
    /**
     * State kept between messages. Later requests act on whatever node the previous one left here.
     */
    private LogFile mLogFile;
    private Handler mHandler;
    private UserViewBaseModel mUserViewModel;
    private LogFileJobExcutor mLogFileJobExcutor;

    public LogFileHandler(Looper looper, Handler handler, LogFile logFile, UserViewBaseModel baseModel) {
        super(looper);
        mHandler = handler;
        mLogFile = logFile;
        mUserViewModel = baseModel;
        mLogFileJobExcutor = new LogFileJobExcutor();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case UserViewPresenter.INIT_DATA:
                mLogFile.setChildList(mUserViewModel.getFileList(mLogFile));
                mLogFile.setFileType(LogFile.FileType.DIRECTORY);
                mHandler.sendMessage(UserViewPresenter
                    .constructMsg(mLogFile, UserViewPresenter.UPDATE_VIEW));
                break;
            case UserViewPresenter.UN_ZIP_CURRENT_FILE:
                // Unchecked cast: the sender must put a LogZipFile in obj.
                LogZipFile itemFile = (LogZipFile) msg.obj;
                // Replaces the current file with the unpacked result. On failure the current file
                // stays and nothing is sent.
                LogFile unpacked = itemFile.unCompress();
                // The unpacked file becomes the current node and is always marked ZIP_FILE,
                // whatever it contains.
                if (unpacked != null) {
                    mLogFile = unpacked;
                    mLogFile.setFileType(LogFile.FileType.ZIP_FILE);
                    mLogFile.setChildList(mUserViewModel.getFileList(mLogFile));
                    mHandler.sendMessage(UserViewPresenter
                        .constructMsg(mLogFile, UserViewPresenter.UPDATE_VIEW));
                }
                break;
            case UserViewPresenter.GET_DIRECTORY_CHILD_LIST:
                // If obj is not a LogFile, the previous current node is listed again instead.
                if (msg.obj instanceof LogFile) {
                    mLogFile = (LogFile) msg.obj;
                }
                if (mLogFile != null) {
                    mLogFile.setChildList(mUserViewModel.getFileList(mLogFile));
                    // The type is chosen by isExistZip, so a directory holding a zip is shown as a
                    // zip node.
                    mLogFile.setFileType(mLogFile.isExistZip() ? LogFile.FileType.ZIP_FILE
                        : LogFile.FileType.DIRECTORY);
                    mHandler.sendMessage(UserViewPresenter
                        .constructMsg(mLogFile, UserViewPresenter.UPDATE_VIEW));
                }
                break;
            case UserViewPresenter.DELETE_SERVER_AND_CLIENT_DATA:
                boolean isDeleteRequestSuc = mLogFileJobExcutor.deleteServerAndClientDataRequest();
                if (isDeleteRequestSuc) {
                    // Stores the opposite of the request result, so is_delete_fail is true exactly
                    // when the request failed.
                    SharedPrefsUtils.saveBooleanValue("is_delete_fail", false);
                } else {
                    SharedPrefsUtils.saveBooleanValue("is_delete_fail", true);
                }
                mHandler
                    .sendMessage(UserViewPresenter
                        .constructMsg(isDeleteRequestSuc, UserViewPresenter.DELETE_SERVER_AND_CLIENT_DATA_RESULT));
                break;
            case UserViewPresenter.DELETE_CLIENT_DATA:
                boolean isDeleteClientLogFileSuc = mLogFileJobExcutor.deleteClientLogFile();
                mHandler
                    .sendMessage(UserViewPresenter
                        .constructMsg(isDeleteClientLogFileSuc, UserViewPresenter.DELETE_CLIENT_DATA_RESULT));
                break;
            default:
                break;
        }
    }
}
