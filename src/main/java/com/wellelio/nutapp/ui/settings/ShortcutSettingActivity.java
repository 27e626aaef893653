/*
 * Lists the user's Nut devices with one switch each for a single shortcut feature, chosen by the
 * "shortcut_type" extra, and writes each toggle back to the device record. onCreate reads the
 * extras, builds the RecyclerView in initViews, then observes the NutListViewModel. Each emission
 * refills the shared nutList that the CommonAdapter reads and refreshes the EmptyWrapper around
 * it. A toggle changes the bound Nut's field for the current type, then calls updateNut and
 * broadcastSyncNut. initViews must run before observeNuts, because the observer uses
 * headerDescView and wrapperAdapter.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 按设备设置快捷功能开关
 */
public class ShortcutSettingActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public TextView headerDescView;
    /**
     * Handed to the CommonAdapter by reference, so it is only ever cleared and refilled in place;
     * replacing the instance would leave the adapter reading the old list.
     */
    public List<Nut> nutList = new ArrayList<>();
    public EmptyWrapper<Nut> wrapperAdapter;
    /**
     * Picks which Nut flag each row shows and edits: 10, 11, 12 or 13 as matched in convert. Any
     * other value, including the default 0, leaves rows unchecked and enabled.
     */
    public int shortcutType;
    public String headerDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_setting);
        Intent intent = finishIfNull(getIntent());
        String title = intent.getStringExtra("title");
        shortcutType = intent.getIntExtra("shortcut_type", 0);
        headerDesc = intent.getStringExtra("header_desc");
        setActionBarTitleText(title);
        initViews();
        observeNuts(obtainNutListViewModel());
    }

    public final void initViews() {
        headerDescView = findViewById(R.id.tv_shortcut_setting_header_desc);
        recyclerView = this.findViewById(R.id.rv_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        CommonAdapter<Nut> adapter = new CommonAdapter<Nut>(this, R.layout.item_list_shortcut_setting, nutList) {

            @Override
            public void convert(final ViewHolder holder, final Nut nut, int position) {
                holder.setText(R.id.tv_device_name, nut.name);
                // 获取选中状态
                boolean isChecked = false;
                // 根据不同的类型来获取，nut各自的状态
                boolean enable = true;
                // Type 10 keeps the switch enabled for every device, while types 11 to 13 disable
                // it when nut.enabled is false.
                switch (shortcutType) {
                    case 10:
                        isChecked = nut.isSilentOn();
                        break;
                    case 11:
                        isChecked = nut.isVibrateOn();
                        enable = nut.isAlertModeOn();
                        break;
                    case 12:
                        isChecked = nut.isSoundOn();
                        enable = nut.isAlertModeOn();
                        break;
                    case 13:
                        isChecked = nut.isWifiOn();
                        enable = nut.isAlertModeOn();
                        break;
                }

                // The checked state is applied before this bind attaches its own listener.
                holder.setOnCheckedChangeListener(R.id.cb_device_setting, null);
                holder.setChecked(R.id.cb_device_setting, isChecked);
                // 部分类型根据设备状态决定开关是否可用
                CheckBox checkBox = holder.getView(R.id.cb_device_setting);
                checkBox.setEnabled(enable);

                holder.setOnCheckedChangeListener(R.id.cb_device_setting, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        switch (shortcutType) {
                            case 10:
                                nut.alertModeOff = checked ? 1 : 0;
                                break;
                            case 11:
                                // Vibrate is stored inverted: checked writes vibrateOff = 0 and
                                // unchecked writes 1, which matches the isVibrateOn read in
                                // convert.
                                nut.vibrateOff = checked ? 0 : 1;
                                break;
                            case 12:
                                nut.phoneAlertDisconnect = checked ? 1 : 0;
                                break;
                            case 13:
                                nut.wifiOn = checked ? 1 : 0;
                                break;
                        }
                        // 更新并同步nut
                        updateNut(nut);
                        broadcastSyncNut();
                    }
                });
            }
        };

        wrapperAdapter = new EmptyWrapper<>(adapter);

        // The view is inflated with no parent, so explicit MATCH_PARENT params are set to make it
        // fill the list area.
        View emptyView = getLayoutInflater().inflate(R.layout.view_shortcut_empty, null);
        if (emptyView != null) {
            emptyView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            wrapperAdapter.setEmptyView(emptyView);
            // The adapter is attached only when the empty view inflated; otherwise the list stays
            // without an adapter.
            recyclerView.setAdapter(wrapperAdapter);
        }
    }

    public final void observeNuts(NutListViewModel nutListViewModel) {
        if (nutListViewModel != null) {
            nutListViewModel.getNuts().observe(this, new Observer<List<Nut>>() {
                @Override
                public void onChanged(@Nullable List<Nut> nuts) {
                    nutList.clear();
                    // The header starts hidden on every emission and is shown only for a non-empty
                    // list. A null list is treated like an empty one, which leaves nutList empty
                    // so the EmptyWrapper shows its empty view.
                    headerDescView.setVisibility(View.GONE);
                    if (nuts != null && nuts.size() > 0) {
                        // 没有nut，headview隐藏，有nut则显示
                        headerDescView.setText(headerDesc);
                        headerDescView.setVisibility(View.VISIBLE);
                        nutList.addAll(nuts);
                    }
                    wrapperAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
