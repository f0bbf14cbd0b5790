/*
 * Drives the log-browser screen: it keeps the directory currently shown, turns list taps and back
 * presses into commands, and sends them to a LogFileHandler running on its own HandlerThread.
 * Messages reaching mHandler are handled on the thread that built the presenter and passed on to
 * the UserView. An UPDATE_VIEW message also replaces mLogFile, the directory whose child list the
 * tap positions index. init() must run before any other call, because it creates the root and temp
 * directories, the worker thread and its handler, and onDestroy() stops that thread and drops the
 * handler.
 */
package com.hihonor.idaptunnel.userview.presenter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.bean.LogZipFile;
import com.hihonor.idaptunnel.userview.model.UserViewBaseModel;
import com.hihonor.idaptunnel.userview.model.UserViewModel;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.idaptunnel.userview.view.DataShowActivity;
import com.hihonor.idaptunnel.userview.view.UserView;
import com.hihonor.idaptunnel.userview.view.UserViewActivity;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;

/**
 * 与model\view交互，并向hanler发送解压，删除，目录获取等命令。
 *
 */
public class UserViewPresenter {
    private static final String TAG = "UserViewPresenter";

    /**
     * The command codes in this list go to LogFileHandler on the worker thread; the *_RESULT and
     * UPDATE_VIEW codes are the ones mHandler below acts on.
     */
    public static final int INIT_DATA = 10001;
    public static final int UN_ZIP_CURRENT_FILE = 10002;
    public static final int GET_DIRECTORY_CHILD_LIST = 10003;
    public static final int UPDATE_VIEW = 10004;
    public static final int DELETE_SERVER_AND_CLIENT_DATA = 10005;
    public static final int DELETE_SERVER_AND_CLIENT_DATA_RESULT = 10006;
    public static final int DELETE_CLIENT_DATA = 10007;
    public static final int DELETE_CLIENT_DATA_RESULT = 10007;
    /**
     * Intent extra key under which startTextActivity passes the file path and DataShowActivity
     * reads it back.
     */
    public static final String FILE_PATH = "file_path";
    private UserView mUserView;
    /**
     * Directory currently shown; it starts as the root in initData and is replaced on each
     * UPDATE_VIEW message.
     */
    private LogFile mLogFile;
    private UserViewBaseModel mUserViewModel;
    private Context mContext;
    /**
     * Root of the viewed logs; back navigation returns here from the top level and from the temp
     * directory.
     */
    private LogFile mUserViewRootPath;
    private LogFile mTempFile;
    private HandlerThread mHandlerThread;
    private LogFileHandler mLogFileHandler;
    /**
     * Created without a Looper, so it runs on the looper of the thread constructing the presenter,
     * normally the UI thread, which lets it call mUserView directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mUserView == null || msg == null) {
                Logger.error(TAG, "mUserView or msg is null.");
                return;
            }
            switch (msg.what) {
                case DELETE_SERVER_AND_CLIENT_DATA_RESULT:
                    if (msg.obj instanceof Boolean) {
                        boolean result = (Boolean) msg.obj;
                        mUserView.deleteResultNotify(result);
                    }
                    break;
                case DELETE_CLIENT_DATA_RESULT:
                    if (msg.obj instanceof Boolean) {
                        boolean result = (Boolean) msg.obj;
                        mUserView.deleteResultNotify(result);
                    }
                    break;
                case UPDATE_VIEW:
                    if (msg.obj instanceof LogFile) {
                        // Storing the new directory here keeps later tap positions in
                        // itemClickHandler aligned with the list the view now shows.
                        mLogFile = (LogFile) msg.obj;
                        mUserView.updateView(mLogFile, mUserViewRootPath);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public UserViewPresenter(UserView userView, Context context) {
        this.mUserView = userView;
        this.mContext = context;
        this.mUserViewModel = new UserViewModel();
    }

    public void init() {
        initData();
    }

    private void initData() {
        // The root directory is created only if missing, while the temp directory creation call is
        // made unconditionally.
        mUserViewRootPath = new LogFile(CommonConstantValues.USER_VIEW_PATH);
        if (!mUserViewRootPath.exists()) {
            FileUtils.createSystemFileDir(mUserViewRootPath);
        }
        mTempFile = new LogFile(CommonConstantValues.USER_VIEW_TEMP_PATH);
        FileUtils.createSystemFileDir(new File(CommonConstantValues.USER_VIEW_TEMP_PATH));
        mUserViewRootPath.setFileType(LogFile.FileType.DIRECTORY);
        mLogFile = mUserViewRootPath;

        // 初始化业务处理Handler
        mHandlerThread = new HandlerThread(UserViewActivity.class.getName());
        mHandlerThread.start();
        // The worker shares mLogFile and the model and is given mHandler as its reply target; it
        // must exist before the INIT_DATA message below is sent.
        mLogFileHandler = new LogFileHandler(mHandlerThread.getLooper(), mHandler, mLogFile, mUserViewModel);

        // 显示所有AppId文件夹
        mLogFileHandler.sendMessage(constructMsg(null, INIT_DATA));
    }

    public void itemClickHandler(int position) {
        // Positions outside the current child list are ignored, so a tap against an outdated list
        // does nothing.
        if (position >= 0 && position < mLogFile.getChildList().size()) {
            LogFile itemFile = mLogFile.getChildList().get(position);
            if (itemFile == null) {
                return;
            }

            // 为压缩文件或文件夹
            if (itemFile.isDirectory() && itemFile.list() != null && itemFile.list().length > 0) {
                mLogFileHandler.sendMessage(constructMsg(itemFile, GET_DIRECTORY_CHILD_LIST));
            } else if (itemFile.isArchiveFile(itemFile)) {
                // 压缩文件交由Handler解压
                LogZipFile logZipFile = new LogZipFile(itemFile);
                mLogFileHandler.sendMessage(constructMsg(logZipFile, UN_ZIP_CURRENT_FILE));
            } else {
                // 获取用户日志查看文件内容
                startTextActivity(CommonUtils.getCanonicalPath(itemFile));
            }
        }
    }

    private void startTextActivity(String filepath) {
        // A null or empty path opens nothing.
        if (TextUtils.isEmpty(filepath)) {
            return;
        }
        Intent intent = new Intent(mContext, DataShowActivity.class);
        intent.putExtra(FILE_PATH, filepath);
        // A missing activity is only logged, so a tap cannot crash the list screen.
        try {
            this.mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "startTextActivity ActivityNotFoundException.");
        }
    }

    public void onBackPressedHandler() {
        // Only names are compared here; at the root the temp area is cleared and the view is told
        // to leave the screen, with no message sent to the worker.
        if (mLogFile.getName().equals(mUserViewRootPath.getName())) {
            mLogFile.deleteFileDir(mTempFile);
            mUserView.onBackPressedView();
            return;
        }

        // 删除展开的压缩文件
        if (mLogFile.getFileType() == LogFile.FileType.ZIP_FILE) {
            mLogFile.deleteFileDir(mLogFile);
        }
        // 返回到父目录，Temp目录的父目录即根目录
        if (mLogFile.getParentFile() == null) {
            mLogFileHandler.sendMessage(constructMsg(mUserViewRootPath, GET_DIRECTORY_CHILD_LIST));
        } else {
            LogFile parentLogFile = new LogFile(mLogFile.getParentFile());
            String parentLogFilePath = CommonUtils.getCanonicalPath(parentLogFile);
            String tempFilePath = CommonUtils.getCanonicalPath(mTempFile);
            // If the parent's canonical path is empty, no message is sent and the view stays where
            // it is. Going up from inside the temp directory lands on the root instead: leaving
            // /data/log/temp/x gives the parent /data/log/temp, which equals the temp path, so
            // mUserViewRootPath is sent.
            if (!TextUtils.isEmpty(parentLogFilePath)) {
                if (parentLogFilePath.equals(tempFilePath)) {
                    parentLogFile = mUserViewRootPath;
                }

                mLogFileHandler.sendMessage(constructMsg(parentLogFile, GET_DIRECTORY_CHILD_LIST));
            }
        }
    }

    /**
     * Message.obtain() reuses pooled messages. obj may be null, as for INIT_DATA.
     */
    static Message constructMsg(Object obj, int what) {
        Message msg = Message.obtain();
        msg.obj = obj;
        msg.what = what;
        return msg;
    }

    /**
     * Quitting the looper drops commands still queued on the worker; with the handler cleared,
     * init() is needed again before any command can be sent.
     */
    public void onDestroy() {
        if (null != mHandlerThread) {
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
            mLogFileHandler = null;
        }
    }

    /**
     * Deleting on both server and client needs a connected network, otherwise only a toast is
     * shown and nothing is sent; client-only deletion is sent without this check.
     */
    public void deleteLogFile(boolean isServerAndClientDelete) {
        if (isServerAndClientDelete) {
            if (isNetStateConnected()) {
                mLogFileHandler.sendEmptyMessage(DELETE_SERVER_AND_CLIENT_DATA);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.no_internet_tip), Toast.LENGTH_SHORT).show();
            }
        } else {
            mLogFileHandler.sendEmptyMessage(DELETE_CLIENT_DATA);
        }
    }

    private boolean isNetStateConnected() {
        boolean isNetStateConnected = false;
        ConnectivityManager connManager = null;
        // The instanceof test keeps a missing or unexpected service from causing a cast failure;
        // every failure path returns false.
        if (mContext.getSystemService(Context.CONNECTIVITY_SERVICE) instanceof ConnectivityManager) {
            connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connManager == null) {
            return false;
        }
        NetworkInfo[] networkInfoArr = connManager.getAllNetworkInfo();
        if (networkInfoArr == null) {
            return false;
        }
        // Returns true as soon as any network reports CONNECTED, whatever its type.
        for (NetworkInfo networkInfo : networkInfoArr) {
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                isNetStateConnected = true;
                break;
            }
        }
        return isNetStateConnected;
    }
}
