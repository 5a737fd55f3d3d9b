/*
 * Stand-in for the crash-reporting SDK: no report leaves the device. initCrashReport keeps the
 * strategy and, in the upload process, installs a handler that logs each uncaught exception with
 * the app id and package, then hands it on to the handler that was there before.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static final String TAG = "CrashReport";

    private static UserStrategy sStrategy;

    public static class UserStrategy {
        private boolean mUploadProcess = true;
        private String mAppPackageName;

        public UserStrategy(Context context) {
            mAppPackageName = context.getPackageName();
        }

        public UserStrategy setUploadProcess(boolean uploadProcess) {
            mUploadProcess = uploadProcess;
            return this;
        }

        public UserStrategy setAppPackageName(String appPackageName) {
            mAppPackageName = appPackageName;
            return this;
        }
    }

    public static void initCrashReport(Context context, final String appId, boolean isDebug, UserStrategy strategy) {
        sStrategy = strategy;
        Log.i(TAG, "init " + appId + " package " + strategy.mAppPackageName + " upload " + strategy.mUploadProcess);
        if (!strategy.mUploadProcess) {
            return;
        }
        final String packageName = strategy.mAppPackageName;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable exception) {
                Log.e(TAG, "report " + appId + " " + packageName + " " + exception, exception);
                if (previous != null) {
                    previous.uncaughtException(thread, exception);
                }
            }
        });
    }
}
