/*
 * Holds the most recent location records of one nut, capped by limit, and saves new records on the
 * base class's background thread. The Factory passes nutId and limit into the constructor. They
 * are used only for that one query, so a different nut or limit needs a new view model.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.List;

public class LocationRecordViewModel extends BaseAndroidViewModel {

    public final LiveData<List<LocationRecord>> records;

    public LocationRecordViewModel(@NonNull Application application, DataRepository repository, String nutId, int limit) {
        super(application);
        records = repository.getRecentLocationRecords(nutId, limit);
    }

    /**
     * Runs on the executor thread; any failure of the insert is printed and swallowed, so the
     * caller of saveRecord is never told that it failed.
     */
    private void insertRecord(LocationRecord record) {
        try {
            getDatabase().locationRecordDao().insert(record);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public LiveData<List<LocationRecord>> getRecords() {
        return records;
    }

    public void saveRecord(LocationRecord record) {
        // A null record is ignored rather than queued.
        if (null != record) {
            execute(() -> insertRecord(record));
        }
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        public final Application application;
        public final DataRepository repository;
        public final String nutId;
        public final int limit;

        public Factory(@NonNull Application application, String nutId, int limit) {
            this.application = application;
            // Throws ClassCastException unless the application is a NutTrackerApplication.
            this.repository = ((NutTrackerApplication) application).getDataRepository();
            this.nutId = nutId;
            this.limit = limit;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is not checked, so this factory is only correct when asked for
            // LocationRecordViewModel.
            return (T) new LocationRecordViewModel(application, repository, nutId, limit);
        }
    }
}
