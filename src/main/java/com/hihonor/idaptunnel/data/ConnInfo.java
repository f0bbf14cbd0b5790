/*
 * Plain holder for what a connection needs to open one request: the target URL, the Authorization
 * value, the upload headers as JSON text and the HTTP method. All fields start as null and are set
 * by the caller before connect.
 */
package com.hihonor.idaptunnel.data;

/**
 * Define connection info to specific URL
 *
 */
public class ConnInfo {
    private String connectUrl;
    private String urlSign;
    /**
     * HttpsStorageServerConn parses this as a JSON object that maps header names to values; null
     * or empty means no extra headers.
     */
    private String uploadHeaders;
    private String uploadMethod;

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setUrlSign(String urlSign) {
        this.urlSign = urlSign;
    }

    public String getUrlSign() {
        return urlSign;
    }

    public void setUploadHeaders(String uploadHeaders) {
        this.uploadHeaders = uploadHeaders;
    }

    public String getUploadHeaders() {
        return uploadHeaders;
    }

    public void setUploadMethod(String uploadMethod) {
        this.uploadMethod = uploadMethod;
    }

    public String getUploadMethod() {
        return uploadMethod;
    }
}
