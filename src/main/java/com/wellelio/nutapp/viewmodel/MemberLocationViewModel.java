/*
 * Gives the recent locations of one member. The member id and row limit come through the Factory,
 * because the default provider cannot pass constructor arguments. The query is made once in the
 * constructor, and the getter returns that same LiveData unchanged.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.List;

public class MemberLocationViewModel extends BaseAndroidViewModel {

    public final LiveData<List<MemberLocation>> memberLocations;

    public MemberLocationViewModel(@NonNull Application application, DataRepository repository, String memberId, int limit) {
        super(application);
        // memberId and limit are not stored; they only shape this single query.
        memberLocations = repository.getRecentMemberLocations(memberId, limit);
    }


    public LiveData<List<MemberLocation>> getMemberLocations() {
        return memberLocations;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        public final Application application;
        public final String memberId;
        public final int limit;
        public final DataRepository repository;

        public Factory(@NonNull Application application, String memberId, int limit) {
            this.application = application;
            // The application must be a NutTrackerApplication, or this cast throws.
            this.repository = ((NutTrackerApplication) application).getDataRepository();
            this.memberId = memberId;
            this.limit = limit;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is ignored, so this factory must only be asked for
            // MemberLocationViewModel; any other class fails at the caller's cast, not here.
            return (T) new MemberLocationViewModel(application, repository, memberId, limit);
        }
    }
}
