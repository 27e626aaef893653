/*
 * Shows the details of one Nut device passed in the "nut" extra, lets the owner edit its avatar,
 * name, remark and category, and runs unbinding or share removal. Edits change the device field in
 * place, refresh the matching view and persist through saveNut. Deletion starts at a confirm
 * dialog whose tag picks the branch in onDialogButtonClick. A connected device first gets a delete
 * command and waits up to 30 seconds for a what-61 message of command type 57; markAndDeleteNut
 * then either removes it locally or asks the server before returning to MainActivity. Non-owners
 * remove their share through the share API instead, and both countdown timers are cancelled in
 * onDestroy.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.ui.widget.CircleImageView;

import nut.app.core.Analytics;
import nut.app.core.AvatarLoader;
import nut.app.core.api.ApiCallback;
import nut.app.core.api.ApiClient;
import nut.app.core.api.ApiUtils;
import nut.app.core.command.ActionFactory;
import nut.app.core.data.BoundNutRecord;
import nut.app.core.product.ProductManager;
import nut.app.core.ui.widget.dialog.ConfirmDialog;
import nut.app.core.ui.widget.dialog.DialogBuilder;
import nut.app.core.ui.widget.dialog.DialogCallback;
import nut.app.core.ui.widget.dialog.InputTextDialog;
import nut.app.core.ui.widget.dialog.LoadingDialog;
import nut.app.core.ui.widget.dialog.PhotoPickerDialog;
import nut.app.core.ui.widget.dialog.DialogUtils;
import nut.app.core.util.ContextUtils;
import nut.app.core.util.PhotoUtils;
import nut.app.core.util.StringFormatUtils;
import nut.app.core.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

// AboutNutActivity — 设备详情页
public class AboutNutActivity extends BaseActivity implements View.OnClickListener, DialogCallback {
    /**
     * Compared against the request code in onActivityResult to pick up the cropped avatar started
     * by PhotoUtils.startCrop; no launch in this class passes it explicitly.
     */
    private static final int CROP_RESULT_CODE = 6709;

    /**
     * Request codes for screens started with launchForResult; each has its own branch in
     * onActivityResult, which only runs after RESULT_OK.
     */
    private static final int CATEGORY_REQUEST_CODE = 103;
    private static final int MANAGE_SHARE_REQUEST_CODE = 104;

    /**
     * Permission request codes; onRequestPermissionsResult treats both alike, ignores any other
     * code and retries requestAvatarPick when every grant came back positive.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 101;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 102;

    /**
     * The device being shown, set in onCreate from the "nut" extra. Edits mutate this object
     * directly and are persisted with saveNut, and every delete path reads its ids and share
     * fields.
     */
    public Nut device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(R.layout.activity_about_nut);
        setTitleText(R.string.title_about_nut);
        // The extra must be a parcelable Nut under the key "nut"; the same key is used when this
        // screen hands the device to other activities.
        device = checkNotNull(checkNotNull(getIntent()).getParcelableExtra("nut"));

        showNutInfo(device);
    }

    @Override
    public void onDestroy() {
        // Cancel both timers so neither hides a dialog, shows a toast or changes dialog buttons
        // after the activity is gone.
        if (deleteTimer != null) {
            deleteTimer.cancel();
            deleteTimer = null;
        }
        if (deleteCountdownTimer != null) {
            deleteCountdownTimer.cancel();
            deleteCountdownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE && requestCode != STORAGE_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Both permission requests land here, so granting storage re-enters requestAvatarPick,
        // which then asks for the camera; with both granted it opens the picker. A denial ends the
        // flow with no message.
        if (ContextUtils.isAllGranted(grantResults)) {
            requestAvatarPick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterMessageHandler in onStop.
        registerMessageHandler();
    }

    @Override
    public void onStop() {
        unregisterMessageHandler();
        super.onStop();
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages are dropped once the activity is finishing, since handling them updates views
        // and may start navigation.
        if (isFinishing()) {
            return;
        }

        Bundle bundle = msg.getData();
        // 61：设备控制回调
        if (msg.what != 61) {
            return;
        }
        // The bundle may be null; handleDeviceControlCallback logs that case and returns.
        handleDeviceControlCallback(bundle);
    }

    /**
     * Fills every detail row from the given nut, using "-" for empty values, then wires all rows
     * to onClick. Listeners are attached even when nut is null, so taps still reach onClick, whose
     * branches check device themselves.
     */
    public final void showNutInfo(Nut nut) {
        if (nut != null) {
            // The avatar is loaded from the device field rather than the nut argument; the only
            // call in this class passes device, so both are the same object.
            AvatarLoader.load((CircleImageView) findViewById(R.id.civ_avatar), device);
            TextView tvName = (TextView) findViewById(R.id.tv_about_device_name_text);
            String deviceName = nut.name;
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = "-";
            }
            tvName.setText(deviceName);

            TextView tvRemark = (TextView) findViewById(R.id.tv_about_device_remark_text);
            String remark = nut.remark;
            if (TextUtils.isEmpty(remark)) {
                remark = "-";
            }
            tvRemark.setText(remark);

            TextView tvCategory = (TextView) findViewById(R.id.tv_about_device_category_text);
            tvCategory.setText(nut.getCategoryName());

            TextView tvTime = (TextView) findViewById(R.id.tv_activated_time);
            // The row starts with activatedTime; enough taps on it swap in bindTime, formatted the
            // same way (see onClick).
            String activatedTime = StringFormatUtils.formatDateTime(nut.activatedTime);
            if (TextUtils.isEmpty(activatedTime)) {
                activatedTime = "-";
            }
            tvTime.setText(activatedTime);

            TextView tvId = (TextView) findViewById(R.id.tv_product_id);
            String pid = String.valueOf(nut.productId);
            if (TextUtils.isEmpty(pid)) {
                pid = "-";
            }
            tvId.setText(pid);

            TextView tvMac = (TextView) findViewById(R.id.tv_mac);
            String macStr = nut.getMacAddress();
            if (TextUtils.isEmpty(macStr)) {
                macStr = "-";
            }
            tvMac.setText(macStr);

            TextView tvDeviceId = (TextView) findViewById(R.id.tv_device_id);
            String deviceId = nut.deviceId;
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "-";
            }
            tvDeviceId.setText(deviceId);

            TextView tvHardware = (TextView) findViewById(R.id.tv_hardware);
            String hardware = nut.hardwareVersion;
            if (TextUtils.isEmpty(hardware)) {
                hardware = "-";
            }
            tvHardware.setText(hardware);

            TextView tvFirmware = (TextView) findViewById(R.id.tv_firmware);
            String main = nut.firmwareVersion;
            if (TextUtils.isEmpty(main)) {
                main = "-";
            }
            tvFirmware.setText(main);

            TextView tvBattery = (TextView) findViewById(R.id.tv_battery);
            String battery = "";
            // Battery is shown only for a connected device with a valid reading, e.g. battery 80
            // gives "80%", because %% emits a literal percent sign. Otherwise the row shows "-".
            if (nut.isConnected() && nut.isBatteryValid()) {
                battery = String.format("%s%%", nut.battery);
            }
            if (TextUtils.isEmpty(battery)) {
                battery = "-";
            }
            tvBattery.setText(battery);

            TextView tvDelete = (TextView) findViewById(R.id.tv_about_device_delete);
            // The same row unbinds for the owner and removes the share for other users; onClick
            // branches on isMaster the same way.
            tvDelete.setText(getString(nut.isMaster ? R.string.settings_more_unbind : R.string.settings_more_del_share));
        }

        findViewById(R.id.civ_avatar).setOnClickListener(this);
        findViewById(R.id.tv_edit_avatar).setOnClickListener(this);
        findViewById(R.id.fl_about_device_name).setOnClickListener(this);
        findViewById(R.id.fl_about_device_category).setOnClickListener(this);
        findViewById(R.id.fl_about_device_remark).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_activated_time).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_product_id).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_mac).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_device_id).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_hardware).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_firmware).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_battery).setOnClickListener(this);
        findViewById(R.id.fl_about_device_delete).setOnClickListener(this);
        findViewById(R.id.tv_advanced_setting).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves the device untouched for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case CROP_RESULT_CODE:
                // A missing result intent is only logged; the avatar stays as it was.
                if (data == null) {
                    o.a.a_2.b("crop image error");
                    return;
                }
                if (device != null) {
                    // The new avatar path is stored on the device, shown at once and persisted.
                    device.avatar = PhotoUtils.getCropOutput(data);
                    AvatarLoader.load((ImageView) findViewById(R.id.civ_avatar), device);
                    saveNut(device);
                }
                break;

            case CATEGORY_REQUEST_CODE:
                // isFinishing keeps a closing activity from writing its views; an empty category
                // string is ignored.
                if (data == null || isFinishing()) {
                    return;
                }
                String category = data.getStringExtra("selected_category");
                if (device != null && !TextUtils.isEmpty(category)) {
                    device.category = category;
                    // The avatar is reloaded from the updated device together with the category
                    // label.
                    AvatarLoader.load((CircleImageView) findViewById(R.id.civ_avatar), device);
                    ((TextView) findViewById(R.id.tv_about_device_category_text)).setText(device.getCategoryName());
                    saveNut(device);
                }
                break;
            case MANAGE_SHARE_REQUEST_CODE:
                if (data == null || isFinishing()) {
                    return;
                }
                Nut nut = data.getParcelableExtra("nut");
                if (device == null || nut == null) {
                    return;
                }

                // Only the share list is copied back from the returned nut; the next delete tap
                // re-reads shareUsers in deleteDevice to choose its dialog.
                device.setShareUsers(nut.shareUsers);
                break;
        }
    }

    /**
     * Dispatches taps on the detail rows. Copy rows act only on non-empty values, and three rows
     * count taps and act once ContextUtils.isTapCountReached accepts the running count.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_avatar:
            case R.id.tv_edit_avatar:
                requestAvatarPick();
                break;

            case R.id.fl_about_device_name:
                editDeviceName();
                break;

            case R.id.fl_about_device_remark:
                editDeviceRemark();
                break;

            case R.id.fl_about_device_category:
                if (device != null) {
                    Intent intent = new Intent(this, SettingCategoryActivity.class);
                    intent.putExtra("nut", device);
                    launchForResult(intent, CATEGORY_REQUEST_CODE);
                }
                break;

            case R.id.fl_about_nut_activated_time: {
                // The counter is incremented before the null check and is never reset in this
                // class.
                avatarTapCount++;
                if (device != null) {
                    if (ContextUtils.isTapCountReached(avatarTapCount)) {
                        TextView tvTime = (TextView) findViewById(R.id.tv_activated_time);
                        // Hidden view: the activation-time row is overwritten with the bind time.
                        String activatedTime = StringFormatUtils.formatDateTime(device.bindTime);
                        if (TextUtils.isEmpty(activatedTime)) {
                            activatedTime = "-";
                        }
                        tvTime.setText(activatedTime);
                    }
                }
            }
            break;

            case R.id.fl_about_nut_product_id:
                // 连续点击后显示高级设置入口
                if (ContextUtils.isTapCountReached(++productIdTapCount)) {
                    findViewById(R.id.tv_advanced_setting).setVisibility(View.VISIBLE);
                }
                break;

            case R.id.tv_advanced_setting:
                if (device != null) {
                    Intent intent = new Intent(this, AdvancedSettingActivity.class);
                    intent.putExtra("nut", device);
                    // Started with launch rather than launchForResult, so onActivityResult
                    // receives nothing from this screen.
                    launch(intent);
                }
                break;

            case R.id.fl_about_nut_mac:
                // Copy rows do nothing when the value is empty, the same case in which the row
                // shows "-".
                if (device != null && !TextUtils.isEmpty(device.getMacAddress())) {
                    ContextUtils.copyToClipboard(this, getString(R.string.about_device_mac_address), device.getMacAddress());
                }
                break;

            case R.id.fl_about_nut_device_id:
                if (device != null && !TextUtils.isEmpty(device.deviceId)) {
                    ContextUtils.copyToClipboard(this, getString(R.string.about_device_device_id), device.deviceId);
                }
                break;

            case R.id.fl_about_nut_hardware:
                if (device != null && !TextUtils.isEmpty(device.hardwareVersion)) {
                    ContextUtils.copyToClipboard(this, getString(R.string.about_device_hardware_version), device.hardwareVersion);
                }
                break;

            case R.id.fl_about_nut_firmware:
                if (device != null && !TextUtils.isEmpty(device.firmwareVersion)) {
                    ContextUtils.copyToClipboard(this, getString(R.string.about_device_firmware_version), device.firmwareVersion);
                }
                break;

            case R.id.fl_about_nut_battery:
                // Counts taps like the activation-time row; at the threshold it opens
                // BatteryListActivity with this device's id in the "device_id" extra.
                batteryTapCount++;
                if (device != null) {
                    if (ContextUtils.isTapCountReached(batteryTapCount)) {
                        Intent intent = new Intent(this, BatteryListActivity.class);
                        intent.putExtra("device_id", device.deviceId);
                        launch(intent);
                    }
                }
                break;

            case R.id.fl_about_device_delete:
                // Owners, and a null device, go to deleteDevice, which returns at once on null;
                // other users get the share removal dialog.
                if (device == null || device.isMaster) {
                    deleteDevice();
                } else {
                    showSubDeleteSharedDialog();
                }
                break;
        }
    }

    @Override
    public void onDialogButtonClick(b.m.a.c_2 dialog, int button) {
        String tag = dialog.getTag();
        switch (tag) {
            case "delete": {
                // The network is checked again at confirm time, because it may have dropped after
                // deleteDevice checked it.
                if (!ContextUtils.isNetworkAvailable(this)) {
                    ToastUtil.showError(this, R.string.error_no_network);
                    return;
                }
                if (device == null) {
                    return;
                }

                // Only isConnected is checked here, so a device that is nearby but not connected,
                // which deleteDevice also routes to this dialog, takes the offline branch.
                if (device.isConnected()) {
                    // 已连接：先向设备发送删除命令，等待回调
                    sendCommand(ActionFactory.createDeleteCommand(device.deviceId, true));
                    DialogUtils.showLoading(this, getString(R.string.settings_loading_deleting), false);
                    // The outcome arrives as a type 57 callback in handleDeviceControlCallback,
                    // which cancels this timer; if none arrives within 30 seconds the timer hides
                    // the loading dialog and shows a failure toast.
                    if (deleteTimer != null) {
                        deleteTimer.start();
                    }
                } else {
                    // Offline: the command is still sent, but nothing waits for a reply before
                    // markAndDeleteNut runs.
                    sendCommand(ActionFactory.createDeleteCommand(device.deviceId, false));
                    markAndDeleteNut(device);
                }
            }
            break;

            case "master_delete_shared": {
                // An owner with share users must remove the shares first, so confirming opens the
                // share manager instead of deleting.
                openShareManage();
            }
            break;

            case "sub_delete_shared": {
                // device may be null here; deleteSharedNut then returns early.
                deleteSharedNut(device);
            }
            break;

            case "input_text": {
                InputTextDialog ditd = (InputTextDialog) dialog;
                String param = ditd.getInputText();
                // Name and remark share the "input_text" tag, so editingName, set by the method
                // that opened the dialog, picks the field. The name changes only when the stored
                // name differs from the input. The remark is always overwritten,
                // even with the same or empty text.
                if (editingName) {
                    if (device != null) {
                        String name = device.name;
                        if (!TextUtils.equals(name, param)) {
                            device.name = param;
                            ((TextView) findViewById(R.id.tv_about_device_name_text)).setText(param);
                            saveNut(device);
                        }
                    }
                } else {
                    if (device != null) {
                        device.remark = param;
                        ((TextView) findViewById(R.id.tv_about_device_remark_text)).setText(param);
                        saveNut(device);
                    }
                }
            }
            break;
        }
    }

    // 删除命令超时
    public CountDownTimer deleteTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            DialogUtils.hideLoading(AboutNutActivity.this);
            ToastUtil.show(AboutNutActivity.this, getString(R.string.settings_delete_failure));
        }
    };

    /**
     * Acts only on callbacks for this screen's device and only on command type 57. On success it
     * reports the connection state to analytics and deletes the nut; on failure it shows a toast
     * and keeps the screen open.
     */
    public final void handleDeviceControlCallback(Bundle bundle) {
        if (bundle == null) {
            o.a.a_2.b("device control callback fail, command is null.");
            return;
        }
        int type = ActionFactory.getCommandType(bundle);
        String deviceId = ActionFactory.getDeviceId(bundle);

        if (isNotCurrentDevice(deviceId)) {
            return;
        }
        switch (type) {
            // 57：删除命令的回调
            case 57:
                boolean delete = ActionFactory.isSuccess(bundle);
                if (deleteTimer != null) {
                    deleteTimer.cancel();
                }
                DialogUtils.hideLoading(this);
                if (delete) {
                    String status = "value_disconnect";
                    // Maps connectState for the report: 1 gives "value_connect", 2 gives
                    // "value_lost" and any other value gives "value_disconnect"; e.g. a device
                    // with state 2 is reported as "value_lost".
                    if (device.connectState == 1) {
                        status = "value_connect";
                    } else if (device.connectState == 2) {
                        status = "value_lost";
                    }
                    reportDeviceDelete(device, status);

                    // With the device's confirmation in hand, markAndDeleteNut either removes the
                    // nut locally or asks the server to delete it.
                    markAndDeleteNut(device);
                } else {
                    ToastUtil.showFailure(this, R.string.settings_delete_failure);
                }

                break;
        }
    }

    /**
     * True when no device is loaded or the callback names another device, so callbacks for other
     * nuts are dropped.
     */
    public final boolean isNotCurrentDevice(String deviceId) {
        return device == null || !device.deviceId.equals(deviceId);
    }

    /**
     * A syncState of 3 skips the server request and removes the nut locally at once. Any other
     * state is set to 1 and saved before deleteNut2 runs, so that state is stored whether or not
     * the request succeeds.
     */
    public final void markAndDeleteNut(Nut nut) {
        if (nut != null) {
            if (nut.syncState == 3) {
                finishAndGoToMain(nut);
            } else {
                nut.syncState = 1;
                saveNut(nut);
                deleteNut2(nut);
            }
        }
    }

    /**
     * removeNut runs before navigation; a null nut does neither and leaves the screen open.
     */
    public final void finishAndGoToMain(Nut nut) {
        if (nut != null) {
            removeNut(nut);
            goToMain();
        }
    }

    public final void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes the activities above
        // it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchAndFinish(intent);
    }

    /**
     * Only the owner can change the avatar; for others the tap does nothing once the permission
     * checks have passed.
     */
    public final void showPickPhotoDialog() {
        if (device != null && device.isMaster) {
            PhotoPickerDialog.newInstance()
                    .setOnPickListener((tag, data) -> onPickPhotoResult(tag, data))
                    .showDialog(getSupportFragmentManager());
        }
    }

    private void onPickPhotoResult(String tag, Bundle data) {
        // Camera and gallery picks both go to cropping with the chosen file path; other tags are
        // ignored. The cropped image comes back in onActivityResult under CROP_RESULT_CODE.
        switch (tag) {
            case "pick_photo_camera":
            case "pick_photo_gallery": {
                String filepath = data.getString("pick_photo_path");
                PhotoUtils.startCrop(this, filepath);
            }
            break;
        }
    }

    /**
     * Only the owner can rename. editingName must be set before the dialog opens, because the
     * shared "input_text" tag makes onDialogButtonClick read it to choose the field.
     */
    public final void editDeviceName() {
        if (device != null && device.isMaster) {
            editingName = true;
            InputTextDialog.newInstance(this, device.name, this)
                    .show(this, "input_text");
        }
    }

    /**
     * True while the open input dialog edits the name, false for the remark; set only by
     * editDeviceName and editDeviceRemark.
     */
    public boolean editingName = false;

    public final void editDeviceRemark() {
        if (device != null && device.isMaster) {
            editingName = false;
            InputTextDialog.newInstance(this, device.remark, this)
                    .show(this, "input_text");
        }
    }

    /**
     * Chooses the confirm dialog. An owner with at least one share user must remove shares first;
     * otherwise a connected or nearby device gets the plain delete dialog, and any other device
     * gets the offline dialog, which may enforce a countdown. Without network no dialog opens and
     * a warning is shown.
     */
    public final void deleteDevice() {
        if (device == null) {
            return;
        }
        if (!ContextUtils.isNetworkAvailable(this)) {
            ToastUtil.showWarning(this, R.string.toast_connect_internet_delete);
            return;
        }
        if (device.isMaster && device.shareUsers != null && device.shareUsers.size() > 0) {
            showDeleteSharedConfirm();
        } else if (device.isConnected() || device.isNearby()) {
            showDeleteDialog();
        } else {
            showDisconnectDeleteDialog();
        }
    }

    /**
     * The result comes back under MANAGE_SHARE_REQUEST_CODE with the updated share list.
     */
    public void openShareManage() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", device);
        launchForResult(intent, MANAGE_SHARE_REQUEST_CODE);
    }

    /**
     * Builds, without starting, a timer that keeps the positive button disabled, gray and labelled
     * with the remaining seconds, then restores its normal label and orange background. The extra
     * second makes the first tick show the full count: for second = 5 it runs 6000 ms, and the
     * first tick reads just under 6000, which divides to 5. Returns null when dialog is null.
     */
    private CountDownTimer newDeleteCountdownTimer(final ConfirmDialog dialog, int second) {
        if (dialog == null)
            return null;

        return new CountDownTimer((second + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int currentSecond = (int) (millisUntilFinished / 1000);
                String label = getString(R.string.dbtn_delete) + "(" + currentSecond + ")";
                dialog.setPositiveEnabled(false);
                dialog.setPositiveText(label);
                dialog.setPositiveBackground(R.drawable.bg_btn_gray_def);
            }

            @Override
            public void onFinish() {
                dialog.setPositiveEnabled(true);
                dialog.setPositiveTextRes(R.string.dbtn_delete);
                dialog.setPositiveBackground(R.drawable.bg_btn_orange_selector);
            }
        };
    }

    /**
     * At most one countdown exists at a time; startDeleteCountdown replaces it and onDestroy
     * cancels it.
     */
    private CountDownTimer deleteCountdownTimer;

    public final void startDeleteCountdown(ConfirmDialog dialog, int second) {
        // Cancel the previous countdown so two timers never write to dialog buttons at once.
        if (deleteCountdownTimer != null) {
            deleteCountdownTimer.cancel();
            deleteCountdownTimer = null;
        }
        CountDownTimer timer = newDeleteCountdownTimer(dialog, second);
        if (timer != null) {
            deleteCountdownTimer = timer;
            timer.start();
        }
    }

    /**
     * Shown to an owner whose device still has share users. The positive button reaches
     * openShareManage through the "master_delete_shared" tag; the negative button has no callback.
     */
    public final void showDeleteSharedConfirm() {
        String msg = getString(R.string.dmsg_delete_nut_with_share);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setNegativeButton(R.string.dbtn_ok, null)
                .setPositiveButton(R.string.dbtn_confirm, this);
        ConfirmDialog.newInstance(device, msg, builder)
                .show(this, "master_delete_shared");
    }

    /**
     * For a non-owner; confirming reaches deleteSharedNut through the "sub_delete_shared" tag.
     */
    public final void showSubDeleteSharedDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        ConfirmDialog.newInstance(device, getString(R.string.dmsg_delete_shared_nut), builder)
                .show(this, "sub_delete_shared");
    }

    /**
     * Used when the device is connected or nearby; confirming runs the "delete" branch of
     * onDialogButtonClick.
     */
    public final void showDeleteDialog() {
        String msg = getString(R.string.dmsg_delete_nut);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setPositiveButton(R.string.dbtn_delete, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        ConfirmDialog.newInstance(device, msg, builder)
                .show(this, "delete");
    }

    /**
     * Used when the device is neither connected nor nearby; it shares the "delete" tag with
     * showDeleteDialog.
     */
    public final void showDisconnectDeleteDialog() {
        String msg = getString(R.string.dmsg_delete_disconnect);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setPositiveButton(R.string.dbtn_delete, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        ConfirmDialog dialog = ConfirmDialog.newInstance(device, msg, builder);
        dialog.show(this, "delete");

        // 按产品配置，删除按钮需倒计时后才可点击
        BoundNutRecord record = ProductManager.getInstance()
                .getRecord(device.productId);
        // No record for the product, no delay entry, a type other than 1 or zero seconds all leave
        // the delete button enabled from the start.
        if (record != null) {
            BoundNutRecord.DeleteDelay deleting = record.deleteDelay;
            if (deleting != null && deleting.type == 1) {
                if (deleting.seconds > 0) {
                    // Started after show, so the countdown label replaces the plain delete label
                    // from the first tick.
                    startDeleteCountdown(dialog, deleting.seconds);
                }
            }
        }
    }

    /**
     * Removes this user's share on the server using the nut's shareId and an empty second field; a
     * loading dialog covers the request.
     */
    public final void deleteSharedNut(final Nut nut) {
        if (nut == null) {
            return;
        }
        LoadingDialog.showDefault(this);
        ApiClient.getShareApi()
                .deleteShared(new DeleteSharedRequestBody(nut.shareId, ""))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        DialogUtils.hideLoading(AboutNutActivity.this);

                        // The device layer is told as well, without waiting for a reply; then the
                        // deletion is logged and the screen leaves for the main screen.
                        sendCommand(ActionFactory
                                .createDeleteCommand(nut.deviceId, false));

                        reportDeviceDelete(nut, "value_shared");

                        AboutNutActivity.onDeleteSucceeded(AboutNutActivity.this, nut);
                    }

                    @Override
                    public void onError(ApiError err) {
                        DialogUtils.hideLoading(AboutNutActivity.this);

                        // 这些错误码表示分享已不存在，按删除成功处理
                        switch (err.errorCode) {
                            case 304:
                            case 318:
                            case 316:
                                // These codes take the success path for reporting and navigation;
                                // unlike onSuccess, no delete command is sent.
                                AboutNutActivity.reportDeleteWithStatus(AboutNutActivity.this, nut,
                                        "value_shared");

                                AboutNutActivity.onDeleteSucceeded(AboutNutActivity.this, nut);
                                break;
                            default:
                                // Other errors go to the shared handler, and the screen stays
                                // open.
                                ApiUtils.handleApiError(AboutNutActivity.this, err.errorCode,
                                        err.errorMsg);
                                break;
                        }
                    }
                });
    }

    /**
     * Deletes the owner's binding on the server by tagId; the local removal and navigation happen
     * only on success or on code 304.
     */
    public final void deleteNut2(final Nut nut) {
        if (nut == null)
            return;

        DialogUtils.showLoading(this, getString(R.string.settings_loading_deleting), false);
        ApiClient.getDeviceApi()
                .deleteNut(ApiClient.buildBody("tagId", nut.tagId))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        DialogUtils.hideLoading(AboutNutActivity.this);
                        AboutNutActivity.onDeleteSucceeded(AboutNutActivity.this, nut);
                    }

                    @Override
                    public void onError(ApiError err) {
                        DialogUtils.hideLoading(AboutNutActivity.this);

                        switch (err.errorCode) {
                            // Code 304 also counts as success here, as it does in deleteSharedNut.
                            case 304:
                                AboutNutActivity.onDeleteSucceeded(AboutNutActivity.this, nut);
                                break;

                            default:
                                ApiUtils.handleApiError(AboutNutActivity.this,
                                        err.errorCode, err.errorMsg);
                                break;
                        }
                    }
                });
    }

    /**
     * Static forwarders used by the API callbacks; each one calls the instance method on the given
     * activity.
     */
    public static void onDeleteSucceeded(AboutNutActivity activity, Nut nut) {
        activity.finishAndGoToMain(nut);
    }

    public static void reportDeleteWithStatus(AboutNutActivity activity, Nut nut, String status) {
        activity.reportDeviceDelete(nut, status);
    }

    /**
     * Sends one "event_device_delete" analytics event with three string values, using "Null" when
     * the nut or its category is missing. The productId is written under "key_device_id" and the
     * category under "key_device_type".
     */
    public final void reportDeviceDelete(final Nut nut, String status) {
        String deviceId = "Null";
        if (nut != null) {
            deviceId = nut.productId + "";
        }
        String productId = "Null";
        if (nut != null && nut.category != null) {
            productId = nut.category;
        }

        final Map<String, String> values = new HashMap<>();
        values.put("key_device_id", deviceId);
        values.put("key_device_type", productId);
        values.put("key_device_status", status);
        Analytics.onEvent(this, "event_device_delete",
                values);
    }

    /**
     * Asks for storage first, then camera, one request at a time; each grant comes back through
     * onRequestPermissionsResult and re-enters here. With both held it opens the picker, which
     * itself requires an owner.
     */
    public final void requestAvatarPick() {
        if (ContextUtils.hasStoragePermission(this)) {
            if (ContextUtils.hasCameraPermission(this)) {
                showPickPhotoDialog();
            } else {
                ContextUtils.requestCameraPermission(this,
                        CAMERA_PERMISSION_REQUEST_CODE);
            }
        } else {
            ContextUtils.requestStoragePermission(this,
                    STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Tap counters for the hidden actions; each starts at 0 for a new activity instance and is
     * only ever incremented.
     */
    public int avatarTapCount = 0;
    public int batteryTapCount = 0;
    public int productIdTapCount = 0;

}
