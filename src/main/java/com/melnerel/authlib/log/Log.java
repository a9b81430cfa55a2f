/*
 * Each method forwards to android.util.Log only after enableLogs(true); logging is off by default
 * and the switch is one shared static flag.
 */
package com.melnerel.authlib.log;

/**
 * The library's log: android.util.Log, written only when the host app asked for logs ("show_logs").
 */
public class Log {

    private static boolean enabled = false;

    public static void enableLogs(boolean enable) {
        enabled = enable;
    }

    public static void v(String tag, String msg) {
        if (enabled) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (enabled) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        if (enabled) android.util.Log.e(tag, msg, e);
    }

    public static void e(String tag, Throwable e) {
        // String.valueOf turns a null exception message into the text "null", so a message string
        // is always passed.
        if (enabled) android.util.Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
