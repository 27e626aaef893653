/*
 * A bottom list of the three kinds of do-not-disturb scene to add: by GPS region
 * ("silent_mode_1"), by Wi-Fi region ("silent_mode_2") or by time period ("silent_mode_3").
 * Every click dismisses; only the three entries report to typeListener, with no extra data.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.wellelio.nutapp.R;

public class SilentModeSettingBLDialog extends BottomListDialog implements View.OnClickListener {

    public static SilentModeSettingBLDialog newInstance() {
        return new SilentModeSettingBLDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_silent_mode_setting, null);
        view.findViewById(R.id.tv_silent_mode_gps).setOnClickListener(this);
        view.findViewById(R.id.tv_silent_mode_wifi).setOnClickListener(this);
        view.findViewById(R.id.tv_silent_mode_period).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
        String type = "";
        switch (v.getId()) {
            case R.id.tv_silent_mode_gps:
                type = "silent_mode_1";
                break;
            case R.id.tv_silent_mode_wifi:
                type = "silent_mode_2";
                break;
            case R.id.tv_silent_mode_period:
                type = "silent_mode_3";
                break;
        }
        if (!TextUtils.isEmpty(type) && typeListener != null) {
            typeListener.onTypeSelected(type, null);
        }
    }
}
