/*
 * Stand-in for cn.bingerz.android.fastlocation.LocationResultListener (the fastlocation library is
 * not served by any registry): receives each fix, or null when a single request got none in time.
 */
package cn.bingerz.android.fastlocation;

import android.location.Location;

public interface LocationResultListener {
    void onResult(Location location);
}
