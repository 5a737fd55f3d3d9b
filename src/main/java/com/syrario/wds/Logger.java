/*
 * Wraps Android debug logging under one tag, with two switches that are both on when the class
 * loads. SuppressLogs turns both off for the rest of the process, and nothing here turns them back
 * on.
 */
package com.syrario.wds;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

class Logger {
    private static boolean bAllowLogging;
    private static boolean bAllowExceptionLogging;

    private static final String TAG = "logger_ExampleStudio";

    static {
        bAllowLogging = true;
        bAllowExceptionLogging = true;
    }

    public static void SuppressLogs() {
        bAllowExceptionLogging = false;
        bAllowLogging = false;
        // This note is written after the flags are cleared, straight through Log.d, so it still
        // appears.
        Log.d(TAG, "#### Note:Logger:SuppressLogs");
    }

    public static void LogOut(String InLog) {
        if (bAllowLogging) {
            Log.d(TAG, InLog);
        }
    }

    public static void ReportException(String InException, Exception InActualError) {
        if (bAllowExceptionLogging) {
            Log.d(TAG, "EXCEPTION: " + InException + " : " + InActualError.getMessage());
            // The stack trace is gathered into one string, so it is logged as a single entry after
            // the header line.
            StringWriter sw = new StringWriter();
            InActualError.printStackTrace(new PrintWriter(sw));
            Log.d(TAG, "StackTrace:");
            Log.d(TAG, sw.toString());
        }
    }
}
