/*
 * Holds shared constants for the log viewer: app IDs, request URL templates, a data size limit, a
 * delete-failure key, and the on-device root and temp directories for viewed logs.
 */
package com.hihonor.idaptunnel.userview.utils;

import java.io.File;

/**
 * 通用常量类
 */
public class CommonConstantValues {
    public static final int APPID = 2001;
    public static final int APPID_UE = 2033;
    public static final int OVERSEA_BETA_APPID = 2006;
    public static final int OVERSEA_BETA_APPID_UE = 2034;

    /**
     * Both URL templates take two %s values, the host first and then the appID.
     */
    public static final String SERVER_DOMAIN_URL = "https://%s/v2/getServerDomain?appID=%s";

    public static final String DATA_OPERATION_URL = "https://%s/v2/dataOperation?appID=%s";

    public static final String AREA_CONFIG_PATH = "area_config.xml";

    /**
     * 104,857,600 bytes; the int product fits, so it does not overflow before widening to long.
     */
    public static final long LIMIT_DATA_SIZE = 100 * 1024 * 1024;

    public static final String IS_DELETE_FAIL = "is_delete_fail";

    public static final String USER_VIEW_PATH = "/data/log" + File.separator + "UserViewer" + File.separator;

    public static final String USER_VIEW_TEMP_PATH = "/data/log/temp/";

    // 禁止实例化
    private CommonConstantValues(){
    }
}
