/*
 * Lists silent-mode scenes and drives their creation, editing, enabling and deletion. Scenes
 * arrive from SilentSceneListViewModel and are copied into the scenes list the adapter renders;
 * changes go back through the view model. Adding starts from a bottom dialog that opens the GPS,
 * Wi-Fi or period page, and tapping a row opens the page for the scene's first region or period.
 * Each page uses its own request code (100, 101, 102). onActivityResult uses that code and the
 * returned "index" to create a new scene or update an existing one.
 */
package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentPeriod;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SilentWiFiRegion;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.SilentModeSettingBLDialog;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.viewmodel.SilentSceneListViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 勿扰场景列表
 */
public class SilentModeListActivity extends BaseActivity implements BottomListDialog.BottomListTypeListener {

    // 场景列表
    public ArrayList<SilentScene> scenes = new ArrayList<>();
    /**
     * Wraps the row adapter so that an empty view can be shown when there are no scenes; data
     * changes notify this wrapper rather than the inner adapter.
     */
    public EmptyWrapper<SilentScene> sceneAdapter;
    public RecyclerView sceneRecyclerView;
    public View emptyView;

    // Silent mode 列表数据观察者
    public SilentSceneListViewModel sceneViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_mode_list);
        setActionBarTitleRes(R.string.silent_mode_setting_title);

        // The list and sceneAdapter must exist before observing, because the observer calls
        // notifyDataSetChanged on sceneAdapter.
        setupSceneList();
        observeScenes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The add button, like the empty view's image and button, goes through showSettingDialog.
        if (id == R.id.action_add) {
            showSettingDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the view model through its Factory with the Application, then mirrors each non-empty
     * update into scenes. The list is cleared and refilled rather than replaced, because the row
     * adapter was built around this same ArrayList instance. A null or empty update leaves the
     * displayed list as it was.
     */
    public final void observeScenes() {
        SilentSceneListViewModel.Factory factory = new SilentSceneListViewModel.Factory(getApplication());
        sceneViewModel = new ViewModelProvider(this, factory).get(SilentSceneListViewModel.class);
        sceneViewModel.getScenes().observe(this, new Observer<List<SilentScene>>() {
            @Override
            public void onChanged(@Nullable List<SilentScene> sceneList) {
                if (sceneList != null && !sceneList.isEmpty()) {
                    if (scenes == null) {
                        scenes = new ArrayList<>();
                    }
                    scenes.clear();
                    scenes.addAll(sceneList);
                    sceneAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Does nothing until observeScenes has created the view model.
     */
    public final void saveSceneToStore(SilentScene scene) {
        if (sceneViewModel != null) {
            sceneViewModel.saveScene(scene);
        }
    }

    public final void openGpsRegionPage() {
        Intent intent = new Intent(this, SilentGPSRegionActivity.class);
        startActivityForResultByDirection(intent, 100);
    }

    /**
     * 打开自定义时间段设定页面
     */
    public final void openSilentPeriodPage() {
        // Unlike editPeriod, this sends no "index" extra; a result without one is read as -1 in
        // onActivityResult and becomes a new scene.
        Intent intent = new Intent(this, SilentPeriodActivity.class);
        SilentPeriod period = new SilentPeriod();
        period.name = getString(R.string.more_list_silence_time);
        // Fixed default start, end and repeat values for a new period; 127 has its low seven bits
        // set.
        period.startTime = 79200;
        period.endTime = 25200;
        period.repeatDays = 127;
        intent.putExtra("silent_period", period);
        startActivityForResultByDirection(intent, 102);
    }

    public final void openWifiRegionPage() {
        Intent intent = new Intent(this, SilentWiFiRegionActivity.class);
        // A Wi-Fi scene starts from the SSID of the network the phone is on now. With no SSID,
        // only a toast is shown and no page opens.
        String ssid = GeneralUtil.getWifiSsid(this);
        if (TextUtils.isEmpty(ssid)) {
            ToastUtils.showUpdateWarnToastResource(this, R.string.silent_mode_setting_toast_connect_wifi);
        } else {
            SilentWiFiRegion region = new SilentWiFiRegion();
            region.ssid = ssid;
            intent.putExtra("silent_wifi_region", region);
            startActivityForResultByDirection(intent, 101);
        }
    }

    /**
     * 显示 silent mode 设定框
     */
    public final void showSettingDialog() {
        // The dialog reports the chosen type back through onTypeSelected, because this activity is
        // set as its type listener.
        SilentModeSettingBLDialog dialog = SilentModeSettingBLDialog.newInstance();
        dialog.setTypeListener(this).showBottomSheet(getSupportFragmentManager());
    }

    /**
     * 显示删除确认框
     */
    public final void showDeleteConfirm(final SilentScene scene) {
        // A null scene shows nothing. Confirm removes the scene, and cancel only closes the
        // dialog.
        if (scene != null) {
            BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
            builder.setTitle(R.string.silent_mode_setting_title);
            builder.setMessage(R.string.silent_mode_setting_dmsg_detele_silent_region);
            builder.setNegativeButton(R.string.dbtn_cancel, null);
            builder.setPositiveButton(R.string.dbtn_confirm, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick(DialogFragment dialog, int which) {
                    removeScene(scene);
                }
            });
            builder.build().showInActivity(SilentModeListActivity.this);
        }
    }

    /**
     * Builds the row adapter over scenes. Each row shows the scene's icon, its address in the name
     * field, its display name in the description field, and an enable check box.
     */
    public final void setupSceneList() {
        sceneRecyclerView = findViewById(R.id.rv_list);

        CommonAdapter<SilentScene> adapter = new CommonAdapter<SilentScene>(this, R.layout.item_list_silent_scene, scenes) {
            @Override
            public void convert(ViewHolder holder, final SilentScene item, int position) {
                holder.setImageResource(R.id.iv_silent_scene_type, item.getIconRes());
                holder.setText(R.id.tv_silent_scene_name, item.getAddress());
                holder.setText(R.id.tv_silent_scene_desc, item.getDisplayName());
                holder.setOnCheckedChangeListener(R.id.cb_silent_scene_enable, null);
                holder.setChecked(R.id.cb_silent_scene_enable, item.isEnabled());
                // Toggling stores 1 or 0 in enabled and saves right away. For a scene with a valid
                // GPS region, the tracker service is also started with the geofence refresh
                // action.
                holder.setOnCheckedChangeListener(R.id.cb_silent_scene_enable, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.enabled = isChecked ? 1 : 0;
                        saveSceneToStore(item);
                        if (item.gpsRegion != null && item.gpsRegion.isValid()) {
                            startTrackerService("com.wellelio.action.geofence.refresh");
                        }
                    }
                });
            }
        };
        sceneRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        sceneRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // A position outside the current list is ignored.
                if (scenes == null || position < 0 || position >= scenes.size()) {
                    return;
                }

                SilentScene scene = scenes.get(position);
                // A scene is edited by the first kind found, in this order: a valid GPS region, a
                // non-empty Wi-Fi list, a non-empty period list. A scene with none of these does
                // nothing on tap.
                if (scene.gpsRegion != null && scene.gpsRegion.isValid()) {
                    editGpsRegion(scene);
                } else if (scene.wifiRegions != null && scene.wifiRegions.size() > 0) {
                    editWifiRegion(scene);
                } else if (scene.silentPeriods != null && scene.silentPeriods.size() > 0) {
                    editPeriod(scene);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (scenes == null || position < 0 || position >= scenes.size()) {
                    return false;
                }
                showDeleteConfirm(scenes.get(position));
                // Returns false even after opening the dialog, so the long press is not reported
                // as consumed.
                return false;
            }
        });
        sceneRecyclerView.setAdapter(adapter);

        // The plain adapter is attached first. When the empty view inflates, the wrapper replaces
        // it, so an empty list shows that view, whose image and button both open the add dialog.
        sceneAdapter = new EmptyWrapper<SilentScene>(adapter);
        emptyView = getLayoutInflater().inflate(R.layout.view_silent_scene_empty, null);
        if (emptyView != null) {
            emptyView.findViewById(R.id.iv_silent_scene_none).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingDialog();
                }
            });
            emptyView.findViewById(R.id.btn_add_silent_scene).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingDialog();
                }
            });
            sceneAdapter.setEmptyView(emptyView);
            sceneRecyclerView.setAdapter(sceneAdapter);
        }
    }

    /**
     * Sends the scene's position in scenes as "index" so the result can find the scene again;
     * request code 100 routes the result to the GPS case.
     */
    public final void editGpsRegion(SilentScene scene) {
        if (scene != null && scene.gpsRegion != null && scene.gpsRegion.isValid()) {
            int index = scenes.indexOf(scene);
            Intent intent = new Intent(this, SilentGPSRegionActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("silent_gps_region", scene.gpsRegion);
            startActivityForResultByDirection(intent, 100);
        }
    }

    public final void removeSceneFromStore(SilentScene scene) {
        if (sceneViewModel != null) {
            sceneViewModel.deleteScene(scene);
        }
    }

    /**
     * Removes the scene from the on-screen list first so its row disappears, then hands the scene
     * to removeSceneFromStore.
     */
    public final void removeScene(SilentScene scene) {
        if (scenes != null && scenes.contains(scene)) {
            scenes.remove(scene);
            sceneAdapter.notifyDataSetChanged();
        }
        removeSceneFromStore(scene);
    }

    public final void editWifiRegion(SilentScene scene) {
        // Only the first Wi-Fi region is edited. When it is null or invalid, the page still opens,
        // but without the "index" or region extras.
        if (scene != null && scene.wifiRegions != null && scene.wifiRegions.size() != 0) {
            SilentWiFiRegion region = scene.wifiRegions.get(0);
            Intent intent = new Intent(this, SilentWiFiRegionActivity.class);
            if (region != null && region.isValid()) {
                int index = scenes.indexOf(scene);
                intent.putExtra("index", index);
                intent.putExtra("silent_wifi_region", region);
            }
            startActivityForResultByDirection(intent, 101);
        }
    }

    public final void editPeriod(SilentScene scene) {
        // Follows the same pattern as editWifiRegion for the first period, using request code 102.
        if (scene != null && scene.silentPeriods != null && scene.silentPeriods.size() != 0) {
            SilentPeriod period = scene.silentPeriods.get(0);
            Intent intent = new Intent(this, SilentPeriodActivity.class);
            if (period != null && period.isValid()) {
                int index = scenes.indexOf(scene);
                intent.putExtra("index", index);
                intent.putExtra("silent_period", period);
            }
            startActivityForResultByDirection(intent, 102);
        }
    }

    @Override
    public void onTypeSelected(String type, Bundle extras) {
        // Maps the dialog's type keys to pages; an unknown key opens nothing.
        switch (type) {
            case "silent_mode_1":
                openGpsRegionPage();
                break;
            case "silent_mode_2":
                openWifiRegionPage();
                break;
            case "silent_mode_3":
                openSilentPeriodPage();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (data != null && resultCode == RESULT_OK) {
                    // For edits, this is the index the edit methods sent, carried back unchanged
                    // through the page chain; it is -1 when none was sent.
                    int sceneIndex = data.getIntExtra("index", -1);
                    SilentGPSRegion gps = data.getParcelableExtra("silent_gps_region");
                    if (gps != null) {
                        // An index below 0 means a new area, so a scene with a random UUID is
                        // saved. Otherwise the scene at that index is updated only if the index is
                        // in range and the scene already holds a GPS region.
                        if (sceneIndex < 0) {
                            SilentScene scene = new SilentScene();
                            scene.uuid = UUID.randomUUID().toString();
                            scene.gpsRegion = gps;
                            saveSceneToStore(scene);
                        } else {
                            if (sceneIndex < scenes.size()) {
                                SilentScene scene = scenes.get(sceneIndex);
                                if (scene.gpsRegion != null) {
                                    scene.gpsRegion = gps;
                                    saveSceneToStore(scene);
                                }
                            }
                        }
                        // Sent for every non-null GPS result, new or edited, even when the index
                        // matched no scene.
                        startTrackerService("com.wellelio.action.geofence.refresh");
                    }
                }
                break;
            case 101:
                if (data != null && resultCode == RESULT_OK) {
                    int sceneIndex = data.getIntExtra("index", -1);
                    SilentWiFiRegion region = data.getParcelableExtra("silent_wifi_region");
                    if (region != null) {
                        if (sceneIndex < 0) {
                            SilentScene scene = new SilentScene();
                            scene.uuid = UUID.randomUUID().toString();
                            // A new Wi-Fi scene gets a fresh list that holds only this region.
                            scene.wifiRegions = new ArrayList<>();
                            scene.wifiRegions.add(region);
                            saveSceneToStore(scene);
                        } else {
                            if (sceneIndex < scenes.size()) {
                                SilentScene scene = scenes.get(sceneIndex);
                                if (scene.wifiRegions != null) {
                                    // Editing replaces the whole Wi-Fi list with the single
                                    // returned region.
                                    scene.wifiRegions.clear();
                                    scene.wifiRegions.add(region);
                                    saveSceneToStore(scene);
                                }
                            }
                        }
                    }
                }
                break;
            case 102:
                if (data != null && resultCode == RESULT_OK) {
                    int sceneIndex = data.getIntExtra("index", -1);
                    SilentPeriod period = data.getParcelableExtra("silent_period");
                    if (period != null) {
                        // Applies the same new-or-replace rule as the Wi-Fi case, to
                        // silentPeriods.
                        if (sceneIndex < 0) {
                            SilentScene scene = new SilentScene();
                            scene.uuid = UUID.randomUUID().toString();
                            scene.silentPeriods = new ArrayList<>();
                            scene.silentPeriods.add(period);
                            saveSceneToStore(scene);
                        } else if (sceneIndex < scenes.size()) {
                            SilentScene scene = scenes.get(sceneIndex);
                            if (scene.silentPeriods != null) {
                                scene.silentPeriods.clear();
                                scene.silentPeriods.add(period);
                                saveSceneToStore(scene);
                            }
                        }
                    }
                }
                break;
        }
    }
}
