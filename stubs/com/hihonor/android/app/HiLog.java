// Stand-in for the vendor framework's HiLog (com.hihonor.android.app.HiLog), so the app runs off-device:
// every call goes to android.util.Log at the matching level.
package com.hihonor.android.app;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Domain logger. The format strings may carry the privacy markers {@code %{public}} and {@code %{private}}
 * before a conversion; they are dropped and the rest is handed to String.format. Off-device nothing is
 * hidden, so private arguments print as they are.
 */
public final class HiLog {
    private HiLog() {
    }

    /**
     * Print debug log
     *
     * @param domain log domain
     * @param tag log tag
     * @param isFmtStrPrivate whether the format string is private
     * @param format format string
     * @param args format arguments
     */
    public static void d(int domain, String tag, boolean isFmtStrPrivate, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    /**
     * Print info log
     *
     * @param domain log domain
     * @param tag log tag
     * @param isFmtStrPrivate whether the format string is private
     * @param format format string
     * @param args format arguments
     */
    public static void i(int domain, String tag, boolean isFmtStrPrivate, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    /**
     * Print warn log
     *
     * @param domain log domain
     * @param tag log tag
     * @param isFmtStrPrivate whether the format string is private
     * @param format format string
     * @param args format arguments
     */
    public static void w(int domain, String tag, boolean isFmtStrPrivate, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    /**
     * Print error log
     *
     * @param domain log domain
     * @param tag log tag
     * @param isFmtStrPrivate whether the format string is private
     * @param format format string
     * @param args format arguments
     */
    public static void e(int domain, String tag, boolean isFmtStrPrivate, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /**
     * Print an authorization audit record at info level, under the label's tag.
     *
     * @param label log label
     * @param category audit category
     * @param sourcePackage package that acts
     * @param targetPackage package acted on
     * @param operation operation name
     * @param format format string
     * @param args format arguments
     */
    public static void authPrintf(HiLogLabel label, String category, String sourcePackage, String targetPackage,
            String operation, String format, Object... args) {
        String tag = label == null ? "HiLog" : label.tag;
        Log.i(tag, "[auth " + category + " " + sourcePackage + " -> " + targetPackage + " " + operation + "] "
                + format(format, args));
    }

    /**
     * A message without arguments is printed as it is, since callers pass ready-made text that may hold
     * a '%'. A format that does not fit its arguments is printed raw with the arguments appended.
     */
    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        String javaFormat = format.replace("%{public}", "%").replace("%{private}", "%");
        try {
            return String.format(Locale.ROOT, javaFormat, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
