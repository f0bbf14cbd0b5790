/*
 * Uploads the patch files listed in a LogUploadInfo, one after another, each to its own URL over
 * the Conn given at construction. execute walks the patch list from the stored cursor and writes
 * each patch's file and URL into the shared mLogUploadInfo. execUpload resets the retry counter
 * and maps the HTTP status; upload checks the network and retries on IOException; innerUpload
 * connects and reads the response; writeFile streams the file in 1024-byte chunks. Cancellation is
 * polled before each patch, during streaming and after any IOException, and per-day attempt and
 * success counts are kept in shared preferences by network type.
 */
package com.hihonor.idaptunnel.action;

import com.hihonor.android.app.HiLog;
import com.hihonor.android.app.HiLogLabel;
import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.idaptunnel.MainThreadProcess;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.Action;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.response.ResponseResult;
import com.hihonor.idaptunnel.util.CommonUtils;
import com.hihonor.idaptunnel.util.NetworkUtils;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.List;

public class UploadFilesAction extends Action {
    private static final String TAG = "UploadFilesAction";

    /**
     * Number of 1024-byte chunks writeFile sends before it starts polling for cancellation, so a
     * file of up to 100 chunks (102400 bytes) is not interrupted by a cancel inside writeFile.
     */
    private static final int CANCEL_INTERVAL_SIZE = 100;

    /**
     * End-of-stream value of FileInputStream.read; innerUpload also returns it as the response
     * code when the network check fails, which parses to -1 and so counts as a failure.
     */
    private static final int READ_FINISH_SYMBOL = -1;

    private static final int LOG_APP = 0;

    private static final int DOMAIN = 218115329;

    /**
     * Retries used for the current patch; shared across the recursive calls of upload and set to 0
     * by execUpload before each patch.
     */
    private int mRetryTime;

    /**
     * Current upload state: execute stores the patch's file, URL and cursor here before each
     * upload, and innerUpload and writeFile read them back.
     */
    private LogUploadInfo mLogUploadInfo = null;

    public UploadFilesAction(Conn conn) {
        super(conn);
    }

    public static String getActionTag() {
        return TAG;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Returns 0 only when every patch from the cursor onward gets a 2xx status; the first non-zero
     * result (failure code, non-2xx status or cancel) stops the loop and is returned. With an
     * empty list, or a cursor already at or past the end, the loop never runs and
     * CMD_UPLOAD_END_FAIL is returned.
     */
    @Override
    public int execute(LogUploadInfo logUploadInfo) {
        int result = ResponseResult.CMD_UPLOAD_END_FAIL;
        if (logUploadInfo == null) {
            Logger.error(TAG, "logUploadInfo is null.");
            return result;
        }
        mLogUploadInfo = logUploadInfo;
        // 获取PatchUploadInfo列表
        List<LogUploadInfo.PatchUploadInfo> patchUploadInfoList = mLogUploadInfo.getPatchUploadInfoList();
        if (patchUploadInfoList == null) {
            return result;
        }
        int cursor = mLogUploadInfo.getPatchListCursor();
        int patchSize = patchUploadInfoList.size();
        Logger.info(TAG, "enter file uploading. patch cursor : ", cursor, ", patch size : ", patchSize);
        // 一次遍历PatchUploadInfo中的文件列表进行上传，如果没有patch文件则不启动上传。
        while (cursor < patchSize) {
            Logger.info(TAG, "current uploading file patch cursor : ", cursor);
            if (MainThreadProcess.getInstance().isCancelUploadingFile(mLogUploadInfo.getFilePath())) {
                Logger.info(TAG, "Cancel upload files in execute!");
                return ResponseResult.CMD_UPLOAD_BY_CANCEL;
            }
            LogUploadInfo.PatchUploadInfo onePatchUploadInfo = patchUploadInfoList.get(cursor);
            // Saving the cursor before uploading leaves it on the failed patch, so calling execute
            // again with the same info resumes there rather than at the first patch.
            mLogUploadInfo.setPatchListCursor(cursor);
            mLogUploadInfo.setUploadFile(new File(onePatchUploadInfo.getFilePath()));
            mLogUploadInfo.setConnectUrl(onePatchUploadInfo.getUploadUrl());
            result = execUpload();
            if (result != 0) {
                return result;
            }
            cursor++;
        }
        return result;
    }

    /**
     * Maps any 2xx status from upload to 0 (for example 201 becomes 0) and records a success; the
     * cancel code and every other code are returned unchanged.
     */
    private int execUpload() {
        // Each patch starts with all three retries.
        mRetryTime = 0;
        int result = upload();
        Logger.info(TAG, "storage server resCode:", result);
        if (result >= 200 && result < 300) {
            result = 0;
            saveUploadCount("wifiUploadSuccCount", "mobileUploadSuccCount");
        } else if (result == ResponseResult.CMD_UPLOAD_BY_CANCEL) {
            result = ResponseResult.CMD_UPLOAD_BY_CANCEL;
        } else {
            Logger.info(TAG, "upload fail result:", result);
        }
        return result;
    }

    /**
     * 上传Patch文件
     *
     * @return 本次上传的http错误码
     */
    public int upload() {
        int result;
        // Every call, including each recursive retry, checks the network flags first and then
        // records one attempt for today.
        if (!NetworkUtils.isAllowUpload(mLogUploadInfo.getFlags())) {
            Logger.warn(TAG, "not allow in current network");
            return ResponseResult.CMD_UPLOAD_END_FAIL;
        }
        saveUploadCount("wifiUploadCount", "mobileUploadCount");
        try {
            String resCode = innerUpload();
            // A response that is not a number fails without retry; only an IOException, such as
            // the ConnectException from innerUpload or the cancel signal from writeFile, leads to
            // a retry.
            result = Integer.parseInt(resCode);
            CommonUtils.setErrorCode(result);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "NumberFormatException occur");
            return ResponseResult.CMD_UPLOAD_END_FAIL;
        } catch (IOException e) {
            if (MainThreadProcess.getInstance().isCancelUploadingFile(mLogUploadInfo.getFilePath())) {
                Logger.info(TAG, "Cancel upload files in upload!");
                return ResponseResult.CMD_UPLOAD_BY_CANCEL;
            }
            // IOException的时候自动重试,最多重试3次
            Logger.info(TAG, "upload IOException.");
            // Retries by recursion, up to three times. The counter is reset before each patch.
            if (mRetryTime++ < MAX_RETRY_TIMES) {
                result = upload();
            } else {
                return ResponseResult.CMD_UPLOAD_END_FAIL;
            }
        }
        if (mRetryTime == MAX_RETRY_TIMES) {
            // 此处只是当本次上传达到最大次数后重置，不清除本地文件。
            mRetryTime = 0;
        }
        return result;
    }

    /**
     * 统计上传报表
     *
     * @param wifiKey   wifi key
     * @param mobileKey 移动网络 key
     */
    private void saveUploadCount(String wifiKey, String mobileKey) {
        // Keeps counters per calendar day: if the stored date differs from today, the counters are
        // reported and zeroed before today's date is saved, then the counter for the current
        // network is incremented. If either date is null nothing is counted; networks other than
        // Wi-Fi, 2G and 3G/4G are only logged.
        String uploadDate = SharedPrefsUtils.getStringValue("upload_date");
        String currentDate = CommonsUtils.formatUploadTime(System.currentTimeMillis());
        if (currentDate == null || uploadDate == null) {
            Logger.error(TAG, "currentDate is null");
            return;
        }
        if (!currentDate.equals(uploadDate)) {
            CommonsUtils.reportUploadStatusEvent();
            clearAllUploadData();
        }
        SharedPrefsUtils.saveStringValue("upload_date", currentDate);

        int netWorkType = NetworkUtils.updateNetWorkType();
        if (netWorkType == NetworkUtils.TYPE_WIFI) {
            int lastWifiUploadCount = SharedPrefsUtils.getIntValue(wifiKey, 0);
            SharedPrefsUtils.saveIntValue(wifiKey, lastWifiUploadCount + 1);
        } else if (netWorkType == NetworkUtils.TYPE_3G4G || netWorkType == NetworkUtils.TYPE_2G) {
            int lastMobileUploadCount = SharedPrefsUtils.getIntValue(mobileKey, 0);
            SharedPrefsUtils.saveIntValue(mobileKey, lastMobileUploadCount + 1);
        } else {
            Logger.info(TAG, "netWorkType not wifi and mobile");
        }
    }

    /**
     * Zeroes all four counters that saveUploadCount increments, so a new day starts from 0.
     */
    private void clearAllUploadData() {
        SharedPrefsUtils.saveIntValue("wifiUploadCount", 0);
        SharedPrefsUtils.saveIntValue("mobileUploadCount", 0);
        SharedPrefsUtils.saveIntValue("wifiUploadSuccCount", 0);
        SharedPrefsUtils.saveIntValue("mobileUploadSuccCount", 0);
    }

    /**
     * Takes method and headers from the patch at the stored cursor and the URL from
     * mLogUploadInfo, which execute set from that same patch. A failed connect becomes a
     * ConnectException so upload retries it like any IOException; the network flags are checked
     * again after connecting, so no file data is sent on a disallowed network.
     */
    private String innerUpload() throws IOException {
        String res;
        int cursor = mLogUploadInfo.getPatchListCursor();
        List<LogUploadInfo.PatchUploadInfo> list = mLogUploadInfo.getPatchUploadInfoList();
        LogUploadInfo.PatchUploadInfo onePatchUpload = list.get(cursor);
        ConnInfo connInfo = new ConnInfo();
        connInfo.setConnectUrl(mLogUploadInfo.getConnectUrl());
        connInfo.setUploadMethod(onePatchUpload.getUploadMethod());
        connInfo.setUploadHeaders(onePatchUpload.getUploadHeaders());
        if (mConn.connect(connInfo) == Conn.CONNECT_FAIL) {
            throw new ConnectException();
        }
        if (!NetworkUtils.isAllowUpload(mLogUploadInfo.getFlags())) {
            Logger.warn(TAG, "not allow in current network");
            res = String.valueOf(READ_FINISH_SYMBOL);
        } else {
            HiLogLabel label = new HiLogLabel(LOG_APP, DOMAIN, TAG);
            HiLog.authPrintf(label, "维测", "com.hihonor.hiviewtunnel", "com.hihonor.hiviewtunnel", "innerUpload",
                    "发送数据%{public}s", "");
            writeFile(mLogUploadInfo);
            res = mConn.getResponse();
        }

        return res;
    }

    /**
     * 发送上传文件内容
     *
     * @param uploadInfo 上传内容的对象
     * @throws IOException 文件读写异常抛出
     */
    private void writeFile(LogUploadInfo uploadInfo) throws IOException {
        Logger.info(TAG, "send file begin");
        FileInputStream inFile = null;
        int readSize;
        int cumReadSize = 0;
        int times = 0;
        // With CANCEL_INTERVAL_SIZE at 100, cancel polling begins at the 101st chunk, after 102400
        // bytes.
        byte[] buffer = new byte[1024];
        try {
            Logger.info(TAG, "writeFile = ", uploadInfo.getUploadFile().toString());
            inFile = new FileInputStream(uploadInfo.getUploadFile());
            readSize = inFile.read(buffer);
            while (readSize != READ_FINISH_SYMBOL) {
                times++;
                // 读写超过100次后检测是否被取消，尽快结束上传流程
                if (times > CANCEL_INTERVAL_SIZE
                        && MainThreadProcess.getInstance().isCancelUploadingFile(uploadInfo.getFilePath())) {
                    Logger.info(TAG, "Cancel upload files in writeFile!");
                    // Cancel is signalled as an IOException so it unwinds to upload, which sees
                    // the cancel flag and returns CMD_UPLOAD_BY_CANCEL instead of retrying.
                    throw new IOException();
                }
                // A refused write ends the loop early, but sendOut still runs and innerUpload
                // still reads a response.
                if (!mConn.write(buffer, 0, readSize)) {
                    break;
                }
                cumReadSize += readSize;
                readSize = inFile.read(buffer);
            }
            Logger.info(TAG, "writeFile length:", cumReadSize);
            mConn.sendOut();
        } finally {
            // The finally block closes the file on every path, including the cancel throw; a close
            // failure is only logged, so it cannot replace an exception from the loop.
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    Logger.info(TAG, "IOException.");
                }
            }
        }
        Logger.info(TAG, "send file end");
    }

}
