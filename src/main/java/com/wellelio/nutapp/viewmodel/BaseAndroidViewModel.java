/*
 * Base for the view models here: it hands out the app-wide database from the application singleton
 * and one background thread per instance. Writes queued through execute run off the main thread,
 * one at a time, in the order they were submitted.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.AppDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseAndroidViewModel extends AndroidViewModel {
    public ExecutorService executor;

    public BaseAndroidViewModel(Application application) {
        super(application);
    }

    public AppDatabase getDatabase() {
        return NutTrackerApplication.getInstance().getAppDatabase();
    }

    // Lazily creates a single-threaded executor for database work
    public ExecutorService getExecutor() {
        if (null == executor) {
            executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }

    public void execute(Runnable task) {
        getExecutor().submit(task);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (executor != null) {
            executor.shutdown();
        }
    }
}
