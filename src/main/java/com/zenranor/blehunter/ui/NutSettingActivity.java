/*
 * Shows and edits the settings of one bound device that arrives in the "nut" intent extra, keeping
 * a status header and a sliding panel of setting rows in step with it. onCreate reads the device
 * into mNut, builds the header and panel through initSlidingPanel, updateStatusViews and
 * bindViews, then observes a NutViewModel whose updates replace mNut after merging with the
 * current copy. While the screen is resumed, a handler loop sends an RSSI query every 3.5 seconds,
 * and service messages routed through onServiceMessage refresh the status line only when they name
 * this device. Row clicks open child screens, three of them for a result with request codes 10, 11
 * and 12, or raise dialogs tagged with a string that onDialogClick uses to choose the server call
 * or firmware step to run.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;

import b.m.a.c_2;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.dfu.DfuActivity;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CheckFirmwareVersionRequestBody;
import com.zenranor.blehunter.rxApi.model.DeclareLosingRequestBody;
import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;
import com.zenranor.blehunter.ui.widget.TrickCircleImageView;
import com.zenranor.blehunter.ui.widget.slidinguppanel.SlidingUpPanelLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import lib.nut.core.Analytics;
import lib.nut.core.AppConfig;
import lib.nut.core.AvatarLoader;
import lib.nut.core.JsonUtils;
import lib.nut.core.api.ApiCallback;
import lib.nut.core.api.ApiClient;
import lib.nut.core.api.ApiErrorHandler;
import lib.nut.core.cache.DeviceCache;
import lib.nut.core.command.ActionFactory;
import lib.nut.core.firmware.FirmwareUpdater;
import lib.nut.core.model.BoundNutRecord;
import lib.nut.core.model.FirmwareInfo;
import lib.nut.core.model.SessionManager;
import lib.nut.core.ui.dialog.base.AppDialog.DialogBuilder;
import lib.nut.core.ui.dialog.base.DialogCallback;
import lib.nut.core.ui.dialog.base.DialogFactory;
import lib.nut.core.ui.dialog.base.DialogManager;
import lib.nut.core.ui.dialog.base.DialogUtils;
import lib.nut.core.ui.dialog.base.LoadingDialog;
import lib.nut.core.ui.dialog.base.TempSilentPickerFragment;
import lib.nut.core.ui.widget.panel.ScrollableViewHelper;
import lib.nut.core.util.ContextUtils;
import lib.nut.core.util.DisplayUtils;
import lib.nut.core.util.PreferenceUtils;
import lib.nut.core.util.SnackbarUtils;
import lib.nut.core.util.TimeDifferenceMgr;
import lib.nut.core.util.ToastUtil;
import lib.nut.core.viewmodel.NutViewModel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NutSettingActivity extends BaseActivity implements View.OnClickListener, DialogCallback {

    /**
     * Device shown on this screen and shared by every handler. It is replaced by view model
     * updates and by request-code-10 results, so do not cache it elsewhere. buildDebugInfo,
     * openHelp and startDfuFlow dereference it without their own check, so they rely on onCreate
     * having set it.
     */
    public Nut mNut;

    /**
     * Timer that ticks once per second while a temporary silence is active. startSilentCountdown
     * cancels any earlier timer before creating one, so at most one runs; cancelCountdown and
     * onDestroy stop it and null the field.
     */
    public CountDownTimer mSilentCountDownTimer;

    /**
     * Cached text from buildDebugInfo, set only in debug mode and null otherwise.
     * handleDeviceControlResult rebuilds it when it is empty and shows it with the latest rssi
     * appended.
     */
    public String mDebugInfo;
    public TextView mDebugInfoView;

    public SlidingUpPanelLayout mSlidingUpPanel;
    public NestedScrollView mDragView;
    public TrickCircleImageView mAvatarView;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * the refresh runnable runs on that thread and may call sendCommand there.
     */
    public Handler mHandler = new Handler();
    /**
     * Re-posts itself: each run sends one RSSI query and then schedules the next run 3500 ms
     * later. The chain ends only when stopRefreshLoop removes the pending callback, so the post in
     * onResume and the removal in onPause must stay paired or queries would go on after the screen
     * is paused.
     */
    public Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            requestNutStatus();
            mHandler.postDelayed(mRefreshRunnable, 3500L);
        }
    };

    /**
     * Adapter that lets the bind-success dialog's positive button open the permission screen. The
     * dialog and button arguments are not read.
     */
    private void openPermissionStatusFromDialog(c_2 dialog, int which) {
        openPermissionStatus();
    }

    /**
     * Maps the picker's request key to a silence length in seconds. Any key not listed leaves
     * seconds at 0, and then nothing is changed. For example, "temp_silent_time_2" gives 3600 s;
     * if the real-or-local clock reads 1,000,000, the stored deadline becomes 1,003,600.
     */
    private void applyTempSilentOption(String requestKey, Bundle bundle) {
        int seconds = 0;
        switch (requestKey) {
            case "temp_silent_time_1":
                seconds = 30 * 60;
                break;
            case "temp_silent_time_2":
                seconds = 60 * 60;
                break;
            case "temp_silent_time_3":
                seconds = 2 * 60 * 60;
                break;
            case "temp_silent_time_4":
                seconds = 4 * 60 * 60;
                break;
            case "temp_silent_time_6":
                seconds = 6 * 60 * 60;
                break;
            default:
                break;
        }
        // The order matters. The deadline is stored and persisted first, then the silent command
        // is sent with false, then the row text is drawn from the new deadline. The countdown
        // starts last because it reads offlineAlertTimeout to compute the remaining time.
        if (seconds > 0 && mNut != null) {
            mNut.offlineAlertTimeout = TimeDifferenceMgr.getRealOrLocalTimeSeconds() + seconds;
            saveNut();
            sendCommand(ActionFactory.buildSilentAlertCommand(mNut.deviceId, false));
            TextView tempSilentView = (TextView) findViewById(R.id.tv_setting_temp_silent_time);
            if (tempSilentView != null) {
                tempSilentView.setText(mNut.getTempSilentTimeText());
            }
            ToastUtil.showPopup(this, R.string.pop_window_temp_silent_open);
            startSilentCountdown();
        }
    }

    /**
     * Messages are ignored once the activity is finishing or when they carry no bundle. Codes 21
     * to 24 are filtered here against this device's id, while code 61 is passed to
     * handleDeviceControlResult, which does its own device check. Other codes fall through
     * unhandled.
     */
    @Override
    public void onServiceMessage(Message msg) {
        if (isFinishing()) return;
        Bundle data = msg.getData();
        if (data == null) return;
        String deviceId = data.getString("device_id", null);
        switch (msg.what) {
            case 21:
            case 22:
                // isOtherDevice also returns true when mNut is null, so this guard keeps the rssi
                // path from touching a missing device.
                if (isOtherDevice(deviceId)) return;
                int rssi = data.getInt("bluetooth_service_extra_value");
                updateNearbyStatus(rssi);
                break;
            case 23:
                if (isOtherDevice(deviceId)) return;
                // Only a state of 2 is changed here, and it becomes 1, after which the header is
                // redrawn. Any other state is left as it is. The repair tip depends only on the
                // result flag, defaulting to false.
                if (mNut.state == 2) {
                    mNut.state = 1;
                    updateStatusViews(mNut);
                }
                if (data.getBoolean("bluetooth_service_extra_result", false)) {
                    showRepairTips(2);
                }
                break;
            case 24:
                if (isOtherDevice(deviceId)) return;
                showRepairTips(0);
                break;
            case 61:
                handleDeviceControlResult(data);
                break;
            default:
                break;
        }
    }

    @Override
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_back_white;
    }

    /**
     * Builds the debug text as CRLF-terminated lines: MAC, device id, hardware-firmware-model
     * joined by hyphens, product id, battery (only when above 0), AD and RF. AD comes from the
     * cached record for the product id and falls back to 9 when there is no record. Example line:
     * hardware "H1", firmware "20" and model "M" give "Device Info:H1-20-M".
     */
    public final String buildDebugInfo() {
        StringBuilder debugBuilder = new StringBuilder();
        debugBuilder.append("Mac Address:").append(mNut.getMacAddress()).append("\r\n");
        debugBuilder.append("DeviceId:").append(mNut.deviceId).append("\r\n");
        debugBuilder.append("Device Info:")
                .append(mNut.hardwareVersion).append("-")
                .append(mNut.firmwareVersion).append("-")
                .append(mNut.deviceModel)
                .append("\r\n");
        debugBuilder.append("ProductId:").append(mNut.productId)
                .append("\r\n");
        if (mNut.batteryLevel > 0) {
            debugBuilder.append("battery:").append(mNut.batteryLevel).append("\r\n");
        }

        BoundNutRecord record = DeviceCache.getInstance().getRecord(mNut.productId);
        int AD = 9;
        if (record != null) {
            AD = record.adValue;
        }
        debugBuilder.append("AD:").append(AD).append("\r\n")
                .append("RF:").append(mNut.rfLevel).append("\r\n");
        return debugBuilder.toString();
    }

    /**
     * Draws the header before the panel so the avatar and action button are set up first. It then
     * sets a peek height of 310 dp converted to pixels and installs DragViewScrollHelper so that
     * dragging follows the nested scroll view's position. The slide listener is empty.
     */
    public final void initSlidingPanel() {
        updateStatusViews(mNut);

        mDebugInfoView = (TextView) findViewById(R.id.tv_debug_info);

        mSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mSlidingUpPanel.setPanelHeight((int) DisplayUtils.dpToPx(this, 310.0F));
        mDragView = (NestedScrollView) findViewById(R.id.nsv_slidingup_dragview);
        mSlidingUpPanel.setScrollableViewHelper(new DragViewScrollHelper());
        mSlidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });
        // bindViews must follow the panel lookup because it fills rows inside the panel layout.
        bindViews();
        // The anchor animation runs only while the preference says the guide is still due, 1200 ms
        // after layout is queued. The runnable rechecks the field before using it.
        if (PreferenceUtils.shouldShowGuide(this, "guide_setting_panel_anchored")) {
            mSlidingUpPanel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSlidingUpPanel != null) {
                        mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    }
                }
            }, 1200);
        }
    }

    /**
     * Returns early when no device is set, which leaves every row unbound and without click
     * listeners. The alert-mode, find-phone and temp-silent frames are hidden for non-owners.
     * Click listeners go on the inner text views, while visibility is set on the enclosing frames.
     */
    public final void bindViews() {
        if (mNut == null) return;
        boolean isMine = mNut.isOwner;
        // historical location
        View mapView = findViewById(R.id.tv_setting_location_history);
        mapView.setOnClickListener(this);
        TextView mapStatusView = (TextView) findViewById(R.id.tv_setting_location_history_status);
        mapStatusView.setText(mNut.hasNewLocation ? getString(R.string.home_new_find) : "");

        // tone
        View toneView = findViewById(R.id.fl_setting_alert_mode);
        toneView.setVisibility(isMine ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_setting_alert_mode).setOnClickListener(this);
        TextView toneStatusView = (TextView) findViewById(R.id.tv_setting_alert_mode_open);
        toneStatusView.setText(mNut.isAlertModeOn() ? getString(R.string.on) : getString(R.string.off));

        // bluetooth ring
        View findPhoneView = findViewById(R.id.fl_setting_find_phone);
        findPhoneView.setVisibility(isMine ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_setting_find_phone).setOnClickListener(this);
        TextView findPhoneStatusView = (TextView) findViewById(R.id.tv_setting_find_phone_open);
        findPhoneStatusView.setText(mNut.isFindPhoneOn() ? getString(R.string.on) : getString(R.string.off));

        View silentTimeView = findViewById(R.id.fl_setting_temp_silent);
        silentTimeView.setVisibility(isMine ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_setting_temp_silent).setOnClickListener(this);
        TextView silentStatusView = (TextView) findViewById(R.id.tv_setting_temp_silent_time);
        silentStatusView.setText(mNut.getTempSilentTimeText());
        // The countdown is started only when a silence is active at bind time;
        // startSilentCountdown checks this again itself.
        if (mNut.isTempSilent()) {
            startSilentCountdown();
        }

        // share manage
        findViewById(R.id.tv_setting_share_manage).setOnClickListener(this);
        // An owner sees the number of share users, left blank when the count is zero or the list
        // is null. For example, 3 users give "3". A non-owner sees the first entry's userName
        // instead, or blank when the list is empty.
        String shareCountText = "";
        if (mNut.isOwner) {
            if (mNut.shareUsers != null) {
                int shareCount = mNut.shareUsers.size();
                if (shareCount > 0) {
                    shareCountText = shareCount + "";
                } else {
                    shareCountText = "";
                }
            }
        } else {
            if (mNut.shareUsers != null && mNut.shareUsers.size() > 0) {
                shareCountText = mNut.shareUsers.get(0).userName;
            }
        }
        TextView shareCountTextView = (TextView) findViewById(R.id.tv_setting_share_manage_text);
        shareCountTextView.setText(shareCountText);

        //system upgrade
        findViewById(R.id.tv_setting_dfu).setOnClickListener(this);
        View dfuNewView = findViewById(R.id.tv_setting_dfu_new);
        // The "new" badge is touched only for DFU-capable devices; otherwise its visibility is
        // left as the layout declares it.
        if (mNut.isDfuSupported()) {
            dfuNewView.setVisibility(mNut.hasNewFirmware() ? View.VISIBLE : View.GONE);
        }

        //about nut
        findViewById(R.id.tv_setting_about_device).setOnClickListener(this);
        // The battery row is filled only when the device reports the feature and a valid level. A
        // level of 85 is shown as "85%".
        if (mNut.hasBatteryFeature() && mNut.isBatteryValid()) {
            TextView batteryView = (TextView) findViewById(R.id.tv_setting_about_nut_text);
            String text = String.format("%s%%", mNut.batteryLevel);
            batteryView.setText(TextUtils.isEmpty(text) ? "-" : text);
        }

        // permission status
        findViewById(R.id.tv_setting_permission).setOnClickListener(this);

        // help
        findViewById(R.id.tv_setting_help).setOnClickListener(this);


    }

    /**
     * Every caller passes mNut, and the method mixes reads of nut and mNut on that basis. Defaults
     * are trick type 2, a white background, green text and a hidden button. Each state branch
     * overrides these, and the button text chosen here is later compared in onClick to decide the
     * action, so the three button strings must stay distinct.
     */
    public final void updateStatusViews(Nut nut) {
        if (nut == null) return;
        mAvatarView = (TrickCircleImageView) findViewById(R.id.civ_avatar);
        mAvatarView.setOnClickListener(this);
        AvatarLoader.loadAvatar(mAvatarView, mNut);
        String statusText;
        int trickType = 2;
        String buttonText = "";
        boolean buttonEnabled = false;
        int buttonBgRes = R.drawable.bg_btn_white_selector;
        int buttonTextColor = R.color.btn_text_green_selector;
        Drawable leftDrawable = null;
        switch (nut.state) {
            // State 1 uses trick type 6, a status built from the online string plus the current
            // distance, and a green call button with a ring icon that is shown whatever the
            // ownership.
            case 1: {
                trickType = 6;
                statusText = getString(R.string.home_nut_status_online) + "｜"
                        + getString(R.string.nut_detail_status_distance) + " "
                        + nut.getDistanceText();

                buttonText = getString(R.string.home_btn_call_device);
                buttonBgRes = R.drawable.bg_btn_green_selector;
                buttonTextColor = R.color.btn_text_white_selector;

                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // are set to the drawable's minimum size first.
                leftDrawable = ContextCompat.getDrawable(this, R.drawable.btn_call_ring_white);
                leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                buttonEnabled = true;
            }
            break;
            // In state 2, trick type 5 is used only when the device was found by others; otherwise
            // it stays 2. The button offers to cancel the declaration and is visible only to the
            // owner.
            case 2: {
                StringBuilder statusTextBuilder = new StringBuilder();
                if (nut.isFoundByOthers(this)) {
                    trickType = 5;
                    statusTextBuilder.append(getString(R.string.nut_state_found_title));
                } else {
                    statusTextBuilder.append(getString(R.string.home_nut_status_offline));
                }
                String distance = nut.getLastDistanceText(this);
                // The full-width bar, the distance label and the distance are appended only when
                // there is a last-distance text. Without one, the status is the bare title.
                if (!TextUtils.isEmpty(distance)) {
                    statusTextBuilder.append("｜");
                    statusTextBuilder.append(getString(R.string.nut_detail_status_distance));
                    statusTextBuilder.append(" ");
                    statusTextBuilder.append(distance);
                }
                statusText = statusTextBuilder.toString();
                buttonText = getString(R.string.settings_cancel_declare_lost);
                buttonEnabled = mNut.isOwner;
            }
            break;
            // Any other state shows the offline text and an owner-only "declare lost" button.
            default: {
                StringBuilder statusTextBuilder = new StringBuilder();
                statusTextBuilder.append(getString(R.string.home_nut_status_offline));
                String distance = nut.getLastDistanceText(this);
                if (!TextUtils.isEmpty(distance)) {
                    statusTextBuilder.append("｜");
                    statusTextBuilder.append(getString(R.string.nut_detail_status_distance));
                    statusTextBuilder.append(" ");
                    statusTextBuilder.append(distance);
                }
                statusText = statusTextBuilder.toString();
                buttonText = getString(R.string.settings_declare_lost);
                buttonEnabled = mNut.isOwner;
            }
            break;
        }
        mAvatarView.setTrickType(trickType);
        TextView statusView = (TextView) findViewById(R.id.tv_status);
        statusView.setText(statusText);
        Button actionBtn = (Button) findViewById(R.id.bt_action);
        // INVISIBLE rather than GONE keeps the button's space in the header when it is hidden.
        actionBtn.setVisibility(buttonEnabled ? View.VISIBLE : View.INVISIBLE);
        actionBtn.setText(buttonText);
        actionBtn.setTextColor(getThemeColor(buttonTextColor));
        actionBtn.setBackgroundResource(buttonBgRes);
        actionBtn.setOnClickListener(this);
        actionBtn.setCompoundDrawables(leftDrawable, null, null, null);
        // The battery row is refreshed here too because view model updates call this method,
        // whereas bindViews fills the row only once.
        if (nut.hasBatteryFeature() && nut.isBatteryValid()) {
            TextView batteryView = (TextView) findViewById(R.id.tv_setting_about_nut_text);
            if (batteryView != null) {
                String text = String.format("%s%%", mNut.batteryLevel);
                batteryView.setText(TextUtils.isEmpty(text) ? "-" : text);
            }
        }
    }

    /**
     * After the binding is successful
     * set the permission status prompt
     */
    public final void showBindSuccessDialog() {
        // The dialog cannot be dismissed by back or an outside touch. The negative button has no
        // handler and only closes it; the positive button opens the permission status screen.
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(R.string.toast_bind_success);
        builder.setMessage(R.string.dmsg_open_permission_when_bing_success);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_open_permission, (dialog, which) -> {
            openPermissionStatusFromDialog(dialog, which);
        });
        builder.create().show(this);
    }

    //declare lost
    public final void showDeclareLostDialog() {
        // The dialog is tagged "declare_lost", and its positive button calls back into this
        // activity. onDialogClick matches on that exact tag, so the two strings must change
        // together.
        String message = getString(R.string.dmsg_declare_lost);
        DialogBuilder builder = new DialogBuilder(this)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setPositiveButton(R.string.dbtn_confirm, this);
        DialogFactory.createNutDialog(mNut, message, builder).show(this, "declare_lost");
    }

    public void showTempSilentPicker() {
        // A selection in the picker is forwarded to applyTempSilentOption. The fragment is not
        // shown once the activity is finishing.
        TempSilentPickerFragment fragment = DialogManager.createTempSilentPicker();
        fragment.setOnOptionSelectedListener((requestKey, bundle) -> {
            applyTempSilentOption(requestKey, bundle);
        });
        if (!isFinishing()) {
            fragment.show(getSupportFragmentManager());
        }
    }

    /**
     * Clearing the deadline to 0 ends the silence. The silent command is sent with the device's
     * own force-silent flag rather than false, and the countdown is stopped. The row text is
     * cleared even when there is no device.
     */
    public void cancelTempSilent() {
        if (mNut != null) {
            mNut.offlineAlertTimeout = 0L;
            saveNut();
            boolean forceSilentAlert = mNut.isForceSilentAlert(this);
            sendCommand(ActionFactory.buildSilentAlertCommand(mNut.deviceId, forceSilentAlert));
            ToastUtil.showPopup(this, R.string.pop_window_temp_silent_close);
            cancelCountdown();
        }
        TextView tempSilentView = (TextView) findViewById(R.id.tv_setting_temp_silent_time);
        if (tempSilentView != null) {
            tempSilentView.setText("");
        }
    }

    public final void showCancelDeclareDialog() {
        // The tag "declare_revoke" routes the confirmation to cancelDeclareLost through
        // onDialogClick.
        String message = getString(R.string.dmsg_cancel_declare_lost);
        DialogBuilder builder = new DialogBuilder(this)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setPositiveButton(R.string.dbtn_confirm, this);
        DialogFactory.createNutDialog(mNut, message, builder).show(this, "declare_revoke");
    }

    @Override
    public void onNutStateRefresh() {
        // A state query is sent on each refresh, but a firmware query is sent only while the
        // firmware version is still unknown, that is, empty.
        if (mNut != null) {
            sendCommand(ActionFactory.buildStateQueryCommand(mNut.deviceId));
            if (TextUtils.isEmpty(mNut.firmwareVersion)) {
                sendCommand(ActionFactory.buildFirmwareQueryCommand(mNut.deviceId));
            }
        }
    }

    public final void requestNutStatus() {
        if (mNut != null) {
            sendCommand(ActionFactory.buildRssiQueryCommand(mNut.deviceId));
        }
    }

    /**
     * Any exception from posting is printed and swallowed so that onResume continues.
     */
    public final void startRefreshLoop() {
        try {
            mHandler.post(mRefreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopRefreshLoop() {
        try {
            mHandler.removeCallbacks(mRefreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A loading dialog stays up until one of the callbacks dismisses it. On success, the nut is
     * removed locally, a remove-device command is sent with false, and the screen closes. Error
     * codes 316 and 318 also remove the device and close the screen, but without the remove
     * command. Every other code goes to ApiErrorHandler.
     */
    public final void deleteSharedNut(Nut nut) {
        if (nut == null) return;
        LoadingDialog.show(this);
        ApiClient.getShareService().deleteShared(new DeleteSharedRequestBody(nut.id, ""))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onError(ApiError error) {
                        DialogUtils.dismissLoading(NutSettingActivity.this);
                        switch (error.errorCode) {
                            case 316:
                            case 318:
                                removeNut(mNut);
                                onBackPressed();
                                break;
                            default:
                                ApiErrorHandler.handle(NutSettingActivity.this, error.errorCode, error.errorMsg);
                                break;
                        }
                    }

                    @Override
                    public void onSuccess(String resultBody) {
                        DialogUtils.dismissLoading(NutSettingActivity.this);
                        removeNut(nut);
                        sendCommand(ActionFactory.buildRemoveDeviceCommand(nut.deviceId, false));
                        onBackPressed();
                    }
                });
    }

    /**
     * Cancels any earlier timer first, so repeated calls never leave two timers running. The
     * remaining time is the deadline minus the real-or-local clock: a deadline of 1,003,600 and a
     * clock of 1,000,000 give 3600 s, so a timer of 3,600,000 ms ticks every 1000 ms. Each tick
     * redraws the text from the deadline, not from millisUntilFinished, and finishing clears it.
     */
    public void startSilentCountdown() {
        cancelCountdown();
        if (mNut != null && mNut.isTempSilent()) {
            long duration = mNut.offlineAlertTimeout - TimeDifferenceMgr.getRealOrLocalTimeSeconds();
            mSilentCountDownTimer = new CountDownTimer(duration * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    TextView tempSilentView = (TextView) findViewById(R.id.tv_setting_temp_silent_time);
                    if (tempSilentView != null) {
                        tempSilentView.setText(mNut.getTempSilentTimeText());
                    }
                }

                @Override
                public void onFinish() {
                    TextView tempSilentView = (TextView) findViewById(R.id.tv_setting_temp_silent_time);
                    if (tempSilentView != null) {
                        tempSilentView.setText("");
                    }
                }
            }.start();
        }
    }

    /**
     * Nulling the field after cancelling lets later calls here and in onDestroy see that no timer
     * exists, so a second call does nothing.
     */
    public void cancelCountdown() {
        if (mSilentCountDownTimer != null) {
            mSilentCountDownTimer.cancel();
            mSilentCountDownTimer = null;
        }
    }

    /**
     * The device's state is set to 0 by onDialogClick before this call, so the update body is
     * built from a nut that already carries that state. Results are observed on the main thread
     * because the callbacks dismiss dialogs, show toasts and persist the device. On success, the
     * state is set to 0 again, persisted and logged.
     */
    public final void cancelDeclareLost(final Nut nut) {
        if (nut == null) return;
        LoadingDialog.show(this);
        ApiClient.getNutService().bindNut(
                "v3",
                "update",
                new UpdateNutRequestBody(nut))
                .subscribeOn(g.a.f0.a_2.b())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String value) {
                        DialogUtils.dismissLoading(NutSettingActivity.this);
                        nut.state = 0;
                        persistNut(nut);
                        logEvent("event_device_declare_cancel", nut);
                    }

                    @Override
                    public void onError(Throwable e) {
                        DialogUtils.dismissLoading(NutSettingActivity.this);
                        ToastUtil.showToast(NutSettingActivity.this, R.string.settings_cancel_declare_failure);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The second argument of the request body is null. On success, the state becomes 2, is
     * persisted and is logged. On failure, code 202 opens the conflict dialog, 305 shows the
     * already-losing toast, and anything else shows the generic failure toast.
     */
    public final void declareLost(final Nut nut) {
        if (nut == null) return;
        LoadingDialog.show(this);
        ApiClient.getNutService().declareLosing("create", new DeclareLosingRequestBody(nut.remoteId, null)).enqueue(new ApiCallback() {
            @Override
            public void onError(ApiError error) {
                DialogUtils.dismissLoading(NutSettingActivity.this);
                if (error.errorCode == 202) {
                    showLostConflictDialog();
                } else if (error.errorCode == 305) {
                    ToastUtil.showToast(NutSettingActivity.this, R.string.error_device_is_losing);
                } else {
                    ToastUtil.showToast(NutSettingActivity.this, R.string.settings_declare_lost_failure);
                }

            }

            @Override
            public void onSuccess(String resultBody) {
                DialogUtils.dismissLoading(NutSettingActivity.this);
                ToastUtil.showToast(NutSettingActivity.this, R.string.settings_declare_lost_success);
                nut.state = 2;
                persistNut(nut);
                logEvent("event_device_declare_lost", nut);
            }
        });
    }

    public void openFindPhone() {
        // Request code 11 must match the branch in onActivityResult that copies back only
        // findPhoneMode.
        Intent intent = new Intent(this, FindPhoneActivity.class);
        intent.putExtra("nut", mNut);
        openPageForResult(intent, 11);
    }

    public void openAlertModeSetting() {
        // Request code 10 must match the branch in onActivityResult that replaces the whole mNut
        // with the returned device.
        Intent intent = new Intent(this, AlertModeSettingActivity.class);
        intent.putExtra("nut", mNut);
        openPageForResult(intent, 10);
    }

    public void openFindDevice() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("nut", mNut);
        openPage(intent);
    }

    public void openLocationHistory() {
        // The new-location flag is cleared and persisted before the map opens, so the badge is no
        // longer set for later binds.
        if (mNut != null && mNut.hasNewLocation) {
            mNut.hasNewLocation = false;
            persistNut(mNut);
        }
        Intent intent = new Intent(this, MapLocationActivity.class);
        intent.putExtra("nut", mNut);
        openPageInternal(intent);
    }

    public void openShareManage() {
        // Request code 12 must match the branch in onActivityResult that copies back the share
        // users.
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", mNut);
        openPageForResult(intent, 12);
    }

    public void openPermissionStatus() {
        openPage(new Intent(this, PermissionStatusActivity.class));
    }

    public void openAboutNut() {
        Intent intent = new Intent(this, AboutNutActivity.class);
        intent.putExtra("nut", mNut);
        openPage(intent);
    }

    public final void openDfu() {
        Intent intent = new Intent(this, DfuActivity.class);
        intent.putExtra("nut", mNut);
        openPage(intent);
    }

    public void openHelp() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        // The page address is the configured help URL with the product id as a query parameter.
        // For example, product id 7 gives helpUrl + "?pid=7".
        intent.putExtra("URL", AppConfig.helpUrl + "?pid=" + mNut.productId);
        openPage(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initSlidingPanel, which looks up its views. mNut must be
        // read before that call, because the header and rows are drawn from it.
        initBase();
        setContentView(R.layout.activity_nut_setting);
        Intent intent = ensureNotNull(getIntent());
        mNut = ensureNotNull((Nut) intent.getParcelableExtra("nut"));

        setToolbarTitle(mNut != null ? mNut.name : "");
        setToolbarColor(getThemeColor(R.color.c5));

        // The bind guide dialog appears only when the caller set "show_bind_guide" to true.
        if (getIntent().getBooleanExtra("show_bind_guide", false)) {
            //show bind guide dialog
            showBindSuccessDialog();
        }

        initSlidingPanel();

        String deviceId = mNut != null ? mNut.deviceId : "";
        // The view model is keyed by device id, and its observer may replace mNut or finish the
        // screen.
        NutViewModel viewModel = createNutViewModel(deviceId);
        observeNut(viewModel);

        // This block runs after initSlidingPanel, because that is where mDebugInfoView is found;
        // moving it earlier would leave the view null.
        boolean isDebug = SessionManager.getInstance().isDebugMode();
        if (isDebug) {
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
        // The service is bound from onStart to onStop, so service messages arrive only while the
        // screen is visible. The RSSI loop covers the narrower span from onResume to onPause.
        connectService();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshLoop();
    }

    @Override
    public void onPause() {
        stopRefreshLoop();
        super.onPause();
    }

    @Override
    public void onStop() {
        disconnectService();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The timer is stopped here so that its ticks do not reach views after the activity is
        // destroyed.
        if (mSilentCountDownTimer != null) {
            mSilentCountDownTimer.cancel();
            mSilentCountDownTimer = null;
        }
        super.onDestroy();
    }

    public final void observeNut(NutViewModel viewModel) {
        if (viewModel != null) {
            // Observing with the activity as lifecycle owner stops delivery once the activity is
            // destroyed. A non-null value is merged with the current mNut and then becomes the
            // shared device, after which the title and header are redrawn; the panel rows are not
            // rebound. A null value closes the screen.
            viewModel.getNut().observe(this, new Observer<Nut>() {
                @Override
                public void onChanged(Nut nut) {
                    if (nut != null) {
                        nut.mergeFrom(mNut);
                        mNut = nut;
                        setToolbarTitle(mNut.name);
                        updateStatusViews(mNut);
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, as are missing data and a finishing activity,
        // before any field changes.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 10: {
                if (data == null) return;
                if (isFinishing()) return;
                // Unlike codes 11 and 12, this branch replaces the whole shared device with the
                // returned one, then redraws only the alert-mode row.
                mNut = (Nut) data.getParcelableExtra("nut");
                if (mNut != null) {
                    TextView toneStatusView = (TextView) findViewById(R.id.tv_setting_alert_mode_open);
                    toneStatusView.setText(mNut.isAlertModeOn() ? getString(R.string.on) : getString(R.string.off));
                }
            }
            break;
            case 11: {
                if (data == null) return;
                if (isFinishing()) return;
                Nut bundleNut = (Nut) data.getParcelableExtra("nut");
                if (mNut != null && bundleNut != null) {
                    // Only the find-phone mode is copied back, so every other field of the current
                    // device is kept.
                    mNut.findPhoneMode = bundleNut.findPhoneMode;
                    TextView findPhoneStatusView = (TextView) findViewById(R.id.tv_setting_find_phone_open);
                    findPhoneStatusView.setText(mNut.isFindPhoneOn() ? getString(R.string.on) : getString(R.string.off));
                }
            }
            break;
            case 12: {
                if (data == null) return;
                if (isFinishing()) return;
                Nut bundleNut = (Nut) data.getParcelableExtra("nut");
                if (mNut != null && bundleNut != null) {
                    // The share list is copied back and the count redrawn with bindViews' owner
                    // rule: 2 users give "2", and 0 users give an empty string.
                    mNut.setShareUsers(bundleNut.shareUsers);
                    if (mNut.shareUsers != null) {
                        TextView shareCountTextView = (TextView) findViewById(R.id.tv_setting_share_manage_text);
                        int shareCount = mNut.shareUsers.size();
                        shareCountTextView.setText(shareCount > 0 ? shareCount + "" : "");
                    }
                }

            }
            break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_action:
                // The header button's action is chosen by comparing its current label with the
                // three strings set in updateStatusViews. A label matching none of them does
                // nothing.
                String btnText = ((Button) findViewById(R.id.bt_action)).getText().toString();
                if (btnText.equals(getString(R.string.home_btn_call_device))) {
                    openFindDevice();
                } else if (btnText.equals(getString(R.string.settings_declare_lost))) {
                    showDeclareLostDialog();
                } else if (btnText.equals(getString(R.string.settings_cancel_declare_lost))) {
                    showCancelDeclareDialog();
                }
                break;
            case R.id.civ_avatar:
                openAboutNut();
                break;
            case R.id.tv_setting_location_history:
                openLocationHistory();
                break;
            case R.id.tv_setting_alert_mode:
                if (mNut != null) {
                    openAlertModeSetting();
                }
                break;
            case R.id.tv_setting_find_phone:
                openFindPhone();
                break;
            case R.id.tv_setting_temp_silent:
                if (mNut != null) {
                    // A tap toggles: an active silence is cancelled, and otherwise the duration
                    // picker opens.
                    if (mNut.isTempSilent()) {
                        cancelTempSilent();
                    } else {
                        showTempSilentPicker();
                    }
                }
                break;
            case R.id.tv_setting_share_manage:
                if (mNut != null) {
                    // Owners manage the share list, while non-owners are offered to delete their
                    // own shared copy.
                    if (mNut.isOwner) {
                        openShareManage();
                    } else {
                        showDeleteSharedDialog();
                    }
                }
                break;
            case R.id.tv_setting_permission:
                openPermissionStatus();
                break;
            case R.id.tv_setting_dfu:
                // Each gate returns early. Bluetooth must be on and hasRequiredPermissions must
                // pass. The device must then be owned, DFU-capable and have newer firmware;
                // otherwise the "firmware is new" toast is shown. A state other than 0 or 1 shows
                // a failure toast instead of starting the update.
                if (!ContextUtils.isBluetoothEnabled()) {
                    ToastUtil.showToast(this, R.string.dmsg_dfu_bluetooth_off);
                    return;
                }
                if (!hasRequiredPermissions()) {
                    return;
                }
                if (mNut != null && mNut.isOwner && mNut.isDfuSupported() && mNut.hasNewFirmware()) {
                    int state = mNut.state;
                    if (state != 1 && state != 0) {
                        ToastUtil.showToast(this, R.string.toast_fail);
                    } else {
                        startDfuFlow();
                    }
                } else {
                    ToastUtil.showToast(this, R.string.settings_firmware_is_new);
                }
                break;
            case R.id.tv_setting_about_device:
                openAboutNut();
                break;
            case R.id.tv_setting_help:
                openHelp();
                break;
        }
    }

    public final void startDfuFlow() {
        // Uses the cached record for this product. When the cached firmware version is numerically
        // higher than the device's, for example "12" against "10", it installs the local file if
        // one exists at filePath, or downloads it otherwise. When it is not higher, it asks the
        // server through checkFirmwareUpdate. With no record or no firmware, nothing happens.
        final BoundNutRecord record = DeviceCache.getInstance().getRecord(mNut.productId);
        if (record != null && record.firmware != null) {
            try {
                int newVersion = Integer.parseInt(record.firmware.version);
                int currentVersion = Integer.parseInt(mNut.firmwareVersion);
                if (newVersion > currentVersion) {
                    if (!TextUtils.isEmpty(record.firmware.filePath) &&
                            new File(record.firmware.filePath).exists()) {
                        FirmwareUpdater.install(this, record.firmware.fileName, this);
                    } else {
                        FirmwareUpdater.download(this, record.productId, record.firmware, this);
                    }
                } else {
                    checkFirmwareUpdate(String.valueOf(mNut.productId), mNut.firmwareVersion);
                }
            } catch (NumberFormatException e1) {
                o.a.a_2.f(e1, "format firmware version exception");
            } catch (IOException e) {
                o.a.a_2.f(e, "open asset directory error");
            }
        }
    }

    public final boolean isOtherDevice(String deviceId) {
        // Returns true when no device is set or the ids differ. A message without a device_id
        // passes null here, and because equals(null) is false, that message is treated as
        // belonging to another device.
        return (mNut == null || !mNut.deviceId.equals(deviceId));
    }

    public final void updateRssiStatus(int rssi) {
        if (mNut != null) {
            // The rssi is stored before getDistanceText is called, so the distance reflects the
            // new reading. The status text is rewritten only in state 1.
            mNut.rssi = rssi;
            if (mNut.state == 1) {
                TextView statusView = (TextView) findViewById(R.id.tv_status);
                statusView.setText(getString(R.string.home_nut_status_online) + "｜"
                        + getString(R.string.nut_detail_status_distance) + " "
                        + mNut.getDistanceText());
            }
        }
    }

    public final void updateNearbyStatus(int rssi) {
        if (mNut != null) {
            // The prefix is the online string in state 1 and the nearby string in any other state.
            // The distance part is appended either way.
            mNut.rssi = rssi;
            StringBuilder statusBuilder = new StringBuilder();
            if (mNut.state == 1) {
                statusBuilder.append(getString(R.string.home_nut_status_online));
            } else {
                statusBuilder.append(getString(R.string.home_nut_status_nearby));
            }
            statusBuilder.append("｜")
                    .append(getString(R.string.nut_detail_status_distance))
                    .append(" ")
                    .append(mNut.getDistanceText());
            TextView statusView = (TextView) findViewById(R.id.tv_status);
            statusView.setText(statusBuilder.toString());
        }
    }

    /**
     * Check firmware update
     */
    public final void checkFirmwareUpdate(String productId, String version) {
        // On success, the "firmware" field of the response is parsed. A version higher than the
        // device's, for example "15" against "14", is cached for the product id and downloaded. A
        // lower or equal version, a missing field or a non-numeric version shows the "firmware is
        // new" toast. When the body does not parse, the loading dialog closes with no message.
        LoadingDialog.show(this);
        ApiClient.getNutService().checkFirmwareVersion(new CheckFirmwareVersionRequestBody(productId, version))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String resultBody) {
                        if (isFinishing()) return;
                        DialogUtils.dismissLoading(NutSettingActivity.this);
                        JSONObject resultJson = ApiClient.parseJson(resultBody);
                        if (resultJson != null) {
                            String firmwareJson = resultJson.optString("firmware");
                            if (!TextUtils.isEmpty(firmwareJson)) {
                                FirmwareInfo info = JsonUtils.fromJson(firmwareJson, FirmwareInfo.class);
                                try {
                                    if (info != null &&
                                            Integer.parseInt(info.version) > Integer.parseInt(mNut.firmwareVersion)) {
                                        DeviceCache.getInstance().putFirmware(mNut.productId, info);
                                        FirmwareUpdater.download(NutSettingActivity.this, mNut.productId, info, NutSettingActivity.this);
                                    } else {
                                        ToastUtil.showToast(NutSettingActivity.this, R.string.settings_firmware_is_new);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    ToastUtil.showToast(NutSettingActivity.this, R.string.settings_firmware_is_new);
                                }
                            } else {
                                ToastUtil.showToast(NutSettingActivity.this, R.string.settings_firmware_is_new);
                            }
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (isFinishing()) return;
                        DialogUtils.dismissLoading(NutSettingActivity.this);
                        ApiErrorHandler.handle(NutSettingActivity.this, error.errorCode, error.errorMsg);
                    }
                });
    }

    public final void saveNut() {
        // Persists the shared device. Callers change mNut fields first and then call this.
        persistNut(mNut);
    }

    public final void handleDeviceControlResult(Bundle data) {
        // A null bundle is logged and dropped. The command and device id are read through
        // ActionFactory, and results for other devices are ignored.
        if (data == null) {
            o.a.a_2.b("device control callback fail, command is null.");
            return;
        }
        int command = ActionFactory.getCommand(data);
        String deviceId = ActionFactory.getDeviceId(data);
        if (isOtherDevice(deviceId)) {
            return;
        }
        // Only command 52 is handled: its int value updates the status line as an rssi. In debug
        // mode, the cached debug text is shown with "rssi:" and the value appended, for example
        // "rssi:-60" after the last CRLF line.
        if (command == 52) {
            final int rssi = ActionFactory.getIntValue(data);
            updateRssiStatus(rssi);
            if (SessionManager.getInstance().isDebugMode()) {
                if (TextUtils.isEmpty(mDebugInfo)) {
                    mDebugInfo = buildDebugInfo();
                }
                mDebugInfoView.setText(mDebugInfo + "rssi:" + rssi);
            }
        }
    }

    public final void showRepairTips(int type) {
        // The snackbar's action depends on type. Type 2 reveals the header tips with the
        // adapter-error text and a button that hides them again. Type 0 opens RepairActivity. Any
        // other type gives an action that does nothing.
        SnackbarUtils.showAction(
                findViewById(R.id.rl_nut_setting_top),
                R.string.repair_connect_error_tips,
                R.string.repair_connect_error_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 2) {
                            final View tipsLayout = findViewById(R.id.fl_header_tips);
                            ((TextView) findViewById(R.id.tv_header_tips)).setText(R.string.repair_tips_adapter_error);
                            tipsLayout.setVisibility(View.VISIBLE);
                            Button openBtn = (Button) findViewById(R.id.btn_header_tips);
                            openBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tipsLayout.setVisibility(View.GONE);
                                }
                            });
                        } else if (type == 0) {
                            Intent otaIntent = new Intent(NutSettingActivity.this, RepairActivity.class);
                            openPageInternal(otaIntent);
                        }
                    }
                }
        );
    }

    //shared
    public final void showDeleteSharedDialog() {
        // The confirmation is tagged "sub_delete_shared" for onDialogClick. The delete analytics
        // event is logged when the dialog is shown, before the user confirms.
        DialogBuilder builder = new DialogBuilder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DialogFactory.createNutDialog(mNut, getString(R.string.dmsg_delete_shared_nut), builder).show(this, "sub_delete_shared");
        logDeleteEvent(mNut, "value_shared");
    }


    @Override
    public void onDialogClick(c_2 dialog, int which) {
        // Each dialog wired with this activity as its callback is told apart only by its tag.
        // "declare_revoke" sets state 0 before the request is sent. "download_failed" retries the
        // download only when the cached record and its firmware both exist. Unknown tags are
        // ignored.
        String tag = dialog.getTag();
        switch (tag) {
            case "declare_lost":
                declareLost(mNut);
                break;
            case "declare_revoke":
                if (mNut != null) {
                    mNut.state = 0;
                    cancelDeclareLost(mNut);
                }
                break;
            case "sub_delete_shared":
                deleteSharedNut(mNut);
                break;
            case "dfu":
                openDfu();
                break;
            case "download_failed":
                BoundNutRecord r = DeviceCache.getInstance().getRecord(mNut.productId);
                if (r != null) {
                    if (r.firmware != null) {
                        FirmwareUpdater.download(this, r.productId, r.firmware, this);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void logDeleteEvent(Nut n, String param) {
        // A missing device or device type is recorded as the literal "Null". The caller's param
        // goes in as the status value.
        Map<String, String> item = new HashMap<>();
        item.put("key_device_id", n != null ? "" + n.productId : "Null");
        item.put("key_device_type", n != null && n.deviceType != null ? n.deviceType : "Null");
        item.put("key_device_status", param);
        Analytics.trackEvent(this, "event_device_delete", item);
    }

    public final void logEvent(String event, Nut n) {
        // Records the device id and type, with "Null" when absent, together with the current hour
        // period under the given event name.
        Map<String, String> item = new HashMap<>();
        item.put("key_device_id", n != null ? "" + n.productId : "Null");
        item.put("key_device_type", n != null && n.deviceType != null ? n.deviceType : "Null");
        item.put("key_hour_period", Analytics.getHourPeriod());
        Analytics.trackEvent(this, event, item);
    }

    /**
     * Tells the panel how far the drag view can scroll, reading mDragView rather than the view
     * argument. Scrolling down reports scrollY, the distance from the top. Otherwise it reports
     * the distance left to the bottom: child bottom 2000, scrollY 500 and height 1200 give 300.
     * The result is 0 only when mDragView is null.
     */
    public class DragViewScrollHelper extends ScrollableViewHelper {
        @Override
        public int getScrollOffset(View scrollableView, boolean down) {
            if (mDragView instanceof NestedScrollView) {
                NestedScrollView scrollView = mDragView;
                if (down) {
                    return scrollView.getScrollY();
                } else {
                    View child = scrollView.getChildAt(0);
                    int diff = (child.getBottom() - (scrollView.getScrollY() + scrollView.getHeight()));
                    return diff;
                }
            } else {
                return 0;
            }
        }
    }
}
