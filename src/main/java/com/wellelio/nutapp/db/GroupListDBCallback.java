/*
 * Receives the loaded groups, or a failure with no error detail.
 */
package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.Group;

import java.util.List;

public interface GroupListDBCallback {
    void onGroupsLoaded(List<Group> groups);

    void onFailure();
}
