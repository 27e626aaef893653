/*
 * Writes the crash details of an uncaught exception to a log file, then passes the same thread and
 * throwable on to the stored handler.
 */
package com.wellelio.nutapp;

import android.content.Context;

/**
 * 捕捉全局异常信息并记录，再交给原来的处理器
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler defaultHandler;
    public Context context;
    public String logFileName;

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String crashInfo= LogAnalyse.getCrashInfo(e);
        LogAnalyse.saveLog(context, logFileName, crashInfo, true);
        // defaultHandler is called unconditionally, so all three fields must be set before this
        // handler is installed.
        defaultHandler.uncaughtException(t,e);
    }
}
