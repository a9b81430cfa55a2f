/*
 * Replaces android.util.Log for classes in this package, which refer to Log by its simple name.
 * Every method copies a framework Log signature, ignores its arguments and returns -1, so nothing
 * is ever written.
 */
package com.melnerel.android.rbt.util;

public class Log {
    public static int v(String tag, String message) {
        return -1;
    }

    public static int v(String tag, String message, Throwable tr) {
        return -1;
    }

    public static int d(String tag, String message) {
        return -1;
    }

    public static int d(String tag, String message, Throwable tr) {
        return -1;
    }

    public static int i(String tag, String message) {
        return -1;
    }

    public static int i(String tag, String message, Throwable tr) {
        return -1;
    }

    public static int w(String tag, String message) {
        return -1;
    }

    public static int w(String tag, String message, Throwable tr) {
        return -1;
    }

    public static int w(String tag, Throwable tr) {
        return -1;
    }

    public static int e(String tag, String message) {
        return -1;
    }

    public static int e(String tag, String message, Throwable tr) {
        return -1;
    }

    public static int wtf(String tag, String message) {
        return -1;
    }

    public static int wtf(String tag, Throwable tr) {
        return -1;
    }

    public static int wtf(String tag, String message, Throwable tr) {
        return -1;
    }

    /**
     * @return if we need to write any logs
     */
    public static boolean isEnabled() {
        // Fixed at false, matching the methods above that write nothing.
        return false;
    }

}
