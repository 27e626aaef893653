/*
 * App files: the download and firmware folders and the status logs. Log lines carry a time stamp
 * and go to the "app_status_record" file shown by the log screen, which reads them newest first.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.wellelio.nutapp.LogAnalyse;
import com.wellelio.nutapp.entity.MyUserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

import timber.log.Timber;

public class FileUtils {
    public static final String APP_STATUS_LOG = "app_status_record";
    public static final String LOCATION_LOG = "location_update_record";
    public static final String BLE_LOG = "ble_service_record";
    /**
     * The log screen shows at most this many of the newest lines.
     */
    public static final int MAX_READ_LINES = 3000;

    private FileUtils() {
    }

    public static String getDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getDownloadDir(Context context) {
        return getDir(context, Environment.DIRECTORY_DOWNLOADS);
    }

    public static String getFirmwareDir(Context context) {
        return getDir(context, "firmware");
    }

    /**
     * String.format with the arguments; a format that does not fit them is kept as it is, with
     * the arguments appended.
     */
    public static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            StringBuilder builder = new StringBuilder(format);
            for (Object arg : args) {
                builder.append(' ').append(arg);
            }
            return builder.toString();
        }
    }

    public static void appendLog(Context context, String fileName, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        LogAnalyse.saveLog(context, fileName, time + " " + message, true);
    }

    public static void writeLog(Context context, String format, Object... args) {
        String message = format(format, args);
        Timber.i(message);
        appendLog(context, APP_STATUS_LOG, message);
    }

    public static void writeInfoLog(Context context, String format, Object... args) {
        writeLog(context, format, args);
    }

    /**
     * Goes to the file only in debug mode; always to logcat.
     */
    public static void writeDebugLog(Context context, String format, Object... args) {
        String message = format(format, args);
        Timber.d(message);
        if (MyUserManager.getInstance().isDebugMode()) {
            appendLog(context, APP_STATUS_LOG, message);
        }
    }

    /**
     * The log's lines, newest first; "" when there is no context or no such log.
     */
    public static String readFile(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return "";
        }
        File file = LogAnalyse.getLogFile(context, fileName);
        if (!file.exists()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ReverseLineInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null && count++ < MAX_READ_LINES) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            Timber.e(e, "readFile %s", fileName);
        }
        return builder.toString();
    }
}
