/*
 * Asks the config server for the current configuration's metadata and, when the server version is
 * newer than the local one, downloads the file. execute() connects through the injected Conn and
 * reads the response string. handleResponse parses it with UpdateConfigResponse and compares "ver"
 * against modifiedTimeVer. It then runs FileDownloadConnector into destPath + fileName and records
 * the new version through CommonsUtils for UpdateConfigTask to read back.
 */
package com.hihonor.updateconfig.connection;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.framework.Action;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.updateconfig.ConfigUpdateConstant;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新配置项类
 *
 */

public class UpdateConfigAction extends Action {
    private static final String TAG = "UpdateConfigAction";

    private static final int INIT_RES_CODE = -1;

    private static final long INIT_TIME_VER = -1;

    private String destPath;

    private long modifiedTimeVer;

    private String fileName;

    public UpdateConfigAction(Conn conn, String destPath, String fileName, long modifiedTimeVer) {
        super(conn);
        this.destPath = destPath;
        this.modifiedTimeVer = modifiedTimeVer;
        this.fileName = fileName;
    }

    @Override
    public int execute(LogUploadInfo logUploadInfo) {
        int result = ConfigUpdateConstant.UPDATE_CONFIG_FAILED;
        if (logUploadInfo != null) {
            ConnInfo connInfo = new ConnInfo();
            connInfo.setConnectUrl(logUploadInfo.getConnectUrl());
            if (mConn.connect(connInfo) == Conn.CONNECT_SUCCESS) {
                String response = mConn.getResponse();
                result = handleResponse(response);
            }
        }
        return result;
    }

    @Override
    public int getResult() {
        return super.getResult();
    }

    @Override
    public String getName() {
        return TAG;
    }

    private int handleResponse(String response) {
        int result = ConfigUpdateConstant.UPDATE_CONFIG_FAILED;
        UpdateConfigResponse configResponse = new UpdateConfigResponse(response);
        int code = configResponse.getResCode();
        Logger.info(TAG, "Response code:", code);
        // Only HTTP_OK is handled. Any other code, including one that UpdateConfigConn encodes
        // from a non-200 reply, ends as UPDATE_CONFIG_FAILED.
        switch (code) {
            case HttpURLConnection.HTTP_OK:
                long networkModifiedTimeVer = configResponse.getVer();
                // Equal counts as not newer. E.g. local 5 and server 5 gives ERROR_ALREADY_LATEST,
                // while server 6 downloads. A reply without "ver" gives 0, which is newer only
                // than a negative local value such as the initial -1.
                if (networkModifiedTimeVer <= modifiedTimeVer) {
                    Logger.info(TAG, "network config is older than local, do not update");
                    Logger.info(TAG, "Local modified time: ", modifiedTimeVer, " network modified time: ",
                            networkModifiedTimeVer);
                   return ConfigUpdateConstant.ERROR_ALREADY_LATEST;
                } else {
                    String downloadUrl = configResponse.getDownloadUrl();
                    FileDownloadConnector download = new FileDownloadConnector(downloadUrl, destPath, fileName);
                    int ret = download.download();
                    if (ret < 0) {
                        Logger.error(TAG, "Download file failed");
                        // The break leads to UPDATE_CONFIG_FAILED, and the server version is not
                        // recorded.
                        break;
                    }
                    // Recorded only after the file is on disk, so the stored version never runs
                    // ahead of the downloaded file.
                    CommonsUtils.setConfigFileServerVersion(networkModifiedTimeVer);
                    return ConfigUpdateConstant.UPDATE_CONFIG_SUCCESS;
                }
            default:
        }
        return result;
    }

    /**
     * Reads only the first element of a JSON array. A missing "resCode" defaults to HTTP_OK, while
     * an empty array, an empty string or invalid JSON leaves resCode at -1, which handleResponse
     * treats as failure.
     */
    static class UpdateConfigResponse {
        private int resCode = INIT_RES_CODE;

        private String fileId = "";

        private long timeVer = INIT_TIME_VER;

        private String downloadUrl = "";

        UpdateConfigResponse(String resp) {
            try {
                JSONArray respJson = new JSONArray(resp);
                int size = respJson.length();
                if (size == 0) {
                    Logger.error(TAG, "response json size is 0");
                } else {
                    JSONObject jsonObject = respJson.getJSONObject(0);
                    resCode = jsonObject.optInt("resCode", HttpURLConnection.HTTP_OK);
                    fileId = jsonObject.optString("fileId");
                    timeVer = jsonObject.optLong("ver");
                    downloadUrl = jsonObject.optString("downloadUrl");
                }
            } catch (JSONException e) {
                Logger.error(TAG, "JSONException:");
            }
        }

        public int getResCode() {
            return resCode;
        }

        public String getFileId() {
            return fileId;
        }

        public long getVer() {
            return timeVer;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
