/*
 * Runs one configuration update described by a JSON parameter string and reports the outcome to a
 * handler as a Message carrying a Bundle. The update either refreshes service addresses through
 * the GRS API or downloads and installs a configuration archive. The constructor parses the
 * parameters, and run() picks the path by actionId. The download path goes doUpdateConfig, then
 * unzipConfigFile, then fileListNeedUpdate: the archive is extracted into desDir + "/temp/" and
 * each extracted file is copied into desDir. runAsync() runs the same work on AsyncTask's shared
 * thread pool.
 */
package com.hihonor.updateconfig;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.common.GrsConfigManager;
import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.framework.network.grs.GrsApi;
import com.hihonor.framework.network.grs.GrsBaseInfo;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.LogUploadInfo;
import com.hihonor.idaptunnel.userview.bean.LogZipFile;
import com.hihonor.idaptunnel.util.FileUtils;
import com.hihonor.updateconfig.connection.UpdateConfigAction;
import com.hihonor.updateconfig.connection.UpdateConfigConn;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateConfigTask implements Runnable {
    private static final String TAG = "UpdateConfigTask";

    /**
     * Archives whose name ends with this are never extracted; isFileNeedUnZip returns false for
     * them, so they stay as downloaded and still count as success.
     */
    private static final String UE_CONFIG_ZIP = "ue_event_list.zip";
    /**
     * Extraction target under desDir; it is removed only after every extracted file has been
     * copied.
     */
    private static final String TEMP = "/temp/";

    private static final String ZIP = ".zip";

    /**
     * Suffix for the backup of an existing file, kept only while its replacement is being copied
     * so a failed copy can be rolled back.
     */
    private static final String BACK = "_back";

    private static final String RIGHT_BRACKET_SYMBOL = "]";

    private static final int INIT_ACTION_ID = -1;

    private static final long INIT_FILE_MODIFIED_TIME_VER = -1;

    /**
     * Static, so every instance posts to the handler passed to the most recently constructed task.
     */
    private static UpdateConfigHandler updateConfigHandler;
    private int actionId = INIT_ACTION_ID;
    private String url = null;
    private String desDir = null;
    private String desFile = null;
    private long fileModifiedTimeVer = INIT_FILE_MODIFIED_TIME_VER;
    private String content = null;
    private Context context = null;

    /**
     * Keys are read in order with getX, which throws on a missing key, so that field and every
     * later one keep their initial values and the error is only logged; e.g. without "desFile",
     * localFileTime stays -1 and content stays null.
     */
    public UpdateConfigTask(Context context, String paramsJSONString, UpdateConfigHandler handler) {
        this.context = context;
        this.updateConfigHandler = handler;

        try {
            JSONObject jsonObject = new JSONObject(paramsJSONString);
            actionId = jsonObject.getInt("actionId");
            url = jsonObject.getString("url");
            desDir = jsonObject.getString("desDir");
            desFile = jsonObject.getString("desFile");
            fileModifiedTimeVer = jsonObject.getLong("localFileTime");
            content = jsonObject.getString("content");
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException occur");
        }
    }

    @Override
    public void run() {
        // Receivers always get actionId; "updateResult" is overwritten after each step so it holds
        // the last step's outcome.
        Bundle bundle = new Bundle();
        bundle.putInt("actionId", actionId);
        // The GRS path posts the success event whatever doUpdateGrsUrl returns, so receivers must
        // check updateResult to see a failure such as a null context.
        if (actionId == ConfigUpdateConstant.CONFIG_UPDATE_GRS_ACTION_ID) {
            int result = doUpdateGrsUrl(bundle);
            Logger.info(TAG, "doUpdateGrsUrl result:", result);
            bundle.putInt("updateResult", result);
            Message.obtain(updateConfigHandler, UpdateConfigHandler.EVENT_CONFIG_UPDATE_SUCCESS, bundle).sendToTarget();
        } else {
            int result = doUpdateConfig();
            Logger.info(TAG, "doUpdateConfig result:", result);
            bundle.putInt("updateResult", result);
            // The success event, with the server version recorded by UpdateConfigAction, goes out
            // only when both download and unzip succeed; any earlier failure falls through to the
            // error event.
            if (result == ConfigUpdateConstant.UPDATE_CONFIG_SUCCESS) {
                result = unzipConfigFile();
                bundle.putInt("updateResult", result);
                if (result == ConfigUpdateConstant.UPDATE_CONFIG_SUCCESS) {
                    bundle.putLong("configFileVersion", CommonsUtils.getConfigFileServerVersion());
                    Message.obtain(updateConfigHandler, UpdateConfigHandler.EVENT_CONFIG_UPDATE_SUCCESS, bundle)
                            .sendToTarget();
                    return;
                }
            }
            Message.obtain(updateConfigHandler, UpdateConfigHandler.EVENT_CONFIG_UPDATE_ERROR, bundle).sendToTarget();
        }
    }

    public void runAsync() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
    }

    /**
     * Initialises the GRS SDK with an app name and the ISO country, then looks up each address
     * separately; non-empty ones are stored in GrsConfigManager and/or the bundle, and empty ones
     * are skipped. Once the context is present it returns success, even when no address was found.
     */
    private int doUpdateGrsUrl(Bundle bundle) {
        if (context == null) {
            Logger.error(TAG, "context is null");
            return ConfigUpdateConstant.UPDATE_CONFIG_FAILED;
        }
        GrsBaseInfo grsInfo = new GrsBaseInfo();
        grsInfo.setAppName("hiviewHonor");
        grsInfo.setSerCountry(CommonsUtils.getIsoCountry());
        grsInfo.setCountrySource("APP");
        int initRet = GrsApi.grsSdkInit(context, grsInfo);
        Logger.info(TAG, "GrsApi grs sdk init result:", initRet);
        String logServerUri = GrsApi.synGetGrsUrl("com.hihonor.hiview.cloudservice", "betalogserver");
        if (!TextUtils.isEmpty(logServerUri)) {
            GrsConfigManager.getInstance().setLogServiceUrl(logServerUri);
            bundle.putString("GrsLogServiceUrl", logServerUri);
        }
        Map<String, String> cloudUris =
                GrsApi.synGetGrsUrls("com.hihonor.hiview.cloudservice");
        // The config server and push token addresses only go into the bundle, the BI address only
        // into GrsConfigManager, and the log server address into both.
        if (cloudUris != null && cloudUris.size() > 0) {
            String configServerUri = cloudUris.get("configserver");
            if (!TextUtils.isEmpty(configServerUri)) {
                bundle.putString("GrsConfigServerUrl", configServerUri);
            }
            String biServerUri = cloudUris.get("biserver");
            if (!TextUtils.isEmpty(biServerUri)) {
                GrsConfigManager.getInstance().setBiServiceUrl(biServerUri);
            }
            String pushTokenUri = cloudUris.get("pushtokenservice");
            if (!TextUtils.isEmpty(pushTokenUri)) {
                bundle.putString("GrsPushTokenUrl", pushTokenUri);
            }
        }
        String mssServerUri =
                GrsApi.synGetGrsUrl("com.hihonor.hiview.mssservice", "ROOT");
        if (!TextUtils.isEmpty(mssServerUri)) {
            GrsConfigManager.getInstance().setMssServiceUrl(mssServerUri);
        }
        // Called after all lookups; its result is only logged.
        boolean isForceRet = GrsApi.forceExpire();
        Logger.info(TAG, "HGrsApi grs force expire result:", isForceRet);
        return ConfigUpdateConstant.UPDATE_CONFIG_SUCCESS;
    }

    /**
     * Refuses to start unless desDir is non-empty and writable, then hands the request to
     * UpdateConfigAction, which compares versions and downloads into desDir + desFile.
     */
    private int doUpdateConfig() {
        int result = ConfigUpdateConstant.UPDATE_CONFIG_FAILED;
        if (TextUtils.isEmpty(desDir)) {
            Logger.error(TAG, "desDir is null");
            return result;
        }

        File dest = new File(desDir);
        if (!dest.canWrite()) {
            Logger.error(TAG, "des dir ", desDir, " can not write, stop update");
            return result;
        }

        LogUploadInfo uploadInfo = new LogUploadInfo();
        if (!TextUtils.isEmpty(content)) {
            url = url + "?" + content;
        }
        uploadInfo.setConnectUrl(url);
        UpdateConfigAction action = new UpdateConfigAction(new UpdateConfigConn(), desDir,
                desFile, fileModifiedTimeVer);
        Logger.info(TAG, "action:", actionId, ",url:", url);
        result = action.execute(uploadInfo);
        return result;
    }

    /**
     * 将下载下来的压缩文件解压
     *
     * @return 解压成功与否
     */
    private int unzipConfigFile() {
        // Paths are plain concatenations, so desDir must end with a separator, e.g. "/data/cfg/" +
        // "rules.zip".
        File configZipFile = new File(desDir + desFile);
        if (configZipFile.exists() && configZipFile.isFile() && configZipFile.canRead()) {
            return unzipConfigFile(configZipFile);
        }
        return ConfigUpdateConstant.UPDATE_CONFIG_FAILED;
    }

    /**
     * unzip config file
     *
     * @param configZipFile configZipFile
     * @return ret
     */
    private int unzipConfigFile(File configZipFile) {
        // A file that needs no extraction is left as is and reported as success.
        if (!isFileNeedUnZip(configZipFile)) {
            return ConfigUpdateConstant.UPDATE_CONFIG_SUCCESS;
        }
        // fileListNeedUpdate deletes the archive whether or not extraction worked, so after this
        // point it cannot be extracted again.
        File[] updateFiles = fileListNeedUpdate(configZipFile);
        if (updateFiles == null || updateFiles.length == 0) {
            Logger.error(TAG, "unzip file ,this time update Failed");
            return ConfigUpdateConstant.UPDATE_CONFIG_FAILED;
        }
        // Each extracted entry replaces the same-named file in desDir. A failure restores only the
        // entry being processed; entries copied earlier stay updated, and the temp directory is
        // kept.
        for (File file : updateFiles) {
            File cfgOldFile = new File(desDir + file.getName());
            File cfgNewFile = new File(desDir + file.getName());
            File cfgOldBackFile = new File(desDir + file.getName() + BACK);
            try {
                if (cfgOldFile.exists()) {
                    // If the backup rename fails, nothing has been copied yet, so the old file is
                    // still in place.
                    if (!cfgOldFile.renameTo(cfgOldBackFile)) {
                        Logger.error(TAG, "rename to back file failed [", cfgOldFile.getName(), "]");
                        return ConfigUpdateConstant.UPDATE_CONFIG_FAILED;
                    }
                    FileUtils.copyFileOrThrow(file, cfgNewFile);
                    // Readable by all users, not only the owner.
                    cfgNewFile.setReadable(true, false);
                    if (cfgOldBackFile.delete()) {
                        Logger.info(TAG, "delete oldFile :", file.getName(), "");
                    }
                } else {
                    FileUtils.copyFileOrThrow(file, cfgNewFile);
                    cfgNewFile.setReadable(true, false);
                }
            } catch (IOException e) {
                if (cfgNewFile.exists()) {
                    boolean isNewFileDelete = cfgNewFile.delete();
                    Logger.error(TAG, "update file failed, delete newFile [", isNewFileDelete, RIGHT_BRACKET_SYMBOL);
                }
                if (cfgOldBackFile.exists()) {
                    boolean isRenameToNewFile = cfgOldBackFile.renameTo(cfgNewFile);
                    Logger.error(TAG, "update file failed,reName Back file[", isRenameToNewFile, RIGHT_BRACKET_SYMBOL);
                }
                return ConfigUpdateConstant.UPDATE_CONFIG_FAILED;
            }
        }
        /* delete temp dir*/
        File tempDir = new File(desDir + TEMP);
        // Reached only when every entry was copied; the early returns above leave the temp
        // directory in place.
        if (tempDir.exists()) {
            FileUtils.deleteDirectory(tempDir);
        }
        return ConfigUpdateConstant.UPDATE_CONFIG_SUCCESS;
    }

    /**
     * 确认是那个文件需要解压
     *
     * @param file file
     * @return 是否需要解压
     */
    private boolean isFileNeedUnZip(File file) {
        // E.g. "rules.zip" gives true, "ue_event_list.zip" gives false, and "rules.json" gives
        // false.
        if ((file.exists()) && (!file.getName().endsWith(UE_CONFIG_ZIP))) {
            return file.getName().endsWith(ZIP);
        } else {
            return false;
        }
    }

    /**
     * 解压压缩文件并返回需要更新的文件
     *
     * @param configZipFile 压缩文件
     * @return 返回更新文件的list
     */
    private File[] fileListNeedUpdate(File configZipFile) {
        // The unzip result is only logged. The caller decides by what listFiles finds in the temp
        // directory (null if it does not exist), which is not limited to what this call wrote.
        LogZipFile zipFile = new LogZipFile(configZipFile);
        if (zipFile.unzip(new File(desDir + TEMP))) {
            Logger.info(TAG, "unzip success ", zipFile.getName());
        }
        if (configZipFile.exists()) {
            if (deleteFile(configZipFile)) {
                Logger.info(TAG, "zipFile delete success");
            }
        }
        File unzipDir = new File(desDir + TEMP);
        return unzipDir.listFiles();
    }

    /**
     * Returns false for null and true for a file that does not exist, so only a failed delete of
     * an existing file reports false.
     */
    private boolean deleteFile(File file) {
        if (file == null) {
            Logger.error(TAG, "Invalid file");
            return false;
        }
        boolean isDone = true;
        if (file.exists()) {
            isDone = file.delete();
        }
        if (!isDone) {
            Logger.error(TAG, "Failed to delete ", file.getName());
        } else {
            Logger.info(TAG, "Succeed to delete ", file.getName());
        }
        return isDone;
    }
}
