/*
 * Collects key-value pairs about a maintenance event and flattens them into one line of text. The
 * KEY_ constants name the usual keys, but any key can be added, and adding a key again replaces
 * its value.
 */
package com.hihonor.idaptunnel.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintenance logs
 *
 */
public class MaintenanceLogInfo {
    public static final String KEY_LOG_INFO_STATUS = "status";
    public static final String KEY_LOG_INFO_WRITE_TIME = "writeTime";
    public static final String KEY_LOG_INFO_EVENT_ID = "event_id";
    public static final String KEY_LOG_INFO_REASON = "reason";
    private static final int DEFAULT_READ_LOG_BUILDER_LENGTH = 10;

    private HashMap<String, Object> logInfos;

    /**
     * Construction method
     */
    public MaintenanceLogInfo() {
        logInfos = new HashMap<>(DEFAULT_READ_LOG_BUILDER_LENGTH);
    }

    /**
     * Get maintenance log instant
     *
     * @return Instant
     */
    public static MaintenanceLogInfo getMaintenanceLogInstance() {
        return new MaintenanceLogInfo();
    }

    /**
     * Set maintenance log info value
     *
     * @param key   Key value
     * @param value Info value
     */
    public void addLogInfo(String key, Object value) {
        logInfos.put(key, value);
    }

    @Override
    public String toString() {
        // Each entry becomes key:value| in HashMap iteration order, not insertion order. For
        // example, status 1 and reason ok may give "reason:ok|status:1|". An empty map gives "",
        // and a null value prints as null.
        StringBuilder strBuilder = new StringBuilder(DEFAULT_READ_LOG_BUILDER_LENGTH);
        for (Map.Entry<String, Object> entry : logInfos.entrySet()) {
            strBuilder.append(entry.getKey());
            strBuilder.append(":");
            strBuilder.append(entry.getValue());
            strBuilder.append("|");
        }
        return strBuilder.toString();
    }
}
