/*
 * Loads one nut by id as LiveData and queues inserts and updates of nuts on the base class's
 * single background thread. Because that executor has only one thread, addNut followed by saveNut
 * always runs the insert before the update.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Nut;

public class NutViewModel extends BaseAndroidViewModel {

    public LiveData<Nut> nut;
    public final String nutId;

    public NutViewModel(@NonNull Application application, DataRepository repository, String nutId) {
        super(application);
        this.nutId = nutId;
        nut = repository.getNut(nutId);
    }

    /**
     * Both DAO helpers run on the executor; any exception is printed and swallowed, so callers
     * never hear of a failed write.
     */
    private void insertNut(Nut data) {
        try {
            getDatabase().nutDao().insertNut(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateNut(Nut data) {
        try {
            getDatabase().nutDao().insertNut(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the given nut, which need not be the one identified by nutId; null is ignored.
     */
    public void addNut(Nut nut) {
        if (null != nut) {
            execute(() -> insertNut(nut));
        }
    }

    public LiveData<Nut> getNut() {
        return nut;
    }

    public void saveNut(Nut nut) {
        if (null != nut) {
            execute(() -> updateNut(nut));
        }
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        public final Application application;
        public final String nutId;
        public final DataRepository repository;

        public Factory(@NonNull Application application, String nutId) {
            this.application = application;
            this.nutId = nutId;
            // Fails with ClassCastException unless the application is a NutTrackerApplication.
            this.repository = ((NutTrackerApplication) application).getDataRepository();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is not checked, so this factory is only correct when asked for
            // NutViewModel.
            return (T) new NutViewModel(application, repository, nutId);
        }
    }
}
