package com.hihonor.idaptunnel.userview.model;

import com.hihonor.idaptunnel.userview.bean.AreaInfo;
import com.hihonor.idaptunnel.userview.bean.LogFile;

import java.util.List;

/**
 * user view base model.
 *
 */
public interface UserViewBaseModel {
    /**
     * Returns the log file list in a directory.
     *
     * @param path path of one directory.
     * @return List<LogFile> A list of log files or null if the parameter is null.
     */
    List<LogFile> getFileList(LogFile path);

    /**
     * Returns area info List
     *
     * @return areainfo
     */
    List<AreaInfo> getAreaInfoList();
}
