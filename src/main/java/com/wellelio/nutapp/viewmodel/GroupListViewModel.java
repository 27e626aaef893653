/*
 * Mirrors the repository's group list into a MediatorLiveData, which observers read through
 * getGroups.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Group;

import java.util.List;

public class GroupListViewModel extends BaseAndroidViewModel {
    public final MediatorLiveData<List<Group>> groups = new MediatorLiveData<>();

    public GroupListViewModel(Application application) {
        super(application);
        // The value stays null until the first emission arrives; setValue needs the main thread,
        // so this view model must be built there.
        groups.setValue(null);
        DataRepository repository = ((NutTrackerApplication) application).getDataRepository();
        LiveData<List<Group>> liveData = repository.getGroups();
        // Each list the source emits is copied into groups, and the source is watched only while
        // groups has an active observer.
        groups.addSource(liveData, groups::setValue);
    }

    public LiveData<List<Group>> getGroups() {
        return groups;
    }
}
