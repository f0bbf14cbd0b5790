/*
 * Resolves base addresses for the log, sample-download and BI servers. Each setter stores a URL in
 * shared preferences under its key, and the matching getter reads that key back. A stored value is
 * adapted before it is returned; when nothing is stored, the getter falls back to a built-in host
 * or to an entry from UrlConfigXmlParser. The singleton holds no state of its own, so stored
 * values live only in the preference store and outlast the instance.
 */
package com.hihonor.common;

import android.text.TextUtils;

import com.hihonor.common.xmlparser.UrlConfigXmlParser;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

/**
 * grs配置信息管理类
 *
 */
public class GrsConfigManager {
    /**
     * Preference keys under which the setters store configured URLs; the getters read the same
     * keys back.
     */
    public static final String GRS_LOG_SERVICE_URL = "GrsLogServiceUrl";

    public static final String GRS_MSS_SERVICE_URL = "GrsMssServiceUrl";

    public static final String GRS_BI_SERVICE_URL = "GrsBiServiceUrl";

    public static final String GRS_CONFIG_SERVER_URL = "GrsConfigServerUrl";

    public static final String GRS_PUSH_TOKEN_URL = "GrsPushTokenUrl";

    public static final String SERV_TAG_LOG = "com.hihonor.hiview.logservice";

    public static final String SERV_TAG_MSS = "com.hihonor.hiview.mssservice";

    public static final String SERV_TAG_CLOUD = "com.hihonor.hiview.cloudservice";

    public static final String ADDR_TAG_ROOT = "ROOT";

    public static final String ADDR_TAG_BI = "biserver";

    public static final String ADDR_TAG_CONFIG = "configserver";

    public static final String ADDR_TAG_PUSH_TOKEN = "pushtokenservice";

    public static final String ADDR_TAG_BETA_LOG = "betalogserver";

    public static final String APP_TAG_NAME = "hiviewHonor";

    private static final String TAG = "GrsConfigManager";

    /**
     * Fallback hosts carry no scheme, which is the same form getLogServiceUrl gives after
     * stripping a stored URL.
     */
    private static final String COMMON_SERVER_DOMAIN_URL = "logservice-drcn.cloud.example";

    private static final String OVERSEA_BETA_SERVER_DOMAIN_URL = "logservice.cloud.example";

    private static GrsConfigManager instance;

    /**
     * get intence
     *
     */
    public static synchronized GrsConfigManager getInstance() {
        if (instance == null) {
            instance = new GrsConfigManager();
        }
        return instance;
    }

    /**
     * 设置log service server 地址
     *
     */
    public void setLogServiceUrl(String logServiceUrl) {
        SharedPrefsUtils.saveStringValue(GRS_LOG_SERVICE_URL, logServiceUrl);
    }

    /**
     * 获取log service server 地址
     *
     */
    public String getLogServiceUrl(boolean isBeta) {
        String serverUrl = SharedPrefsUtils.getStringValue(GRS_LOG_SERVICE_URL);
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = isBeta ? OVERSEA_BETA_SERVER_DOMAIN_URL : COMMON_SERVER_DOMAIN_URL;
        } else {
            Logger.info(TAG, "log service url use grs config");
            serverUrl = serverUrl.replace("https://", "");
        }
        return serverUrl;
    }

    /**
     * 设置mss service server 地址
     *
     */
    public void setMssServiceUrl(String mssUrl) {
        SharedPrefsUtils.saveStringValue(GRS_MSS_SERVICE_URL, mssUrl);
    }

    /**
     * 获取mss service server 地址
     *
     */
    public String getMssServiceUrl() {
        String url = SharedPrefsUtils.getStringValue(GRS_MSS_SERVICE_URL);
        if (TextUtils.isEmpty(url)) {
            url = UrlConfigXmlParser.getInstance().getUrlValue("DOWNLOAD_URI_ROOT");
        } else {
            Logger.info(TAG, "mss service url use grs config");
            url = url + "/download/SampleManagement_";
        }
        return url;
    }

    /**
     * 设置bi server 地址
     *
     */
    public void setBiServiceUrl(String biServiceUrl) {
        SharedPrefsUtils.saveStringValue(GRS_BI_SERVICE_URL, biServiceUrl);
    }

    /**
     * 获取bi server 地址
     *
     */
    public String getBiChinaServiceUrl() {
        String serverUrl = SharedPrefsUtils.getStringValue(GRS_BI_SERVICE_URL);
        if (TextUtils.isEmpty(serverUrl)) {
            // A stored base gets "/magic". The oversea getter reads this same key, so a single
            // setBiServiceUrl call changes both results.
            serverUrl = UrlConfigXmlParser.getInstance().getUrlValue("SERVER_URL_DOMESTIC");
        } else {
            Logger.info(TAG, "bi china service url use grs config");
            serverUrl = serverUrl + "/magic";
        }
        return serverUrl;
    }

    /**
     * get oversea bi service url
     *
     */
    public String getBiOverseaServiceUrl() {
        String serverUrl = SharedPrefsUtils.getStringValue(GRS_BI_SERVICE_URL);
        if (TextUtils.isEmpty(serverUrl)) {
            // With a stored base "b" the result is "b/getServerInfo"; without one it is the
            // INTERFACE_SERVER_URL entry from the XML.
            serverUrl = UrlConfigXmlParser.getInstance().getUrlValue("INTERFACE_SERVER_URL");
        } else {
            Logger.info(TAG, "bi oversea service url use grs config");
            serverUrl = serverUrl + "/getServerInfo";
        }
        return serverUrl;
    }
}
