/*
 * Exposes the battery history of one nut, which is fetched once from the repository at
 * construction. The Factory carries the nut id and the repository into the constructor, because
 * the default provider cannot pass arguments.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.BatteryRecord;

import java.util.List;

public class BatteryRecordViewModel extends BaseAndroidViewModel {
    public final String nutId;
    public final LiveData<List<BatteryRecord>> records;

    public BatteryRecordViewModel(@NonNull Application application, DataRepository repository, String nutId) {
        super(application);
        this.nutId = nutId;
        // The query runs once here, and every observer gets this same LiveData for the view
        // model's lifetime, so nutId cannot be changed afterwards.
        records = repository.getBatteryRecords(nutId);
    }

    public LiveData<List<BatteryRecord>> getRecords() {
        return records;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        public final Application application;
        public final DataRepository repository;
        public final String nutId;

        public Factory(@NonNull Application application, String nutId) {
            this.application = application;
            this.nutId = nutId;
            // The application must be a NutTrackerApplication, or this cast throws
            // ClassCastException.
            this.repository = ((NutTrackerApplication) application).getDataRepository();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new BatteryRecordViewModel(application, repository, nutId);
        }
    }
}
