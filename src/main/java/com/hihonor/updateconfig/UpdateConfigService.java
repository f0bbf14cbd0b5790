/*
 * Accepts config-update intents and hands them to one shared background handler: onCreate sets up
 * logging and utilities and starts the handler thread, onStartCommand forwards matching requests
 * only while the active network is Wi-Fi, and onDestroy quits the thread. Without Wi-Fi or a
 * handler the service stops itself at once. Otherwise the handler decides when to stop, based on
 * how many update tasks are still running.
 */
package com.hihonor.updateconfig;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.ReflectionUtils;

/**
 * UpdateConfigService handles config update requests and stops itself when no update is running.
 */
public class UpdateConfigService extends Service {
    private static final String TAG = "UpdateConfigService";

    /**
     * Static and paired with sUpdateHandlerThread; initUpdateThread creates both and
     * releaseUpdateThread clears both.
     */
    private static UpdateConfigHandler sUpdateConfigHandler = null;

    private static HandlerThread sUpdateHandlerThread = null;

    /**
     * the intent of update config
     */
    private static final String ACTION_UPDATE_CONFIG_INTENT = "com.hihonor.lcagent.UPDATE_CONFIG";

    @Override
    public void onCreate() {
        Logger.init();
        BusinessUtils.setContext(getApplicationContext());
        ReflectionUtils.initContext();
        initUpdateThread();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        releaseUpdateThread();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays non-sticky unless an update request is accepted below.
        int serviceState = Service.START_NOT_STICKY;
        Logger.info(TAG, "startService UpdateConfigService");
        boolean isWifiUp = isWifiNetworkConnected();
        if (!isWifiUp) {
            serviceState = safeExitService();
        } else if (sUpdateConfigHandler == null) {
            serviceState = safeExitService();
        } else {
            if (intent == null) {
                Logger.error(TAG, "onStartCommand, intent is null");
                // A null intent can arrive when a START_STICKY service is recreated; the safe-exit
                // event lets the handler stop the service if no task is in flight.
                Message.obtain(sUpdateConfigHandler, UpdateConfigHandler.EVENT_SAFE_EXIT).sendToTarget();
            } else {
                String action = intent.getAction();
                if ((action != null) && (ACTION_UPDATE_CONFIG_INTENT.equals(action))) {
                    Bundle bundle = intent.getExtras();
                    // Extras may be null. The handler then logs the event, drops it and stops the
                    // service when nothing is in flight.
                    Message.obtain(sUpdateConfigHandler, UpdateConfigHandler.EVENT_CONFIG_UPDATE, bundle)
                            .sendToTarget();
                    // Sticky so the system may recreate the service if it is killed while this
                    // update is pending.
                    serviceState = Service.START_STICKY;
                } else {
                    // No message is sent for other actions, and the result stays START_NOT_STICKY.
                    Logger.info(TAG, "action is not ", ACTION_UPDATE_CONFIG_INTENT);
                }
            }
        }
        return serviceState;
    }

    private void initUpdateThread() {
        if (null == sUpdateHandlerThread) {
            sUpdateHandlerThread = new HandlerThread(UpdateConfigHandler.class.getName());
            // The thread must be started before getLooper, which waits for the looper to be ready.
            sUpdateHandlerThread.start();
            sUpdateHandlerThread.setName("UpdateHandlerThread");
            // The service itself is passed as the handler's context, which the handler uses to
            // broadcast results and stop this service.
            sUpdateConfigHandler = new UpdateConfigHandler(sUpdateHandlerThread.getLooper(), this);
        }
    }

    private void releaseUpdateThread() {
        if (sUpdateConfigHandler != null) {
            // Quitting the looper drops any messages still queued and ends the thread; both fields
            // are nulled so the next onCreate builds a fresh pair.
            sUpdateHandlerThread.getLooper().quit();
            sUpdateHandlerThread = null;
            sUpdateConfigHandler = null;
        }
    }

    /**
     * Used when a request cannot be processed; returns START_NOT_STICKY so the system does not
     * restart the service.
     */
    private int safeExitService() {
        stopService(new Intent(this, UpdateConfigService.class));
        Logger.info(TAG, "HiViewTunnel service stop");
        return Service.START_NOT_STICKY;
    }

    /**
     * True only for a connected active network of Wi-Fi type; a missing manager, no active
     * network, a disconnected network or a mobile connection all yield false.
     */
    private boolean isWifiNetworkConnected() {
        ConnectivityManager connectivityManager = null;
        if (getSystemService(Context.CONNECTIVITY_SERVICE) instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Logger.info(TAG, "current networkInfo is not work");
            return false;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            Logger.info(TAG, "networkInfo type is wifi");
            return true;
        } else {
            Logger.info(TAG, "networkInfo type is not wifi");
        }
        return false;
    }
}
