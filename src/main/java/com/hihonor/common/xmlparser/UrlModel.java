/*
 * Holds the type, region, name, used and url attributes of one url_config.xml entry, filled by
 * UrlConfigXmlParser.
 */
package com.hihonor.common.xmlparser;

/**
 * 动态配置实体类
 */
public class UrlModel {
    private String urlType;
    private String urlRegion;
    /**
     * Used as the key of the parser's cache map.
     */
    private String urlName;
    private String urlUsed;
    /**
     * The address returned by getUrlValue; it is null when the entry has no url attribute.
     */
    private String urlValue;

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public String getUrlRegion() {
        return urlRegion;
    }

    public void setUrlRegion(String urlRegion) {
        this.urlRegion = urlRegion;
    }

    public String getUrlUsed() {
        return urlUsed;
    }

    public void setUrlUsed(String urlUsed) {
        this.urlUsed = urlUsed;
    }

    public String getUrlName() {
        return urlName;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

    public String getUrlValue() {
        return urlValue;
    }

    public void setUrlValue(String urlValue) {
        this.urlValue = urlValue;
    }
}
