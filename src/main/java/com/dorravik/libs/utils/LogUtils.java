/*
 * Gates Android log calls on one shared, writable level. Each method logs only when level is above
 * the priority just below its own, so the default ASSERT passes all four, while level = Log.WARN
 * keeps debug, info and warn but drops error.
 */
package com.dorravik.libs.utils;

import android.util.Log;

public class LogUtils {

    public static int level = Log.ASSERT;

    public static void debug(String tag, String message) {
        if (level > Log.VERBOSE) Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        if (level > Log.INFO) Log.w(tag, message);
    }

    public static void info(String tag, String message) {
        if (level > Log.DEBUG) Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        if (level > Log.WARN) Log.e(tag, message);
    }

}
