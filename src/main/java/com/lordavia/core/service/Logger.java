/*
 * Logging front end: every public method picks a priority and a tag and calls print, which returns
 * at once while debugMode is false. Methods without a tag use TAG. Many names are aliases: log, d
 * and debug write DEBUG; i, info and logInfo write INFO; w and warn write WARN; e, error and
 * logError write ERROR.
 */
package com.lordavia.core.service;

import android.util.Log;

/**
 * Static logging through android.util.Log. Nothing is printed until setDebugMode(true).
 */
public class Logger {
    private static final String TAG = "lordavia";
    /**
     * Static and shared by the whole process; it stays off until setDebugMode(true).
     */
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    private static void print(int priority, String tag, String msg, Throwable tr) {
        if (!debugMode) {
            return;
        }
        // Log.println takes the priority as a parameter, so one call serves every level. A null
        // msg prints as "null". With a throwable, the stack trace follows on a new line, as in
        // "failed\n" plus the trace.
        Log.println(priority, tag, tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr));
    }

    /**
     * Same output as d(msg) and debug(msg).
     */
    public static void log(String msg) {
        print(Log.DEBUG, TAG, msg, null);
    }

    public static void log(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void d(String msg) {
        print(Log.DEBUG, TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, TAG, msg, null);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    /**
     * The only DEBUG method that takes a throwable, and it always uses TAG.
     */
    public static void debug(String msg, Throwable tr) {
        print(Log.DEBUG, TAG, msg, tr);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void info(String msg) {
        print(Log.INFO, TAG, msg, null);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void logInfo(String msg) {
        print(Log.INFO, TAG, msg, null);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warn(String msg) {
        print(Log.WARN, TAG, msg, null);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    /**
     * The only WARN method that takes a throwable.
     */
    public static void warn(String tag, String msg, Throwable tr) {
        print(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        print(Log.ERROR, TAG, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    public static void error(String msg) {
        print(Log.ERROR, TAG, msg, null);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void error(String msg, Throwable tr) {
        print(Log.ERROR, TAG, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    public static void logError(String msg, Throwable tr) {
        print(Log.ERROR, TAG, msg, tr);
    }
}
