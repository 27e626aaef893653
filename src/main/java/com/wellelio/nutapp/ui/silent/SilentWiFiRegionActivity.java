/*
 * Names the Wi-Fi network of a silent scene: it shows the SSID and lets the user name it, then
 * returns the region with its name and the unchanged "index" (-1 for a new scene) as RESULT_OK.
 */
package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.SilentWiFiRegion;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.WordCountUtils;

public class SilentWiFiRegionActivity extends BaseActivity {

    public SilentWiFiRegion wifiRegion;
    // -1: a new scene; otherwise the scene's index in the list
    public int scenePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_wifi_region);
        setActionBarTitleRes(R.string.silent_mode_setting_title_by_wifi);
        scenePosition = getIntent().getIntExtra("index", -1);
        wifiRegion = finishIfNull(getIntent().getParcelableExtra("silent_wifi_region"));
        if (wifiRegion == null) {
            return;
        }
        EditText nameEdit = findViewById(R.id.et_silent_wifi_region_name);
        TextView ssidView = findViewById(R.id.tv_silent_wifi_region_ssid);
        if (TextUtils.isEmpty(wifiRegion.name)) {
            nameEdit.setHint(R.string.name_is_empty_tips);
        } else {
            nameEdit.setText(wifiRegion.name);
        }
        ssidView.setText(wifiRegion.ssid);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_confirm) {
            EditText nameEdit = findViewById(R.id.et_silent_wifi_region_name);
            String name = nameEdit.getText().toString().trim();
            // A scene needs a name (SilentWiFiRegion.isValid) of at most 20 characters.
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showUpdateWarnToastResource(this, R.string.name_is_empty_tips);
                return true;
            }
            if (WordCountUtils.getMixedStringLength(name) > 20) {
                ToastUtils.showUpdateWarnToast(this, getString(R.string.bind_device_name_limit, 20));
                return true;
            }
            wifiRegion.name = name;
            Intent intent = new Intent();
            intent.putExtra("index", scenePosition);
            intent.putExtra("silent_wifi_region", wifiRegion);
            setResult(RESULT_OK, intent);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
