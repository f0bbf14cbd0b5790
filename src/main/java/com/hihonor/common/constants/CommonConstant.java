package com.hihonor.common.constants;

/**
 * CommonConstant
 *
 */
public class CommonConstant {
    /**
     * -1
     */
    public static final String ERROR_VERSION = "-1";

    /**
     * 1
     */
    public static final int VERSION_COMMERCIAL = 1;

    /**
     * 3
     */
    public static final int VERSION_BETA = 3;

    // 1K bytes
    public static final int BYTE_LENGTH_1K = 1024;

    // 1M bytes
    public static final long BYTE_LENGTH_MB = BYTE_LENGTH_1K * BYTE_LENGTH_1K;

    /**
     * sandbox dir name for logs
     */
    public static final String HONOR_SANDBOX_DIR_FOR_LOGS = "HonorSystem";

    /**
     * sandbox dir name for apps
     */
    public static final String HONOR_SANDBOX_DIR_FOR_APPS = "Honor";

    /**
     * 0
     */
    public static final int SIM1 = 0;

    /**
     * 1
     */
    public static final int SIM2 = 1;

    /**
     * ISOCOUNTRY
     */
    public static final String ISOCOUNTRY = "isoCountry";

    /**
     * ISOLANG
     */
    public static final String ISOLANG = "isoLang";

    /**
     * LOCALE
     */
    public static final String LOCALE = "locale";

    /**
     * 999
     */
    public static final String GENERAL_VERSION = "999";

    /**
     * "Prohibited"
     */
    public static final String PROHIBITED = "Prohibited";

    /**
     * "Beta"
     */
    public static final String BETA_TAG = "Beta";

    /**
     * "Commercial"
     */
    public static final String COMMERCIAL_TAG = "Commercial";

    /**
     * "code"
     */
    public static final String CODE = "code";

    /**
     * "needExcluded"
     */
    public static final String NEED_EXCLUDED = "needExcluded";

    /**
     * CAPACITY SIZE
     */
    public static final int DEFAULT_CAPACITY = 16;

    /**
     * com.hihonor.hiviewtunnel
     */
    public static final String HIVIEWTUNNEL_PACKAGENAME_DIR = "com.hihonor.hiviewtunnel";

    /**
     * 4
     */
    public static final int USERTYPE_RND = 4;

    /**
     * sever protocol xml name
     */
    public static final String XML_SERVER_PROTOCOL = "server_protocol.xml";

    /**
     * default length of the read log builder
     */
    public static final int DEFAULT_READ_LOG_BUILDER_LENGTH = 250;

    /**
     * 1
     */
    public static final int USERTYPE_COMMERCIAL = 1;

    /**
     * 2
     */
    public static final int USERTYPE_FANS = 2;

    /**
     * 5
     */
    public static final int USERTYPE_OVERSEA_BETA = 5;

    /**
     * 6
     */
    public static final int USERTYPE_OVERSEA_COMMERCIAL = 6;

    /**
     * Holds constants only, so instances are never created. Several values are compared with data
     * elsewhere: ERROR_VERSION and GENERAL_VERSION with the country code, and CODE, LOCALE,
     * ISOLANG, ISOCOUNTRY, NEED_EXCLUDED and XML_SERVER_PROTOCOL with names in the server protocol
     * XML. Renaming any of them breaks those lookups.
     */
    private CommonConstant() {
    }
}
