/*
 * Sends a signed form body to one URL over HTTPS and reads back the text reply. connect opens the
 * connection with POST, timeouts, a form content type and the Authorization header from ConnInfo;
 * write streams the body; sendOut closes the request stream; getResponse checks the status, reads
 * the body and disconnects. Failures are logged and recorded in mErrorInfo under the stage that
 * failed, so callers learn what broke through getErrorInfo rather than from exceptions.
 */
package com.hihonor.idaptunnel.conn;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.framework.Conn;
import com.hihonor.idaptunnel.framework.Factories;
import com.hihonor.idaptunnel.util.BusinessUtils;
import com.hihonor.idaptunnel.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Https common Conn: a signed form POST to the log service
 *
 */
public class HttpsCertificationCommonConn extends Conn {
    private static final String TAG = "HttpsCertificationCommonConn";

    private HttpsURLConnection mConnection;

    /**
     * Keys are the stage names "connect", "write", "responseCode" and "response"; a second failure
     * in the same stage overwrites the earlier value.
     */
    private final HashMap<String, Object> mErrorInfo = new HashMap<>(4);

    /**
     * Check if use this class or not
     *
     * @return true if use, otherwise,false
     */
    public static boolean isAvailable() {
        return true;
    }

    @Override
    public int connect(final ConnInfo connInfo) {
        try {
            mConnection = Factories.getInstance().createHttpsCertifConnection(connInfo.getConnectUrl());
            // A null socket factory makes this line throw IllegalArgumentException, which lands in
            // the catch below.
            mConnection.setSSLSocketFactory(AndroidCaTrustManager.getSslSocketFactory());
            mConnection.setRequestMethod(METHOD_POST);
            mConnection.setConnectTimeout(BusinessUtils.CONNECT_TIMEOUT);
            mConnection.setReadTimeout(BusinessUtils.READ_TIMEOUT);
            mConnection.setDoOutput(true);
            mConnection.setUseCaches(false);
            mConnection.setRequestProperty("Charset", "UTF-8");
            mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            mConnection.setRequestProperty("Authorization", connInfo.getUrlSign());
            // Request headers must all be set before this call, because they can no longer be
            // changed once the connection is open.
            mConnection.connect();
            return CONNECT_SUCCESS;
        } catch (IOException | IllegalArgumentException e) {
            Logger.error(TAG, "connect failed: ", e.getClass().getSimpleName());
            mErrorInfo.put("connect", e.getClass().getSimpleName());
            return CONNECT_FAIL;
        }
    }

    @Override
    public boolean write(byte[] buffer, int offset, int length) {
        if (mConnection == null) {
            return false;
        }
        try {
            OutputStream outputStream = mConnection.getOutputStream();
            outputStream.write(buffer, offset, length);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "write failed: ", e.getClass().getSimpleName());
            mErrorInfo.put("write", e.getClass().getSimpleName());
            return false;
        }
    }

    @Override
    public boolean write(byte[] buffer) {
        // A null buffer returns false without touching the connection.
        return buffer != null && write(buffer, 0, buffer.length);
    }

    @Override
    public String getResponse() {
        if (mConnection == null) {
            return "";
        }
        InputStream inputStream = null;
        try {
            // getResponseCode completes the request if it has not been sent yet. Any status other
            // than 200 records the code and yields "".
            int code = mConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, "response code: ", code);
                mErrorInfo.put("responseCode", code);
                return "";
            }
            inputStream = mConnection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] readBytes = new byte[1024];
            // Reads in 1 KB chunks until read returns -1, then decodes the whole body as UTF-8 at
            // once, so multibyte characters split across chunk boundaries still decode correctly.
            for (int len = inputStream.read(readBytes); len != -1; len = inputStream.read(readBytes)) {
                body.write(readBytes, 0, len);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(TAG, "read response failed: ", e.getClass().getSimpleName());
            mErrorInfo.put("response", e.getClass().getSimpleName());
            return "";
        } finally {
            FileUtils.safeClose(inputStream);
            // Disconnect runs on every path, so getResponse ends the request and a new connect is
            // needed before another one.
            mConnection.disconnect();
        }
    }

    @Override
    public void sendOut() {
        if (mConnection == null) {
            return;
        }
        try {
            // A close failure here is only logged and is not added to mErrorInfo.
            mConnection.getOutputStream().close();
        } catch (IOException e) {
            Logger.error(TAG, "send out failed: ", e.getClass().getSimpleName());
        }
    }

    @Override
    public HashMap<String, Object> getErrorInfo() {
        return mErrorInfo;
    }
}
