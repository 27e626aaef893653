/*
 * Receives the silent scenes from a database load, or a failure with no cause.
 */
package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.SilentScene;

import java.util.List;

public interface SilentSceneListDBCallback {
    void onSilentScenesLoaded(List<SilentScene> silentScenes);
    void onFailure();
}
