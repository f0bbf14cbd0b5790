/*
 * Gson-mapped reply holding the server domain and access token plus the inherited resCode and
 * reason; absent fields stay empty strings.
 */
package com.hihonor.idaptunnel.response;

import com.google.gson.annotations.SerializedName;

/**
 * 获取域名鉴权响应报文解析
 */
public class GetDomainResponseResult extends ResponseResult {

    @SerializedName("serverDomain")
    private String serverDomain = "";

    @SerializedName("accessToken")
    private String accessToken = "";

    public String getServerDomain() {
        return serverDomain;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
