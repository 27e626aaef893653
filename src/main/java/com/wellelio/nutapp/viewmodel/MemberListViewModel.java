/*
 * Mirrors the repository's member list into a MediatorLiveData, which observers read through
 * getMembers.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Member;

import java.util.List;

public class MemberListViewModel extends BaseAndroidViewModel {
    public final MediatorLiveData<List<Member>> members = new MediatorLiveData<>();

    public MemberListViewModel(Application application) {
        super(application);
        // The value stays null until the first emission arrives; setValue needs the main thread,
        // so this view model must be built there.
        members.setValue(null);
        DataRepository repository = ((NutTrackerApplication) application).getDataRepository();
        LiveData<List<Member>> liveData = repository.getMembers();
        // Each emitted list is copied into members, and the source is observed only while members
        // has an active observer.
        members.addSource(liveData, members::setValue);
    }

    public LiveData<List<Member>> getMembers() {
        return members;
    }
}
