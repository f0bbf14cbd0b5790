/*
 * Sends an HTTP or HTTPS POST described by a Bundle and broadcasts the outcome back to a component
 * named in that Bundle. handlePostMsg has formUrlWithSignature build the URL from the bundle's
 * ipport, method and entity, adding a timestamp and, when getChannelSecret yields a key and an
 * appid is present, a signature from getPostMsgSign. getConnection then opens and connects the
 * URL, the response is read line by line, and sendPostResult broadcasts the result under a
 * permission. PostReq carries the request fields from one step to the next.
 */
package com.hihonor.idaptunnel.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.security.MessageDigestUtils;
import com.hihonor.idaptunnel.security.PartialDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * POST 消息发送工具类
 *
 */
public class PostMsg {
    private static final String TAG = "HiViewPostMsg";

    private static final String ASSET_FILE_NAME = "denbardex.xml";

    private static final String TAG_NAME = "item";
    private static final String TARGET_ATTR = "value";
    private static final String APP_ID = "appID";
    private static final String TIMESTAMP = "timestamp";

    /**
     * Separators used both in the query string and in the string that is signed.
     */
    private static final char POST_AND = '&';
    private static final char POST_EQUALS = '=';
    /**
     * Milliseconds, applied separately to connect and to read.
     */
    private static final int MAX_TIMEOUT = 15000;
    /**
     * The count is checked after the line is appended, so up to 5001 lines are kept before reading
     * stops.
     */
    private static final int MAX_READLINE_COUNT = 5000;
    private static final int INIT_BUFFER_SIZE = 512;
    /**
     * The asset must give at least two values: the first is passed as the decoding key and the
     * second as the encoded value.
     */
    private static final int KEY_VALUE_SIZE = 2;
    private static final int KEY_INDEX = 0;
    private static final int ENC_INDEX = 1;
    /**
     * Remains -1 unless a 200 response was fully read; the broadcast receiver sees it as
     * connectStatus.
     */
    private static final int INIT_CONNECT_STATUS = -1;
    private static final String UTF_8 = "UTF-8";
    /**
     * Only receivers that hold this permission get the result broadcast.
     */
    private static final String USER_BROADCAST_PERMISSION = "com.hihonor.idaptunnel.SEND_RESULT";

    private PostMsg() {
    }

    /**
     * 处理POST报文请求
     *
     * @param bundle 包
     */
    public static void handlePostMsg(Bundle bundle) {
        PostReq postReq = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;
        String result = null;
        // On a non-200 response or an IOException, result stays null and connectStatus stays -1.
        int connectStatus = INIT_CONNECT_STATUS;
        try {
            postReq = formUrlWithSignature(bundle);
            // A null bundle, or a URL that could not be built, leaves postReq null, so the finally
            // block sends no broadcast.
            if (postReq == null) {
                return;
            }
            connection = getConnection(postReq);
            if (connection == null) {
                return;
            }
            int responseCode = connection.getResponseCode();
            // A non-200 code is only logged; the request is still reported back through finally,
            // with status -1.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "http connect response code: " + responseCode);
            } else {
                in = connection.getInputStream();
                StringBuilder sb = new StringBuilder(INIT_BUFFER_SIZE);
                reader = new BufferedReader(new InputStreamReader(in, UTF_8));
                int lineCount = 0;
                String str;
                while ((str = reader.readLine()) != null) {
                    // Each line gets the platform line separator, so the result always ends with
                    // one and the original line endings are replaced.
                    sb.append(str).append(System.lineSeparator());
                    lineCount++;
                    if (lineCount > MAX_READLINE_COUNT) {
                        break;
                    }
                }
                result = sb.toString();
                connectStatus = 0;
                Logger.info(TAG, "Receive POST response");
                Logger.debug(TAG, result);
            }
        } catch (MalformedURLException e) {
            Logger.error(TAG, "MalformedURLException.");
        } catch (IOException e) {
            Logger.error(TAG, "IOException.");
        } finally {
            // Cleanup runs in this order: disconnect, close the reader, close the stream, and only
            // then broadcast.
            if (connection != null) {
                connection.disconnect();
            }
            FileUtils.safeClose(reader);
            FileUtils.safeClose(in);
            // A failed request is answered too, with connectStatus -1 and no ack.
            if (postReq != null) {
                sendPostResult(BusinessUtils.getContext(), result, postReq, connectStatus);
            }
        }
    }

    /**
     * The protocol is upper-cased with an English locale, so "https" and "HTTPS" both take the
     * HTTPS branch. If the opened connection is not of the expected class, null is returned and
     * handlePostMsg stops.
     */
    private static HttpURLConnection getConnection(PostReq postReq) throws IOException {
        HttpURLConnection connection = null;
        if ("HTTPS".equals(postReq.url.getProtocol().toUpperCase(Locale.ENGLISH))) {
            if (postReq.url.openConnection() instanceof HttpsURLConnection) {
                connection = (HttpsURLConnection) postReq.url.openConnection();
            } else {
                return connection;
            }
        } else if (postReq.url.openConnection() instanceof HttpURLConnection) {
            connection = (HttpURLConnection) postReq.url.openConnection();
        } else {
            return connection;
        }

        // These setters must run before connect(); no body is written, so the entity travels only
        // in the query string.
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(MAX_TIMEOUT);
        connection.setReadTimeout(MAX_TIMEOUT);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Charset", UTF_8);
        connection.connect();
        return connection;
    }

    /**
     * The intent is addressed explicitly to the package and class taken from the bundle. ack holds
     * the response text, or null when the request failed.
     */
    private static void sendPostResult(Context context, String result, PostReq postReq, int connectStatus) {
        Intent intent = new Intent("com.hihonor.lcagent.RCV_POST_ACK");
        intent.setClassName(postReq.feedBackPackageName, postReq.feedBackClassName);
        intent.putExtra("method", postReq.method);
        intent.putExtra("connectStatus", connectStatus);
        intent.putExtra("ack", result);
        context.sendBroadcast(intent, USER_BROADCAST_PERMISSION);
    }

    /**
     * Filled only by formUrlWithSignature. url is the final request URL, query included, and
     * deltatime is a millisecond offset added to the current time.
     */
    public static final class PostReq {
        private String method;
        String entity;
        String ipPort;
        URL url;
        String feedBackPackageName;
        String feedBackClassName;
        long deltatime = 0;
        String appId;

        PostReq() {
        }
    }

    /**
     * Reads the "value" attribute of each "item" element in the asset. Fewer than two values, or a
     * read or parse error, returns null, and the request then goes out unsigned.
     */
    private static String getChannelSecret() {
        try {
            List<String> strList = CommonUtils.loadAsset(ASSET_FILE_NAME, TAG_NAME, TARGET_ATTR);
            if (strList.size() >= KEY_VALUE_SIZE) {
                String sKey = strList.get(KEY_INDEX);
                String encrypt = strList.get(ENC_INDEX);
                return PartialDecoder.decode(encrypt, sKey);
            }
        } catch (IOException | XmlPullParserException e) {
            Logger.error(TAG, "get channel failed.");
        }
        return null;
    }

    /**
     * Builds ipPort + method + "?" + entity + "&timestamp=T", plus "&signature=S" when signing is
     * possible. For example, ipPort "P", method "M", entity "E" and time 1000 give
     * "PM?E&timestamp=1000". ipPort, method and entity are appended without encoding.
     */
    private static PostReq formUrlWithSignature(Bundle bundle) throws MalformedURLException {
        if (bundle == null) {
            Logger.error(TAG, "formURLWithSignature bundle is null");
            return null;
        }

        PostReq postReq = new PostReq();
        postReq.ipPort = bundle.getString("ipport");
        postReq.method = bundle.getString("method");
        postReq.entity = bundle.getString("entity");
        postReq.appId = bundle.getString("appid");
        postReq.deltatime = bundle.getLong("deltatime", 0);
        postReq.feedBackPackageName = bundle.getString("feedBackPackageName");
        postReq.feedBackClassName = bundle.getString("feedBackClassName");

        StringBuilder builder = new StringBuilder(INIT_BUFFER_SIZE);
        builder.append(postReq.ipPort).append(postReq.method);
        builder.append('?');
        builder.append(postReq.entity);

        // deltatime shifts the clock; for example, a device time of 10000 with a deltatime of -500
        // gives the timestamp 9500.
        long nowTimeStamp = System.currentTimeMillis() + postReq.deltatime;
        try {
            builder.append(POST_AND).append(URLEncoder.encode(TIMESTAMP, UTF_8)).append(POST_EQUALS).append(
                URLEncoder.encode(Long.toString(nowTimeStamp), UTF_8));
            String channelSecret = getChannelSecret();
            // A signature is added only when both the loaded key and appId are present.
            if (channelSecret != null && postReq.appId != null) {
                String signature = getPostMsgSign(postReq.method, postReq.appId, channelSecret, postReq.entity,
                    nowTimeStamp);
                Logger.debug(TAG, "signature:", signature);
                builder.append(POST_AND).append("signature").append(POST_EQUALS).append(
                    URLEncoder.encode(signature, UTF_8));
            }
        } catch (UnsupportedEncodingException ex) {
            // The encoding error surfaces as MalformedURLException, which handlePostMsg catches
            // like any other bad URL.
            throw new MalformedURLException();
        }

        // A malformed result throws here, before postReq is returned, so handlePostMsg gets no
        // request and sends no broadcast.
        postReq.url = new URL(builder.toString());
        return postReq;
    }

    /**
     * Signs "POST&" + method + "&" + entity + "&appID=" + appId + "&timestamp=" + ts, with only
     * appId and ts URL-encoded. For example, method M, entity E, appId "a b" and ts 1000 give
     * "POST&M&E&appID=a+b&timestamp=1000". The ts value is the same one placed in the URL.
     */
    private static String getPostMsgSign(String method, String appId, String channelStr, String entity,
        long nowTimeStamp) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder(INIT_BUFFER_SIZE);
        builder.append("POST").append(POST_AND).append(method).append(POST_AND).append(entity).append(
            POST_AND).append(URLEncoder.encode(APP_ID, UTF_8)).append(POST_EQUALS).append(URLEncoder.encode(appId,
            UTF_8)).append(POST_AND).append(URLEncoder.encode(TIMESTAMP, UTF_8)).append(POST_EQUALS).append(
            URLEncoder.encode(Long.toString(nowTimeStamp), UTF_8));

        Logger.debug(TAG, builder.toString());
        // The digest helper is given the HmacSHA256 algorithm and the UTF-8 bytes of the loaded
        // string as the key.
        return MessageDigestUtils.digest2Base64(builder.toString(), channelStr.getBytes(UTF_8), "HmacSHA256");
    }
}
