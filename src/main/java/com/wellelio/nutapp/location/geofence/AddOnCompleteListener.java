/*
 * Callback receiving the ids of the fences that were submitted for creation, together with a
 * status.
 */
package com.wellelio.nutapp.location.geofence;

import java.util.List;

public interface AddOnCompleteListener {
    void onAddComplete(List<String> fenceIds, int status);
}
