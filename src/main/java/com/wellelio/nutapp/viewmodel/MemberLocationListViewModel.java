/*
 * Mirrors a bounded list of member locations from the repository into the public memberLocations
 * field.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.List;

public class MemberLocationListViewModel extends BaseAndroidViewModel {

    /**
     * Passed once to the repository query in the constructor; the field is final, so this view
     * model always asks for 50.
     */
    public final int pageSize = 50;
    public final MediatorLiveData<List<MemberLocation>> memberLocations = new MediatorLiveData<>();
    public MemberLocationListViewModel(Application application) {
        super(application);
        // The value is null until the first emission, and setValue requires construction on the
        // main thread.
        memberLocations.setValue(null);
        DataRepository repository = ((NutTrackerApplication) application).getDataRepository();
        LiveData<List<MemberLocation>> locationsLiveData = repository.getMemberLocations(pageSize);
        // Forwards each emitted list while memberLocations has an active observer.
        memberLocations.addSource(locationsLiveData, memberLocations::setValue);
    }
}
