/*
 * The do-not-disturb settings reached from the drawer and the home tips. It hosts
 * SilentModeWifiFragment (silence on the home, company and other Wi-Fi networks) above
 * SilentModePeriodFragment (silence in time periods). The fragments open their pages through this
 * activity, so it hands the results back to them: request codes 1 and 2 to the period fragment,
 * 3 to the Wi-Fi fragment. saveUser stores the edited user and has the service send it.
 */
package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.SilentModePeriodFragment;
import com.wellelio.nutapp.ui.fragment.SilentModeWifiFragment;

public class SilentModeSettingsActivity extends BaseActivity {
    public SilentModeWifiFragment wifiFragment;
    public SilentModePeriodFragment periodFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_mode_settings);
        setActionBarTitleRes(R.string.silent_mode_setting_title);
        wifiFragment = new SilentModeWifiFragment();
        periodFragment = new SilentModePeriodFragment();
        showFragment(R.id.fl_silent_wifi, wifiFragment, "silent_wifi");
        showFragment(R.id.fl_silent_period, periodFragment, "silent_period");
    }

    public void saveUser(User user) {
        if (user != null) {
            MyUserManager.getInstance().updateUser(user);
            broadcastSyncUser();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1 || requestCode == 2) && periodFragment != null) {
            periodFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 3 && wifiFragment != null) {
            wifiFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
