/*
 * A Conn that UpdateConfigAction uses to send a GET over HTTPS and return the reply as text.
 * connect() opens the connection and stores it in mUrlConnection. getResponse() must follow: it
 * reads the body, or encodes a non-200 status as a JSON array, and then disconnects. sendOut and
 * the write methods do nothing, and getErrorInfo returns an empty map.
 */
package com.hihonor.updateconfig.connection;

import android.os.Build;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * 打开跟云端服务的连接
 *
 */

public class UpdateConfigConn extends Conn {
    private static final String TAG = "UpdateConfigConn";
    private static final int STRING_BUILDER_CAPACITY = 16;
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final int READ_FINISH_FLAG = -1;

    /**
     * Package-private; set by connect and read by getResponse.
     */
    HttpsURLConnection mUrlConnection;
    private InputStream mReceiveStream = null;

    @Override
    public void sendOut() {
    }

    @Override
    public int connect(ConnInfo connInfo) {
        if (connInfo == null) {
            return CONNECT_FAIL;
        } else {
            URL url;
            try {
                url = new URL(connInfo.getConnectUrl());
                // A non-HTTPS URL yields an HttpURLConnection that fails this cast, which is
                // caught below and reported as CONNECT_FAIL.
                mUrlConnection = (HttpsURLConnection) url.openConnection();
                mUrlConnection.setRequestMethod("GET");
                mUrlConnection.setRequestProperty("Device-ID", Build.DEVICE);
                mUrlConnection.setRequestProperty("App-ID", "com.hihonor.hiview");
                mUrlConnection.connect();
                Logger.info(TAG, "connect success.");
                return CONNECT_SUCCESS;
            } catch (IOException e) {
                Logger.info(TAG, "IOException in connect.");
            } catch (ClassCastException e) {
                Logger.error(TAG, "ClassCastException in connect.");
            }
        }
        Logger.info(TAG, "connect failed.");
        return CONNECT_FAIL;
    }

    @Override
    public String getResponse() {
        // Called before any successful connect, this returns an empty string, which
        // UpdateConfigResponse cannot parse.
        if (mUrlConnection == null) {
            return "";
        }
        int responseCode;
        StringBuilder response = new StringBuilder(STRING_BUILDER_CAPACITY);
        try {
            responseCode = mUrlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                mReceiveStream = mUrlConnection.getInputStream();
                byte[] container = new byte[DEFAULT_BUFFER_SIZE];
                int retLen = mReceiveStream.read(container);
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                while (retLen != READ_FINISH_FLAG) {
                    received.write(container, 0, retLen);
                    retLen = mReceiveStream.read(container);
                }
                // The body is decoded as UTF-8 only after it is fully read, so a multi-byte
                // character split across two 1 KiB reads is decoded whole.
                response.append(received.toString("utf-8"));
                Logger.info(TAG, "finish read");
            } else {
                // A non-200 status is wrapped in the same shape as a server reply, e.g. 404
                // becomes [{"resCode":404}], so the caller can read the code through the same
                // parser.
                response.append("[{\"resCode\":");
                response.append(responseCode);
                response.append("}]");
            }
        } catch (IOException e) {
            // On an IOException the builder holds nothing from the body, so the caller gets an
            // empty string.
            Logger.error(TAG, "IOException in getResponse.");
        } finally {
            FileUtils.closeStream(mReceiveStream);
            mReceiveStream = null;
            // Disconnects after every read, so connect must run again before the next getResponse.
            mUrlConnection.disconnect();
        }
        return response.toString();
    }

    @Override
    public boolean write(byte[] data, int off, int len) {
        return false;
    }

    @Override
    public boolean write(byte[] data) {
        return false;
    }

    @Override
    public HashMap<String, Object> getErrorInfo() {
        return new HashMap<>(0);
    }
}
