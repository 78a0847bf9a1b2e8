/*
 * Installs a process-wide uncaught-exception handler that logs each crash's thread name and stack
 * trace through LogUtil, then hands the exception to the handler that was installed before it.
 * init may run repeatedly: it never records itself as the previous handler, which would otherwise
 * make the chain call itself without end.
 */
package com.soldetix.init.utils;

import android.content.Context;
import android.util.Log;

public class CrashCatchHandler implements Thread.UncaughtExceptionHandler {
    private static CrashCatchHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashCatchHandler getInstance() {
        if (instance == null) {
            instance = new CrashCatchHandler();
        }
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.e("crash in " + thread.getName() + ": " + Log.getStackTraceString(ex));
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
