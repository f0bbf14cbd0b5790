/*
 * Uploads a byte stream to a storage URL over HTTPS, using the method and headers taken from
 * ConnInfo. connect opens the connection in chunked streaming mode and keeps its output stream;
 * write appends to that stream; sendOut closes it to end the body; getResponse returns the HTTP
 * status as text and disconnects. The calls therefore go connect, any number of writes, sendOut,
 * then getResponse. Errors are logged and recorded by stage in mErrorInfo instead of being thrown.
 */
package com.hihonor.idaptunnel.conn;

import android.text.TextUtils;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.framework.Factories;
import com.hihonor.idaptunnel.util.BusinessUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection for storage server: streams one patch to the upload URL the log service handed out
 *
 */
public class HttpsStorageServerConn extends Conn {
    private static final String TAG = "HttpsStorageServerConn";

    private HttpsURLConnection mConnection;

    private OutputStream mOutputStream;

    private final HashMap<String, Object> mErrorInfo = new HashMap<>(4);

    /**
     * Opens the upload URL with the method and headers of the patch.
     */
    @Override
    public int connect(final ConnInfo connInfo) {
        try {
            mConnection = Factories.getInstance().createHttpsConnection(connInfo.getConnectUrl());
            mConnection.setSSLSocketFactory(AndroidCaTrustManager.getSslSocketFactory());
            String method = connInfo.getUploadMethod();
            // A null or empty method falls back to POST. setRequestMethod throws
            // ProtocolException, an IOException, for an unsupported method, and that is caught
            // below.
            mConnection.setRequestMethod(TextUtils.isEmpty(method) ? METHOD_POST : method);
            mConnection.setConnectTimeout(BusinessUtils.CONNECT_TIMEOUT);
            mConnection.setReadTimeout(BusinessUtils.READ_TIMEOUT);
            mConnection.setDoOutput(true);
            mConnection.setUseCaches(false);
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // known length and is not buffered whole in memory.
            mConnection.setChunkedStreamingMode(0);
            if (!TextUtils.isEmpty(connInfo.getUploadHeaders())) {
                // uploadHeaders is JSON object text, and each key becomes one request header; for
                // example {"Content-Type":"application/octet-stream"} sets that header. optString
                // turns non-string values into text, and malformed JSON falls into the
                // JSONException branch.
                JSONObject headers = new JSONObject(connInfo.getUploadHeaders());
                for (Iterator<String> keys = headers.keys(); keys.hasNext();) {
                    String key = keys.next();
                    mConnection.setRequestProperty(key, headers.optString(key));
                }
            }
            mConnection.connect();
            // The stream is fetched once and kept, so every write and sendOut work on the same
            // body; if fetching it fails, connect reports failure.
            mOutputStream = mConnection.getOutputStream();
            return CONNECT_SUCCESS;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Logger.error(TAG, "connect failed: ", e.getClass().getSimpleName());
            mErrorInfo.put("connect", e.getClass().getSimpleName());
            return CONNECT_FAIL;
        }
    }

    @Override
    public boolean write(byte[] buffer, int offset, int bytesToWrite) {
        // Writes are refused until a connect has stored the output stream.
        if (mOutputStream == null) {
            return false;
        }
        try {
            mOutputStream.write(buffer, offset, bytesToWrite);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "write failed: ", e.getClass().getSimpleName());
            mErrorInfo.put("write", e.getClass().getSimpleName());
            return false;
        }
    }

    @Override
    public boolean write(byte[] buffer) {
        return buffer != null && write(buffer, 0, buffer.length);
    }

    @Override
    public void sendOut() {
        if (mOutputStream == null) {
            return;
        }
        try {
            // Closing the stream ends the chunked body, which finishes the request.
            mOutputStream.close();
        } catch (IOException e) {
            Logger.error(TAG, "send out failed: ", e.getClass().getSimpleName());
            mErrorInfo.put("sendOut", e.getClass().getSimpleName());
        }
    }

    /**
     * The HTTP status of the upload as decimal text, or "" when there is none.
     */
    @Override
    public String getResponse() {
        if (mConnection == null) {
            return "";
        }
        try {
            // Any status is returned as text, for example 201 becomes "201", and the caller
            // decides whether it counts as success.
            return String.valueOf(mConnection.getResponseCode());
        } catch (IOException e) {
            Logger.error(TAG, "read response failed: ", e.getClass().getSimpleName());
            mErrorInfo.put("response", e.getClass().getSimpleName());
            return "";
        } finally {
            // The connection is dropped on every path, including after a read failure.
            mConnection.disconnect();
        }
    }

    @Override
    public HashMap<String, Object> getErrorInfo() {
        return mErrorInfo;
    }
}
