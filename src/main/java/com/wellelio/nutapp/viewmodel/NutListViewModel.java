/*
 * Mirrors the full nut list from the repository into nuts and inserts new nuts in the background.
 * addNut wraps a single nut in a list, so both public add methods end in one batch insert on the
 * shared executor.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Nut;

import java.util.Collections;
import java.util.List;

public class NutListViewModel extends BaseAndroidViewModel {
    public final MediatorLiveData<List<Nut>> nuts = new MediatorLiveData<>();

    public NutListViewModel(Application application) {
        super(application);

        // The value is null until the first emission, and construction must happen on the main
        // thread because setValue requires it.
        nuts.setValue(null);
        DataRepository repository = ((NutTrackerApplication) application).getDataRepository();
        LiveData<List<Nut>> nutLiveData = repository.getNuts();
        nuts.addSource(nutLiveData, nuts::setValue);
    }

    /**
     * Runs on the executor; failures are printed and not reported back.
     */
    private void insertNuts(List<Nut> data) {
        try {
            getDatabase().nutDao().insertNuts(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LiveData<List<Nut>> getNuts() {
        return nuts;
    }

    public void addNut(Nut nut) {
        if (null != nut) {
            addNuts(Collections.singletonList(nut));
        }
    }

    public void addNuts(List<Nut> data) {
        // Null or empty lists queue nothing. For example, addNut(n) becomes addNuts([n]) and then
        // one insertAll call with a single item.
        if (null != data && !data.isEmpty()) {
            execute(() -> insertNuts(data));
        }
    }
}
