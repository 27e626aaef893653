/*
 * Receives the loaded nut entries, or a signal that the load failed.
 */
package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.Nut;

import java.util.List;

public interface NutListDBCallback {
    void onNutsLoaded(List<Nut> nuts);

    void onFailure();
}
