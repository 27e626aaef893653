/*
 * Shows the settings screen for one tracked device: a header with avatar, connection status and
 * one action button, plus a two-column grid of four setting tiles (location record, sharing,
 * firmware update, about). The device arrives as the "nut" intent extra. It is then kept current
 * from three sources: the view model's observed record, Bluetooth service messages handled in
 * handleServiceMessage, and results of the share-management page. While the screen is resumed, a
 * handler re-sends a connect command every 3500 ms, and RSSI results come back through the command
 * callback. Actions such as declaring the device lost, cancelling that, removing a shared device
 * and firmware updates go through confirm dialogs whose tags are dispatched in handleDialogResult.
 */
package com.zenranor.blehunter.ui.findthing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.ShareUserInfo;
import com.zenranor.blehunter.dfu.DfuActivity;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CheckFirmwareVersionRequestBody;
import com.zenranor.blehunter.rxApi.model.DeclareLosingRequestBody;
import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;
import com.zenranor.blehunter.ui.AboutNutActivity;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.FindDeviceActivity;
import com.zenranor.blehunter.ui.MapLocationActivity;
import com.zenranor.blehunter.ui.RepairActivity;
import com.zenranor.blehunter.ui.ShareManageActivity;
import com.zenranor.blehunter.ui.widget.TrickCircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import logging.util.Logger;

import shared.nut.core.AvatarLoader;
import shared.nut.core.Analytics;
import shared.nut.core.GsonUtils;
import shared.nut.core.api.ApiCallback;
import shared.nut.core.api.ApiClient;
import shared.nut.core.api.ApiErrorHandler;
import shared.nut.core.cache.NutCache;
import shared.nut.core.command.ActionFactory;
import shared.nut.core.data.BoundNutRecord;
import shared.nut.core.data.FirmwareInfo;
import shared.nut.core.data.SessionManager;
import shared.nut.core.firmware.FirmwareUpdater;
import shared.nut.core.location.store.LocationInfo;
import shared.nut.core.location.store.LocationInfoManager;
import shared.nut.core.ui.dialog.common.CommonDialog;
import shared.nut.core.ui.dialog.common.DialogCallback;
import shared.nut.core.ui.dialog.common.DialogUtils;
import shared.nut.core.ui.dialog.common.LoadingDialog;
import shared.nut.core.ui.dialog.common.NutDialogs;
import shared.nut.core.ui.widget.adapter.BaseRecordAdapter;
import shared.nut.core.ui.widget.adapter.RecordAdapter;
import shared.nut.core.ui.widget.adapter.holder.CategoryViewHolder;
import shared.nut.core.util.ContextUtils;
import shared.nut.core.util.PositionUtils;
import shared.nut.core.util.SnackbarUtils;
import shared.nut.core.util.ToastUtil;
import shared.nut.core.viewmodel.NutViewModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the header avatar and action button, and as the
 * DialogCallback for every confirm dialog it opens, so each dialog is told apart only by its
 * fragment tag.
 */
public class FindSettingActivity extends BaseActivity implements View.OnClickListener, DialogCallback {

    // UI
    private BaseRecordAdapter<FindSettingActivity.SettingItem> mAdapter;
    /**
     * Looked up and given its click listener in updateHeader, which runs again on every record
     * change.
     */
    private TrickCircleImageView mAvatarView;
    /**
     * Assigned in initRecyclerView, so anything that writes debug text must run after that call.
     */
    private TextView mDebugInfoView;

    // Data
    private Nut mNut;
    /**
     * Cached debug text; stays null when debug mode is off at creation and is rebuilt lazily by
     * the RSSI callback if it is still empty.
     */
    private String mDebugInfo;
    /**
     * The single list instance handed to the adapter; buildItems clears and refills this same
     * object so the adapter keeps seeing current data without being rebuilt.
     */
    private ArrayList<FindSettingActivity.SettingItem> mItems = new ArrayList<>();

    // Poller
    private Handler mHandler = new Handler();
    /**
     * Reposts itself after each run, so one post from startPolling keeps a connect command going
     * out every 3500 ms until stopPolling removes it.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            sendConnectCommand();
            mHandler.postDelayed(mRefreshRunnable, 3500);
        }
    };

    /**
     * One grid tile; a statusIconRes of 0 means the tile shows no status icon.
     */
    private class SettingItem {
        private int iconRes;
        private int statusIconRes;
        private String title;
        private String detail;
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_back_dark;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        setContentView(R.layout.activity_find_setting);

        Intent intent = getIntent();

        checkNotNull(intent);

        mNut = checkNotNull(intent.getParcelableExtra("nut"));
        setTitleText((mNut != null) ? mNut.name : "");
        setTitleColor(getColorCompat(R.color.c1));

        // Fills mItems before initRecyclerView, so the adapter built there starts with all four
        // tiles.
        buildItems(mNut);
        // Also draws the header and binds mDebugInfoView, which the debug-mode branch below writes
        // to.
        initRecyclerView();

        // An empty id is passed when no device was supplied; observeNut then replaces mNut with
        // every non-null update and closes the screen on null.
        NutViewModel viewModel = getViewModel((mNut != null) ? mNut.deviceId : "");
        observeNut(viewModel);

        // Debug text is computed once here; the RSSI callback later appends the latest "rssi:"
        // value to it.
        if (SessionManager.getInstance().isDebugMode()) {
            mDebugInfo = buildDebugInfo();
            mDebugInfoView.setText(mDebugInfo);

        } else {
            mDebugInfo = null;
            mDebugInfoView.setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the service here and unbinds in onStop, so handleServiceMessage only receives
        // messages while the activity is started.
        connectService();
    }

    @Override
    public void onPause() {
        // Polling is paired with onResume, so no connect commands are sent while the screen is
        // paused.
        stopPolling();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startPolling();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        disconnectService();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both handled request codes need RESULT_OK; a cancelled page leaves mNut unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // ShareManage page
            case 11:
                // Result of the share-management page opened with request code 11: only the
                // share-user list is copied back, and the tiles are rebuilt only when that list is
                // non-null.
                if (data == null) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                Nut nut = (Nut) data.getParcelableExtra("nut");
                if (mNut != null && nut != null) {
                    mNut.setShareUsers(nut.shareUsers);
                    if (mNut.shareUsers != null) {
                        updateItemList(mNut);
                    }
                }
                break;

            // Request code 10 copies just the returned config onto the current record and rebuilds
            // the tiles.
            case 10:
                if (data == null) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                nut = (Nut) data.getParcelableExtra("nut");
                if (mNut != null && nut != null) {
                    mNut.config = nut.config;
                    updateItemList(mNut);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The action button has no fixed role: updateHeader sets its label from the device status,
        // and the handler below dispatches by comparing that label with the same string resources.
        switch (view.getId()) {
            case R.id.bt_action:
                // If a label set in updateHeader is changed without changing this comparison, the
                // button silently does nothing.
                String text = ((Button) findViewById(R.id.bt_action)).getText().toString();
                if (text.equals(getString(R.string.home_btn_call_device))) {
                    openFindDevicePage();

                } else if (text.equals(getString(R.string.settings_declare_lost))) {
                    showDeclareLostDialog();

                } else if (text.equals(getString(R.string.settings_cancel_declare_lost))) {
                    showCancelDeclareLostDialog();
                }
                break;

            case R.id.civ_avatar:
                openAboutPage();
                break;

            default:
                break;
        }
    }

    public void openAboutPage(){
        Intent intent = new Intent(this, AboutNutActivity.class);
        intent.putExtra("nut", mNut);
        launch(intent);
    }

    public void openLocationMap() {
        // Clears the newFound flag and saves before opening the map, so after a return the
        // location tile no longer shows the "new find" text that buildItems picks for status 2
        // with newFound set.
        if (mNut != null && mNut.newFound) {
            mNut.newFound = false;
            saveNut(mNut);
        }

        Intent intent = new Intent(this, MapLocationActivity.class);
        intent.putExtra("nut", mNut);
        startPage(intent);
    }

    public void openShareManagePage() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", mNut);
        // Request code 11 is matched in onActivityResult to copy the edited share users back.
        launchForResult(intent, 11);
    }

    public void openFindDevicePage() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("nut", mNut);
        launch(intent);
    }

    private void openDfuPage() {
        Intent intent = new Intent(this, DfuActivity.class);
        intent.putExtra("nut", mNut);
        launch(intent);
    }

    /**
     * Draws the header, binds the debug view, and creates the two-column grid whose adapter reads
     * mItems directly; with four tiles that gives two rows.
     */
    private void initRecyclerView() {
        updateHeader(mNut);

        mDebugInfoView = (TextView) findViewById(R.id.tv_debug_info);

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Binds each tile's icon, title and detail; the status icon is set only when a resource is
        // given, which in buildItems happens just for the battery state on the About tile.
        mAdapter = new BaseRecordAdapter<FindSettingActivity.SettingItem>(this, R.layout.item_list_find_setting, mItems) {
            @Override
            public void convert(CategoryViewHolder holder, FindSettingActivity.SettingItem item, int position) {
                holder.setImageResource(R.id.iv_type, item.iconRes);
                if (item.statusIconRes != 0) {
                    holder.setImageResource(R.id.iv_status, item.statusIconRes);
                }

                holder.setText(R.id.tv_title, item.title);
                holder.setText(R.id.tv_detail, item.detail);
            }
        };

        // Tile clicks are dispatched by comparing the tile title with string resources, the same
        // ones buildItems uses, so titles and this dispatch must stay in step.
        mAdapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
            @Override
            public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position) {
                return false;
            }

            @Override
            public void onItemClick(View v, RecyclerView.ViewHolder holder, int position) {
                // Guards against a position that no longer matches the list, for example a click
                // landing while mItems is being rebuilt.
                if (mItems == null || position < 0 || position >= mItems.size()) {
                    return;
                }
                FindSettingActivity.SettingItem item = mItems.get(position);
                if (item.title == null) {
                    return;
                }

                if (item.title.equals(getString(R.string.title_location_record))) {
                    openLocationMap();

                } else if (item.title.equals(getString(R.string.settings_share_manage))) {
                    if (mNut != null) {
                        // The owner manages sharing; for a user the device was shared with, the
                        // same tile instead offers removing the shared device.
                        if (mNut.isOwner) {
                            openShareManagePage();

                        } else {
                            showDeleteSharedDialog();
                        }
                    }

                } else if (item.title.equals(getString(R.string.settings_device_firmware_update))) {
                    // Bluetooth is checked first because the firmware update runs over it; when it
                    // is off a toast is shown and nothing else runs.
                    if (!ContextUtils.isBluetoothEnabled()) {
                        ToastUtil.show(FindSettingActivity.this, R.string.dmsg_dfu_bluetooth_off);
                        return;
                    }
                    if (mNut != null) {
                        // The update path runs only for the owner, on a device that supports DFU
                        // and reports newer firmware; in every other case the user is told the
                        // firmware is current.
                        if (mNut.isOwner && mNut.isDfuSupported() && mNut.hasNewFirmware()) {
                            // Status 1 (nearby) or 0 (Bluetooth lost) may update; a device in
                            // status 2 (declared lost) gets the failure toast.
                            if (mNut.status == 1 || mNut.status == 0) {
                                checkAndUpdateFirmware();
                            } else {
                                ToastUtil.show(FindSettingActivity.this, R.string.toast_fail);
                            }
                        } else {
                            ToastUtil.show(FindSettingActivity.this, R.string.settings_firmware_is_new);
                        }
                    }

                } else if (item.title.equals(getString(R.string.title_about_nut))) {
                    openAboutPage();
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Rebuilds the tiles from the given record and refreshes the whole grid; a null record leaves
     * the current tiles as they are.
     */
    private void updateItemList(Nut nut) {
        if (nut == null) {
            return;
        }

        buildItems(nut);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the four tiles in a fixed order: location, share, firmware update, about. The click
     * handler and the grid layout both rely on that order. The share and firmware tiles read mNut,
     * while the location and about tiles read the nut argument.
     */
    private void buildItems(Nut nut) {
        if (nut == null) {
            return;
        }

        // Clearing first keeps repeated calls from appending duplicate tiles.
        mItems.clear();

        // Location
        FindSettingActivity.SettingItem item = new FindSettingActivity.SettingItem();
        item.iconRes = R.drawable.ic_list_location;
        item.title = getString(R.string.title_location_record);
        item.detail = "";
        // Location detail priority: "nearby" for status 1, "new find" for a declared-lost device
        // with newFound set, otherwise the stored address, otherwise a prompt to view the map.
        if (nut.status == 1) {
            item.detail = getString(R.string.home_nut_status_nearby);

        } else if (nut.status == 2 && nut.newFound) {
            item.detail = getString(R.string.home_new_find);

        } else {
            LocationInfo locationInfo = LocationInfoManager.getLastLocation(this, nut.deviceId);
            // The stored address is used only when its time matches the record's last position
            // time exactly; for example, a stored time of 1500 against a position time of 1600
            // falls back to the "view on map" text.
            if (locationInfo != null && nut.lastPosition != null && (locationInfo.time == nut.lastPosition.time)) {
                item.detail = locationInfo.getAddress();

            } else {
                item.detail = getString(R.string.location_record_view_on_map);
            }
        }
        mItems.add(item);

        // Share
        item = new FindSettingActivity.SettingItem();
        item.iconRes = R.drawable.ic_list_share;
        item.title = getString(R.string.settings_share_manage);
        item.detail = "";
        // For the owner the detail lists every share user's name after a prefix, for example
        // prefix plus " Ann Bob" for two users, or a hint when nobody is shared.
        if (mNut.isOwner) {
            if (mNut.shareUsers != null && mNut.shareUsers.size() > 0) {
                StringBuilder sb = new StringBuilder(getString(R.string.nut_detail_status_share));
                for (ShareUserInfo shareUserInfo : mNut.shareUsers) {
                    sb.append(" ").append(shareUserInfo.name);
                }
                item.detail = sb.toString();
            } else {
                item.detail = getString(R.string.share_manage_hint1);
            }

        } else if (mNut.shareUsers != null && mNut.shareUsers.size() > 0) {
            // A non-owner sees only the first share user's name.
            item.detail = mNut.shareUsers.get(0).name;
        }
        mItems.add(item);

        // DFU
        item = new FindSettingActivity.SettingItem();
        item.iconRes = R.drawable.ic_list_up;
        item.title = getString(R.string.settings_device_firmware_update);
        // The "new find" text here flags available firmware, and only while the device is
        // connected; otherwise the current firmware version is shown, or no detail if the version
        // is empty.
        if (nut.isConnected() && nut.isDfuSupported() && nut.hasNewFirmware()) {
            item.detail = getString(R.string.home_new_find);
        } else {
            if (!TextUtils.isEmpty(mNut.firmwareVersion)) {
                item.detail = new StringBuilder(getString(R.string.about_device_firmware_version))
                        .append(" ").append(mNut.firmwareVersion).toString();
            }
        }
        mItems.add(item);

        // About
        item = new FindSettingActivity.SettingItem();
        item.iconRes = R.drawable.ic_list_about;
        item.title = getString(R.string.title_about_nut);
        // The battery icon is chosen only while connected and with a known level; low is tested
        // before half, and anything else counts as full.
        if (nut.isConnected() && nut.hasBatteryLevel()) {
            if (nut.isBatteryLow()) {
                item.statusIconRes = R.drawable.ic_list_battery_low;

            } else if (nut.isBatteryHalf()) {
                item.statusIconRes = R.drawable.ic_list_battery_half;

            } else {
                item.statusIconRes = R.drawable.ic_list_battery_full;
            }
        }
        mItems.add(item);
    }

    /**
     * True when no record is loaded or the id differs, so messages for other devices are ignored;
     * a null id also counts as another device.
     */
    private boolean isOtherDevice(String device) {
        return ((mNut == null) || !mNut.deviceId.equals(device));
    }

    private void updateNearbyRssi(int rssi) {
        if (mNut != null) {
            mNut.rssi = rssi;

            ImageView iv = (ImageView) findViewById(R.id.iv_status);
            iv.setImageResource(R.drawable.shape_circle_gray);

            String text = getString(R.string.home_nut_status_nearby);
            String signal = getString(R.string.nut_detail_status_distance);
            String distance = mNut.getDistanceText();

            TextView tv = (TextView) findViewById(R.id.tv_status);
            // The distance text comes from mNut.getDistanceText, which reads the record whose rssi
            // was just set.
            tv.setText(text + "\uff5c" + signal + " " + distance);
        }
    }

    /**
     * Updates the header from an RSSI read result, but only while the status is 1; in other states
     * the stored rssi changes and the header is left alone.
     */
    private void updateRssi(int rssi) {
        if (mNut != null) {
            mNut.rssi = rssi;

            // Example: a near device gives the online text, then the separator, then the near
            // text, then " (" with the distance text and ")".
            if (mNut.status == 1) {
                ImageView iv = (ImageView) findViewById(R.id.iv_status);
                iv.setImageResource(R.drawable.shape_circle_c8);

                StringBuilder sb = new StringBuilder(getString(R.string.home_nut_status_online))
                        .append("\uff5c").append((mNut.isNear()) ? getString(R.string.home_nut_status_near)
                                : getString(R.string.home_nut_status_far))
                        .append(" (").append(mNut.getDistanceText()).append(")");
                TextView tv = (TextView) findViewById(R.id.tv_status);
                tv.setText(sb.toString());
            }
        }
    }

    /**
     * Derives the status dot, status line, button label, colors and visibility from the status
     * code, then writes them all to the header views. It runs at creation and after every record
     * change, and re-binding the avatar click listener each time is harmless.
     */
    private void updateHeader(Nut nut) {
        if (nut == null) {
            return;
        }

        mAvatarView = (TrickCircleImageView) findViewById(R.id.civ_avatar);
        mAvatarView.setOnClickListener(this);

        AvatarLoader.loadAvatar(mAvatarView, mNut);

        String statusText;
        String distance = "";
        String actionText;
        boolean btnVisible = true;
        int statusBg = R.drawable.shape_circle_gray;
        int btnColor = R.color.btn_text_white_selector;
        int btnBg = R.drawable.bg_btn_orange_selector;

        // Status codes as used throughout this class: 2 declared lost, 1 nearby, 0 or any other
        // value Bluetooth lost.
        switch (nut.status) {
            case 2:    // declared lost
                // A missing last position gives time 0, which forces the offline branch.
                long lastTime = nut.lastPosition != null ? nut.lastPosition.time : 0L;
                long lost_time = PositionUtils.getFoundTime(this, nut.deviceId);
                // Counts as found only when both times are positive and the found time is later;
                // for example, a last position at 1000 and a found time at 1500 gives 500 > 0, so
                // found, while a found time of 900 stays offline.
                boolean isFound = (lastTime > 0) && (lost_time > 0) && (lost_time - lastTime > 0);
                if (isFound) { // nut is found
                    statusText = getString(R.string.nut_state_found_title);
                    statusBg = R.drawable.shape_circle_c11;

                } else { // offline
                    statusText = getString(R.string.home_nut_status_offline);
                    distance = buildDistanceText(nut);
                }
                actionText = getString(R.string.settings_cancel_declare_lost);
                // Only the owner sees the declare and cancel buttons; for others the button is
                // INVISIBLE, so it keeps its place in the layout.
                btnVisible = mNut.isOwner;
                btnColor = R.color.btn_text_white_selector;
                btnBg = R.drawable.bg_btn_orange_selector;
                break;

            case 1: // nearby
                statusText = getString(R.string.home_nut_status_online);
                statusBg = R.drawable.shape_circle_c8;
                // For a nearby device the distance slot holds the near or far text rather than a
                // measured distance.
                distance = getString((nut.isNear()) ? R.string.home_nut_status_near
                        : R.string.home_nut_status_far);
                actionText = getString(R.string.home_btn_call_device);
                btnVisible = true;
                btnColor = R.color.btn_text_white_selector;
                btnBg = R.drawable.bg_btn_green_selector;
                break;

            case 0: // bluetooth lost
            default:
                statusText = getString(R.string.home_nut_status_offline);
                distance = buildDistanceText(nut);
                actionText = getString(R.string.settings_declare_lost);
                btnVisible = mNut.isOwner;
                btnColor = R.color.btn_text_green_selector;
                btnBg = R.drawable.bg_btn_green_border_line_selector;
                break;
        }

        ImageView iv = (ImageView) findViewById(R.id.iv_status);
        // Every branch sets a drawable, so this guard applies only if statusBg were ever left
        // unset.
        if (statusBg > 0) {
            iv.setImageResource(statusBg);
        }

        // The status line is built as status, then the separator and distance part when it is
        // non-empty, then the live distance in parentheses when connected.
        StringBuilder status = new StringBuilder().append(statusText);
        if (!TextUtils.isEmpty(distance)) {
            status.append("\uff5c").append(distance);
        }
        // The parenthesised distance is added only while connected, so an offline device shows at
        // most its last known distance.
        if (nut.isConnected()) {
            status.append(" (").append(nut.getDistanceText()).append(")");
        }
        TextView tv = (TextView) findViewById(R.id.tv_status);
        tv.setText(status.toString());

        // The click listener is set again on each call; onClick reads the label set here to decide
        // what the button does.
        Button btn = (Button) findViewById(R.id.bt_action);
        btn.setVisibility(btnVisible ? View.VISIBLE : View.INVISIBLE);
        btn.setText(actionText);
        btn.setTextColor(getColorCompat(btnColor));
        btn.setBackgroundResource(btnBg);
        btn.setOnClickListener(this);

        // A ring icon sits left of the label only while connected; 0 clears any earlier icon.
        int btnBgRes = nut.isConnected() ? R.drawable.btn_call_ring_white : 0;
        setTextDrawableRes(btn, btnBgRes);
    }

    /**
     * With resource 0 all compound drawables are removed; otherwise the drawable is placed on the
     * left.
     */
    private void setTextDrawableRes(TextView textView, int drawableRes) {
        if (textView == null) {
            return;
        }
        if (drawableRes == 0) {
            textView.setCompoundDrawables(null, null, null, null);

        } else {
            Drawable drawable = getDrawableCompat(drawableRes);
            if (drawable != null) {
                // setCompoundDrawables draws using the drawable's bounds, so they must be set,
                // here to the minimum size; without bounds nothing would show.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                textView.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    /**
     * Returns the distance label plus the last known distance text, or an empty string when there
     * is none, so callers can skip the separator.
     */
    private String buildDistanceText(Nut nut) {
        String distance = "";
        if (nut != null) {
            String lastDistance = nut.getLastDistanceText(this);
            if (!TextUtils.isEmpty(lastDistance)) {
                String signal = getString(R.string.nut_detail_status_distance);
                // Locale.ENGLISH only affects how the format is applied; both parts are already
                // localized strings.
                distance = String.format(Locale.ENGLISH, "%s %s", signal, lastDistance);
            }
        }
        return distance;
    }

    /**
     * The positive button reports back to handleDialogResult under the tag "declare_lost"; the
     * negative button has no callback.
     */
    private void showDeclareLostDialog() {
        String content = getString(R.string.dmsg_declare_lost);
        CommonDialog.Builder builder = new CommonDialog.Builder(this)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setPositiveButton(R.string.dbtn_confirm, this);
        // Shown under the tag that handleDialogResult matches; changing either tag without the
        // other breaks the flow.
        NutDialogs.create(mNut, content, builder)
                .show(this, "declare_lost");
    }

    private void showCancelDeclareLostDialog() {
        String content = getString(R.string.dmsg_cancel_declare_lost);
        CommonDialog.Builder builder = new CommonDialog.Builder(this)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setPositiveButton(R.string.dbtn_confirm, this);

        NutDialogs.create(mNut, content, builder)
                .show(this, "declare_revoke");
    }

    /**
     * Dispatches by the dialog's tag and ignores the result value; the dialogs built here register
     * this activity only on their positive buttons. "dfu" and "download_failed" belong to dialogs
     * raised through FirmwareUpdater, which is also given this activity as its callback.
     */
    @Override
    public void handleDialogResult(DialogFragment dialogFragment, int result) {
        String tag = dialogFragment.getTag();
        switch (tag) {
            case "declare_lost":
                declareLost(mNut);
                break;

            case "declare_revoke":
                if (mNut != null) {
                    // The status is set to 0 before the request is made; cancelDeclareLost
                    // restores 2 if the request fails.
                    mNut.status = 0;
                    cancelDeclareLost(mNut);
                }
                break;

            case "sub_delete_shared":
                deleteSharedNut(mNut);
                break;

            case "dfu":
                openDfuPage();
                break;

            case "download_failed":
                // Retrying a failed download needs the cached firmware record for this product;
                // without one the tap does nothing.
                BoundNutRecord record = NutCache.getInstance().getRecord(mNut.productId);
                if (record != null && record.firmware != null) {
                    FirmwareUpdater.downloadFirmware(this, record.productId, record.firmware, this);
                }
                break;
        }
    }

    /**
     * Shows a snackbar whose action depends on the error kind: 2 opens an inline tip about the
     * Bluetooth adapter with a dismiss button, 0 opens the repair page, and any other value leaves
     * the action tap with no effect.
     */
    private void showConnectError(final int result) {
        SnackbarUtils.showAction(findViewById(R.id.rl_nut_setting_top),
                R.string.repair_connect_error_tips, R.string.repair_connect_error_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tip view is final so the inner dismiss listener can hide it again.
                        if (result == 2) {
                            final View tipsView = findViewById(R.id.fl_header_tips);
                            TextView textView = (TextView) findViewById(R.id.tv_header_tips);
                            textView.setText(R.string.repair_tips_adapter_error);
                            tipsView.setVisibility(View.VISIBLE);

                            Button btn = (Button) findViewById(R.id.btn_header_tips);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    tipsView.setVisibility(View.GONE);
                                }
                            });

                        } else if (result == 0) {
                            // open Repair page
                            Intent intent = new Intent(FindSettingActivity.this, RepairActivity.class);
                            // Request code 0 comes from handleServiceMessage message 24.
                            startPage(intent);

                        }
                    }
                });
    }

    /**
     * Receives service messages while the service is bound (onStart to onStop); messages without a
     * data bundle, or arriving while the activity is finishing, are dropped.
     */
    @Override
    public void handleServiceMessage(Message msg) {
        if (isFinishing()) {
            return;
        }

        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }

        // Null default, so a message without an id fails the isOtherDevice check and is ignored by
        // the device-specific cases.
        String device = bundle.getString("device_id", null);

        switch (msg.what) {
            // Messages 21 and 22 carry an RSSI value and are handled the same way.
            case 21:
            case 22:
                if (!isOtherDevice(device)) {
                    int rssi = bundle.getInt("bluetooth_service_extra_value");
                    updateNearbyRssi(rssi);
                }
                break;

            // Message 23 also moves a declared-lost device (status 2) to nearby (status 1) in
            // memory and refreshes the screen; the boolean extra decides whether the adapter error
            // snackbar is shown.
            case 23:
                if (!isOtherDevice(device)) {
                    boolean disconnected = bundle.getBoolean("bluetooth_service_extra_result", false);

                    // The mNut null check is already implied by isOtherDevice returning false, but
                    // keeps the block safe if that test changes.
                    if (mNut != null && mNut.status == 2) {
                        mNut.status = 1;
                        updateHeader(mNut);
                        updateItemList(mNut);
                    }
                    if (disconnected) {
                        showConnectError(2);
                    }
                }
                break;

            // Message 24 offers the repair page through showConnectError(0).
            case 24:
                if (!isOtherDevice(device)) {
                    showConnectError(0);
                }
                break;

            // Message 61 is a command callback; the device id is read inside it, so the check
            // above does not apply here.
            case 61:
                handleCommandCallback(bundle);
                break;

            default:
                break;
        }
    }

    /**
     * Handles results of commands sent to the device; results for another device are dropped, and
     * of all actions only RSSI reads (52) are used.
     */
    private void handleCommandCallback(Bundle bundle) {
        if (bundle == null) {
            Logger.warn("device control callback fail, command is null.");
            return;
        }

        // ActionFactory reads both the action and the device id out of the bundle, separately from
        // the "device_id" key handleServiceMessage uses.
        int action = ActionFactory.getAction(bundle);
        String device_id = ActionFactory.getDeviceId(bundle);
        if (isOtherDevice(device_id)) {
            return;
        }

        switch (action) {
            // RSSI read result
            case 52:
                // A polling cycle is: the connect command from the runnable, then the RSSI read
                // result arriving here, then the header update.
                int rssi = ActionFactory.getRssi(bundle);
                updateRssi(rssi);
                if (SessionManager.getInstance().isDebugMode()) {
                    // Rebuilds the cached debug text if debug mode was turned on after creation,
                    // when mDebugInfo was left null.
                    if (TextUtils.isEmpty(mDebugInfo)) {
                        mDebugInfo = buildDebugInfo();
                    }
                    mDebugInfoView.setText(mDebugInfo + "rssi:" + rssi);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Multi-line text with "\r\n" after each entry, so the RSSI value appended later starts on a
     * new line.
     */
    private String buildDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Mac Address:").append(mNut.getMacAddress()).append("\r\n");
        sb.append("DeviceId:").append(mNut.deviceId).append("\r\n");
        sb.append("Device Info:").append(mNut.model)
                .append("-").append(mNut.firmwareVersion)
                .append("-").append(mNut.hardwareVersion)
                .append("\r\n");
        sb.append("ProductId:").append(mNut.productId).append("\r\n");
        if (mNut.battery > 0) {
            sb.append("battery:").append(mNut.battery).append("\r\n");
        }
        BoundNutRecord record = NutCache.getInstance().getRecord(mNut.productId);
        // When no cached record exists for the product the AD entry prints 9.
        sb.append("AD:").append((record != null) ? record.adStatus : 9).append("\r\n");
        sb.append("RF:").append(mNut.rfLevel).append("\r\n");
        return sb.toString();
    }

    /**
     * Sent on every poll tick; no command is sent while no record is loaded.
     */
    private void sendConnectCommand() {
        if (mNut != null) {
            sendCommand(ActionFactory.createConnectAction(mNut.deviceId));
        }
    }

    /**
     * Reads device info each time; firmware is read only when the version is still empty, which
     * the firmware tile and the version comparisons rely on.
     */
    @Override
    public void sendDeviceInfoCommands() {
        if (mNut != null) {
            sendCommand(ActionFactory.createReadDeviceInfoAction(mNut.deviceId));
            // firmware version is empty
            if (TextUtils.isEmpty(mNut.firmwareVersion)) {
                sendCommand(ActionFactory.createReadFirmwareAction(mNut.deviceId));
            }
        }
    }

    /**
     * Posting starts the self-rescheduling runnable right away; onResume calls this after every
     * pause.
     */
    private void startPolling() {
        try {
            mHandler.post(mRefreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any pending run, ending the 3500 ms cycle until the next onResume.
     */
    private void stopPolling() {
        try {
            mHandler.removeCallbacks(mRefreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declares the device lost on the server with the "create" operation; the loading dialog is
     * dismissed in both callbacks.
     */
    private void declareLost(Nut nut) {
        if (nut == null) {
            return;
        }

        LoadingDialog.show(this);

        String id = nut.serverId;
        DeclareLosingRequestBody body = new DeclareLosingRequestBody(id, null);

        // On success the status becomes 2 locally and the record is saved; the screen itself is
        // not redrawn in this callback.
        ApiClient.getService().declareLosing("create", body).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String json) {
                DialogUtils.dismiss(FindSettingActivity.this);

                ToastUtil.show(FindSettingActivity.this, R.string.settings_declare_lost_success);
                nut.status = 2;
                saveNut(nut);

                trackEvent("event_device_declare_lost", nut);
            }

            @Override
            public void onFailure(ApiError error) {
                DialogUtils.dismiss(FindSettingActivity.this);

                // 305 means the device is already declared lost, which gets its own message
                // instead of the general failure.
                if (error.errorCode == 305) { // 305: device is lost
                    ToastUtil.show(FindSettingActivity.this, R.string.error_device_is_losing);

                } else {
                    ToastUtil.show(FindSettingActivity.this, R.string.settings_declare_lost_failure);
                }
            }
        });
    }

    /**
     * Cancels the lost state by sending the whole record through the "v3" "update" operation, with
     * the network call on the io scheduler and callbacks on the main thread.
     */
    private void cancelDeclareLost(final Nut nut) {
        if (nut == null) {
            return;
        }

        LoadingDialog.show(this);

        // The body is built after handleDialogResult set status 0, so the server receives the
        // cancelled state.
        UpdateNutRequestBody body = new UpdateNutRequestBody(nut);

        ApiClient.getService().bindNut("v3", "update", body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String value) {
                        DialogUtils.dismiss(FindSettingActivity.this);

                        // The status is set to 0 again and the record saved, so the cancelled
                        // state persists locally.
                        nut.status = 0;
                        saveNut(nut);

                        trackEvent("event_device_declare_cancel", nut);
                    }

                    @Override
                    public void onError(Throwable e) {
                        DialogUtils.dismiss(FindSettingActivity.this);

                        // Restores the declared-lost status on failure, undoing the change made
                        // before the request; the record is not saved here.
                        nut.status = 2;

                        ToastUtil.show(FindSettingActivity.this, R.string.settings_cancel_declare_failure);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The analytics event is recorded when the dialog opens, before the user confirms.
     */
    private void showDeleteSharedDialog() {
        CommonDialog.Builder builder = new CommonDialog.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        NutDialogs.create(mNut, getString(R.string.dmsg_delete_shared_nut), builder)
                .show(this, "sub_delete_shared");

        // "value_shared" marks this as removing a device shared with the user, not one they own.
        trackDeleteEvent(mNut, "value_shared");
    }

    /**
     * Removes this user's share on the server by share id; on success, and on the share errors
     * below, the device is dropped locally and the screen closes.
     */
    private void deleteSharedNut(Nut nut) {
        if (nut == null) {
            return;
        }

        LoadingDialog.show(this);

        String id = nut.shareId;
        DeleteSharedRequestBody body = new DeleteSharedRequestBody(id, "");

        ApiClient.getShareService().deleteShared(body).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String json) {
                DialogUtils.dismiss(FindSettingActivity.this);

                // The local record is removed and then a remove command goes to the service, so
                // the device is also dropped from Bluetooth tracking.
                removeNut(nut);
                // The false flag is passed as is to createRemoveAction.
                sendCommand(ActionFactory.createRemoveAction(nut.deviceId, false));

                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                DialogUtils.dismiss(FindSettingActivity.this);

                // 316 and 318 are treated as share errors: the local copy is removed and the
                // screen closes as if the deletion had worked.
                if (error.errorCode == 318 || error.errorCode == 316) { // shared error
                    removeNut(mNut);
                    finish();

                } else {
                    ApiErrorHandler.handleError(FindSettingActivity.this, error.errorCode, error.errorMsg);
                }
            }
        });
    }

    /**
     * Each non-null update replaces mNut and redraws title, header and tiles.
     */
    private void observeNut(NutViewModel viewModel) {
        if (viewModel != null) {
            viewModel.getNut().observe(this, new Observer<Nut>() {
                @Override
                public void onChanged(Nut nut) {
                    if (nut != null) {
                        // Carries this screen's in-memory state from the old record into the new
                        // one before replacing it, so live values such as those set by RSSI
                        // updates are kept.
                        nut.copyLocalState(mNut);
                        mNut = nut;
                        setTitleText(mNut.name);
                        updateHeader(mNut);
                        updateItemList(mNut);

                    } else {
                        // A null value closes the screen, since there is no device left to show.
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Chooses between installing cached firmware, downloading it, or asking the server, based on
     * the firmware cached for this product; with no cached firmware nothing happens.
     */
    private void checkAndUpdateFirmware() {
        BoundNutRecord record = NutCache.getInstance().getRecord(mNut.productId);
        if (record != null && record.firmware != null) {
            try {
                // Versions are compared as integers, for example cached "15" against device "12"
                // gives 15 > 12; a non-numeric or empty version throws NumberFormatException,
                // which is only logged.
                if (Integer.parseInt(record.firmware.version) > Integer.parseInt(mNut.firmwareVersion)) { // web version is newer
                    // A cached, existing firmware file goes straight to the DFU confirm dialog,
                    // whose "dfu" tag opens DfuActivity in handleDialogResult.
                    if (!TextUtils.isEmpty(record.firmware.filePath)
                            && new File(record.firmware.filePath).exists()) { // dfu file is downloaded
                        FirmwareUpdater.showDfuDialog(this, record.firmware.description, this);

                    } else { // dfu file isn't downloaded
                        // Downloads first when the file path is empty or the file is missing; a
                        // failed download comes back under the "download_failed" tag.
                        FirmwareUpdater.downloadFirmware(this, record.productId, record.firmware, this);
                    }
                } else { // cached firmware isn't newer, ask the server
                    // Asks the server when the cached version is not newer, for example cached
                    // "12" against device "12".
                    checkFirmwareUpdate(String.valueOf(mNut.productId), mNut.firmwareVersion);
                }
            } catch (NumberFormatException e) {
                // The checked IOException can only come from the FirmwareUpdater calls in this
                // block.
                Logger.error(e, "format firmware version exception");

            } catch (IOException e) {
                Logger.error(e, "open asset directory error");
            }
        }
    }

    /**
     * Asks the server for the latest firmware of the product at the given revision; ApiCallback's
     * own error handling is turned off, and errors are passed to ApiErrorHandler here instead.
     */
    private void checkFirmwareUpdate(String productId, String revision) {
        LoadingDialog.show(this);

        CheckFirmwareVersionRequestBody body = new CheckFirmwareVersionRequestBody(productId, revision);
        ApiClient.getService().checkFirmwareVersion(body).enqueue(new ApiCallback() {
            @Override
            public boolean shouldHandleError() {
                return false;
            }

            @Override
            public void onSuccess(String json) {
                // Skips all UI work when the activity is closing, including dismissing the loading
                // dialog.
                if (isFinishing()) {
                    return;
                }
                DialogUtils.dismiss(FindSettingActivity.this);

                JSONObject responseObj = ApiClient.parseJson(json);
                if (responseObj == null) {
                    return;
                }

                // The "firmware" field holds nested JSON that Gson turns into FirmwareInfo; a
                // missing or empty field means no update.
                String firmware = responseObj.optString("firmware");
                if (!TextUtils.isEmpty(firmware)) {
                    FirmwareInfo firmwareInfo = GsonUtils.fromJson(firmware, FirmwareInfo.class);
                    try {
                        // Example: server "15" against device "12" saves and downloads; server
                        // "12" or a parse failure shows the "firmware is new" toast.
                        if (firmwareInfo == null || Integer.parseInt(firmwareInfo.version) <=
                                Integer.parseInt(mNut.firmwareVersion)) {
                            ToastUtil.show(FindSettingActivity.this, R.string.settings_firmware_is_new);

                        } else {
                            // save new firmware
                            NutCache.getInstance().saveFirmware(mNut.productId, firmwareInfo);
                            // The info is cached before downloading so the "download_failed" retry
                            // in handleDialogResult can find it through NutCache.
                            FirmwareUpdater.downloadFirmware(FindSettingActivity.this, mNut.productId, firmwareInfo,
                                    FindSettingActivity.this);
                        }
                    } catch (NumberFormatException e) {
                        // Unparseable versions are treated as "no update" rather than reported as
                        // errors.
                        e.printStackTrace();
                        ToastUtil.show(FindSettingActivity.this, R.string.settings_firmware_is_new);
                    }

                } else {
                    ToastUtil.show(FindSettingActivity.this, R.string.settings_firmware_is_new);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                if (isFinishing()) {
                    return;
                }
                DialogUtils.dismiss(FindSettingActivity.this);

                ApiErrorHandler.handleError(FindSettingActivity.this, error.errorCode,
                        error.errorMsg);
            }
        });
    }

    /**
     * Records a device deletion with the product id, device type and the given status; missing
     * values are sent as the literal "Null".
     */
    private void trackDeleteEvent(Nut nut, String status) {
        Map<String, String> params = new HashMap<>();
        // The empty-string prefix turns the product id into a String for the map.
        params.put("key_device_id", "" + ((nut != null ? nut.productId : "Null")));
        params.put("key_device_type", "" + ((nut != null && nut.deviceType != null ?
                nut.deviceType : "Null")));
        params.put("key_device_status", status);

        Analytics.onEvent(this, "event_device_delete", params);
    }

    /**
     * Records a named device event with product id, device type and the current hour period, using
     * the same "Null" fallback as trackDeleteEvent.
     */
    private void trackEvent(String item, Nut nut) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key_device_id", "" + ((nut != null ? nut.productId : "Null")));
        params.put("key_device_type", "" + ((nut != null && nut.deviceType != null ?
                nut.deviceType : "Null")));
        // The hour period comes from Analytics at call time, that is when the server call
        // succeeded.
        params.put("key_hour_period", Analytics.getHourPeriod());

        Analytics.onEvent(this, item, params);
    }
}
