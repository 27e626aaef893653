/*
 * Settings page for Wi-Fi-based silent mode. It shows whether the home, company and other Wi-Fi
 * lists are configured, and opens SelectWiFiActivity for one of them through the host
 * SilentModeSettingsActivity with request code 3. Any result with that code refreshes the labels
 * and broadcasts a region change. The checkbox writes the region-open flag on the user loaded in
 * onCreateView and saves it through the same host.
 */
package com.wellelio.nutapp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.silent.SelectWiFiActivity;
import com.wellelio.nutapp.ui.silent.SilentModeSettingsActivity;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;

public class SilentModeWifiFragment extends BaseFragment implements View.OnClickListener {

    private CheckBox notDisturbCheckBox;
    private TextView homeWifiStatus;
    private TextView companyWifiStatus;
    private TextView otherWifiStatus;
    /**
     * Captured once in onCreateView; the checkbox listener updates this instance, while
     * isWifiConfigured re-reads the current user on every call.
     */
    private User user;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_not_distrub_wifi, container, false);

        notDisturbCheckBox = v.findViewById(R.id.cb_not_disturb);
        homeWifiStatus = v.findViewById(R.id.tv_home_wifi_status);
        companyWifiStatus = v.findViewById(R.id.tv_company_wifi_status);
        otherWifiStatus = v.findViewById(R.id.tv_other_wifi_status);
        user = MyUserManager.getInstance().getUser();
        initViews(v);
        refreshWifiStatus();
        return v;
    }

    /**
     * Skipped entirely when detached, so neither the labels nor the broadcast are updated then.
     */
    private void notifyRegionChanged() {
        if (getActivity() != null) {
            refreshWifiStatus();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.wellelio.action.region.change"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored, so returning from the Wi-Fi picker always
        // refreshes, whether or not anything was picked.
        switch (requestCode) {
            case 3:
                notifyRegionChanged();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The three rows differ only in the WIFIConf key passed to the picker; the permission tip
        // and unknown ids return before any activity is started.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_not_disturb_home:
                intent = new Intent(getActivity(), SelectWiFiActivity.class);
                intent.putExtra("WIFIConf", "home");
                break;
            case R.id.rl_not_disturb_company:
                intent = new Intent(getActivity(), SelectWiFiActivity.class);
                intent.putExtra("WIFIConf", "company");
                break;
            case R.id.rl_not_disturb_other:
                intent = new Intent(getActivity(), SelectWiFiActivity.class);
                intent.putExtra("WIFIConf", "other");
                break;
            case R.id.tv_open_permission_tips: {
                GeneralUtil.openLocationPermission(getActivity());
                return;
            }
            default:
                return;
        }
        if (intent != null) {
            startSettingsActivityForResult(intent, 3);
        }
    }

    /**
     * True only for a logged-in user with a non-empty list under the given key; a null list and an
     * empty list both count as not configured.
     */
    public boolean isWifiConfigured(String name) {
        User user = MyUserManager.getInstance().getUser();
        if (user == null)
            return false;
        ArrayList<String> wifi = user.getWifiRegionItems(name);
        if (wifi == null) {
            return false;
        }
        if (wifi.isEmpty()) {
            return false;
        }
        return true;
    }

    private void startSettingsActivityForResult(Intent intent, int requestCode) {
        SilentModeSettingsActivity activity = (SilentModeSettingsActivity) getActivity();
        if (activity != null) {
            activity.startActivityForResultByDirection(intent, requestCode);
        }
    }

    private void saveUserToSettings(User user) {
        SilentModeSettingsActivity activity = (SilentModeSettingsActivity) getActivity();
        if (activity != null) {
            activity.saveUser(user);
        }
    }

    /**
     * Each of the three keys gets the added label when configured and the set label otherwise.
     */
    private void refreshWifiStatus() {
        if (isWifiConfigured("home")) {
            homeWifiStatus.setText(R.string.not_disturb_tap_added);
        } else {
            homeWifiStatus.setText(R.string.not_disturb_tap_set);
        }
        if (isWifiConfigured("company")) {
            companyWifiStatus.setText(R.string.not_disturb_tap_added);
        } else {
            companyWifiStatus.setText(R.string.not_disturb_tap_set);
        }
        if (isWifiConfigured("other")) {
            otherWifiStatus.setText(R.string.not_disturb_tap_added);
        } else {
            otherWifiStatus.setText(R.string.not_disturb_tap_set);
        }
    }

    private void initViews(View view) {
        view.findViewById(R.id.rl_not_disturb_home).setOnClickListener(this);
        view.findViewById(R.id.rl_not_disturb_company).setOnClickListener(this);
        view.findViewById(R.id.rl_not_disturb_other).setOnClickListener(this);
        view.findViewById(R.id.tv_open_permission_tips).setOnClickListener(this);

        // The saved state is applied before the listener is attached, so the initial check neither
        // saves nor broadcasts.
        if (user != null) {
            notDisturbCheckBox.setChecked(user.isRegionOpen());
        }
        notDisturbCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored as "1" or "0". With no user nothing is saved, but the labels
                // still refresh and the broadcast still goes out.
                if (!isLoggedIn())
                    return;
                String value = isChecked ? "1" : "0";
                if (user != null) {
                    user.setWifiRegionOpen(value);
                    saveUserToSettings(user);
                }
                notifyRegionChanged();
            }
        });
    }
}
