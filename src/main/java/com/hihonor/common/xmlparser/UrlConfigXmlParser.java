/*
 * Looks up a URL by its name attribute in url_config.xml and caches the result. getUrlValue checks
 * the shared singleton map first and calls loadConfig only on a miss. loadConfig parses the file
 * that CommonsUtils chooses. If that file has an entry of type HTTP, it reads the copy on the
 * system partition instead. Every entry whose name matches is stored as a UrlModel.
 */
package com.hihonor.common.xmlparser;

import android.text.TextUtils;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.idaptunnel.common.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Url配置文件解析类
 */
public class UrlConfigXmlParser {
    /**
     * 私有UrlConfigXmlParser变量
     */
    private static UrlConfigXmlParser instance = null;
    /**
     * Cache keyed by URL name, holding only names that were requested and found in the file.
     */
    private Map<String, UrlModel> urlModelMap = null;
    /**
     * string TAG
     */
    private static final String TAG = "UrlConfigXmlParser";
    /**
     * 初始Map长度
     */
    private static final int INIT_SIZE = 16;
    private static final String URL_CONFIG_FILE = "url_config.xml";
    /**
     * Fallback location, /system/etc/hiview/url_config.xml, used when the chosen file is not
     * compatible.
     */
    private static final String SYSTEM_HIVIEW_DIR =
            File.separator + "system" + File.separator + "etc" + File.separator
                    + "hiview" + File.separator;
    /**
     * http协议值
     */
    private static final String HTTP_PROTOCOL = "HTTP";
    private static final String EMPTY_STRING = "";

    /**
     * 私有构造
     */
    private UrlConfigXmlParser() {
        urlModelMap = new HashMap<>(INIT_SIZE);
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static synchronized UrlConfigXmlParser getInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (null == instance) {
            instance = new UrlConfigXmlParser();
        }
        return instance;
    }

    /**
     * 加载配置
     *
     * @param urlName 解析的属性节点
     */
    private void loadConfig(String urlName) {
        String urlConfigXmlPath = CommonsUtils.getConfigXmlByName(URL_CONFIG_FILE);
        // With no path nothing is cached, and getUrlValue returns the empty string.
        if (TextUtils.isEmpty(urlConfigXmlPath)) {
            Logger.error(TAG, "urlConfigXmlPath is null");
            return;
        }

        XmlParserGenerator xmlParserGenerator = new XmlParserGenerator(urlConfigXmlPath);
        XmlItem oemXmlItem = xmlParserGenerator.getXmlItem();

        // system分区的url_config.xml路径
        String systemPath = SYSTEM_HIVIEW_DIR + URL_CONFIG_FILE;
        XmlItem xmlItem = null;
        /**
         * 配置文件中含有HTTP类型地址时视为不兼容，改为读取system分区的配置文件
         */
        if (!urlConfigXmlPath.equals(systemPath) && !isCompatibleVersion(oemXmlItem)) {
            Logger.info(TAG, "Http protocol is not compatible, "
                            + "reload the https config file from system path");
            XmlParserGenerator systemGenerator = new XmlParserGenerator(systemPath);
            xmlItem = systemGenerator.getXmlItem();
        } else {
            xmlItem = oemXmlItem;
        }

        if (null != xmlItem && null != xmlItem.getChildItemList()) {
            List<XmlItem> list = xmlItem.getChildItemList();
            // Only entries matching urlName are stored. When a name appears twice, the later entry
            // overwrites the earlier one in the map.
            for (XmlItem item : list) {
                if (urlName.equals(item.getProp("name"))) {
                    UrlModel urlModel = new UrlModel();
                    urlModel.setUrlType(item.getProp("type"));
                    urlModel.setUrlRegion(item.getProp("region"));
                    urlModel.setUrlName(item.getProp("name"));
                    urlModel.setUrlUsed(item.getProp("used"));
                    urlModel.setUrlValue(item.getProp("url"));
                    urlModelMap.put(urlModel.getUrlName(), urlModel);
                }
            }
        } else {
            Logger.warn(TAG, "read nothing from the hiview system config xml");
        }
    }

    /**
     * Returns false when the root or its child list is null, or when any child's type equals
     * "HTTP" ignoring case; e.g. types "https","http" give false at the second. A non-empty list
     * with no HTTP type, or an empty list, gives true.
     */
    private boolean isCompatibleVersion(XmlItem xmlItem) {
        boolean isCompatibleVersion = false;
        if (null != xmlItem && null != xmlItem.getChildItemList()) {
            List<XmlItem> list = xmlItem.getChildItemList();
            for (XmlItem item : list) {
                if (HTTP_PROTOCOL.equalsIgnoreCase(item.getProp("type"))) {
                    return isCompatibleVersion;
                }
            }
            isCompatibleVersion = true;
        } else {
            Logger.error(TAG, "read nothing from xml, version is not compatible");
        }
        return isCompatibleVersion;
    }

    /**
     * 获取Url值
     *
     * @param urlName 解析的属性节点
     * @return url值
     */
    public String getUrlValue(String urlName) {
        boolean isExistMap = false;
        if (null != urlModelMap && urlModelMap.containsKey(urlName)) {
            isExistMap = true;
        }
        // A name that the file does not contain is never cached, so every lookup of it parses the
        // file again.
        if (null == urlModelMap || !isExistMap) {
            Logger.info(TAG, "start load config", urlName);
            loadConfig(urlName);
        }
        String urlValue = EMPTY_STRING;
        if (null != urlModelMap) {
            if (urlModelMap.containsKey(urlName) && null != urlModelMap.get(urlName)) {
                // If the matched entry has no url attribute, this returns null rather than the
                // empty string.
                urlValue = urlModelMap.get(urlName).getUrlValue();
            }
        }
        return urlValue;
    }
}
