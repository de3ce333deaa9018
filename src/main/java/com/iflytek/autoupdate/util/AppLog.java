/*
 * Wraps android.util.Log behind one static switch that starts off, so every call does nothing and
 * returns 0 until setEnabled(true) is called. When the switch is on, each method forwards to the
 * matching Log level and returns that call's result.
 */
package com.iflytek.autoupdate.util;

import android.util.Log;

public class AppLog {
    protected static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        AppLog.enabled = enabled;
    }

    /**
     * Returns 0 when disabled, otherwise the value Log.d returns, which is the number of bytes
     * written.
     */
    public static int debug(String tag, String str) {
        int x = 0;
        if (enabled) {
            x = Log.d(tag, str);
        }
        return x;
    }

    public static int debug(String tag, String str, Throwable tr) {
        int x = 0;
        if (enabled) {
            x = Log.d(tag, str, tr);
        }
        return x;
    }

    public static int info(String tag, String str) {
        int x = 0;
        if (enabled) {
            x = Log.i(tag, str);
        }
        return x;
    }

    public static int warn(String tag, String str) {
        int x = 0;
        if (enabled) {
            x = Log.w(tag, str);
        }
        return x;

    }

    public static int error(String tag, String str) {
        int x = 0;
        if (enabled) {
            x = Log.e(tag, str);
        }
        return x;

    }

    public static int error(String tag, String str, Throwable tr) {
        int x = 0;
        if (enabled) {
            x = Log.e(tag, str, tr);
        }
        return x;
    }

    /**
     * Ignores both arguments and never logs, whatever the switch is set to.
     */
    public static int disabledLog(String tag, String str) {
        return 0;
    }
}
