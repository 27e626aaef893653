/*
 * Creates the map fragment for the user's map source: User.mapSource 1 is AMap, 2 is Google, and
 * 0 (auto, also without a user) picks AMap for the China target and Google otherwise.
 */
package com.wellelio.nutapp.map;

import android.content.Context;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.TargetUtils;

public class MapFragmentFactory {
    public static final int SOURCE_AMAP = 1;
    public static final int SOURCE_GOOGLE = 2;

    public static BaseMapFragment createMapFragment(Context context) {
        User user = MyUserManager.getInstance().getUser();
        int source = user != null ? user.mapSource : 0;
        if (source != SOURCE_AMAP && source != SOURCE_GOOGLE) {
            source = TargetUtils.isChinaTarget(context) ? SOURCE_AMAP : SOURCE_GOOGLE;
        }
        return MapViewFragment.newInstance(source);
    }
}
