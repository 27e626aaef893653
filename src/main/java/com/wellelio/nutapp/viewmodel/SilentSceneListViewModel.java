/*
 * Exposes every silent scene from the repository, and adds or updates scenes on the base class's
 * single background thread. Unlike the other list view models here, the list is the repository's
 * LiveData itself rather than a mediator copy, and the repository arrives through the Factory.
 * Writes queued by addScene and saveScene run one after another, in call order.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.SilentScene;

import java.util.List;

public class SilentSceneListViewModel extends BaseAndroidViewModel {

    public final LiveData<List<SilentScene>> scenes;

    public SilentSceneListViewModel(@NonNull Application application, DataRepository repository) {
        super(application);
        scenes = repository.getSilentScenes();
    }

    /**
     * Runs on the executor; insert failures are printed and never reported to the caller.
     */
    private void insertScene(SilentScene data) {
        try {
            getDatabase().silentSceneDao().insert(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also runs on the executor and swallows failures in the same way.
     */
    private void updateScene(SilentScene scene) {
        try {
            getDatabase().silentSceneDao().insert(scene);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addScene(SilentScene scene) {
        // Null scenes are ignored here and in saveScene, so nothing is queued for them.
        if (null != scene) {
            execute(() -> insertScene(scene));
        }
    }

    public void deleteScene(SilentScene scene) {
        if (null != scene) {
            execute(() -> getDatabase().silentSceneDao().delete(scene));
        }
    }

    public LiveData<List<SilentScene>> getScenes() {
        return scenes;
    }

    public void saveScene(SilentScene scene) {
        if (null != scene) {
            execute(() -> updateScene(scene));
        }
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        public final Application application;
        public final DataRepository repository;

        public Factory(@NonNull Application application) {
            this.application = application;
            // The application must be a NutTrackerApplication, or this cast throws.
            this.repository = ((NutTrackerApplication) application).getDataRepository();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is ignored, so every request gets a SilentSceneListViewModel.
            return (T) new SilentSceneListViewModel(application, repository);
        }
    }
}
