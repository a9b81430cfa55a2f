/*
 * Forwards warnings to android.util.Log, with no on or off switch.
 */
package com.melnerel.beeui.log;

public class Log {

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
