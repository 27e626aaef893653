/*
 * Mirrors every stored location record into the public locations field; there is no getter, so
 * observers use the field directly.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.List;

public class LocationRecordListViewModel extends BaseAndroidViewModel {

    public final MediatorLiveData<List<LocationRecord>> locations = new MediatorLiveData<>();
    public LocationRecordListViewModel(Application application) {
        super(application);
        // The value is null until the repository's first emission, and setValue requires
        // construction on the main thread.
        locations.setValue(null);
        DataRepository repository = ((NutTrackerApplication) application).getDataRepository();
        LiveData<List<LocationRecord>> recordsLiveData = repository.getAllLocationRecords();
        // Forwards each emitted list, and watches the source only while locations is observed.
        locations.addSource(recordsLiveData, locations::setValue);
    }
}
