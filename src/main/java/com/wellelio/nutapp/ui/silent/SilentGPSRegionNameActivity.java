/*
 * Second step of the GPS area flow: it shows the chosen address and lets the user name the area.
 * It then returns the region with its new name and the unchanged "index" as RESULT_OK. It reuses
 * the Wi-Fi region layout, putting the address into the view that layout names for the SSID.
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
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.WordCountUtils;

public class SilentGPSRegionNameActivity extends BaseActivity {

    public SilentGPSRegion gpsRegion;
    // 当前场景GPS范围在列表中的索引, -1：表示新增；非-1：表示修改
    public int scenePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_wifi_region);
        setActionBarTitleRes(R.string.silent_mode_setting_title_by_gps);
        Intent intent = finishIfNull(getIntent());
        scenePosition = finishIfNull(intent.getIntExtra("index", -1));
        gpsRegion = finishIfNull(intent.getParcelableExtra("silent_gps_region"));
        // fillFormFields reads gpsRegion, so it has to run after the extras are read.
        fillFormFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_confirm) {
            if (gpsRegion == null) {
                gpsRegion = new SilentGPSRegion();
            }

            EditText nameEdit = findViewById(R.id.et_silent_wifi_region_name);
            String name = nameEdit.getText().toString().trim();
            //检查名称是否符合规则
            if (!TextUtils.isEmpty(name) && WordCountUtils.getMixedStringLength(name) > 20) {
                ToastUtils.showUpdateWarnToast(this, getString(R.string.bind_device_name_limit, 20));
                return false;
            }
            // The trimmed name replaces any earlier name, so confirming an empty field clears it.
            gpsRegion.name = name;

            Intent intent = new Intent();
            intent.putExtra("index", scenePosition);
            intent.putExtra("silent_gps_region", gpsRegion);
            setResult(RESULT_OK, intent);
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public final void fillFormFields() {
        EditText nameEdit = findViewById(R.id.et_silent_wifi_region_name);
        TextView ssidView = findViewById(R.id.tv_silent_wifi_region_ssid);
        if (gpsRegion != null) {
            // When the stored name is empty, the field stays blank and shows a hint; otherwise it
            // is prefilled for editing.
            if (TextUtils.isEmpty(gpsRegion.name)) {
                nameEdit.setHint(R.string.name_is_empty_tips);
            } else {
                nameEdit.setText(gpsRegion.name);
            }
            if (!TextUtils.isEmpty(gpsRegion.address)) {
                ssidView.setText(gpsRegion.address);
            }
        }
    }
}
