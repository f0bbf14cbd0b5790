/*
 * Base for Gson-mapped server replies: it holds resCode and reason, the shared result and server
 * error code constants, and static helpers. parse calls parseObject to build the given subclass
 * from JSON, then logs its code and reason. toJson writes only fields marked with Expose, the
 * inverse used for caching policy objects.
 */
package com.hihonor.idaptunnel.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.hihonor.idaptunnel.common.Logger;

/**
 * 响应结果基类
 */
public class ResponseResult {

    /**
     * 初始值
     */
    public static final int CMD_DEFAULT_ERR_CODE = -1;

    /**
     *
     * 连接服务器失败
     */
    public static final int CMD_CONNECT_FAILED = -2;

    /**
     * Shared flow result codes; 101 to 109 overlap the Conn connect codes numerically, so the
     * source of a code must be known to read it.
     */
    public static final int CMD_END_SUCCESS = 0;

    public static final int CMD_UPLOAD_END_FAIL = 101;

    public static final int CMD_UPLOAD_END_FILE_NOTFOUND = 102;

    public static final int CMD_UPLOAD_END_FAIL_UPLOAD_LATER = 103;

    public static final int CMD_UPLOAD_END_FAIL_MCC_NOT_MATCH = 104;

    public static final int CMD_DO_INIT_PROCESS = 105;

    public static final int CMD_UPLOAD_CONNECT_FAIL = 106;

    /**
     *
     * 小弹窗继续按钮
     */
    public static final int CMD_UPLOAD = 1;

    // app需要重新请求后台
    public static final int CMD_NEED_RETRY = 107;

    public static final int CMD_UPLOAD_TO_INIT_STATE = 108;

    public static final int CMD_UPLOAD_BY_CANCEL = 109;

    // 用户鉴权失败
    public static final int AUTH_STATE_AUTHEN_FAILURE = 200007;

    /**
     * HTTP status for OK, unlike resCode, where success is 0.
     */
    public static final int HTTP_SUCCESS = 200;

    // issue现象：post请求参数错误
    public static final int REQUEST_SERVER_MISS_PARAM = 200001;

    // issue现象：post请求参数类型错误
    public static final int REQUEST_SERVER_PARAM_ERR = 200002;

    // issue现象：服务器日志文件id丢失
    public static final int REQUEST_SERVER_LOG_FILE_ID_MISS = 200008;

    // issue现象：补丁升级信息传入合法规则不匹配
    public static final int REQUEST_PATCH_POLICY_UNMATCH = 200009;

    // issue现象：系统繁忙
    public static final int REQUEST_SERVER_SYSTEM_BUSY = 100002;

    // issue现象：国家不支持
    public static final int REQUEST_COUNTRY_NOT_SUPPORT = 302002;

    // issue现象：国家不支持
    public static final int AUTH_STATE_COUNTRY_NOT_SUPPORT = 302003;

    // issue现象：手机型号不支持
    public static final int REQUEST_SERVER_PHONE_NOT_SUPPORT = 302004;

    private static final String RESPONSE_SUC_CODE = "0";

    /**
     * Stays -1 when the JSON has no resCode, which isResponseSuccess treats as failure.
     */
    private static final int INIT_RESCODE = -1;

    private static final String TAG = ResponseResult.class.getSimpleName();

    @SerializedName("resCode")
    private int resCode = INIT_RESCODE;

    /**
     * Default used when the JSON has no reason field.
     */
    @SerializedName("reason")
    private String reason = "none";

    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Comparing the string form with "0" is the same as checking resCode == 0; for example -1 and
     * 200 both give false.
     */
    public boolean isResponseSuccess() {
        return RESPONSE_SUC_CODE.equals(String.valueOf(resCode));
    }

    public static ResponseResult parse(String response) {
        return parse(response, ResponseResult.class);
    }

    /**
     * Returns null when the input is null or the JSON is malformed, so callers must check before
     * use; logging happens only for a parsed object.
     */
    public static <T extends ResponseResult> T parse(String response, Class<T> clazz) {
        T respObject = parseObject(response, clazz);
        if (null != respObject) {
            Logger.info(
                    TAG,
                    "Response code:",
                    respObject.getResCode(),
                    " reason:",
                    respObject.getReason());
        }
        return respObject;
    }

    public static String toJson(Object object) {
        // A fresh Gson that skips every field without Expose, so classes lacking the annotation
        // serialize to "{}".
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(object);
    }

    public static <T> T parseObject(String response, Class<T> clazz) {
        T respObject = null;
        Gson gson;
        if (response == null) {
            Logger.error(TAG, "Response is null.");
        } else {
            gson = new Gson();
            try {
                respObject = gson.fromJson(response, clazz);
            } catch (JsonSyntaxException e) {
                Logger.error(TAG, "JsonSyntaxException to bean.");
            }
        }
        return respObject;
    }
}
