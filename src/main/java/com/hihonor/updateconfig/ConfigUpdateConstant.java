package com.hihonor.updateconfig;

/**
 * ConfigUpdateConstant
 */
public final class ConfigUpdateConstant {
    /**
     * config update action id
     */
    public static final int CONFIG_UPDATE_UE_ACTION_ID = 1002;

    /**
     * config update action id for GRS
     */
    public static final int CONFIG_UPDATE_GRS_ACTION_ID = 1005;

    /**
     * Intent action of update config result
     */
    public static final String UPDATE_RESULT_ACTION = "com.hihonor.lcagent.UPDATE_CONFIG_RESULT";

    /**
     * result code flag of update config failed
     */
    public static final int UPDATE_CONFIG_FAILED = -1;

    /**
     * result code flag of update config success
     */
    public static final int UPDATE_CONFIG_SUCCESS = 0;

    /**
     * error of config already is latest.
     */
    public static final int ERROR_ALREADY_LATEST = -2;

    /**
     * key of configUpdateParameter in bundle
     */
    public static final String CONFIG_UPDATE_PARAMETER = "configUpdateParameter";

    /**
     * key of localFileTime in bundle
     */
    public static final String LOCAL_FILE_TIME = "localFileTime";

    /**
     * key of configFileVersion in bundle
     */
    public static final String CONFIG_FILE_VERSION = "configFileVersion";

    /**
     * key of desFile in bundle
     */
    public static final String DES_FILE = "desFile";

    /**
     * key of desDir in bundle
     */
    public static final String DES_DIR = "desDir";

    /**
     * key of url in bundle
     */
    public static final String URL = "url";

    /**
     * key of isRetry judgement in bundle
     */
    public static final String IS_RETRY = "isRetry";

    /**
     * key of actionId in bundle
     */
    public static final String ACTION_ID = "actionId";

    /**
     * key of retryCount in bundle
     */
    public static final String RETRY_COUNT = "retryCount";

    /**
     * result of update config
     */
    public static final String UPDATE_RESULT = "updateResult";

    /**
     * http response content
     */
    public static final String CONTENT = "content";

    /**
     * Holds only constants. The bundle keys must match what receivers of UPDATE_RESULT_ACTION
     * read, because the handler forwards the whole result bundle as broadcast extras.
     */
    private ConfigUpdateConstant() {
    }
}
