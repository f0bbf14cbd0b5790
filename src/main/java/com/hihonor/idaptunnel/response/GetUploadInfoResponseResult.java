/*
 * Gson-mapped reply to the upload-info request. parseUploadInfoResponse copies it into the
 * caller's LogUploadInfo. On a patch-policy mismatch code, it caches patchPolicy as JSON in shared
 * preferences, deletes generated upload files and clears the patch list. Otherwise it pairs each
 * server upload entry with the request's patch entries by index. It then stores the file flag,
 * current time and the upload period taken from the policy text by regex.
 */
package com.hihonor.idaptunnel.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.util.FileUtils;
import com.hihonor.idaptunnel.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取日志上传信息响应报文解析
 */
public class GetUploadInfoResponseResult extends ResponseResult {

    /**
     * Matches the key with one to three digits and no boundary, so "uploadperiod=1234" yields
     * "uploadperiod=123".
     */
    private static final String PATTERN_UPLOADPERIOD = "uploadperiod=\\d{1,3}";
    private static final String TAG = GetUploadInfoResponseResult.class.getSimpleName();
    @SerializedName("policy")
    private String mPolicy = null;
    @SerializedName("fileUniqueFlag")
    private String fileUniqueFlag = null;
    @SerializedName("currentTime")
    private String currentTime = null;
    @SerializedName("uploadInfoList")
    private List<UploadInfo> uploadInfoList;
    /**
     * Has no SerializedName, so Gson leaves it null on parse; it is filled only from mPolicy
     * inside parseUploadInfoResponse.
     */
    private String mUploadPeriod = null;
    @SerializedName("patchPolicy")
    private PatchPolicy patchPolicy;

    /**
     * 单个补丁的上传信息
     */
    static class UploadInfo {
        @SerializedName("uploadUrl")
        private String uploadUrl = "";

        @SerializedName("method")
        private String method = "";

        @SerializedName("headers")
        private JsonObject headers;
    }

    /**
     * 分片补丁升级信息
     */
    public static class PatchPolicy {
        /**
         * Expose is required on these fields because toJson serializes only exposed fields;
         * without it the cached policy would be "{}".
         */
        @Expose
        @SerializedName("patchVer")
        private String patchVer = "";

        @Expose
        @SerializedName("patchNum")
        private int patchNum;

        @Expose
        @SerializedName("patchSize")
        private long patchSize;

        public String getPatchVer() {
            return patchVer;
        }

        public int getPatchNum() {
            return patchNum;
        }

        public long getPatchSize() {
            return patchSize;
        }
    }

    /**
     * 利用正则表达式解析文本
     * 获取正则表达式匹配的内容
     */
    public static String parsePolicy(String source, String regex) {
        // Returns the whole matched text, key included, or null when nothing matches; only the
        // first match is used.
        String result = null;
        // 实例化Pattern类，设置正则表达式
        Pattern p = Pattern.compile(regex);
        // 实例化Matcher类，设置需要匹配的字符串
        Matcher m = p.matcher(source);

        if (m.find()) {
            result = m.group(0);
        }
        return result;
    }

    /**
     * 通过json解析获取日志上传信息
     */
    public boolean parseUploadInfoResponse(LogUploadInfo logUploadInfo) {
        // Stays false when input is null, the patch list is missing or the counts differ, and
        // becomes true in both the mismatch-code branch and the full-copy branch.
        boolean isSuc = false;
        if (logUploadInfo == null) {
            Logger.error(TAG, "logUploadInfo is null");
        } else if (getResCode() == REQUEST_PATCH_POLICY_UNMATCH) {
            // 缓存获取补丁升级信息，用于后续使用
            SharedPrefsUtils.saveStringValue(
                    "patchPolicy", toJson(patchPolicy));
            // 清理生成的tar包和补丁包
            FileUtils.cleanFilesGeneratedWhenUploading(logUploadInfo);
            // Cleared after the generated files are deleted so the entries no longer point at
            // them.
            logUploadInfo.setPatchUploadInfoList(null);
            // Reported as success because the mismatch reply is fully handled here by caching the
            // new policy.
            isSuc = true;
        } else {
            List<LogUploadInfo.PatchUploadInfo> patchUploadInfoList =
                    logUploadInfo.getPatchUploadInfoList();
            if (patchUploadInfoList == null) {
                Logger.error(TAG, "PatchUploadInfoList is null");
            } else {
                // A missing list in the JSON becomes empty, so it fails the count check unless
                // getPatchNum is 0.
                if (uploadInfoList == null) {
                    uploadInfoList = new ArrayList<>(16);
                }
                // Entries are paired by position, so the server must return one entry per
                // requested patch in request order.
                int uploadInfoSize = uploadInfoList.size();
                // 判断请求的补丁个数是否与响应报文的上传信息个数一致
                if (logUploadInfo.getPatchNum() != uploadInfoSize) {
                    Logger.error(TAG, "response uploadInfoList is not match request:"
                            + logUploadInfo.getPatchNum() + ":" + uploadInfoSize);
                } else {
                    // 将服务器响应的link信息记录到每个补丁对象里面
                    for (int i = 0; i < uploadInfoSize; i++) {
                        // Safe to index only if the request's patch list holds at least
                        // getPatchNum entries.
                        LogUploadInfo.PatchUploadInfo patchUploadInfo =
                                patchUploadInfoList.get(i);
                        UploadInfo uploadInfo = uploadInfoList.get(i);
                        patchUploadInfo.setUploadUrl(uploadInfo.uploadUrl);
                        patchUploadInfo.setUploadMethod(uploadInfo.method);
                        // Headers are kept as their JSON text, for example {"k":"v"}.
                        patchUploadInfo.setUploadHeaders(uploadInfo.headers.toString());
                    }
                    logUploadInfo.setFileUniqueFlag(fileUniqueFlag);
                    logUploadInfo.setCurrentTime(currentTime);
                    // 利用正则表达式解析policy
                    mUploadPeriod = parsePolicy(mPolicy, PATTERN_UPLOADPERIOD);
                    // For policy "a;uploadperiod=30;b" this stores "uploadperiod=30", key
                    // included, or null when absent.
                    logUploadInfo.setUploadPeriod(mUploadPeriod);
                    isSuc = true;
                }
            }
        }
        return isSuc;
    }
}
