/*
 * Shows the details of one tracked device passed in through the "nut" intent extra and lets the
 * user edit it or remove it. onCreate fills the screen through showNutInfo. Taps, dialog buttons,
 * activity results and BLE service messages all change the same `nut` object, which is then saved
 * through updateNut. Removal runs in one of three ways: a BLE command plus a server call for a
 * device the user owns, a share-removal call for a shared device, or sending the user to share
 * management first when an owned device still has share users. Every successful removal ends in
 * finishAfterDelete, which refreshes the device and returns to MainActivity.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.DeleteNutDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PickPhotoUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * @description 设备管理页
 */
public class AboutNutActivity extends BaseActivity implements View.OnClickListener
        , BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {
    /**
     * The device shown on this screen, taken from the "nut" intent extra in onCreate. Edits and
     * activity results change this same object in place before handing it to updateNut, so the
     * screen and the saved copy stay in step.
     */
    public Nut nut;
    /**
     * Tap counters for the hidden multi-tap actions in onClick. They are never reset, so
     * GeneralUtil.isMultiClick always receives the running total for the activity's lifetime.
     */
    public int activatedTimeClicks = 0;
    public int batteryClicks = 0;
    public int productIdClicks = 0;
    /**
     * Both the name and the remark editors use the tag "input_text". editDeviceName and editRemark
     * set this flag before showing the dialog, and onDialogButtonClick reads it to choose which
     * field gets the entered text.
     */
    public boolean editingName = false; // 正在输入昵称，否则为备注
    /**
     * A 30-second timeout for deleting a connected device. onDialogButtonClick starts it after
     * sending the BLE command. handleDeviceCommandResult cancels it when the code 57 result
     * arrives, and onDestroy cancels it and sets it to null so later starts and cancels are
     * skipped.
     */
    public CountDownTimer deleteTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // No command result arrived within 30 s, so the spinner is removed and a failure toast
            // is shown. The device and its deleteState are left unchanged, so the user can try
            // again.
            ProgressDialogFragment.dismissProgress(AboutNutActivity.this);
            ToastUtils.showToast(AboutNutActivity.this,
                    getString(R.string.settings_delete_failure));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only set up here; the actual bind and unbind happen in onStart and onStop.
        initServiceBinding();
        setContentView(R.layout.activity_about_nut);
        setActionBarTitleRes(R.string.title_about_nut);
        Intent intent = getIntent();
        // finishIfNull returns the value it checks, which is why the next line can assign its
        // result straight to nut.
        finishIfNull(intent);
        nut = finishIfNull(intent.getParcelableExtra("nut"));
        // Runs even when nut is null, because showNutInfo still registers all click listeners in
        // that case.
        showNutInfo(nut);
    }

    /**
     * 显示Nut信息
     *
     * @param nut Nut
     */
    public final void showNutInfo(Nut nut) {
        // The fields are filled only when a device exists, but the listener setup after this block
        // always runs.
        if (nut != null) {
            CircleImageView imageView = findViewById(R.id.civ_avatar);
            // Reads this.nut rather than the parameter; onCreate passes the same object, so both
            // refer to one device.
            MyImageLoader.showNutImage(imageView, this.nut);
            TextView nutName = findViewById(R.id.tv_about_device_name_text);
            String name = nut.name;
            // TextUtils.isEmpty treats null and "" alike, so a missing value shows the "-"
            // placeholder; the same rule applies to each field below.
            nutName.setText(TextUtils.isEmpty(name) ? "-" : name);
            TextView nutRemark = findViewById(R.id.tv_about_device_remark_text);
            String remark = nut.remark;
            nutRemark.setText(TextUtils.isEmpty(remark) ? "-" : remark);
            TextView nutCategory = findViewById(R.id.tv_about_device_category_text);
            String category = nut.getCategoryName();
            nutCategory.setText(category);
            TextView activatedTime = findViewById(R.id.tv_activated_time);
            String dateString = FormatUtils.formatDateTime(nut.createTime);
            activatedTime.setText(TextUtils.isEmpty(dateString) ? "-" : dateString);
            TextView productId = findViewById(R.id.tv_product_id);
            String productIdText = String.valueOf(nut.productId);
            productId.setText(TextUtils.isEmpty(productIdText) ? "-" : productIdText);
            TextView mac = findViewById(R.id.tv_mac);
            String macText = nut.getMacAddress();
            mac.setText(TextUtils.isEmpty(macText) ? "-" : macText);
            TextView deviceId = findViewById(R.id.tv_device_id);
            String deviceIdText = nut.deviceId;
            deviceId.setText(TextUtils.isEmpty(deviceIdText) ? "-" : deviceIdText);
            TextView hardware = findViewById(R.id.tv_hardware);
            String hardwareText = nut.hardwareVersion;
            hardware.setText(TextUtils.isEmpty(hardwareText) ? "-" : hardwareText);
            TextView firmware = findViewById(R.id.tv_firmware);
            String firmwareText = nut.firmwareVersion;
            firmware.setText(TextUtils.isEmpty(firmwareText) ? "-" : firmwareText);
            //电池图标
            ImageView ivBattery = findViewById(R.id.iv_battery);
            // The icon and the percentage text share one slot. The icon starts visible and the
            // text starts hidden, and tapping either one swaps them.
            setBatteryIcon(ivBattery, nut);
            ivBattery.setVisibility(View.VISIBLE);
            ivBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.iv_battery).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.tv_battery)).setVisibility(View.VISIBLE);
                }
            });
            //电池电量
            TextView tvBattery = findViewById(R.id.tv_battery);
            String battery = nut.getBatteryText();
            tvBattery.setText(!TextUtils.isEmpty(battery)
                    ? battery : "-");
            tvBattery.setVisibility(View.GONE);
            tvBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.iv_battery).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_battery)).setVisibility(View.GONE);
                }
            });
            TextView deviceDelete = findViewById(R.id.tv_about_device_delete);
            // Owners see the unbind label; shared users see the remove-share label. The tap
            // handler in onClick branches on the same isMaster flag.
            deviceDelete.setText(getString(nut.isOwner
                    ? R.string.settings_more_unbind : R.string.settings_more_del_share));
        }
        // Every row routes to onClick in this activity, which dispatches on the view id.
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
    public void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop keeps the BLE service bound only between these two
        // lifecycle callbacks.
        bindBleService();
    }

    @Override
    public void onStop() {
        unbindBleService();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a pending onFinish from dismissing dialogs and showing a toast after
        // the activity is gone.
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

    /**
     * 处理结果：根据请求码的不同进行处理。
     *
     * @param requestCode 请求码
     * @param resultCode  处理结果码
     * @param data        返回的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 103 is the request code openCategorySetting uses. An empty selection leaves the
            // category unchanged and nothing is saved.
            case 103:
                if (data == null || isFinishing()) {
                    return;
                }
                String chooseCategory = data.getStringExtra("selected_category");
                if (nut != null) {
                    if (!TextUtils.isEmpty(chooseCategory)) {
                        nut.category = chooseCategory;
                        // The avatar is redrawn along with the category text, since showNutImage
                        // is given the device with its new category.
                        CircleImageView imageView = findViewById(R.id.civ_avatar);
                        MyImageLoader.showNutImage(imageView, nut);
                        TextView nutCategory = findViewById(R.id.tv_about_device_category_text);
                        nutCategory.setText(nut.getCategoryName());
                        updateNut(nut);
                    }
                }
                break;
            // Handled as the crop result; crops are started from onPickPhotoResult. Unlike the
            // other cases, there is no isFinishing check here.
            case 6709:
                if (data == null) {
                    Timber.d("crop image error");
                    return;
                }
                if (nut != null) {
                    String filePath = PickPhotoUtils.getCropResultPath(data);
                    nut.imageUrl = filePath;
                    ImageView imageView = findViewById(R.id.civ_avatar);
                    MyImageLoader.showNutImage(imageView, nut);
                    // markChanged comes before updateNut so the new image path is saved together
                    // with the changed flag.
                    nut.markChanged();
                    updateNut(nut);
                }
                break;
            // 104 comes back from openShareManage. Only the share list is copied over, so the next
            // confirmDelete sees the current list of share users.
            case 104:
                if (data == null || isFinishing()) {
                    return;
                }
                Nut changedNut = data.getParcelableExtra("nut");
                if (this.nut != null && changedNut != null) {
                    this.nut.setShareUsers(changedNut.shareUsers);
                }
                break;
            default:
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the code pickAvatarWithPermission requests. Once every permission is granted, the
        // avatar pick is retried without another tap.
        if (requestCode == 101
                || requestCode == 102) {
            if (GeneralUtil.isAllGranted(grantResults)) {
                pickAvatarWithPermission();
            }
        }
    }

    @Override
    public void onServiceMessage(Message msg) {
        // Service messages that arrive while the activity is finishing are dropped.
        if (isFinishing()) {
            return;
        }
        Bundle data = msg.getData();
        switch (msg.what) {
            // Message 61 carries device command results; other message types are ignored here.
            case 61:
                handleDeviceCommandResult(data);
                break;
            default:
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_avatar:
            case R.id.tv_edit_avatar:
                pickAvatarWithPermission();
                break;
            case R.id.fl_about_device_category:
                openCategorySetting();
                break;
            case R.id.fl_about_device_name:
                editDeviceName();
                break;
            case R.id.fl_about_device_remark:
                editRemark();
                break;
            case R.id.fl_about_nut_activated_time:
                // When isMultiClick accepts the count, the same text view shows firstActivatedTime
                // in place of activatedTime, and the view keeps that value.
                activatedTimeClicks++;
                if (nut != null && GeneralUtil.isMultiClick(activatedTimeClicks)) {
                    TextView activatedTime = findViewById(R.id.tv_activated_time);
                    String dateString = FormatUtils.formatDateTime(nut.createTime);
                    activatedTime.setText(TextUtils.isEmpty(dateString) ? "-" : dateString);
                }
                break;
            case R.id.fl_about_nut_product_id:
                productIdClicks++;
                // This is the only code shown that makes the advanced settings entry visible; its
                // starting visibility comes from the layout.
                if (GeneralUtil.isMultiClick(productIdClicks)) {
                    findViewById(R.id.tv_advanced_setting).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.fl_about_nut_mac:
                // The copy rows place the value on the clipboard under a string-resource label,
                // and do nothing when the value is empty.
                if (nut != null && !TextUtils.isEmpty(nut.getMacAddress())) {
                    GeneralUtil.copyToClipboard(this, getString(R.string.about_device_mac_address),
                            nut.getMacAddress());
                }
                break;
            case R.id.fl_about_nut_device_id:
                if (nut != null && !TextUtils.isEmpty(nut.deviceId)) {
                    GeneralUtil.copyToClipboard(this, getString(R.string.about_device_device_id),
                            nut.deviceId);
                }
                break;
            case R.id.fl_about_nut_hardware:
                if (nut != null && !TextUtils.isEmpty(nut.hardwareVersion)) {
                    GeneralUtil.copyToClipboard(this, getString(R.string.about_device_hardware_version),
                            nut.hardwareVersion);
                }
                break;
            case R.id.fl_about_nut_firmware:
                if (nut != null && !TextUtils.isEmpty(nut.firmwareVersion)) {
                    GeneralUtil.copyToClipboard(this, getString(R.string.about_device_firmware_version),
                            nut.firmwareVersion);
                }
                break;
            case R.id.fl_about_nut_battery:
                // After enough taps, opens the battery history for this device, passing deviceId
                // as "device_id".
                batteryClicks++;
                if (nut != null && GeneralUtil.isMultiClick(batteryClicks)) {
                    Intent intent = new Intent(this, BatteryListActivity.class);
                    intent.putExtra("device_id", nut.deviceId);
                    startActivityByDirection(intent);
                }
                break;
            case R.id.fl_about_device_delete:
                // A null device also goes to confirmDelete, which returns straight away. A shared
                // device skips the network and connection checks and goes directly to the
                // share-removal dialog.
                if (nut == null || nut.isOwner) {
                    confirmDelete();
                } else {
                    showSubDeleteDialog();
                }
                break;
            case R.id.tv_advanced_setting:
                if (nut != null) {
                    Intent intent = new Intent(this, AdvancedSettingActivity.class);
                    intent.putExtra("nut", nut);
                    startActivityByDirection(intent);
                }
                break;
            default:
        }
    }

    /**
     * 进入Nut类目设置页面
     */
    public final void openCategorySetting() {
        // Only the owner may change the category; the result returns through onActivityResult with
        // code 103.
        if (nut != null && nut.isOwner) {
            Intent intent = new Intent(this, SettingCategoryActivity.class);
            intent.putExtra("nut", nut);
            startActivityForResultByDirection(intent, 103);
        }
    }


    /**
     * 编辑Nut名称
     */
    public final void editDeviceName() {
        // Only the owner may rename. The flag is set before the dialog shows so the reply is
        // applied to the name.
        if (nut == null || !nut.isOwner) {
            return;
        }
        editingName = true;
        InputTextDialogFragment.newTitledInstance(this, nut.name, this)
                .showWithTag(this, "input_text");
    }

    /**
     * 编辑Nut备注
     */
    public final void editRemark() {
        if (nut == null || !nut.isOwner) {
            return;
        }
        // The flag is cleared so the shared "input_text" reply is written to the remark.
        editingName = false;
        InputTextDialogFragment.newTitledInstance(this, nut.remark, this)
                .showWithTag(this, "input_text");
    }


    /**
     * 确认删除
     */
    public final void confirmDelete() {
        if (nut == null) {
            return;
        }
        // Removal always needs the server, so the network is checked before any dialog is shown.
        if (!GeneralUtil.isNetworkAvailable(this)) {
            ToastUtils.showUpdateWarnToastResource(this,
                    R.string.toast_connect_internet_delete);
            return;
        }
        // 如果设备是master的并且还有分享列表，不能删除设备；只能unshare分享列表
        if (nut.isOwner && nut.shareUsers != null && nut.shareUsers.size() > 0) {
            showMasterDeleteDialog();
        } else if (nut.isConnected() || nut.isLost()) {
            showDeleteDialog();
        } else {
            showDeleteDisconnectDialog();
        }
    }

    /**
     * 打开分享管理页
     */
    public void openShareManage() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", nut);
        // The result returns with code 104 so the updated share list can be copied back.
        startActivityForResultByDirection(intent, 104);
    }

    /**
     * 设置电池的显示图标
     *
     * @param batteryIcon 电池imageview
     * @param nut         nut
     */
    public final void setBatteryIcon(ImageView batteryIcon, Nut nut) {
        if (batteryIcon == null || nut == null) {
            return;
        }
        // An icon is shown only when the device is connected and reports a level. The first
        // matching level wins, and a level that matches none of the checks falls back to the full
        // icon.
        if (nut.isConnected() && nut.hasBatteryLevel()) {
            int drawableId;
            if (nut.isBatteryFull()) {
                drawableId = R.drawable.ic_list_battery_full_gray;
            } else if (nut.isBatteryUnderFull()) {
                drawableId = R.drawable.ic_list_battery_under_full_gray;
            } else if (nut.isBatteryHalf()) {
                drawableId = R.drawable.ic_list_battery_half_gray;
            } else if (nut.isBatteryLow()) {
                drawableId = R.drawable.ic_list_battery_low_gray;
            } else if (nut.isBatteryCriticallyLow()) {
                drawableId = R.drawable.ic_list_battery_critically_low_gray;
            } else {
                drawableId = R.drawable.ic_list_battery_full_gray;
            }
            batteryIcon.setImageResource(drawableId);
        } else {
            batteryIcon.setImageResource(R.drawable.ic_list_battery_none);
        }
    }

    /**
     * 设备控制命令的回调:淘汰命令结果回调。
     *
     * @param data msg.data
     */
    public final void handleDeviceCommandResult(Bundle data) {
        if (data == null) {
            Timber.d("device control callback fail, command is null.");
            return;
        }
        // The command code and device id are read from the message bundle by DeviceCmdFactory.
        final int cmdCode = DeviceCmdFactory.getCmdCode(data);
        String deviceId = DeviceCmdFactory.getDeviceId(data);
        // Results for other devices are ignored so another tag's reply cannot finish this removal.
        if (isNotCurrentDevice(deviceId)) {
            return;
        }
        // Only code 57, the reply to the delete command sent from onDialogButtonClick, is handled
        // here.
        if (cmdCode == 57) {
            boolean isSuccess = DeviceCmdFactory.readFlagResultCopy(data);
            // Cancelling first keeps the timeout from showing its failure toast after a real
            // reply.
            if (deleteTimer != null) {
                deleteTimer.cancel();
            }
            ProgressDialogFragment.dismissProgress(AboutNutActivity.this);
            if (isSuccess) {
                // Maps the connection state for analytics: 1 gives "value_connect", 2 gives
                // "value_lost", and any other value gives "value_disconnect".
                int status = nut.state;
                String deleteStatus;
                if (status == 1) {
                    deleteStatus = "value_connect";
                } else if (status == 2) {
                    deleteStatus = "value_lost";
                } else {
                    deleteStatus = "value_disconnect";
                }
                trackDeleteEvent(nut, deleteStatus);
                unbindNut(nut);
            } else {
                ToastUtils.showToastResource(AboutNutActivity.this,
                        R.string.settings_delete_failure);
            }
        }
    }

    /**
     * 当前设备不是nut
     *
     * @param deviceId 待判断的设备tag
     * @return true 当前设备不是nut
     */
    public final boolean isNotCurrentDevice(String deviceId) {
        // A missing device counts as "not current", so every result is ignored until nut is set.
        return nut == null || !nut.deviceId.equals(deviceId);
    }

    /**
     * 删除Nut并离开页面
     *
     * @param nut Nut
     */
    public final void finishAfterDelete(Nut nut) {
        if (nut != null) {
            // refreshNut runs before leaving so the main screen picks up the deleted state.
            refreshNut(nut);
            goToMainActivity();
        }
    }

    /**
     * 修改Nut状态，并删除Nut。
     *
     * @param nut Nut
     */
    public final void unbindNut(Nut nut) {
        if (nut == null) {
            return;
        }
        // A device already at deleteState 3 skips the server call and leaves at once.
        if (nut.syncState == Nut.SYNC_BIND) {
            finishAfterDelete(nut);
            return;
        }
        // State 1 is saved before the server request, so the local copy is marked even if the
        // request then fails.
        nut.syncState = Nut.SYNC_DELETE;
        updateNut(nut);
        deleteNutRemote(nut);
    }

    /**
     * 从云端删除设备，完成后离开页面。
     *
     * @param nut Nut
     */
    public final void deleteNutRemote(final Nut nut) {
        if (nut == null) {
            return;
        }
        // The spinner stays up until either callback dismisses it.
        ProgressDialogFragment.showProgress(AboutNutActivity.this,
                getString(R.string.settings_loading_deleting), false);
        // The server deletes by tagId, not by deviceId.
        AppRetrofit.getNutApi().deleteNut(
                AppRetrofit.createRequestBody("tagId", nut.tagId))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        ProgressDialogFragment.dismissProgress(AboutNutActivity.this);
                        finishAfterDelete(nut);
                    }

                    @Override
                    public void onError(ApiError error) {
                        ProgressDialogFragment.dismissProgress(AboutNutActivity.this);
                        int errCode = error.errorCode;
                        // Error code 304 takes the same path as success and leaves the screen;
                        // other errors show a message and the user stays on this page.
                        if (errCode == 304) {
                            finishAfterDelete(nut);
                        } else {
                            HandleErrorHelper.showErrorByCode(AboutNutActivity.this,
                                    errCode, error.errorMsg);
                        }
                    }
                });
    }

    /**
     * 删除从设备，完成后离开页面。
     *
     * @param nut Nut
     */
    public final void deleteSharedNut(final Nut nut) {
        if (nut == null) {
            return;
        }
        LoadingDialogFragment.showLoading(this);
        // The request carries the share id, with an empty string as the second argument.
        DeleteSharedRequestBody body = new DeleteSharedRequestBody(nut.shareId, "");
        AppRetrofit.getShareApi().deleteShared(body).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                ProgressDialogFragment.dismissProgress(AboutNutActivity.this);
                String deviceId = nut.deviceId;
                // After the server accepts, createUnbindCommand with false is sent for the device
                // before the event is tracked and the screen is left.
                sendRequestWithBundle(DeviceCmdFactory.createUnbindCommand(deviceId, false));
                trackDeleteEvent(nut, "value_shared");
                finishAfterDelete(nut);
            }

            @Override
            public void onError(ApiError error) {
                ProgressDialogFragment.dismissProgress(AboutNutActivity.this);
                int errCode = error.errorCode;
                // These three codes also finish the removal and track the event, but unlike the
                // success path they send no BLE command.
                if (errCode == 304
                        || errCode == 318
                        || errCode == 316) {
                    trackDeleteEvent(nut, "value_shared");
                    finishAfterDelete(nut);
                } else {
                    HandleErrorHelper.showErrorByCode(AboutNutActivity.this,
                            errCode, error.errorMsg);
                }
            }
        });
    }

    /**
     * 跳转主页。
     */
    public final void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes every activity above an existing MainActivity in the task, including
        // this one, so the user does not return to a removed device.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivitySimple(intent);
    }

    /**
     * 显示删除disconnect设备弹框
     */
    public final void showDeleteDisconnectDialog() {
        String message = getString(R.string.dmsg_delete_disconnect);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_delete, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment dialogFragment = DeleteNutDialogFragment
                .newInstance(nut, message, builder);
        // The "delete" tag routes the positive button to the matching case in onDialogButtonClick.
        dialogFragment.showWithTag(this, "delete");
        // 产品配置了解绑倒计时时，删除按钮在倒计时结束前不可用
        Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
        if (product != null) {
            Product.UnbindCountdown unbindCountdown = product.unbindCountdown;
            if (unbindCountdown != null
                    && unbindCountdown.enable == 1) {
                int second = unbindCountdown.seconds;
                if (second > 0) {
                    startDeleteCountdown(dialogFragment, second);
                }
            }
        }
    }

    /**
     * 显示删除设备弹框
     */
    public final void showDeleteDialog() {
        String message = getString(R.string.dmsg_delete_nut);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_delete, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment dialogFragment = DeleteNutDialogFragment
                .newInstance(nut, message, builder);
        dialogFragment.showWithTag(this, "delete");
    }

    /**
     * 显示master用户删除弹框
     */
    public final void showMasterDeleteDialog() {
        String message = getString(R.string.dmsg_delete_nut_with_share);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setNegativeButton(R.string.dbtn_ok, null)
                .setPositiveButton(R.string.dbtn_confirm, this);
        DeleteNutDialogFragment dialogFragment = DeleteNutDialogFragment
                .newInstance(nut, message, builder);
        dialogFragment.showWithTag(this, "master_delete_shared");
    }

    /**
     * 显示sub删除弹框
     */
    public final void showSubDeleteDialog() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment dialogFragment = DeleteNutDialogFragment
                .newInstance(nut, getString(R.string.dmsg_delete_shared_nut), builder);
        // Confirming leads to deleteSharedNut through the "sub_delete_shared" tag.
        dialogFragment.showWithTag(this, "sub_delete_shared");
    }

    private CountDownTimer deleteCountdownTimer;

    /**
     * 开始倒计时
     *
     * @param dialogFragment DeleteNutDialogFragment
     * @param second         倒计时总时间，单位为秒。
     */
    public final void startDeleteCountdown(final DeleteNutDialogFragment dialogFragment,
                                           final int second) {
        if (dialogFragment == null) {
            return;
        }
        if (deleteCountdownTimer != null) {
            deleteCountdownTimer.cancel();
        }
        // One extra second is added because integer division truncates. With second = 5 the timer
        // runs 6000 ms, and an early tick at about 5999 ms shows "(5)". The button unlocks in
        // onFinish at about 6 s.
        CountDownTimer countDownTimer = new CountDownTimer((second + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int diff = (int) millisUntilFinished / 1000;
                String buttonMessage = getString(R.string.dbtn_delete) + "(" + diff + ")";
                // Each tick disables and greys the button again, so only onFinish leaves it
                // enabled with its normal label and background.
                dialogFragment.setPositiveButtonEnabled(false);
                dialogFragment.setPositiveButtonText(buttonMessage);
                dialogFragment.setPositiveButtonBackground(R.drawable.bg_btn_gray_def);
            }

            @Override
            public void onFinish() {
                dialogFragment.setPositiveButtonEnabled(true);
                dialogFragment.setPositiveButtonText(R.string.dbtn_delete);
                dialogFragment.setPositiveButtonBackground(R.drawable.bg_btn_orange_selector);
            }
        };
        deleteCountdownTimer = countDownTimer;
        countDownTimer.start();
    }

    /**
     * 有权限时选择头像，否则申请权限。
     */
    public final void pickAvatarWithPermission() {
        // Without permission, code 101 is requested and onRequestPermissionsResult calls this
        // method again once it is granted.
        if (GeneralUtil.hasPhotoPermission(this)) {
            pickAvatar();
        } else {
            GeneralUtil.requestPhotoPermission(this,
                    101);
        }
    }

    /**
     * 选择头像。
     */
    public final void pickAvatar() {
        // Only the owner may change the avatar.
        if (this.nut == null || !this.nut.isOwner) {
            return;
        }
        PickPhotoBLDialog.newInstance()
                .setTypeListener((tag, bundle) -> onPickPhotoResult(tag, bundle))
                .showBottomSheet(getSupportFragmentManager());
    }

    /**
     * 选择照片
     *
     * @param tag    选择方法
     * @param bundle 请求
     */
    private void onPickPhotoResult(String tag, Bundle bundle) {
        // Only camera and gallery picks lead to cropping. The crop result returns through
        // onActivityResult, which stores the path and saves the device.
        switch (tag) {
            case "pick_photo_camera":
            case "pick_photo_gallery":
                String picFilePath = bundle.getString("pick_photo_path");
                PickPhotoUtils.startCrop(this, picFilePath);
                break;
            default:
                break;
        }
    }

    /**
     * 上报删除设备事件
     */
    public final void trackDeleteEvent(Nut nut, String value) {
        Map<String, String> params = new HashMap<>();
        String key = "key_device_id";
        String value1 = "Null";
        String key2 = "key_device_type";
        // The key_device_id entry carries productId as text, or "Null" when there is no device. A
        // missing category is also sent as "Null".
        params.put(key, nut != null ? nut.productId + "" : "Null");
        if (nut != null && nut.category != null) {
            value1 = nut.category;
        }
        params.put(key2, value1);
        String key3 = "key_device_status";
        params.put(key3, value);
        String key4 = "event_device_delete";
        NutTrackerApplication.getInstance()
                .getStatsApi().trackEvent(key4, params);
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment, int which) {
        // Each dialog's tag decides the action, so the tags used in the show*Dialog methods must
        // match these cases.
        switch (dialogFragment.getTag()) {
            case "delete":
                // Without a network, a warning is shown and the dialog's action is dropped.
                if (!GeneralUtil.isNetworkAvailable(this)) {
                    ToastUtils.showWarnToastResource(this, R.string.error_no_network);
                    break;
                }
                if (nut == null) {
                    return;
                }
                // For a connected device, createUnbindCommand is sent with true and the outcome
                // waits for the code 57 reply, guarded by the 30-second deleteTimer. For any other
                // device the command is sent with false and the server removal starts at once
                // through unbindNut.
                if (nut.isConnected()) {
                    String deviceId = nut.deviceId;
                    sendRequestWithBundle(DeviceCmdFactory.createUnbindCommand(deviceId, true));
                    ProgressDialogFragment.showProgress(AboutNutActivity.this,
                            getString(R.string.settings_loading_deleting), false);
                    if (deleteTimer != null) {
                        deleteTimer.start();
                    }
                } else {
                    String deviceId = nut.deviceId;
                    sendRequestWithBundle(DeviceCmdFactory.createUnbindCommand(deviceId, false));
                    unbindNut(nut);
                }
                break;
            case "input_text":
                String content = ((InputTextDialogFragment) dialogFragment).getText();
                // The name is saved only when it actually differs and is marked changed first; the
                // remark is saved on every confirm without markChanged.
                if (editingName) {
                    if (nut != null && !TextUtils.equals(nut.name, content)) {
                        nut.name = content;
                        TextView nutName = findViewById(R.id.tv_about_device_name_text);
                        nutName.setText(content);
                        nut.markChanged();
                        updateNut(nut);
                    }
                } else {
                    if (nut != null) {
                        nut.remark = content;
                        TextView nutRemark = findViewById(R.id.tv_about_device_remark_text);
                        nutRemark.setText(content);
                        updateNut(nut);
                    }
                }
                break;
            case "master_delete_shared":
                openShareManage();
                break;
            case "sub_delete_shared":
                deleteSharedNut(nut);
                break;
            default:
                break;
        }
    }
}
