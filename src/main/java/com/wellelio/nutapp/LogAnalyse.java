/*
 * Crash and status log files in the app's private "log" folder: the text of a crash (device,
 * version and stack trace) and appending or writing a named log file.
 */
package com.wellelio.nutapp;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * 日志分析：崩溃信息与日志文件
 */
public class LogAnalyse {
    /**
     * A log file that grows past this size is started afresh by the next appending write.
     */
    public static final long MAX_LOG_SIZE = 2 * 1024 * 1024;

    private LogAnalyse() {
    }

    public static File getLogFile(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    public static String getCrashInfo(Throwable e) {
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        return String.format(Locale.US, "%s crash on %s %s, Android %s (API %d)\n%s",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, stack);
    }

    /**
     * Appends (or with append false replaces the file with) content plus a line break. Errors
     * are only logged: a log write never breaks the caller.
     */
    public static synchronized void saveLog(Context context, String fileName, String content, boolean append) {
        if (context == null || fileName == null || content == null) {
            return;
        }
        File file = getLogFile(context, fileName);
        boolean keep = append && file.length() < MAX_LOG_SIZE;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, keep), StandardCharsets.UTF_8)) {
            writer.write(content);
            writer.write('\n');
        } catch (IOException e) {
            Timber.e(e, "saveLog %s", fileName);
        }
    }
}
