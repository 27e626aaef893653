/*
 * Shows one device's detail screen: a status header with an action button, and a two-column grid
 * of four rows for location record, sharing, firmware update and about. Taps are routed to other
 * screens, confirm dialogs and server calls. The device arrives as the "nut" Intent extra in
 * onCreate and is then replaced by each value the view model emits, so currentNut is the shared
 * state that every refresh, click and request reads. Bluetooth service messages, plus a polling
 * loop that runs only between onResume and onPause, feed signal readings into the header.
 */
package com.wellelio.nutapp.ui.findthing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.PrefAddressUtils;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CheckFirmwareVersionRequestBody;
import com.wellelio.nutapp.rxApi.model.DeclareLosingRequestBody;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.AboutNutActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.device.MapLocationActivity;
import com.wellelio.nutapp.ui.device.ShareManageActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.DeleteNutDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.settings.RepairActivity;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.SnackUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.NutViewModel;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class FindSettingActivity extends BaseActivity
        implements View.OnClickListener, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    /**
     * Bound to the main looper so pollTask, and the UI updates it leads to, always run on the UI
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public CommonAdapter<ListItem> adapter;
    /**
     * Backing list handed to the adapter in initViews; buildItems clears and refills this same
     * instance, so the adapter must be notified afterwards, as refreshItems does.
     */
    public ArrayList<ListItem> items = new ArrayList<>();
    public Nut currentNut;
    public TrickCircleImageView avatarView;
    public TextView debugInfoView;
    /**
     * Cached debug text from buildDeviceInfo, reused on each signal reading so it is not rebuilt
     * every few seconds; null or empty when debug mode is off.
     */
    public String deviceInfoText;

    /**
     * Self-rescheduling loop: each run sends one status request and posts itself again 3500 ms
     * later, so after startPolling requests go out at 0, 3.5, 7 s and so on until stopPolling
     * removes the pending run.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            sendStatusRequest();
            handler.postDelayed(pollTask, 3500L);
        }
    };


    /**
     * Dispatches Bluetooth service messages by msg.what, ignoring every message once the activity
     * is finishing or when the message carries no data bundle.
     */
    @Override
    public void onServiceMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }

        String deviceId = bundle.getString("device_id", null);
        // Device-specific cases are first filtered with isOtherDevice, so a message for any other
        // device id leaves this screen unchanged.
        switch (msg.what) {
            case 21:
            case 22:
                if (!isOtherDevice(deviceId)) {
                    updateNearbyStatus(bundle.getInt("bluetooth_service_extra_value"));
                }
                break;
            case 23:
                if (!isOtherDevice(deviceId)) {
                    // If the device was in status 2, this message moves it back to status 1 and
                    // redraws both the header and the grid, since both depend on status.
                    if (currentNut.state == Nut.STATE_LOST) {
                        currentNut.state = Nut.STATE_CONNECTED;
                        refreshDeviceView(currentNut);
                        refreshItems(currentNut);
                    }

                    // The result flag picks the snackbar variant: 2 leads to the in-page adapter
                    // tips, while case 24 below passes 0, which leads to RepairActivity.
                    if (bundle.getBoolean("bluetooth_service_extra_result", false)) {
                        showConnectError(2);
                    }
                }
                break;
            case 24:
                if (!isOtherDevice(deviceId)) {
                    showConnectError(0);
                }
                break;
            case 61:
                handleControlResult(bundle);
                break;
        }
    }

    /**
     * Returns true also when no device is loaded, so every device-filtered branch is skipped
     * rather than dereferencing a null currentNut.
     */
    public final boolean isOtherDevice(String deviceId) {
        return currentNut == null || !currentNut.deviceId.equals(deviceId);
    }

    /**
     * Called by pollTask every 3.5 s; with no device loaded it sends nothing, but the loop keeps
     * rescheduling.
     */
    public final void sendStatusRequest() {
        if (currentNut != null) {
            Bundle bundle = DeviceCmdFactory.createReadRssiCommand(currentNut.deviceId);
            sendRequestWithBundle(bundle);
        }
    }

    /**
     * Handles command results from the service; the bundle's device id must match currentNut,
     * otherwise the result is dropped.
     */
    public final void handleControlResult(Bundle bundle) {
        if (bundle == null) {
            Timber.d("device control callback fail, command is null.");
            return;
        }

        int cmd = DeviceCmdFactory.getCmdCode(bundle);
        if (isOtherDevice(DeviceCmdFactory.getDeviceId(bundle))) {
            return;
        }

        switch (cmd) {
            case 52:
                // For command code 52 the value read from the bundle is used as the new signal
                // strength in both the header and, in debug mode, the debug text.
                int rssi = DeviceCmdFactory.readValueResultCopy(bundle);
                updateRssi(rssi);
                if (MyUserManager.getInstance().isDebugMode()) {
                    // Builds the debug text lazily in case debug mode was switched on after
                    // onCreate left deviceInfoText null; the appended rssi value is then replaced
                    // on every reading.
                    if (TextUtils.isEmpty(deviceInfoText)) {
                        deviceInfoText = buildDeviceInfo();
                    }
                    debugInfoView.setText(deviceInfoText + "rssi:" + rssi);
                }
                break;
            default:
        }
    }

    /**
     * Status display for Debug purpose only.
     */
    public final String buildDeviceInfo(){
        // Each field ends with CRLF so the debug view shows one field per line, with the rssi text
        // appended after the last one.
        StringBuilder sb = new StringBuilder();
        sb.append("Mac Address:").append(currentNut.getMacAddress()).append("\r\n");
        sb.append("DeviceId:").append(currentNut.deviceId).append("\r\n");
        sb.append("Device Info:").append(currentNut.hardwareVersion).append("-").append(currentNut.firmwareVersion).append("-").append(currentNut.softwareVersion).append("\r\n");
        sb.append("ProductId:").append(currentNut.productId).append("\r\n");
        // Battery is listed only when above zero, so a device with no reading yet simply has no
        // battery line.
        if (currentNut.batteryLevel > 0) {
            sb.append("battery:").append(currentNut.batteryLevel).append("\r\n");
        }
        Product product = ProductDataHelper.getInstance().getProduct(currentNut.productId);
        // Falls back to 9 for the AD value when the product is not in ProductDataHelper, so the
        // line is always present.
        int ad = product != null ? product.adValue : 9;
        sb.append("AD:").append(ad).append("\r\n");
        sb.append("RF:").append(currentNut.rfConfig).append("\r\n");
        return sb.toString();
    }

    /**
     * Rebuilds the four rows in a fixed order: location, share, firmware, about. Their titles are
     * also the keys the item click handler compares against, so a title changed here must change
     * there too.
     */
    public final void buildItems(Nut nut) {
        if (nut == null) {
            return;
        }
        items.clear();
        ListItem item;

        item = new ListItem();
        item.iconRes = R.drawable.ic_list_location;
        item.title = getString(R.string.title_location_record);
        item.detail = "";
        // Detail priority: status 1 shows the nearby text; status 2 with an unseen location shows
        // the "new find" text; otherwise a cached address, or a prompt to view the map.
        if (nut.state == Nut.STATE_CONNECTED) {
            item.detail = getString(R.string.home_nut_status_nearby);
        } else if (nut.state == Nut.STATE_LOST && nut.hasNewLocation){
            item.detail = getString(R.string.home_new_find);
        } else {
            MixAddress address = PrefAddressUtils.getAddress(this, nut.deviceId);
            // The cached address is shown only if its time equals the last position's createTime.
            // For example, an address cached at 1000 with a last position at 1200 is stale, so the
            // map prompt is shown instead.
            if (address != null && (nut.lastPosition != null &&
                    address.createTime == nut.lastPosition.createTime)) {
                item.detail = address.getAddressText();
            } else {
                item.detail = getString(R.string.location_record_view_on_map);
            }
        }
        items.add(item);

        item = new ListItem();
        item.iconRes = R.drawable.ic_list_share;
        item.title = getString(R.string.settings_share_manage);
        item.detail = "";
        // The share row reads currentNut, not the nut parameter. An owner sees the share label
        // followed by every sharer's nickname, or a hint when there are none; a non-owner sees the
        // first nickname in the list or an empty detail.
        if (currentNut.isOwner) {
            if (currentNut.shareUsers != null && currentNut.shareUsers.size() > 0) {
                StringBuilder sb = new StringBuilder(getString(R.string.nut_detail_status_share));
                // 有共享的名称，刷新share标题
                for (ShareUserInfo shareUserInfo : currentNut.shareUsers) {
                    sb.append(" ").append(shareUserInfo.nickname);
                }
                item.detail = sb.toString();
            } else {
                item.detail = getString(R.string.share_manage_hint1);
            }
        } else {
            if (currentNut.shareUsers != null && currentNut.shareUsers.size() > 0) {
                item.detail = currentNut.shareUsers.get(0).nickname;
            }
        }
        items.add(item);

        item = new ListItem();
        item.iconRes = R.drawable.ic_list_up;
        item.title = getString(R.string.settings_device_firmware_update);
        // "New" is advertised only while connected, DFU-capable and with newer firmware known;
        // otherwise the current version is shown, and a device with no version leaves detail null.
        if (nut.isConnected() && nut.supportsDfu() && nut.hasNewFirmware()) {
            item.detail = getString(R.string.home_new_find);
        } else if (!TextUtils.isEmpty(currentNut.firmwareVersion)) {
            item.detail = new StringBuilder(getString(R.string.about_device_firmware_version))
                    .append(" ").append(currentNut.firmwareVersion).toString();
        }
        items.add(item);

        item = new ListItem();
        item.iconRes = R.drawable.ic_list_about;
        item.title = getString(R.string.title_about_nut);

        // Battery icon thresholds are checked from lowest to highest, so the first matching level
        // wins; a disconnected device or one without a battery gets the "none" icon.
        if (nut.isConnected() && nut.hasBattery()) {
            if (nut.isBatteryCriticallyLow()) {
                item.statusIconRes = R.drawable.ic_list_battery_critically_low;
            } else if (nut.isBatteryLow()) {
                item.statusIconRes = R.drawable.ic_list_battery_low;
            } else if (nut.isBatteryHalf()) {
                item.statusIconRes = R.drawable.ic_list_battery_half;
            } else if (nut.isBatteryUnderFull()) {
                item.statusIconRes = R.drawable.ic_list_battery_under_full;
            } else {
                item.statusIconRes = R.drawable.ic_list_battery_full;
            }
        } else {
            item.statusIconRes = R.drawable.ic_list_battery_none;
        }
        items.add(item);
    }

    /**
     * Must run after buildItems so the adapter starts with the rows, and before debug text is set
     * in onCreate, because it is what assigns debugInfoView.
     */
    public final void initViews() {
        refreshDeviceView(currentNut);
        debugInfoView = findViewById(R.id.tv_debug_info);
        RecyclerView listView = findViewById(R.id.rv_list);
        listView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new CommonAdapter<ListItem>(this, R.layout.item_list_find_setting, items) {
            @Override
            public void convert(ViewHolder holder, ListItem model, int position) {
                holder.setImageResource(R.id.iv_type, model.iconRes);
                // Zero means no status icon; only the about row sets one, so the other rows skip
                // the call.
                if (model.statusIconRes != 0) {
                    holder.setImageResource(R.id.iv_status, model.statusIconRes);
                }
                holder.setText(R.id.tv_title, model.title);
                holder.setText(R.id.tv_detail, model.detail);
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Guards against stale positions, such as a click arriving while the list is being
                // rebuilt.
                if (items == null || position < 0 || position >= items.size()){
                    return;
                }
                ListItem item = items.get(position);
                String title = item.title;
                if (title == null) {
                    return;
                }

                // Rows are identified by comparing their title with the localized string rather
                // than by position, so the order of rows in buildItems can change without breaking
                // this dispatch.
                if (title.equals(getString(R.string.title_location_record))) {
                    openLocationRecord();
                } else if (item.title.equals(getString(R.string.settings_share_manage))) {
                    if (currentNut == null) {
                        return;
                    }
                    // The owner manages sharing; anyone else can only leave the share, via the
                    // confirm dialog.
                    if (currentNut.isOwner) {// own
                        openShareManage();
                    } else {
                        showDeleteSharedDialog();
                    }
                } else if (item.title.equals(getString(R.string.settings_device_firmware_update))) {
                    // Bluetooth must be on before any firmware path, because the update itself
                    // runs over Bluetooth.
                    if (!GeneralUtil.isBluetoothEnabled(FindSettingActivity.this)) {
                        ToastUtils.showToastResource(FindSettingActivity.this, R.string.dmsg_dfu_bluetooth_off);
                        return;
                    }

                    if (currentNut == null) {
                        return;
                    }

                    // Starts an update only for an owner of a DFU-capable device with newer
                    // firmware, and only in status 1 or 0. A declared-lost device in status 2 gets
                    // a failure toast, and every other case is told the firmware is current.
                    if (currentNut.isOwner && currentNut.supportsDfu()  && currentNut.hasNewFirmware()) {
                        if (currentNut.state == Nut.STATE_CONNECTED || currentNut.state == Nut.STATE_DISCONNECTED) {
                            startFirmwareUpdate();
                        } else {
                            ToastUtils.showToastResource(FindSettingActivity.this, R.string.toast_fail);
                        }
                    } else {
                        ToastUtils.showToastResource(FindSettingActivity.this, R.string.settings_firmware_is_new);
                    }
                } else if (item.title.equals(getString(R.string.title_about_nut))) {
                    openAboutNut();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Called from onResume; posting immediately means the first status request goes out at once
     * rather than after 3.5 s.
     */
    public final void startPolling() {
        try {
            handler.post(pollTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onPause so no requests are sent while the screen is not in the foreground;
     * removeCallbacks also cancels a run already scheduled for later.
     */
    public final void stopPolling() {
        try {
            handler.removeCallbacks(pollTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openFindDevice() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("nut", currentNut);
        startActivityByDirection(intent);
    }

    public void openLocationRecord() {
        // Clears the unseen-location flag before opening the map, so the location row stops
        // showing the "new find" text on its next rebuild.
        if (currentNut != null && currentNut.hasNewLocation) {
            currentNut.hasNewLocation = false;
            updateNut(currentNut);
        }

        Intent intent = new Intent(this, MapLocationActivity.class);
        intent.putExtra("nut", currentNut);
        startActivityWithTransition(intent);
    }

    public void openShareManage() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", currentNut);
        // Request code 11 is matched in onActivityResult, which copies the returned share users
        // back into currentNut.
        startActivityForResultByDirection(intent, 11);
    }

    public void openAboutNut() {
        Intent intent = new Intent(this, AboutNutActivity.class);
        intent.putExtra("nut", currentNut);
        startActivityByDirection(intent);
    }

    public final void openDfu() {
        Intent intent = new Intent(this, DfuActivity.class);
        intent.putExtra("nut", currentNut);
        startActivityByDirection(intent);
    }

    /**
     * Recomputes the whole header from the given nut's status: the icon colour, the status text
     * with optional distance and signal suffix, and the action button's text, colour, background
     * and visibility.
     */
    public final void refreshDeviceView(Nut nut) {
        if (nut == null ) {
            return;
        }
        // The avatar click listener is attached here rather than in initViews, so it is set again
        // on every refresh; any avatar tap opens the about screen.
        avatarView = findViewById(R.id.civ_avatar);
        avatarView.setOnClickListener(this);
        MyImageLoader.showNutImage(avatarView, currentNut);

        /** update state view **/
        String statusText = "";
        int iconRes = R.drawable.shape_circle_gray;
        String distanceText = "";

        /** update button view **/
        String actionText = "";
        boolean actionVisibility = false;
        int btnBackgroundRes = 0;
        int btnTextColorRes = 0;

        // The default branch covers every status other than 1 and 2, such as status 0: an offline
        // label, last known distance and a declare-lost button shown only to the owner.
        switch (nut.state) {
            case Nut.STATE_CONNECTED:
                iconRes = R.drawable.shape_circle_c8;
                statusText =getString(R.string.home_nut_status_online);
                // isNear picks the near or far text, and the rssi-based distance is appended later
                // because status 1 implies this path.
                distanceText = nut.isNear() ?
                        getString(R.string.home_nut_status_near):  getString(R.string.home_nut_status_far);
                actionText = getString(R.string.home_btn_call_device);
                actionVisibility = true;
                btnBackgroundRes = R.drawable.bg_btn_green_selector;
                btnTextColorRes = R.color.btn_text_white_selector;
                break;
            default: {
                iconRes = R.drawable.shape_circle_gray;
                statusText = getString(R.string.home_nut_status_offline);
                distanceText = getDistanceText(nut);
                actionText = getString(R.string.settings_declare_lost);
                actionVisibility = currentNut.isOwner;
                btnBackgroundRes = R.drawable.bg_btn_green_border_line_selector;
                btnTextColorRes = R.color.btn_text_green_selector;
            }
            break;
            case Nut.STATE_LOST:
                long lastFoundTime = 0;

                if (nut.lastPosition != null) {
                    lastFoundTime = nut.lastPosition.createTime;
                }
                long foundTime = PrefUtils.getDeviceLatestFoundTime(this, nut.deviceId);
                // Shows the found title only when both times are set and the saved found time is
                // later. For example, a last position at 1000 and a found time of 1500 give
                // "found"; a found time of 0 falls back to offline with distance.
                if (lastFoundTime > 0 && foundTime > 0 && foundTime > lastFoundTime) {
                    iconRes = R.drawable.shape_circle_c11;
                    statusText = getString(R.string.nut_state_found_title);
                    distanceText = "";
                } else {
                    iconRes = R.drawable.shape_circle_gray;
                    statusText = getString(R.string.home_nut_status_offline);
                    distanceText = getDistanceText(nut);
                }
                // Whatever the found check chose, a status 2 device always offers
                // cancel-declare-lost, visible only to the owner.
                actionText = getString(R.string.settings_cancel_declare_lost);
                actionVisibility = currentNut.isOwner;
                btnBackgroundRes = R.drawable.bg_btn_orange_selector;
                btnTextColorRes = R.color.btn_text_white_selector;
            break;
        }

        // update state view
        ImageView statusIcon = findViewById(R.id.iv_status);
        // Every branch assigns a drawable id, so in practice the icon is always set here.
        if (iconRes > 0) {  // 不显示
            statusIcon.setImageResource(iconRes);
        }
        TextView statusView = findViewById(R.id.tv_status);
        StringBuilder sb = new StringBuilder();
        sb.append(statusText);
        if (!TextUtils.isEmpty(distanceText)) {
            // Produces "status｜distance", and when connected " (rssi distance)" is appended, for
            // example "Online｜Near (2m)".
            sb.append("｜").append(distanceText);
        }
        if (nut.isConnected()) {
            sb.append(" (").append(nut.getRssiDistance()).append(")");
        }
        statusView.setText(sb.toString());

        // update button view
        Button actionButton = findViewById(R.id.bt_action);
        // INVISIBLE rather than GONE keeps the button's space in the layout for non-owners.
        actionButton.setVisibility(actionVisibility ? View.VISIBLE : View.INVISIBLE);
        // This text is the state onClick reads back, so the button's action is decided by
        // whichever branch ran last.
        actionButton.setText(actionText);
        actionButton.setTextColor(getCompatColor(btnTextColorRes));
        actionButton.setBackgroundResource(btnBackgroundRes);
        actionButton.setOnClickListener(this);
        // The ring icon appears only while connected; passing 0 removes any icon left from an
        // earlier refresh.
        UIUtils.setCompoundDrawable(actionButton, nut.isConnected() ? R.drawable.btn_call_ring_white : 0, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.civ_avatar:
                openAboutNut();
                break;
            case R.id.bt_action:
                // The action is chosen by matching the button's current text, as set by
                // refreshDeviceView, against the three possible labels; any other text does
                // nothing.
                String btText =  ((Button) findViewById(R.id.bt_action)).getText().toString();
                if (btText.equals(getString(R.string.home_btn_call_device))) {
                    openFindDevice();
                } else if (btText.equals(getString(R.string.settings_declare_lost))) {
                    showDeclareLostDialog();
                } else if (btText.equals(getString(R.string.settings_cancel_declare_lost))) {
                    showRevokeLostDialog();
                }
                break;
        }
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment, int i) {
        // Only the positive buttons of dialogs shown with this activity as listener arrive here,
        // and the dialog's tag decides the action.
        String tag = dialogFragment.getTag();
        switch (tag) {
            case "dfu": {
                openDfu();
            }
            break;
            // Retries the firmware download for the current product when the user confirms the
            // download failure dialog.
            case "download_failed": {
                Product product = ProductDataHelper.getInstance().getProduct(currentNut.productId);
                if (product != null && product.firmware != null) {
                    DfuHelper.downloadFirmware(this, product.id, product.firmware, this);
                }
            }
            break;
            case "declare_lost": {
                declareLost(currentNut);
            }
            break;
            case "declare_revoke": {
                if (currentNut != null) {
                    // Status is set to 0 before revokeDeclareLost builds its request body from
                    // this nut, and set again in the success callback.
                    currentNut.state = Nut.STATE_DISCONNECTED;
                    revokeDeclareLost(currentNut);
                }
            }
            break;
            case "sub_delete_shared": {
                deleteSharedNut(currentNut);
            }
            break;
        }
    }

    /**
     * The confirm button routes back to onDialogButtonClick under the "declare_lost" tag; cancel
     * has no listener and only closes the dialog.
     */
    public final void showDeclareLostDialog() {
        String message = getString(R.string.dmsg_declare_lost);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setPositiveButton(R.string.dbtn_confirm, this);
        DeleteNutDialogFragment.newInstance(currentNut, message, builder)
                .showWithTag(this, "declare_lost");
    }

    public final void showRevokeLostDialog() {
        String message = getString(R.string.dmsg_cancel_declare_lost);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setPositiveButton(R.string.dbtn_confirm, this);
        DeleteNutDialogFragment.newInstance(currentNut, message, builder)
                .showWithTag(this, "declare_revoke");
    }

    /**
     * Shows a snackbar with an action whose effect depends on status: 2 reveals the header tips
     * panel with the adapter error text and a button that hides it again, 0 opens the repair
     * screen, and any other value does nothing.
     */
    public final void showConnectError(final int status) {
        SnackUtils.showSnackbarResources(
                findViewById(R.id.rl_nut_setting_top),
                R.string.repair_connect_error_tips,
                R.string.repair_connect_error_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (status == 2) {
                            final View tipsView = findViewById(R.id.fl_header_tips);
                            TextView tv = findViewById(R.id.tv_header_tips);
                            tv.setText(R.string.repair_tips_adapter_error);
                            tipsView.setVisibility(View.VISIBLE);
                            ((Button) findViewById(R.id.btn_header_tips)).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tipsView.setVisibility(View.GONE);
                                        }
                                    });
                        } else if (status == 0) {
                            Intent intent = new Intent(FindSettingActivity.this, RepairActivity.class);
                            startActivityWithTransition(intent);
                        }
                    }
                });
    }

    /**
     * 取消挂失/招领
     */
    public final void revokeDeclareLost(Nut nut) {
        if (nut == null) {
            return;
        }
        LoadingDialogFragment.showLoading(this);

        // The update request runs on a background scheduler and its callbacks run on the Android
        // main scheduler, so the UI and updateNut calls in onNext happen on the UI thread.
        AppRetrofit.getNutApi().bindNut(
                "v3", "update", new UpdateNutRequestBody(nut))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        ProgressDialogFragment.dismissProgress(FindSettingActivity.this);

                        // On success the local copy becomes status 0 and is saved through
                        // updateNut, which also triggers a refresh through the observed view
                        // model; the loading dialog is dismissed before that.
                        nut.state = Nut.STATE_DISCONNECTED;
                        updateNut(nut);
                        trackDeviceEvent("event_device_declare_cancel", nut);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ProgressDialogFragment.dismissProgress(FindSettingActivity.this);
                        // On failure the nut goes back to the declared-lost status 2 that
                        // onDialogButtonClick replaced, and a failure toast is shown.
                        nut.state = Nut.STATE_LOST;
                        ToastUtils.showToastResource(FindSettingActivity.this, R.string.settings_cancel_declare_failure);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public final void trackDeviceEvent(String event, Nut nut) {
        Map map = new HashMap<>();
        // The product id is sent under the device id key; a missing nut or type is recorded as the
        // literal "Null" so the event keys are always present.
        map.put("key_device_id", nut != null ? ""+nut.productId : "Null");
        map.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getHourOfDay());
        NutTrackerApplication.getInstance().getStatsApi().trackEvent(event, map);
    }

    public final void declareLost(final Nut nut) {
        if (nut == null) {
            return;
        }
        LoadingDialogFragment.showLoading(this);
        // Sends the declaration for this nut's nutId with a null second argument; the device is
        // marked status 2 only after the server accepts it.
        AppRetrofit.getNutApi().declareLosing("create", new DeclareLosingRequestBody(nut.uuid, null))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        ProgressDialogFragment.dismissProgress(FindSettingActivity.this);
                        ToastUtils.showToastResource(FindSettingActivity.this, R.string.settings_declare_lost_success);

                        nut.state = Nut.STATE_LOST;
                        updateNut(nut);
                        trackDeviceEvent("event_device_declare_lost", nut);
                    }

                    @Override
                    public void onError(ApiError error) {
                        ProgressDialogFragment.dismissProgress(FindSettingActivity.this);
                        // Error code 305 gets its own toast text, error_device_is_losing; every
                        // other error shows the generic declare-lost failure.
                        if (error.errorCode == 305) {
                            ToastUtils.showToastResource(FindSettingActivity.this, R.string.error_device_is_losing);
                        } else {
                            ToastUtils.showToastResource(FindSettingActivity.this, R.string.settings_declare_lost_failure);
                        }
                    }
                });
    }

    public final void showDeleteSharedDialog() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment.newInstance(currentNut, getString(R.string.dmsg_delete_shared_nut), builder)
                .showWithTag(this, "sub_delete_shared");

        // The delete event is logged when the dialog is shown, before the user confirms or
        // cancels.
        trackDeleteEvent(currentNut, "value_shared");
    }

    public final void trackDeleteEvent(Nut nut, String value) {
        Map map = new HashMap<>();
        map.put("key_device_id", nut != null ? ""+nut.productId : "Null");
        map.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        map.put("key_device_status", value);
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_delete", map);
    }

    /**
     * Leaves a share received from another user: on success it refreshes the nut, sends a flag
     * command with false for the device, and closes the screen, since the device no longer belongs
     * to this user.
     */
    public final void deleteSharedNut(final Nut nut) {
        if (nut == null) {
            return;
        }
        LoadingDialogFragment.showLoading(this);
        DeleteSharedRequestBody body = new DeleteSharedRequestBody(nut.shareId, "");
        AppRetrofit.getShareApi().deleteShared(body).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                ProgressDialogFragment.dismissProgress(FindSettingActivity.this);

                refreshNut(nut);
                sendRequestWithBundle(DeviceCmdFactory.createUnbindCommand(nut.deviceId, false));
                finish();
            }

            @Override
            public void onError(ApiError error) {
                ProgressDialogFragment.dismissProgress(FindSettingActivity.this);
                // Error codes 318 and 316 are handled like success, refreshing the nut and closing
                // the screen; other codes go to the shared error display.
                if (error.errorCode == 318 || error.errorCode == 316) {
                    refreshNut(currentNut);
                    finish();
                } else {
                    HandleErrorHelper.showErrorByCode(
                            FindSettingActivity.this, error.errorCode, error.errorMsg);
                }
            }
        });
    }

    /**
     * Rebuilds the rows and then notifies the adapter; the adapter check covers calls that arrive
     * before initViews has created it.
     */
    public final void refreshItems(Nut nut) {
        if (nut != null) {
            buildItems(nut);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Used for service messages 21 and 22: stores the rssi and shows the nearby label with a
     * distance derived from it, always with the gray icon.
     */
    public final void updateNearbyStatus(int rssi) {
        if (currentNut != null) {
            currentNut.rssi = rssi;
            ImageView statusIcon = findViewById(R.id.iv_status);
            statusIcon.setImageResource(R.drawable.shape_circle_gray);
            String state = getString(R.string.home_nut_status_nearby);
            String distanceStr = getString(R.string.nut_detail_status_distance);
            String value = currentNut.getRssiDistance();
            TextView statusView = findViewById(R.id.tv_status);
            statusView.setText(state + "｜" + distanceStr + " " + value);
        }
    }

    /**
     * Stores every reading, but redraws the header only in status 1, so status 0 and 2 headers
     * keep their offline or lost text.
     */
    public final void updateRssi(int rssi) {
        if (currentNut == null) {
            return;
        }

        currentNut.rssi = rssi;
        if (currentNut.state != Nut.STATE_CONNECTED) {
            return;
        }

        ImageView statusIcon = findViewById(R.id.iv_status);
        statusIcon.setImageResource(R.drawable.shape_circle_c8);

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.home_nut_status_online)).append("｜");
        sb.append(currentNut.isNear() ?
                getString(R.string.home_nut_status_near) : getString(R.string.home_nut_status_far));
        sb.append(" (").append(currentNut.getRssiDistance()).append(")");

        TextView statusView = findViewById(R.id.tv_status);
        statusView.setText(sb.toString());
    }

    /**
     * Combines the localized distance label with the nut's distance string, for example "Distance
     * 120m"; it returns an empty string for a null nut or no distance, which refreshDeviceView
     * then omits.
     */
    public final String getDistanceText(Nut nut) {
        if (nut != null) {
            String distanceText = nut.getDistanceString(this);
            if (!TextUtils.isEmpty(distanceText)) {
                String distanceStr = getString(R.string.nut_detail_status_distance);
                return String.format(Locale.ENGLISH, "%s %s", distanceStr, distanceText);
            }
        }
        return "";
    }

    /**
     * One grid cell: an icon, title, detail text and an optional status icon, where 0 means no
     * status icon.
     */
    public class ListItem {
        public int iconRes;
        public String title;
        public String detail;
        public int statusIconRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service binding is set up before the layout, so onStart can bind and later service
        // callbacks can reach this activity.
        initServiceBinding();
        setContentView(R.layout.activity_find_setting);
        Intent intent = finishIfNull(getIntent());
        // The device comes from the "nut" Parcelable extra; finishIfNull runs on both the Intent
        // and the device, and later code still guards against currentNut being null.
        currentNut = intent.getParcelableExtra("nut");
        currentNut = finishIfNull(currentNut);

        setActionBarTitleText(currentNut != null ? currentNut.name : "");
        setActionBarTitleColor(getCompatColor(R.color.c1));

        // Rows are built before initViews so the adapter starts with them, and the view model then
        // replaces currentNut with each emitted value.
        buildItems(currentNut);
        initViews();
        observeNut(obtainNutViewModel(currentNut != null ? currentNut.deviceId : ""));
        // Debug text is built once here when debug mode is on; otherwise it is cleared so stale
        // text never shows.
        if (MyUserManager.getInstance().isDebugMode()) {
            deviceInfoText = buildDeviceInfo();
            debugInfoView.setText(deviceInfoText);
        } else {
            deviceInfoText = null;
            debugInfoView.setText("");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while the screen is resumed, paired with stopPolling in onPause.
        startPolling();
    }

    @Override
    public void onPause() {
        stopPolling();
        super.onPause();
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_back_dark;
    }

    /**
     * Each emitted nut first takes fields from the previous currentNut through mergeFrom and then
     * replaces it, so the title, header and grid are redrawn from the merged value. A null
     * emission closes the screen.
     */
    public final void observeNut(NutViewModel nutViewModel) {
        if (nutViewModel == null) {
            return;
        }

        nutViewModel.getNut().observe(this, new androidx.lifecycle.Observer<Nut>() {
            @Override
            public void onChanged(@Nullable Nut n) { // refresh current page
                if (n != null) {
                    n.mergeFrom(currentNut);
                    currentNut = n;
                    setActionBarTitleText(currentNut.name);
                    refreshDeviceView(currentNut);
                    refreshItems(currentNut);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Bluetooth service is bound only between onStart and onStop, so service messages and
        // onBluetoothServiceBound arrive only while the screen is visible.
        bindBleService();
    }

    @Override
    public void onStop() {
        unbindBleService();
        super.onStop();
    }

    /**
     * Once the service is bound, sends one command for the device, plus a second command only when
     * no firmware version is known yet.
     */
    @Override
    public void onServiceBound() {
        if (currentNut != null) {
            Bundle bundle = DeviceCmdFactory.createStopRingCommand(currentNut.deviceId);
            sendRequestWithBundle(bundle);
            if (TextUtils.isEmpty(currentNut.firmwareVersion)) {
                bundle = DeviceCmdFactory.createReadFirmwareCommand(currentNut.deviceId);
                sendRequestWithBundle(bundle);
            }
        }
    }

    /**
     * Compares versions as integers. For example, new "12" against installed "10" either shows the
     * DFU dialog when a local file exists or starts a download; equal or older versions ask the
     * server instead. A non-numeric version is logged and nothing is shown.
     */
    public final void startFirmwareUpdate() {
        Product product = ProductDataHelper.getInstance().getProduct(currentNut.productId);
        if (product != null && product.firmware != null) {
            try {
                Firmware newFirmware = product.firmware;
                int newFm = Integer.parseInt(newFirmware.version);
                int oldFm = Integer.parseInt(currentNut.firmwareVersion);
                if (newFm > oldFm) {
                    if (!TextUtils.isEmpty(product.firmware.localPath) && new File(product.firmware.localPath).exists()) {
                        DfuHelper.showDfuDialog(this, product.firmware.description, this);
                    } else {
                        DfuHelper.downloadFirmware(this, product.id, product.firmware, this);
                    }
                } else {
                    checkFirmware(String.valueOf(currentNut.productId), currentNut.firmwareVersion);
                }
            } catch (NumberFormatException e) {
                Timber.e(e, "format firmware version exception");
            }
        }
    }

    /**
     * Server-side firmware check; a newer version in the reply is saved for the product and then
     * downloaded, and any other answer, including a missing or non-numeric version, shows the
     * "firmware is new" toast.
     */
    public final void checkFirmware(String productId, String firmwareVersion) {
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getNutApi().checkFirmwareVersion(
                new CheckFirmwareVersionRequestBody(productId, firmwareVersion))
                .enqueue(new ResultCallback() {
                    @Override
                    public boolean isErrorCheckEnabled() {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The reply can arrive after the screen is finishing; returning early
                        // avoids showing toasts or dialogs on a finishing activity.
                        if (isFinishing()) {
                            return;
                        }
                        ProgressDialogFragment.dismissProgress(FindSettingActivity.this);
                        JSONObject jsonObject = AppRetrofit.parseJson(result);
                        // If the reply cannot be parsed, only the loading dialog is dismissed and
                        // no message is shown.
                        if (jsonObject != null) {
                            String strFirmware = jsonObject.optString("firmware");
                            if (!TextUtils.isEmpty(strFirmware)) {
                                Firmware firmware = GsonHelper.fromJson(strFirmware, Firmware.class);
                                try {
                                    // Only a strictly greater version counts: a reply of "10"
                                    // against an installed "10" shows the "firmware is new" toast
                                    // instead of downloading.
                                    if (firmware != null && Integer.parseInt(firmware.version) >  Integer.parseInt(currentNut.firmwareVersion)) {
                                        ProductDataHelper.getInstance().saveFirmware(currentNut.productId, firmware);
                                        DfuHelper.downloadFirmware(FindSettingActivity.this, currentNut.productId, firmware, FindSettingActivity.this);
                                    } else {
                                        ToastUtils.showToastResource(FindSettingActivity.this, R.string.settings_firmware_is_new);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    ToastUtils.showToastResource(FindSettingActivity.this, R.string.settings_firmware_is_new);
                                }
                            } else {
                                ToastUtils.showToastResource(FindSettingActivity.this, R.string.settings_firmware_is_new);
                            }
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (isFinishing()) {
                            return;
                        }
                        ProgressDialogFragment.dismissProgress(FindSettingActivity.this);
                        HandleErrorHelper.showErrorByCode(
                                FindSettingActivity.this, error.errorCode, error.errorMsg);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; cancelling a child screen leaves currentNut
        // unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        Nut nut;
        switch (requestCode) {
            case 10:
                if (data == null || isFinishing()) {
                    return;
                }
                nut = data.getParcelableExtra("nut");
                if (currentNut != null && nut != null) {
                    // Request code 10 copies only the options field from the returned nut, then
                    // rebuilds the rows.
                    currentNut.rfConfig = nut.rfConfig;
                    refreshItems(currentNut);
                }
                break;
            case 11:
                if (data == null || isFinishing()) {
                    return;
                }
                nut = data.getParcelableExtra("nut");
                if (currentNut != null && nut != null) {
                    // Request code 11 comes from openShareManage; it copies the returned share
                    // users and rebuilds the rows so the share row shows the new names.
                    currentNut.setShareUsers(nut.shareUsers);
                    if (currentNut.shareUsers != null) {
                        refreshItems(currentNut);
                    }
                }
                break;
        }
    }
}
