/*
 * Started service that turns incoming intents into messages for a LogUploadHandler running on one
 * static HandlerThread. onCreate sets up logging, the contexts, the thread and the alarm count.
 * onStartCommand passes post requests straight through and, when the HTTPS connection reports
 * itself available, dispatches upload, retry and cancel actions. Any intent it cannot use goes
 * through safeExitService, which asks MainThreadProcess to stop the service once no upload task is
 * left. onDestroy quits the thread's looper so that a later onCreate builds a new one.
 */
package com.hihonor.idaptunnel;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.conn.HttpsCertificationCommonConn;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;
import com.hihonor.idaptunnel.util.NetworkUtils;
import com.hihonor.idaptunnel.util.ReflectionUtils;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

import java.io.File;
import java.io.Serializable;

/**
 * service that uploads log files.
 *
 */
public class LogUploadService extends Service {
    /**
     * action of receiving the post acknowledgement.
     */
    public static final String ACTION_RCV_POST_ACK = "com.hihonor.lcagent.RCV_POST_ACK";

    /**
     * action of retrying an upload request.
     */
    public static final String ACTION_UPLOAD_RETRY_INTENT = "com.hihonor.lcagent.RETRY_UPLOAD_REQUEST";

    private static final String TAG = "LogUploadService";

    /**
     * Upper bound applied to the alarm count loaded from shared preferences.
     */
    private static final int ALARM_TIMES = 1000;

    private static final String ACTION_UPLOAD_REQUEST_INTENT = "com.hihonor.lcagent.UPLOAD_REQUEST";

    private static final String ACTION_CANCEL_UPLOAD_FILE = "com.hihonor.hiviewtunnel.CANCEL_UPLOAD_FILE";

    private static final String ACTION_SEND_POST_REQ = "com.hihonor.lcagent.SEND_POST_REQ";

    /**
     * Static, so the thread and the handler outlive one service instance and are created only once
     * until releaseUploadThread clears them.
     */
    private static LogUploadHandler logUploadHandler = null;

    private static HandlerThread uploadHandlerThread = null;

    /**
     * Holds the info from the most recent upload or retry intent and is replaced on each such
     * intent.
     */
    private LogUploadInfo logUploadInfo;

    @Override
    public void onCreate() {
        Logger.init();
        // BusinessUtils gets the application context here, before any message can reach
        // LogUploadHandler; the upload path and MainThreadProcess read it back through
        // BusinessUtils.getContext.
        BusinessUtils.setContext(getApplicationContext());
        ReflectionUtils.initContext();
        // The upload thread must exist before onStartCommand runs, because it exits early when
        // logUploadHandler is null.
        initUploadThread();
        initData();
        // The user-view directory is created only for business types that are not internal.
        if (!CommonUtils.isInternalBusinessType()) {
            FileUtils.createSystemFileDir(new File(CommonConstantValues.USER_VIEW_PATH));
        }
        super.onCreate();
    }

    private void initData() {
        // Defaults to 1 when nothing is stored; a stored 5000 is cut to 1000 by the check below,
        // while 300 is kept.
        CommonUtils.setAlarmTimes(SharedPrefsUtils.getIntValue("AlarmTimes", 1));
        if (CommonUtils.getAlarmTimes() > ALARM_TIMES) {
            CommonUtils.setAlarmTimes(ALARM_TIMES);
        }
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "log upload service is destroyed");
        // Releases the Wi-Fi network request that onStartCommand makes on watches.
        if (CommonUtils.isWatch()) {
            NetworkUtils.unregisterWifiNetWork();
        }
        releaseUploadThread();
        super.onDestroy();
    }

    /**
     * dispatch the start request to the upload thread.
     *
     * @param intent intent
     * @param flags flags
     * @param startId startId
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "startService HiViewTunnel");
        // The system restarts a START_STICKY service with a null intent; there is nothing to do
        // then, so the service is asked to stop.
        if (intent == null) {
            Logger.error(TAG, "onStartCommand, intent is null.");
            return safeExitService();
        }
        if (CommonUtils.isWatch()) {
            Logger.info(TAG, "watch need check btproxy");
            NetworkUtils.requestWifiNetwork();
        }
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        Logger.info(TAG, "onStartCommand: ", action);
        // The handler is null after releaseUploadThread, so no message could be posted.
        if (logUploadHandler == null) {
            return safeExitService();
        }
        // Post requests are queued before the HTTPS availability check, so they are handled even
        // when that check fails; a missing bundle is simply not queued.
        if (ACTION_SEND_POST_REQ.equals(action)) {
            if (bundle != null) {
                Message.obtain(logUploadHandler, LogUploadHandler.EVENT_SEND_POST_REQ, bundle).sendToTarget();
            }
            return START_STICKY;
        }

        // Every other action needs a usable HTTPS connection; without one the service exits
        // without queueing anything.
        if (!HttpsCertificationCommonConn.isAvailable()) {
            return safeExitService();
        }
        return dealWithOtherAction(action, bundle, intent);
    }

    private int dealWithOtherAction(String action, Bundle bundle, Intent intent) {
        if (ACTION_UPLOAD_REQUEST_INTENT.equals(action)) {
            logUploadInfo = LogUploadInfo.getLogUploadInfo(bundle);
            if (bundle == null || logUploadInfo == null) {
                Logger.error(TAG, "onStartCommand, bundle or logUploadInfo is null");
                return safeExitService();
            }
            // Concatenating with an empty string turns the app version into text before it is
            // stored on the info.
            logUploadInfo.setClientVersion("" + CommonUtils.getAppVersion(BusinessUtils.getContext()));
            Message.obtain(logUploadHandler, LogUploadHandler.EVENT_UPLOAD_LOG, logUploadInfo).sendToTarget();
            Logger.info(TAG, "send msg eventUploadLog");
        } else if (ACTION_UPLOAD_RETRY_INTENT.equals(action)) {
            // Cleared first, so a failed read cannot resend the info kept from an earlier intent.
            logUploadInfo = null;
            try {
                // Only a LogUploadInfo extra is queued; anything else leaves logUploadInfo null
                // and nothing is sent.
                if (intent.getSerializableExtra(BusinessUtils.LOG_UPLOAD_INFO_KEY) instanceof LogUploadInfo) {
                    logUploadInfo = (LogUploadInfo) intent.getSerializableExtra(BusinessUtils.LOG_UPLOAD_INFO_KEY);
                }
            } catch (ClassCastException e) {
                Logger.error(TAG, "ClassCastException error!");
            }
            if (logUploadInfo != null) {
                Message.obtain(logUploadHandler, LogUploadHandler.EVENT_UPLOAD_LOG, logUploadInfo).sendToTarget();
            }
        } else if (ACTION_CANCEL_UPLOAD_FILE.equals(action)) {
            if (bundle == null) {
                Logger.error(TAG, "bundle is null");
                return safeExitService();
            }
            // The File to cancel travels under the key "zipFile"; a missing value or one that is
            // not a File is logged and dropped.
            Serializable zipSerializable = bundle.getSerializable("zipFile");
            File cancelFile = null;
            if (zipSerializable instanceof File) {
                cancelFile = (File) zipSerializable;
            }
            Logger.info(TAG, "cancelFile = ", cancelFile);
            if (cancelFile != null) {
                Message.obtain(logUploadHandler, LogUploadHandler.EVENT_CANCEL_UPLOAD_FILE, cancelFile).sendToTarget();
            }
        } else {
            Logger.info(TAG, "action is not found");
            return safeExitService();
        }
        // START_STICKY asks the system to restart the service after it is killed, and that restart
        // calls onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    private void initUploadThread() {
        if (uploadHandlerThread == null) {
            // HandlerThread.getLooper blocks until the started thread has created its looper, so
            // the handler below gets a live looper; the thread is renamed after it starts.
            uploadHandlerThread = new HandlerThread(LogUploadHandler.class.getName());
            uploadHandlerThread.start();
            uploadHandlerThread.setName("UploadHandlerThread");
            logUploadHandler = new LogUploadHandler(uploadHandlerThread.getLooper(), this);
        }
    }

    /**
     * release upload thread resource.
     */
    public void releaseUploadThread() {
        if (logUploadHandler == null) {
            return;
        }
        // Quitting the looper ends the HandlerThread's loop; both static fields are then cleared,
        // so initUploadThread creates a fresh pair on the next onCreate.
        if (uploadHandlerThread.getLooper() != null) {
            uploadHandlerThread.getLooper().quit();
            uploadHandlerThread = null;
            logUploadHandler = null;
        }
    }

    /**
     * Returns START_NOT_STICKY so the system does not restart the service for this request; the
     * stop itself waits until MainThreadProcess confirms that no task or process is running.
     */
    private int safeExitService() {
        if (CommonUtils.isWatch()) {
            NetworkUtils.unregisterWifiNetWork();
        }
        MainThreadProcess.getInstance().endProcess();
        Logger.info(TAG, "HiViewTunnel service stop");
        return START_NOT_STICKY;
    }
}
