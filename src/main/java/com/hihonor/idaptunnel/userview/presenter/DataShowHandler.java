/*
 * Runs on a worker looper and turns one file request into display text, which it posts to the
 * handler given at construction as a FILE_CONTENT_VALUE message. Gzip files are unpacked to a
 * temporary file that is read and then deleted. Text files are read line by line, and a file named
 * exactly eventinfo.log is also pretty-printed as JSON, one line at a time. Binary content arrives
 * already converted and is passed on unchanged.
 */
package com.hihonor.idaptunnel.userview.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.bean.LogGzipFile;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DataShowHandler extends Handler {
    private static final String TAG = "DataShowHandler";
    private static final int DEFAULT_CAPACITY = 16;
    private static final String FILE_NAME = "eventinfo.log";
    private static final int SHOW_STYLE_DEFAULT = 0;
    private static final int SHOW_STYLE_FORMAT = 1;
    private static final int SPACE_NUMBER = 4;

    /**
     * Receives every result. DataShowPresenter passes its view-updating handler here.
     */
    private Handler mHandler;

    public DataShowHandler(Looper looper, Handler handler) {
        super(looper);
        mHandler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Logger.error(TAG, "Msg is null.");
            return;
        }
        switch (msg.what) {
            case DataShowPresenter.UNCOMPRESS_FILE_CONTENT: {
                // Unchecked cast: the sender must put a LogGzipFile in obj. If unpacking fails,
                // null content is sent and the receiving handler shows an empty string.
                LogGzipFile logGzipFile = (LogGzipFile) msg.obj;
                String fileContent = handleUnCompressGetContent(logGzipFile);
                mHandler.sendMessage(UserViewPresenter
                    .constructMsg(fileContent, DataShowPresenter.FILE_CONTENT_VALUE));
                break;
            }
            case DataShowPresenter.TEXT_FILE_CONTENT: {
                LogFile logFile = null;
                if (msg.obj instanceof LogFile) {
                    logFile = (LogFile) msg.obj;
                }
                // A missing file sends nothing, so the view keeps its previous content.
                if (logFile == null || !logFile.exists()) {
                    Logger.error(TAG, "file does not exist");
                    return;
                }
                int style = SHOW_STYLE_DEFAULT;
                // Exact name comparison, so "eventinfo.log.1" is shown without formatting.
                if (FILE_NAME.equals(logFile.getName())) {
                    style = SHOW_STYLE_FORMAT;
                }
                showStyleFormat(logFile, style);
                break;
            }
            case DataShowPresenter.BIN_FILE_CONTENT:
                mHandler.sendMessage(UserViewPresenter
                    .constructMsg(msg.obj, DataShowPresenter.FILE_CONTENT_VALUE));
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }

    private void showStyleFormat(File logFile, int style) {
        String fileContent = FileUtils.readFileByLines(logFile);
        switch (style) {
            case SHOW_STYLE_DEFAULT:
                mHandler.sendMessage(UserViewPresenter
                    .constructMsg(fileContent, DataShowPresenter.FILE_CONTENT_VALUE));
                break;
            case SHOW_STYLE_FORMAT:
                fileContent = contentToJson(fileContent);
                mHandler.sendMessage(UserViewPresenter
                    .constructMsg(fileContent, DataShowPresenter.FILE_CONTENT_VALUE));
                break;
            default:
                break;
        }
    }

    /**
     * Splits on the platform line separator and re-serializes each line that parses as a JSON
     * object with an indent of 4. For example, {"a":1} becomes a three-line block with "a": 1
     * indented by four spaces. Every output line, including the last, ends with a separator, and
     * trailing empty lines are dropped by split.
     */
    private String contentToJson(String fileContent) {
        String json = null;
        String[] arr = fileContent.split(System.lineSeparator());
        StringBuilder jsonBuilder = new StringBuilder(DEFAULT_CAPACITY);
        for (String str : arr) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                json = jsonObject.toString(SPACE_NUMBER);
            } catch (JSONException e) {
                Logger.error(TAG, "JSONException in contentToJson.");
                // A line that is not JSON is shown as it is.
                json = str;
            }
            jsonBuilder.append(json);
            jsonBuilder.append(System.lineSeparator());
        }
        return jsonBuilder.toString();
    }

    /**
     * Returns null when unpacking gives no file. Otherwise it reads the unpacked copy before
     * removing it, because the copy is only needed to get the text.
     */
    private String handleUnCompressGetContent(LogGzipFile logGzipFile) {
        String fileContent = null;
        LogFile logFile = logGzipFile.unCompress();
        if (logFile != null) {
            fileContent = FileUtils.readFileByLines(logFile);
            // unzipped file is temp file, delete it after read
            logFile.deleteFileDir(logFile);
        }
        return fileContent;
    }
}
