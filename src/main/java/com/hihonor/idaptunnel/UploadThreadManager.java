/*
 * Runs each LogUploadInfo on its own worker thread, with at most three running at a time and extra
 * requests held in a first-in, first-out list. A worker prepares a Looper, builds an
 * UploadStateMachine subclass by reflection from the info's connection type, starts it and loops
 * until the looper is quit. On exit each worker frees its slot through next, which starts queued
 * uploads; upload and next share the class lock that guards the count and the list. Failed starts,
 * except for a null info, reset the task to TASK_INIT and call MainThreadProcess.endProcess.
 */
package com.hihonor.idaptunnel;

import android.os.Looper;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.upload.UploadStateMachine;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * upload business thread manager.
 *
 */
public class UploadThreadManager {
    /**
     * Cap on concurrent upload threads; a fourth request that arrives while three run goes to
     * logUploadInfoList.
     */
    private static final int MAX_THREAD = 3;

    private static final String TAG = "UploadThreadManager";

    /**
     * Number of upload threads started and not yet finished; it is changed only inside the
     * synchronized upload and next.
     */
    private static int threadCounts;

    /**
     * Waiting uploads in arrival order; entries are always taken from index 0.
     */
    private static List<LogUploadInfo> logUploadInfoList = new ArrayList(16);

    static {
        threadCounts = 0;
    }

    private UploadThreadManager() {
    }

    /**
     * upload package.
     *
     * @param logUploadInfo logUploadInfo package
     */
    public static synchronized void upload(LogUploadInfo logUploadInfo) {
        // Synchronized on the class together with next, so the count check and the increment
        // cannot interleave with a finishing thread.
        Logger.info(TAG, "upload", threadCounts);
        if (threadCounts >= MAX_THREAD) {
            logUploadInfoList.add(logUploadInfo);
        } else {
            threadCounts++;
            startNewThreadToUpload(logUploadInfo);
        }
    }

    private static synchronized void next() {
        // Frees the finishing thread's slot and then refills: with three running and two queued,
        // one finish drops the count to 2, the loop starts the oldest queued info and brings the
        // count back to 3, and one entry stays queued.
        threadCounts--;
        while (threadCounts < MAX_THREAD && logUploadInfoList.size() > 0) {
            threadCounts++;
            Logger.info(TAG, "upload list size = ", logUploadInfoList.size());
            LogUploadInfo logUploadInfo = logUploadInfoList.get(0);
            logUploadInfoList.remove(0);
            startNewThreadToUpload(logUploadInfo);
        }
    }

    private static void startNewThreadToUpload(final LogUploadInfo logUploadInfo) {
        Thread uploadThread = new Thread() {
            @Override
            public void run() {
                try {
                    startMachineToUpload(logUploadInfo);
                } finally {
                    // Runs only after Looper.loop returns or throws, so the slot stays taken for
                    // the whole upload.
                    next();
                }
            }
        };
        uploadThread.setName("UploadThread");
        // This handler runs after the thread's finally block, so next has already released the
        // slot by the time the status is reset here.
        uploadThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Logger.error(TAG, "Upload thread exception.");
                // Ended like the other failed starts, so the service can stop.
                BusinessUtils.setTaskStatus(logUploadInfo, BusinessUtils.TASK_INIT);
                MainThreadProcess.getInstance().endProcess();
            }
        });
        uploadThread.start();
    }

    private static void startMachineToUpload(LogUploadInfo logUploadInfo) {
        Logger.info(TAG, "startThreadToUpload execute");

        // A null info is ended without a status change, since there is no task to reset.
        if (logUploadInfo == null) {
            MainThreadProcess.getInstance().endProcess();
            Logger.error(TAG, "logUploadInfo is null");
            return;
        }
        String connectionType = logUploadInfo.getConnectionType();
        // Stateless Netty connections are refused before any looper or state machine is created.
        if ("NettyStatelessProtocol".equals(connectionType)) {
            BusinessUtils.setTaskStatus(logUploadInfo, BusinessUtils.TASK_INIT);
            MainThreadProcess.getInstance().endProcess();
            Logger.error(TAG, "Uploading files using the netty protocol is prohibited.");
            return;
        }
        // Looper.prepare throws if the thread already has a looper, so it is called only when none
        // exists; each new upload thread starts without one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        UploadStateMachine machine;
        try {
            // the state machine class is derived from the protocol name
            String classname = "com.hihonor.idaptunnel.upload." + connectionType;
            // replace swaps every occurrence, so a type such as XProtocol becomes
            // com.hihonor.idaptunnel.upload.XStateMachine.
            classname = classname.replace("Protocol", "StateMachine");
            Logger.info(TAG, "class = ", classname);
            Class<UploadStateMachine> clazz = (Class<UploadStateMachine>) ReflectionUtils.getClass(classname);
            if (clazz == null) {
                Logger.error(TAG, "clazz is null");
                BusinessUtils.setTaskStatus(logUploadInfo, BusinessUtils.TASK_INIT);
                MainThreadProcess.getInstance().endProcess();
                return;
            }
            // The target class must declare a constructor that takes the connection type, the info
            // and a looper; this thread's looper is passed so the machine's messages run on this
            // thread.
            Class[] params = new Class[]{String.class, LogUploadInfo.class, Looper.class};
            Constructor<UploadStateMachine> constructor = clazz.getDeclaredConstructor(params);
            machine = constructor
                    .newInstance(logUploadInfo.getConnectionType(), logUploadInfo, Looper.myLooper());
            machine.start();
            // The status becomes TASK_UPLOADING only after the machine starts; Looper.loop then
            // blocks this thread until its looper is quit.
            BusinessUtils.setTaskStatus(logUploadInfo, BusinessUtils.TASK_UPLOADING);
            Looper.loop();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            Logger.error(TAG, "An exception has occurred");
            BusinessUtils.setTaskStatus(logUploadInfo, BusinessUtils.TASK_INIT);
            MainThreadProcess.getInstance().endProcess();
            // Looper.loop was not reached, so the looper prepared above is quit to release it
            // before the thread ends.
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        }
        Logger.info(TAG, "startThreadToUpload finished");
    }
}
