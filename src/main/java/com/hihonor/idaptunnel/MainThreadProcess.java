package com.hihonor.idaptunnel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.BusinessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * main thread process.
 *
 */
public class MainThreadProcess {
    private static final int END_PROCESS = 0;

    private static final String TAG = "MainThreadProcess";

    private static MainThreadProcess instance = null;

    /**
     * Bound to the main looper, so END_PROCESS checks run on the main thread in posting order,
     * whatever thread called endProcess.
     */
    private MainHandler mHandler = new MainHandler();

    /**
     * Guarded by the synchronized methods below, because upload threads and the handler thread
     * both touch it.
     */
    private List mCancelList = new ArrayList(16);

    /**
     * get instance.
     *
     * @return instance
     */
    public static synchronized MainThreadProcess getInstance() {
        if (instance == null) {
            instance = new MainThreadProcess();
        }
        return instance;
    }

    /**
     * clean up useless resource.
     */
    public void endProcess() {
        // Can be called from any thread; the stop decision is made later on the main thread.
        Message.obtain(mHandler, END_PROCESS).sendToTarget();
    }

    /**
     * add canceled info path to list.
     *
     * @param infoPath path of cancel uploading file
     */
    public synchronized void addCancelInfoList(String infoPath) {
        if (infoPath == null) {
            return;
        }
        Logger.info(TAG, "setCancelInfoList = ", mCancelList);
        // Duplicates are skipped, so each path appears at most once.
        if (mCancelList != null && !mCancelList.contains(infoPath)) {
            Logger.info(TAG, "setCancelInfoList = ", infoPath);
            mCancelList.add(infoPath);
        }
    }

    /**
     * get the list of cancel info.
     *
     * @return paths of all canceled uploads
     */
    public synchronized List getCancelInfoList() {
        // Returns the internal list itself, so the caller sees later additions and clears.
        return mCancelList;
    }

    /**
     * Whether to interrupt the upload file
     *
     * @param path path of log.zip that is being uploaded
     * @return true if the path is in the cancel list
     */
    public synchronized boolean isCancelUploadingFile(String path) {
        return mCancelList != null && mCancelList.contains(path);
    }

    /**
     * clear the cancel list.
     */
    public synchronized void clearCancelInfoList() {
        if (mCancelList != null) {
            mCancelList.clear();
        }
    }

    /**
     * handler to receive msg.
     *
     */
    public static class MainHandler extends Handler {
        /**
         * constructor.
         */
        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Logger.error(TAG, "Msg is null.");
                return;
            }
            Logger.info(TAG, "msg.what = ", msg.what);
            switch (msg.what) {
                case END_PROCESS:
                    boolean isTaskProcessing = BusinessUtils.getInstance().isTaskProcessing();
                    boolean isProcessRunning = BusinessUtils.getInstance().hasProcessRunning();
                    Logger.info(TAG, "isTaskProcessing=", isTaskProcessing, " hasProcessRunning=", isProcessRunning);
                    // The service is stopped only when no task and no process is running.
                    // Otherwise nothing happens, and a later END_PROCESS decides again.
                    if (!isTaskProcessing && !isProcessRunning) {
                        // The task and cancel lists are cleared before stopping, so a restarted
                        // service begins with empty state.
                        BusinessUtils.getTaskList().clear();
                        getInstance().clearCancelInfoList();
                        Context context = BusinessUtils.getContext();
                        Logger.info(TAG, "start release LogUploadService source");
                        if (context != null) {
                            context.stopService(new Intent(context, LogUploadService.class));
                            Logger.info(TAG, "release LogUploadService success");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
