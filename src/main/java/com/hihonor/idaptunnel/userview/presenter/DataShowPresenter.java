/*
 * Chooses how to turn one log file into text for a DataShow view and spreads the work across
 * threads. initData must run before dataShow, because it starts the worker thread whose looper
 * DataShowHandler uses, and destroy quits that looper. dataShow chooses a route from the file
 * name. Configured binary names are parsed on a new thread, and .gz and plain text files go to the
 * worker handler. A .hvw file is first converted by the native hiview service, over a binder call,
 * into a .txt copy in a temp directory. Each successful route ends with a FILE_CONTENT_VALUE
 * message to mHandler, which passes the text to updateView.
 */
package com.hihonor.idaptunnel.userview.presenter;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.android.os.ServiceManagerEx;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.bean.LogGzipFile;
import com.hihonor.idaptunnel.userview.parser.DubaiDbParser;
import com.hihonor.idaptunnel.userview.parser.LogFileParser;
import com.hihonor.idaptunnel.userview.parser.LogFileParserProvider;
import com.hihonor.idaptunnel.userview.view.DataShow;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class DataShowPresenter {
    /**
     * FILE_CONTENT_VALUE goes to mHandler. The other three codes are requests handled by
     * DataShowHandler.
     */
    public static final int FILE_CONTENT_VALUE = 20002;
    public static final int UNCOMPRESS_FILE_CONTENT = 20001;
    public static final int TEXT_FILE_CONTENT = 20003;
    public static final int BIN_FILE_CONTENT = 20004;
    private static final String TAG = "DataShowPresenter";
    /**
     * Static, so convertTo calls from every presenter instance run one at a time.
     */
    private static final Object LOCK = new Object();
    private static final String DUBAI = "dubai";
    private static final String NATIVE_HIVIEW_SERVICE_NAME = "hiview";
    private static final String NATIVE_HIVIEW_INTERFACETOKEN = "android.os.IHiview";
    // constant value for native unserialization
    private static final int BINDER_DESERIALIZE = 5;
    private static final int SERIAL_OK = 0;
    private static final String HVW = ".hvw";
    /**
     * Resolves to /data/log/temp/hvw/ on Android, where the separator is "/".
     */
    private static final String HVW_TMP_PATH = "/data/log/temp" + File.separator + "hvw/";
    private static final String GZ = ".gz";
    private LogFile mLogFile;
    private DataShow mDataShow;
    private DataShowHandler mDataShowHandler;
    private HandlerThread mHandlerThread;
    /**
     * A Handler built without a looper binds to the looper of the thread that constructs the
     * presenter, so the presenter must be created on a thread with a looper. Content that is not a
     * String is shown as an empty string.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDataShow == null || msg == null) {
                Logger.error(TAG, "mDataShow or msg is null.");
                return;
            }
            if (msg.what == FILE_CONTENT_VALUE) {
                String content = "";
                if (msg.obj != null && msg.obj instanceof String) {
                    content = (String) msg.obj;
                }
                mDataShow.updateView(content);
            }
        }
    };

    public DataShowPresenter(DataShow dataShow, LogFile logFile) {
        mDataShow = dataShow;
        mLogFile = logFile;
    }

    public void initData() {
        mHandlerThread = new HandlerThread(DataShowHandler.class.getSimpleName());
        mHandlerThread.start();
        mDataShowHandler = new DataShowHandler(mHandlerThread.getLooper(), mHandler);
    }

    /**
     * quitSafely still delivers messages already due. Clearing the field lets parseBinFile notice
     * the teardown and drop its result.
     */
    public void destroy() {
        if (mDataShowHandler != null) {
            mDataShowHandler.getLooper().quitSafely();
            mDataShowHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread = null;
        }
    }

    /**
     * The order of tests matters. A configured binary pattern wins even for a name ending in .gz.
     * A name containing .hvw whose conversion fails falls through to the plain text route and is
     * shown as raw text.
     */
    public void dataShow() {
        if (mLogFile == null) {
            return;
        }
        String fileName = mLogFile.getName();
        if (fileName.length() < 1) {
            return;
        }
        LogFileParserProvider logFileParserProvider = LogFileParserProvider.getInstance();
        if (logFileParserProvider.isBinFile(fileName)) {
            // Binary parsing runs on its own thread, not on the worker looper, and only the
            // finished text is handed to DataShowHandler.
            new Thread(() -> parseBinFile(logFileParserProvider, fileName)).start();
        } else if (fileName.endsWith(GZ)) {
            LogGzipFile logGzipFile = new LogGzipFile(mLogFile);
            mDataShowHandler
                .sendMessage(UserViewPresenter.constructMsg(logGzipFile, UNCOMPRESS_FILE_CONTENT));
        } else if (fileName.contains(HVW) && deserializeFile(mLogFile) == SERIAL_OK) {
            File convertedFile = new File(getSerialFilePath(mLogFile.getName()));
            if (!convertedFile.exists()) {
                Logger.info(TAG, "file not exist");
                return;
            }
            String fileContent = FileUtils.readFileByLines(convertedFile);
            mDataShowHandler.sendMessage(UserViewPresenter.constructMsg(fileContent, BIN_FILE_CONTENT));
        } else {
            mDataShowHandler.sendMessage(UserViewPresenter.constructMsg(mLogFile, TEXT_FILE_CONTENT));
        }
    }

    /**
     * Copies the file into the temp directory, gives it system ownership so the native service can
     * open it, then sends the copy's path with transaction code BINDER_DESERIALIZE. Returns the
     * service's int reply, or -1 when the service is absent, the copy is missing, or a binder or
     * IO error occurs.
     */
    private int deserializeFile(LogFile logFile) {
        IBinder binder = ServiceManagerEx.checkService(NATIVE_HIVIEW_SERVICE_NAME);
        int result = -1;
        if (binder != null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(NATIVE_HIVIEW_INTERFACETOKEN);
                FileUtils.createSystemFileDir(new File(HVW_TMP_PATH));
                File fileDes = new File(HVW_TMP_PATH + logFile.getName());
                FileUtils.copyFileOrThrow(logFile, fileDes);
                if (!fileDes.exists()) {
                    return result;
                }
                // Enpower the attributes of system to make Hiview service(Native) can open the file
                FileUtils.authorizeFile(fileDes, "system", "system");
                data.writeString(HVW_TMP_PATH + logFile.getName());
                binder.transact(BINDER_DESERIALIZE, data, reply, 0);
                // The reply starts with the exception header written by the service, so it must be
                // read before the int result.
                reply.readException();
                result = reply.readInt();
            } catch (RemoteException | IOException e) {
                Logger.warn(TAG, "RemoteException, fail to deserializeFile.");
            } finally {
                data.recycle();
                reply.recycle();
            }
        } else {
            Logger.error(TAG, "Fail to find service: "+NATIVE_HIVIEW_SERVICE_NAME);
        }
        Logger.info(TAG, "deserializeFile: " + CommonUtils.getCanonicalPath(logFile) + "result : " + result);
        return result;
    }

    /**
     * For "a.hvw" this gives /data/log/temp/hvw/a.hvw.txt, the file the service is expected to
     * write.
     */
    private String getSerialFilePath(String fileName) {
        return HVW_TMP_PATH + fileName + ".txt";
    }

    /**
     * Names containing "dubai" skip the configuration and always use DubaiDbParser. If no parser
     * is created, the empty builder is still sent, so the view is cleared to blank. A null
     * convertTo result sends nothing.
     */
    private void parseBinFile(LogFileParserProvider logFileParserProvider, String fileName) {
        LogFileParser logFileParser;
        if (fileName.contains(DUBAI)) {
            logFileParser = new DubaiDbParser();
        } else {
            logFileParser = logFileParserProvider.createLogFileParser(fileName);
        }
        StringBuilder bufferContent = new StringBuilder("");
        if (logFileParser != null) {
            synchronized (LOCK) {
                bufferContent = logFileParser.convertTo(mLogFile);
            }
        }
        // destroy() may have cleared the handler during parsing. The result is then dropped. The
        // handler is read once, so a destroy() between the check and the send does no harm.
        DataShowHandler dataShowHandler = mDataShowHandler;
        if (dataShowHandler == null || bufferContent == null) {
            return;
        }
        dataShowHandler.sendMessage(
            UserViewPresenter.constructMsg(bufferContent.toString(), BIN_FILE_CONTENT));
    }

}
