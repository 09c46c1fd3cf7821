/*
 * Thin static wrappers over android.util.Log at debug, info, warning and error level; logError
 * simply calls error.
 */
package com.apptimize;

import android.util.Log;

public class Logger
{
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public void log(String tag, String message, String detail) {
        // Message and detail are joined by a newline into one warning, so a stack trace from
        // ExceptionFormatter follows the message.
        Log.w(tag, message + '\n' + detail);
    }
}
