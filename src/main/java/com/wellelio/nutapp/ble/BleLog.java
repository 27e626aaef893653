/*
 * BLEService's event log: the lines at or above the set level (android.util.Log priorities) go,
 * time-stamped, to the "ble_service_record" file the log screen shows, written on a background
 * thread; every line also goes to logcat.
 */
package com.wellelio.nutapp.ble;

import android.content.Context;
import android.util.Log;

import com.wellelio.nutapp.util.FileUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class BleLog {

    private static BleLog instance;

    private Context context;
    private int level = Log.INFO;
    private ExecutorService writer;

    public static synchronized BleLog getInstance() {
        if (instance == null) {
            instance = new BleLog();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        if (writer == null) {
            writer = Executors.newSingleThreadExecutor();
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void debug(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public void error(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    /**
     * Stops the writer after the lines already queued; init starts a new one.
     */
    public synchronized void close() {
        if (writer != null) {
            writer.shutdown();
            writer = null;
        }
    }

    private void log(int priority, String format, Object... args) {
        final String message = FileUtils.format(format, args);
        Timber.tag("BleLog").log(priority, message);
        final Context target = context;
        synchronized (this) {
            if (priority < level || writer == null || target == null) {
                return;
            }
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    FileUtils.appendLog(target, FileUtils.BLE_LOG, message);
                }
            });
        }
    }
}
