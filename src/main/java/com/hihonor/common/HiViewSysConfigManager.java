/*
 * Loads name/value pairs from the HiViewTunnel element of a fixed system XML file into a map,
 * once, when the singleton is first built. Typed getters are then served from that map. Integer
 * getters go through getPlusSysProp, which parses the text and returns a default when the value is
 * missing, empty, not a number or not positive. String getters return null when the entry is
 * missing or empty. The file is never read again, so edits to it only take effect in a new
 * process.
 */
package com.hihonor.common;

import android.text.TextUtils;

import com.hihonor.common.xmlparser.XmlItem;
import com.hihonor.common.xmlparser.XmlParserGenerator;
import com.hihonor.idaptunnel.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * HiViewSysConfigManager deal with sysConfig xml in hiview path
 *
 */
public class HiViewSysConfigManager {
    /**
     * Defaults returned when the matching property is absent or unusable in the config file.
     */
    private static final int DEFAULT_ITERATE_COUNT = 10000;

    private static final int PROP_DEFVALUE_MAX_NPS_SUPPORT_YEARS = 3;

    private static final String TAG = "HiViewSysConfigManager";

    private static final String PROP_NAME_MAX_NPS_SUPPORT_YEARS = "MaxNPSSupportYears";

    private static final String ENCRYPT_ITERATE_COUNT = "EncryptIterateCount";

    // SysConfig property name to identify Enc1PartialDecoder's second part
    private static final String PARTIAL_DECODER_EN1 = "PartialDecoderEn1";

    // SysConfig property name to identify splite_km_c2 property
    private static final String SPLITE_KM_C2 = "SpliteKmC2";

    private static final String ITEM_MODULE_TAG = "HiViewTunnel";

    private static final String ITEM_PARAM_NAME = "name";

    private static final String ITEM_PARAM_VALUE = "value";

    private static final String XML_ETC_HIVIEW_SYS_CONFIG = "/system/etc/hiview/hiview_sysconfig.xml";

    // SysConfig property name to identify Enc1PartialDecoder's first part
    private static final String AUTH_INIT_INPUT = "AuthInitInput";

    private static HiViewSysConfigManager instance;

    /**
     * Filled only by loadConfig from the constructor; nothing shown writes to it afterwards.
     */
    private Map<String, String> mSysPropMap = new HashMap<>(16);

    private HiViewSysConfigManager() {
        loadConfig();
    }

    /**
     * get HiViewSysConfigManager instrance
     *
     */
    public static synchronized HiViewSysConfigManager getInstance() {
        if (instance == null) {
            instance = new HiViewSysConfigManager();
        }
        return instance;
    }

    private void loadConfig() {
        XmlParserGenerator parser = new XmlParserGenerator(XML_ETC_HIVIEW_SYS_CONFIG);
        XmlItem moduleItem = parser.getChildItem(ITEM_MODULE_TAG);
        // A missing element or child list leaves the map empty, so every getter returns its
        // default.
        if (moduleItem == null || moduleItem.getChildItemList() == null) {
            Logger.warn(TAG, "read nothing from the hiview system config xml");
            return;
        }
        // A later child with the same name overwrites an earlier one in the map.
        for (XmlItem item : moduleItem.getChildItemList()) {
            String name = item.getProp(ITEM_PARAM_NAME);
            String value = item.getProp(ITEM_PARAM_VALUE);
            mSysPropMap.put(name, value);
        }
    }

    // Get the max year count Nps system supports
    public int getMaxNpsSupportYears() {
        return getPlusSysProp(PROP_NAME_MAX_NPS_SUPPORT_YEARS, PROP_DEFVALUE_MAX_NPS_SUPPORT_YEARS);
    }

    private int getPlusSysProp(String name, int defValue) {
        int value = getSysProp(name, defValue);
        // Zero and negative values are rejected: "0" or "-5" give defValue, e.g. 3 for the NPS
        // year count.
        if (value <= 0) {
            value = defValue;
        }
        return value;
    }

    /**
     * Missing or empty text keeps defValue. Non-numeric text such as "abc", or a number beyond int
     * range, throws NumberFormatException, which is logged and also yields defValue.
     */
    private int getSysProp(String name, int defValue) {
        try {
            String value = mSysPropMap.get(name);
            if (value != null && !"".equals(value)) {
                defValue = Integer.parseInt(value);
            }
            return defValue;
        } catch (NumberFormatException e) {
            Logger.error(TAG, "GetSysProp has NumberFormatException , SysPropName is ", name);
            return defValue;
        }
    }

    private String getSysProp(String name, String defaultValue) {
        String value = mSysPropMap.get(name);
        // An empty entry counts as missing, so the caller gets defaultValue, which is null for
        // every getter here.
        return !TextUtils.isEmpty(value) ? value : defaultValue;
    }

    /**
     * Get the iterate calculate count
     *
     */
    public int getIterateCalculateCount() {
        // EncryptIterateCount="20000" gives 20000, while a missing, empty or "0" entry gives
        // 10000.
        return this.getPlusSysProp(ENCRYPT_ITERATE_COUNT, DEFAULT_ITERATE_COUNT);
    }

    /**
     * split_km_c2
     *
     */
    public String getSplitKmC2() {
        return this.getSysProp(SPLITE_KM_C2, null);
    }

    /**
     * Get the Enc1PartialDecoder's second part
     *
     */
    public String getPartialDecoderEn1() {
        return this.getSysProp(PARTIAL_DECODER_EN1, null);
    }

    /**
     * Get the Enc1PartialDecoder's first part
     *
     */
    public String getAuthInitInput() {
        return this.getSysProp(AUTH_INIT_INPUT, null);
    }
}
