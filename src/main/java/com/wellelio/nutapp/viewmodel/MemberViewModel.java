/*
 * Loads one member as LiveData and writes edits back through the member DAO on the base class's
 * single background thread. The Factory supplies the member id, the repository provides the
 * observed member, and saveMember only queues an update without waiting for it.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Member;

public class MemberViewModel extends BaseAndroidViewModel {

    public final String memberId;
    public LiveData<Member> member;

    public MemberViewModel(@NonNull Application application, DataRepository repository, String memberId) {
        super(application);
        this.memberId = memberId;
        member = repository.getMember(memberId);
    }

    /**
     * Runs on the executor thread, not the caller's; errors are printed and dropped, so the caller
     * of saveMember cannot learn that an update failed.
     */
    private void updateMember(Member member) {
        try {
            getDatabase().memberDao().update(member);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveMember(Member member) {
        // A null member is ignored. The object is captured by reference, so changes the caller
        // makes after this call but before the task runs are written too.
        if (null != member) {
            execute(() -> updateMember(member));
        }
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        public final Application application;
        public final String memberId;
        public final DataRepository repository;

        public Factory(@NonNull Application application, String memberId) {
            this.application = application;
            this.memberId = memberId;
            // Throws ClassCastException unless the application is a NutTrackerApplication.
            this.repository = ((NutTrackerApplication) application).getDataRepository();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is not checked, so this factory is only correct when asked for
            // MemberViewModel.
            return (T) new MemberViewModel(application, repository, memberId);
        }
    }
}
