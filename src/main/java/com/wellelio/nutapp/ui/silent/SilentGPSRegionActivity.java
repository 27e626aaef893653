/*
 * First step of adding or editing a GPS silent area. The map screen from BaseMapRegionActivity
 * picks a location and radius; Next copies them into a SilentGPSRegion and opens
 * SilentGPSRegionNameActivity, passing the "index" extra through unchanged (-1 for a new area).
 * Next stays disabled while reverse geocoding runs, through the OnReGeocodeListener callbacks.
 * When the naming page returns RESULT_OK, its data becomes this page's result and the page closes.
 * Any other result reattaches the camera listener so the map responds again.
 */
package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.entity.Region;
import com.wellelio.nutapp.ui.common.BaseMapRegionActivity;

public class SilentGPSRegionActivity extends BaseMapRegionActivity implements BaseMapRegionActivity.OnReGeocodeListener {

    // 当前场景GPS范围在列表中的索引, -1：表示新增；非-1：表示修改
    public int scenePosition;
    public Menu optionsMenu;

    public SilentGPSRegion gpsRegion;
    public final int requestCode = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = finishIfNull(getIntent());
        scenePosition = intent.getIntExtra("index", -1);
        // An incoming region is drawn on the map; when there is none, updateRegion is skipped.
        gpsRegion = intent.getParcelableExtra("silent_gps_region");
        if (gpsRegion != null) {
            updateRegion(gpsRegion.address, gpsRegion.latitude, gpsRegion.longitude, gpsRegion.radius);
        }
        loadTitle(R.string.silent_mode_setting_title_by_gps);

        setReGeocodeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_next, menu);
        // Next starts disabled, and only onReGeocodeFinish enables it.
        setNextEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_next) {
            // The camera listener is detached before the region is read, so the map stops updating
            // while the naming page is open. onActivityResult reattaches it when the user returns
            // without confirming.
            detachCameraListener();
            Region region = getRegion();
            if (region != null) {
                if (gpsRegion == null) {
                    gpsRegion = new SilentGPSRegion();
                }

                gpsRegion.address = region.address;
                gpsRegion.latitude = region.latitude;
                gpsRegion.longitude = region.longitude;
                gpsRegion.radius = region.radius;

                Intent intent = new Intent(this, SilentGPSRegionNameActivity.class);
                intent.putExtra("index", scenePosition);
                intent.putExtra("silent_gps_region", gpsRegion);
                startActivityForResultByDirection(intent, requestCode);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setNextEnabled(boolean enabled) {
        // A geocoding callback that arrives before onCreateOptionsMenu finds no menu and does
        // nothing.
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_next);
            item.setEnabled(enabled);
        }
    }

    @Override
    public void onReGeocodeStart() {
        setNextEnabled(false);
    }

    @Override
    public void onReGeocodeFinish() {
        setNextEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                onBackPressed();
            } else {
                attachCameraListener();
            }
        }
    }
}
