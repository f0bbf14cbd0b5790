package com.hihonor.idaptunnel.util;

import android.content.Context;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BusinessUtils
 */
public class BusinessUtils {
    /**
     * task is null
     */
    public static final int TASK_NULL = 0;

    /**
     * task is uploading
     */
    public static final int TASK_UPLOADING = 1;

    /**
     * task is init
     */
    public static final int TASK_INIT = 2;

    /**
     * Read time out
     */
    public static final int READ_TIMEOUT = 30000;

    /**
     * Connection time out
     */
    public static final int CONNECT_TIMEOUT = 30000;

    /**
     * Business user
     */
    public static final int USER_TYPE_BUSINESS = 0;

    /**
     * Beta user
     */
    public static final int USER_TYPE_BETA = 1;

    /**
     * Fans user
     */
    public static final int USER_TYPE_FANS = 2;

    /**
     * Dev user
     */
    public static final int USER_TYPE_DEV = 3;

    /**
     * Other device
     */
    public static final int USER_TYPE_RELATIVE_DEVICE = 4;

    /**
     * Oversea new Beta version
     */
    public static final int OVERSEA_BETA_VERSION = 5;

    /**
     * Retry key state for getting the server domain.
     */
    public static final int RETRY_STATE_SERVER_GET_DOMAIN = 10;

    /**
     * Retry key state for uploading log info to server.
     */
    public static final int RETRY_STATE_SERVER_UPLOAD_INFO = 11;

    /**
     * Retry key state for uploading activation info to server.
     */
    public static final int RETRY_STATE_SERVER_UPLOAD_ACT = 12;

    /**
     * Retry key state for notifying the server of success.
     */
    public static final int RETRY_STATE_SERVER_NOTIFY_SUCC = 13;

    /**
     * Retry key state for resuming info on the server.
     */
    public static final int RETRY_STATE_SERVER_RESUME_INFO = 14;

    public static final String STATIS_RESULT_OTHER_ERR = "61";

    public static final String GET_AUTH_STATE_OTHER_ERR = "65";

    public static final String LOG_UPLOAD_INFO_KEY = "log_upload_info_key";

    /* Create a lock for the synchronized operations on mRunningProcessNames */
    private static final Object RUNNING_PROCESS_LOCK = new Object();

    /**
     * the max length of log detail info
     */
    public static final int LOG_DETAIL_INFO_LENGTH = 15000;

    private static final String TAG = "BusinessUtils";

    private static BusinessUtils sInstance = null;

    private static Context appContext = null;

    // device context
    private static Context sDeviceContext = null;

    /**
     * Shared across threads, keyed by task id. ConcurrentHashMap rejects null keys and values, so
     * callers check keyId before get or put.
     */
    private static Map<String, Integer> taskList = new ConcurrentHashMap<String, Integer>(16);

    /**
     * running process names
     */
    private HashSet<String> mRunningProcessNames = null;

    private BusinessUtils() {
    }

    /**
     * getInstance
     *
     * @return BusinessUtils
     */
    public static synchronized BusinessUtils getInstance() {
        // Lazy creation is safe under concurrent callers because the method is synchronized.
        if (sInstance == null) {
            sInstance = new BusinessUtils();
        }

        return sInstance;
    }

    /**
     * getTaskList
     *
     * @return task list
     */
    public static Map<String, Integer> getTaskList() {
        return taskList;
    }

    /**
     * getTaskStatus
     *
     * @param keyId keyID
     * @return task status
     */
    public static int getTaskStatus(String keyId) {
        // A null key returns 0 (TASK_NULL) instead of reaching ConcurrentHashMap.get, which throws
        // on null. An unknown key also returns 0.
        if (getTaskList() == null || keyId == null) {
            return TASK_NULL;
        }

        Integer taskStatus = getTaskList().get(keyId);
        return taskStatus != null ? taskStatus.intValue() : TASK_NULL;
    }

    /**
     * setTaskStatus
     *
     * @param loguploadInfo loguploadInfo
     * @param state         task state
     */
    public static void setTaskStatus(LogUploadInfo loguploadInfo, int state) {
        if (loguploadInfo == null) {
            Logger.error(TAG, "loguploadInfo is null.");
            return;
        }
        String keyId = loguploadInfo.getTaskId();
        Logger.info(TAG, "setTaskStatus id: ", keyId);
        // A null task id is dropped, because put with a null key would throw.
        if (getTaskList() == null || keyId == null) {
            return;
        }

        getTaskList().put(keyId, Integer.valueOf(state));
    }

    /**
     * getContext
     *
     * @return appContext
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * setContext
     *
     * @param context context
     */
    public static void setContext(Context context) {
        // The first context set wins. Later calls are ignored, unlike setDeviceContext, which
        // overwrites.
        if (appContext == null) {
            appContext = context;
        }
    }

    public static Context getDeviceContext() {
        return sDeviceContext;
    }

    public static void setDeviceContext(Context context) {
        sDeviceContext = context;
    }

    /**
     * isTaskProcessing
     *
     * @return true if a task is uploading
     */
    public boolean isTaskProcessing() {
        boolean result = false;
        // Iteration is weakly consistent, so concurrent puts do not throw. Only TASK_UPLOADING
        // counts here, and TASK_INIT does not.
        Iterator<Map.Entry<String, Integer>> iterator = taskList.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            if (entry.getValue().intValue() == TASK_UPLOADING) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * isTaskProcessingByInfo
     *
     * @param logUploadInfo logUploadInfo
     * @return result
     */
    public static boolean isTaskProcessingByInfo(LogUploadInfo logUploadInfo) {
        // A null info counts as processing. Otherwise both TASK_INIT and TASK_UPLOADING count as
        // processing, and any other status, including an unknown id, does not.
        boolean result = true;
        if (logUploadInfo != null) {
            String taskId = logUploadInfo.getTaskId();
            if (BusinessUtils.getTaskStatus(taskId) != TASK_UPLOADING
                    && BusinessUtils.getTaskStatus(taskId) != TASK_INIT) {
                result = false;
            }
        }

        return result;
    }

    /**
     * isTaskProcessingByCancel
     *
     * @param path path
     * @return result
     */
    public static boolean isTaskProcessingByCancel(String path) {
        // The path is used as the task key. A null path counts as processing.
        boolean result = true;
        if (path != null) {
            Logger.info(TAG, "getTaskStatus = " + BusinessUtils.getTaskStatus(path));
            if (BusinessUtils.getTaskStatus(path) != TASK_UPLOADING
                    && BusinessUtils.getTaskStatus(path) != TASK_INIT) {
                result = false;
            }
        }

        return result;
    }

    /**
     * hasProcessRunning
     *
     * @return true if has running
     */
    public boolean hasProcessRunning() {
        boolean result = false;
        synchronized (RUNNING_PROCESS_LOCK) {
            dumpRunningProcess("check running processes");
            // This is true only when the set is non-null and has at least one name.
            result = (mRunningProcessNames != null && mRunningProcessNames.size() > 0);
        }
        return result;
    }

    private void dumpRunningProcess(String reason) {
        synchronized (RUNNING_PROCESS_LOCK) {
            if (mRunningProcessNames != null && mRunningProcessNames.size() != 0) {
                StringBuffer sb = new StringBuffer(16);
                sb.append("dump running process for ").append(reason).append(": {");
                for (String processName : mRunningProcessNames) {
                    // Every name gets a trailing comma. For example, "a" and "b" log as "{a,b,}",
                    // in set iteration order.
                    sb.append(processName).append(",");
                }
                sb.append("}");
                Logger.info(TAG, sb.toString());
            }
        }
    }
}
