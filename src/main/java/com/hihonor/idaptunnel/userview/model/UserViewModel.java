/*
 * Lists a log directory's files as LogFile objects, dropping a fixed set of file names, and passes
 * area lookups through to the shared AreaConfigGenerator instance.
 */
package com.hihonor.idaptunnel.userview.model;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.bean.AreaInfo;
import com.hihonor.idaptunnel.userview.bean.LogFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * user view model.
 *
 */
public class UserViewModel implements UserViewBaseModel {
    private static final String TAG = UserViewModel.class.getSimpleName();

    // ignore these binfiles
    private static final String[] NO_SHOW_BIN_FILES = new String[]{
        "bl31_mntn_memory.bin", "bbox_sensorhub.bin", "bbox_lpm3.bin",
        "LPM3", "hifi_ddr.bin", "codec_ocram.bin",
        "codec_reg.bin", "codec_log.bin"
    };

    /**
     * Returns null, not an empty list, for a null path and when listFiles gives null or no
     * entries. A directory whose files are all ignored yields an empty list.
     */
    @Override
    public List<LogFile> getFileList(LogFile path) {
        if (path == null) {
            return null;
        }
        // get files under the path.
        File[] files = path.listFiles();
        if (files == null || files.length == 0) {
            Logger.info(TAG, "userViewPath, file is null");
            return null;
        }
        // construct list.
        List<LogFile> list = new ArrayList<>(16);
        // Example: a directory holding hifi_ddr.bin and a.log yields a one-element list for a.log.
        for (File file : files) {
            if (isInIgnoreList(file)) {
                continue;
            }
            list.add(new LogFile(file));
        }
        return list;
    }

    @Override
    public List<AreaInfo> getAreaInfoList() {
        return AreaConfigGenerator.getInstance().getAreaInfoList();
    }

    /**
     * Compares whole file names exactly and case-sensitively against NO_SHOW_BIN_FILES. A null
     * entry also counts as ignored, so it never reaches the LogFile constructor.
     */
    private boolean isInIgnoreList(File binFile) {
        if (binFile == null) {
            return true;
        }
        // ignore file
        for (String ignoreName : NO_SHOW_BIN_FILES) {
            if (ignoreName.equals(binFile.getName())) {
                Logger.info(TAG, "Ignore list:", ignoreName);
                return true;
            }
        }
        return false;
    }

}
