/*
 * Serializes config-update work on a background looper: an update request raises an in-flight
 * count and starts an asynchronous task that is given this handler, while a success or error event
 * lowers the count and broadcasts the result bundle. After any event that carries a bundle, and
 * after any event without one, the service is stopped once the count is zero or below. The counter
 * is changed only inside handleMessage, so every change runs on the looper thread.
 */
package com.hihonor.updateconfig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.idaptunnel.common.Logger;

import java.lang.ref.WeakReference;

/**
 * UpdateConfigHandler
 */
public class UpdateConfigHandler extends Handler {
    /**
     * event of update config
     */
    public static final int EVENT_CONFIG_UPDATE = 1;

    /**
     * event of update config error
     */
    public static final int EVENT_CONFIG_UPDATE_ERROR = -1;

    /**
     * event of update config success
     */
    public static final int EVENT_CONFIG_UPDATE_SUCCESS = 0;

    /**
     * event code flag of safe exit.
     */
    public static final int EVENT_SAFE_EXIT = 2;

    /**
     * LOG permission
     */
    private static final String PERMISSION_LOG = "android.permission.USES_HW_LOG_SERVICE";

    private static final String TAG = "UpdateConfigHandler";

    /**
     * Held weakly because the service keeps this handler in a static field, so it must not pin the
     * service context; each use re-reads it and handles null.
     */
    private WeakReference<Context> contextWeakReference = null;

    /**
     * Tasks started but not yet reported. For example, two update requests followed by one success
     * leave 1, so the service keeps running; the second result brings it to 0 and the service is
     * stopped.
     */
    private int mWorkingCount = 0;

    /**
     * UpdateConfigHandler
     *
     * @param looper looper
     * @param context context
     */
    public UpdateConfigHandler(Looper looper, Context context) {
        super(looper);
        contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Logger.error(TAG, "Msg is null.");
            return;
        }
        Logger.info(TAG, "msg = ", msg.what, " received");
        Bundle bundle = null;
        if (msg.obj instanceof Bundle) {
            bundle = (Bundle) msg.obj;
        }
        // Every event needs a Bundle in obj. Without one, the event is dropped, and the service
        // stops when nothing is in flight.
        if (bundle == null) {
            Logger.error(TAG, "bundle is null");
            if (mWorkingCount <= 0) {
                endService();
            }
            return;
        }
        switch (msg.what) {
            case EVENT_CONFIG_UPDATE:
                // Incremented before the task starts, so the check at the end of this call sees
                // the work as in flight and does not stop the service.
                mWorkingCount++;
                Context context = contextWeakReference.get();
                String parameter = bundle.getString(ConfigUpdateConstant.CONFIG_UPDATE_PARAMETER);
                new UpdateConfigTask(context, parameter, this).runAsync();
                break;
            case EVENT_CONFIG_UPDATE_SUCCESS:
            case EVENT_CONFIG_UPDATE_ERROR:
                // Both result codes close one task, so the counter drops for either one before the
                // result is broadcast.
                mWorkingCount--;
                notifyUpdateConfigComplete(bundle);
                break;
            // Changes no count; it only reaches the check below, which stops the service if
            // nothing is in flight.
            case EVENT_SAFE_EXIT:
                Logger.info(TAG, "Service is stopping");
                break;
            default:
                Logger.error(TAG, "Unhandled event", msg.what);
                break;
        }
        if (mWorkingCount <= 0) {
            endService();
        }
    }

    private void notifyUpdateConfigComplete(Bundle bundle) {
        if (bundle == null) {
            Logger.info(TAG, "bundle is null ,the result is error");
            return;
        }

        int actionId = bundle.getInt(ConfigUpdateConstant.ACTION_ID);
        int updateResult = bundle.getInt(ConfigUpdateConstant.UPDATE_RESULT);
        Logger.info(TAG, "notifyUpdateConfigComplete actionId: ", actionId, ",updateResult:", updateResult);

        // send update result.
        Intent updateConfigResultIntent = new Intent(ConfigUpdateConstant.UPDATE_RESULT_ACTION);
        // The whole result bundle is copied into the broadcast, including actionId and
        // updateResult.
        updateConfigResultIntent.putExtras(bundle);
        Context context = contextWeakReference.get();
        if (context == null) {
            Logger.error(TAG, "Context is null ");
            return;
        }
        // Only receivers holding PERMISSION_LOG get this broadcast.
        context.sendBroadcast(updateConfigResultIntent, PERMISSION_LOG);
    }

    private void endService() {
        Context context = contextWeakReference.get();
        if (context != null) {
            // Stopping the service leads to its onDestroy, which quits this handler's looper.
            context.stopService(new Intent(context, UpdateConfigService.class));
        } else {
            Logger.error(TAG, "Context is null ");
        }
    }
}
