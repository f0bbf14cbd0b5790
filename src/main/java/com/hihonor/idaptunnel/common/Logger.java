package com.hihonor.idaptunnel.common;

import android.util.Log;

import com.hihonor.android.app.HiLog;

import java.lang.reflect.Field;

/**
 * Logger功能类
 *
 */
public class Logger {
    private static final String TAG = "Logger";

    private static final String NULL_VALUE_REPLACE = "NULL";

    /**
     * Each thread gets its own reusable builder, so concurrent log calls never share or interleave
     * a buffer.
     */
    private static final ThreadLocal<StringBuilder> BUFFER = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder(DEFAULT_BUFFER_SIZE);
        }
    };

    private static final int DOMAIN = 0xD002D01;

    private static final int DEFAULT_BUFFER_SIZE = 16;

    /**
     * Masking runs only on messages of at least 100 characters. Shorter messages keep every
     * character.
     */
    private static final int FILTER_SENSITIVE_CHAR_THRESHOLD = 100;

    /**
     * Every flag starts true, so all levels print until init() reads the platform switches.
     */
    private static Field fieldHwLog = null;
    private static Field fieldHwModuleLog = null;
    private static Field fieldHwInfoLog = null;
    private static boolean isHwLog = true;
    private static boolean isHwModuleLog = true;
    private static boolean isHwDbg = true;
    private static boolean isHwInfo = true;
    private static boolean isHwFlow = true;

    /**
     * 私有构造器
     *
     */
    private Logger() {

    }

    /**
     * Joins the arguments with no separator. Null or no arguments yields "NULL", and a null item
     * appends as "null", e.g. ("id=", 7, null) gives "id=7null".
     */
    private static String buildLogContents(Object... contents) {
        if (contents == null || contents.length == 0) {
            return NULL_VALUE_REPLACE;
        }
        StringBuilder messageBuffer = getClearedBuffer();
        for (Object item : contents) {
            messageBuffer.append(item);
        }
        return filterSensitiveInfo(messageBuffer);
    }

    private static String filterSensitiveInfo(StringBuilder stringBuilder) {
        // Tabs, carriage returns and newlines each become four spaces, so one call always stays on
        // one log line.
        String message = stringBuilder.toString().replaceAll("\t|\r|\n", "    ");
        if (message.length() >= FILTER_SENSITIVE_CHAR_THRESHOLD) {
            // Any underscore-wrapped run of 36 to 50 letters, digits or -=+$ becomes "_******_". A
            // 40-character run between underscores is masked, while a 30-character one is left as
            // is.
            message = message.replaceAll("_[-=+$a-zA-Z0-9]{36,50}_", "_******_");
        }
        return message;
    }

    /**
     * The returned builder is only valid until the next log call on the same thread, because that
     * call clears and reuses it.
     */
    private static StringBuilder getClearedBuffer() {
        StringBuilder buffer = BUFFER.get();
        buffer.setLength(0);
        return buffer;
    }

    /**
     * Print debug log
     *
     * @param tag     log tag
     * @param content log content
     */
    public static void debug(String tag, Object... content) {
        // Only debug output is gated by a flag (isHwDbg, set in init). Info, warn and error always
        // print.
        if (isHwDbg) {
            HiLog.d(DOMAIN, tag, false, buildLogContents(content));
        }
    }

    /**
     * Print debug log
     *
     * @param isFmtStrPrivate is privacy
     * @param tag             log tag
     * @param content         log content
     * @param formatParam     param
     */
    public static void debug(boolean isFmtStrPrivate, String tag, String content, Object... formatParam) {
        if (isHwDbg) {
            HiLog.d(DOMAIN, tag, isFmtStrPrivate, content, formatParam);
        }
    }

    /**
     * Print info log
     *
     * @param tag     log tag
     * @param content log content
     */
    public static void info(String tag, Object... content) {
        HiLog.i(DOMAIN, tag, false, buildLogContents(content));
    }

    /**
     * Print info log
     *
     * @param isFmtStrPrivate is privacy
     * @param tag             log tag
     * @param content         log content
     * @param formatParam     param
     */
    public static void info(boolean isFmtStrPrivate, String tag, String content, Object... formatParam) {
        HiLog.i(DOMAIN, tag, isFmtStrPrivate, content, formatParam);
    }

    /**
     * Print warn log
     *
     * @param tag     log tag
     * @param content log content
     */
    public static void warn(String tag, Object... content) {
        HiLog.w(DOMAIN, tag, false, buildLogContents(content));
    }

    /**
     * Print warn log
     *
     * @param isFmtStrPrivate is privacy
     * @param tag             log tag
     * @param content         log content
     * @param formatParam     param
     */
    public static void warn(boolean isFmtStrPrivate, String tag, String content, Object... formatParam) {
        HiLog.w(DOMAIN, tag, isFmtStrPrivate, content, formatParam);
    }

    /**
     * Print error log
     *
     * @param isFmtStrPrivate is privacy
     * @param tag             log tag
     * @param content         log content
     * @param formatParam     param
     */
    public static void error(boolean isFmtStrPrivate, String tag, String content, Object... formatParam) {
        HiLog.e(DOMAIN, tag, isFmtStrPrivate, content, formatParam);
    }

    /**
     * Print error log
     *
     * @param tag     log tag
     * @param content log content
     */
    public static void error(String tag, Object... content) {
        HiLog.e(DOMAIN, tag, false, buildLogContents(content));
    }

    /**
     * Init logger
     */
    public static void init() {
        // Lookups run in order, so if HWLog is missing, the later fields are never read and their
        // flags keep their previous values.
        try {
            fieldHwLog = Log.class.getDeclaredField("HWLog");
            fieldHwModuleLog = Log.class.getDeclaredField("HWModuleLog");
            fieldHwInfoLog = Log.class.getDeclaredField("HWINFO");
            if (fieldHwLog != null) {
                isHwLog = fieldHwLog.getBoolean(Log.class);
            }
            if (fieldHwModuleLog != null) {
                isHwModuleLog = fieldHwModuleLog.getBoolean(Log.class);
            }
            if (fieldHwInfoLog != null) {
                isHwInfo = fieldHwInfoLog.getBoolean(Log.class);
            }
        } catch (NoSuchFieldException e) {
            HiLog.e(DOMAIN, TAG, false, "NoSuchFieldException in init");
        } catch (IllegalArgumentException e) {
            HiLog.e(DOMAIN, TAG, false, "IllegalArgumentException in init");
        } catch (IllegalAccessException e) {
            HiLog.e(DOMAIN, TAG, false, "IllegalAccessException in init");
        }
        if (!isHwLog) {
            HiLog.w(DOMAIN, TAG, false, "HWLog = " + isHwLog);
        }
        if (!isHwModuleLog) {
            HiLog.w(DOMAIN, TAG, false, "HWModuleLog = " + isHwModuleLog);
        }
        if (!isHwInfo) {
            HiLog.w(DOMAIN, TAG, false, "HWINFO = " + isHwInfo);
        }
        // Debug prints when HWLog is on, or when HWModuleLog is on and DEBUG is loggable for this
        // class's tag.
        isHwDbg = isHwLog || (isHwModuleLog && Log.isLoggable(TAG, Log.DEBUG));
        isHwFlow = isHwInfo || (isHwModuleLog && Log.isLoggable(TAG, Log.INFO));
    }
}
