package com.miui.whitenoise.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Convinence class for logging debug info.  All classes should use this class instead of android.util.Log.
 */
public class Log {
    /**
     * Every method logs under this single tag.
     */
    public static final String LOGTAG = "WhiteNoise";

    /**
     * Verbose level logging
     *
     * @param logMe The message to add to the log
     */
    public static void v(String logMe) {
        android.util.Log.v(LOGTAG, logMe);
    }

    /**
     * Debug level logging
     *
     * @param logMe The message to add to the log
     */
    public static void d(String logMe) {
        android.util.Log.d(LOGTAG, logMe);
    }

    /**
     * Information level logging
     *
     * @param logMe The message to add to the log
     */
    public static void i(String logMe) {
        android.util.Log.i(LOGTAG, logMe);
    }

    /**
     * Error level logging
     *
     * @param logMe The message to add to the log
     */
    public static void e(String logMe) {
        android.util.Log.e(LOGTAG, logMe);
    }

    /**
     * Error level logging with exception stack trace
     *
     * @param logMe The message to add to the log
     * @param ex    The exception to include in the log
     */
    public static void e(String logMe, Exception ex) {
        android.util.Log.e(LOGTAG, logMe, ex);
    }


    /**
     * What a Terrible Failure
     *
     * @param logMe The message to add to the log
     */
    public static void wtf(String logMe) {
        android.util.Log.wtf(LOGTAG, logMe);
    }

    public static String formatTime(long millis) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The output
        // uses the default time zone, with a 24-hour HH followed by a marker, e.g. 14:05:09.123
        // PM.
        return new SimpleDateFormat("HH:mm:ss.SSS aaa").format(new Date(millis));
    }
}
