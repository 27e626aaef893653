/*
 * Drives the settings screen for one tracker device, a Nut read from the launching Intent and then
 * kept in the shared `nut` field that almost every method reads or replaces. A LiveData observer
 * swaps in fresh copies from the view model and redraws through updateNutUi. While the screen is
 * resumed, a main-thread Runnable asks the bound BLE service for status every 3500 ms, and
 * onServiceMessage and handleDeviceCommand feed the replies into the status text. Clicks open
 * sub-screens, some of them for a result, or show tagged confirmation dialogs. Those dialogs
 * report back through onDialogButtonClick, which starts network calls by tag; each call then
 * updates and persists the Nut.
 */
package com.wellelio.nutapp.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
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
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.ScrollableViewHelper;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.SlidingUpPanelLayout;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.DeleteNutDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.TempSilentBLDialog;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.ui.settings.RepairActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.GuidePrefUtils;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * The activity is its own click listener for every settings row and its own dialog-button
 * listener. Each dialog it creates therefore carries a tag that onDialogButtonClick uses to tell
 * it apart.
 */
public class NutSettingActivity extends BaseActivity
    implements View.OnClickListener, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

  /**
   * The screen's only copy of device state. It is replaced by LiveData emissions and by the
   * alert-mode result, and it is mutated in place by most actions. openHelpPage, buildDebugInfo,
   * startFirmwareUpdate and the download_failed branch read it without a null check, so they
   * require it to be set.
   */
  public Nut nut;
  public SlidingUpPanelLayout slidingPanel;
  public NestedScrollView slidingDragView;
  public TrickCircleImageView avatarView;
  /**
   * Cached debug header that rssi values are appended to. It is null outside debug mode and is
   * rebuilt lazily in handleDeviceCommand when empty.
   */
  public String debugInfoText;
  public TextView debugInfoView;
  /**
   * Posts to the main looper, so the refresh Runnable and its UI updates run on the UI thread.
   */
  public Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself, so once posted it repeats until removeCallbacks removes the pending post.
   * startStatusRefresh and stopStatusRefresh pair this with onResume and onPause.
   */
  public Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
          requestNutStatus();
      // The next run is scheduled after the request is sent, so consecutive requests are roughly
      // 3500 ms apart.
      mainHandler.postDelayed(periodicRefresh, 3500);
        }
  };

  @Override
  public int getNavigationIconRes() {
    return R.drawable.ic_actionbar_back_white;
  }

  /**
   * Reports how far the panel's nested scroll content is from its top or bottom edge. It reads the
   * activity's slidingDragView field and ignores the scrollView argument.
   */
  public class NestedScrollableViewHelper extends ScrollableViewHelper {

    @Override
    public int getScrollOffset(View scrollView, boolean fromTop) {
      int scrollOffset = 0;
      // The instanceof test is false only when slidingDragView is still null, in which case the
      // offset stays 0.
      if (slidingDragView instanceof NestedScrollView) {
        if (fromTop) {
          scrollOffset = slidingDragView.getScrollY();
        } else {
          NestedScrollView scrollView0 = slidingDragView;
          // Distance left to scroll to the bottom. Example: child bottom 1500, view height 800,
          // scrollY 400 gives 1500 - 1200 = 300. At the very end it is 0.
          scrollOffset =
              scrollView0.getChildAt(0).getBottom()
                  - (scrollView0.getHeight() + scrollView0.getScrollY());
        }
      }
      return scrollOffset;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only prepares the service connection. The actual bind happens in onStart and the unbind in
    // onStop.
    initServiceBinding();
    setContentView(R.layout.activity_nut_setting);
    Intent intent = finishIfNull(getIntent());
    // finishIfNull can still hand back null, so the lines below guard every use of nut with a null
    // check.
    nut = finishIfNull(intent.getParcelableExtra("nut"));
    setActionBarTitleText(nut != null ? nut.name : "");
    setActionBarTitleColor(getCompatColor(R.color.c5));
    // Set to true only by callers that arrive straight after binding a device, which makes the
    // permission hint dialog appear once on entry.
    boolean showBindGuide = getIntent().getBooleanExtra("show_bind_guide", false);
    if (showBindGuide) {
      showBindSuccessDialog();
    }
    // initViews must run before the debug text below, because it is what looks up debugInfoView.
    initViews();
    // Keyed by deviceId. An empty id is passed when no Nut arrived, and observeNut does nothing if
    // the view model is null.
    observeNut(obtainNutViewModel(nut != null ? nut.deviceId : ""));
    if (MyUserManager.getInstance().isDebugMode()) {
      debugInfoText = buildDebugInfo();
      debugInfoView.setText(debugInfoText);
    } else {
      debugInfoText = null;
      debugInfoView.setText("");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Each bind leads to onServiceBound, which re-sends the initial device queries.
    bindBleService();
  }

  @Override
  public void onStop() {
    unbindBleService();
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with stopStatusRefresh in onPause, so polling runs only while the screen is in the
    // foreground.
    startStatusRefresh();
  }

  @Override
  public void onPause() {
    stopStatusRefresh();
    super.onPause();
  }

  public final void startStatusRefresh() {
    try {
      // Posting immediately makes the first status request go out at once rather than after 3500
      // ms.
      mainHandler.post(periodicRefresh);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void stopStatusRefresh() {
    try {
      // Removes every pending post of the Runnable. Even if it was posted more than once, all
      // chains stop.
      mainHandler.removeCallbacks(periodicRefresh);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    // Cancelled here so the countdown cannot keep calling findViewById on a destroyed activity.
    if (tempSilentTimer != null) {
      tempSilentTimer.cancel();
      tempSilentTimer = null;
    }
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    // Routes every clickable row and the action button. Rows that need the device guard against a
    // null nut.
    switch (v.getId()) {
        case R.id.civ_avatar:
      openAboutNut();
      break;
        case R.id.bt_action:
      // The action button has three jobs, and its current text is the only record of which one is
      // active. updateNutUi sets that text from the state, so the strings compared here must stay
      // in step with the ones set there.
      String btnText = ((Button) findViewById(R.id.bt_action)).getText().toString();
      if (btnText.equals(getString(R.string.home_btn_call_device))) {
        openFindDevice();
        break;
      }

      if (btnText.equals(getString(R.string.settings_declare_lost))) {
        showDeclareLostDialog();
        break;
      }

      if (btnText.equals(getString(R.string.settings_cancel_declare_lost))) {
        showCancelDeclareLostDialog();
        break;
      }
      break;
        case R.id.tv_setting_location_history:
      openLocationHistory();
      break;
        case R.id.tv_setting_alert_mode:
      if (nut != null) {
        openAlertModeSetting();
      }
      break;
        case R.id.tv_setting_find_phone:
      openFindPhone();
      break;
        case R.id.tv_setting_temp_silent:
      if (nut != null) {
        // The same row toggles silencing: an active silence is cancelled immediately, otherwise
        // the duration picker opens.
        if (nut.isTempSilent()) {
          cancelTempSilent();
        } else {
          showTempSilentDialog();
        }
      }
      break;
        case R.id.tv_setting_share_manage:
      if (nut != null) {
        // Owners manage the sharing list. A user who only received a share is offered removal of
        // the shared device instead.
        if (nut.isOwner) {
          openShareManage();
        } else {
          showDeleteSharedDialog();
        }
      }
      break;
        case R.id.tv_setting_dfu:
      // All checks must pass in order: Bluetooth on, logged in, then owner with DFU support and a
      // newer firmware flagged. Among those, only states 0 and 1 may start an update; any other
      // state shows a failure toast.
      if (!GeneralUtil.isBluetoothEnabled(this)) {
        ToastUtils.showToastResource(this, R.string.dmsg_dfu_bluetooth_off);
      } else if (ensureLoggedIn()) {
        if (nut != null && nut.isOwner && nut.isDfuSupported() && nut.hasNewFirmware()) {
          if (nut.state != Nut.STATE_CONNECTED && nut.state != Nut.STATE_DISCONNECTED) {
            ToastUtils.showToastResource(this, R.string.toast_fail);
          } else {
            startFirmwareUpdate();
          }
        } else {
          ToastUtils.showToastResource(this, R.string.settings_firmware_is_new);
        }
      }
      break;
        case R.id.tv_setting_about_device:
      openAboutNut();
      break;
        case R.id.tv_setting_permission:
      openPermissionStatus();
      break;
        case R.id.tv_setting_help:
      openHelpPage();
      break;
        default:
      break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only successful results are applied. A cancelled sub-screen leaves the current Nut
    // untouched.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    switch (requestCode) {
        // Request code 12 comes from openShareManage. Only the share list is copied back, and the
        // count label is blank for zero users. Example: 3 users shows "3".
        case 12:
      if (intent != null && !isFinishing()) {
        Nut newNut = intent.getParcelableExtra("nut");
        if (this.nut != null && newNut != null) {
          this.nut.setShareUsers(newNut.shareUsers);
          if (nut.shareUsers != null) {
            TextView tvSharedPropleNum = findViewById(R.id.tv_setting_share_manage_text);
            int subUserNum = nut.shareUsers.size();
            String numText = subUserNum > 0 ? ("" + subUserNum) : "";
            tvSharedPropleNum.setText(numText);
          }
        }
      }
      break;
        case 10:
      // Request code 10 comes from openAlertModeSetting. Unlike 11 and 12, the returned Nut
      // replaces the whole field, not a single property.
      if (intent != null && !isFinishing() && (nut = intent.getParcelableExtra("nut")) != null) {
          ((TextView) findViewById(R.id.tv_setting_alert_mode_open))
              .setText(nut.isAlertModeOn() ? getString(R.string.on) : getString(R.string.off));
      }
      break;
        case 11:
      // Request code 11 comes from openFindPhone. Only findPhoneMode is copied into the current
      // Nut before its label is redrawn.
      if (intent != null && !isFinishing()) {
        Nut newNut = intent.getParcelableExtra("nut");
        if (nut != null && newNut != null) {
          nut.findPhone = newNut.findPhone;
          ((TextView) findViewById(R.id.tv_setting_find_phone_open))
              .setText(nut.isFindPhoneOn() ? getString(R.string.on) : getString(R.string.off));
        }
      }
      break;
        default:
      break;
    }
  }

  /**
   * Runs on every service bind. Command 10 is always sent, and command 11 only when no firmware
   * version is known yet.
   */
  @Override
  public void onServiceBound() {
    if (nut != null) {
      Bundle command = DeviceCmdFactory.createStopRingCommand(nut.deviceId);
      sendRequestWithBundle(command);
      if (TextUtils.isEmpty(nut.firmwareVersion)) {
        command = DeviceCmdFactory.createReadFirmwareCommand(nut.deviceId);
        sendRequestWithBundle(command);
      }
    }
  }

  /**
   * Before the fresh emission becomes the field, it merges in data from the previous Nut through
   * mergeFrom. A null emission, meaning the store no longer holds this device, closes the screen.
   */
  public final void observeNut(@Nullable NutViewModel model) {
    if (model == null) {
      return;
    }

    LiveData<Nut> liveNut = model.getNut();
    liveNut.observe(
            this,
            new androidx.lifecycle.Observer<Nut>() {
              @Override
              public void onChanged(@Nullable Nut nut0) {
                if (nut0 != null) {
                  nut0.mergeFrom(nut);
                  nut = nut0;
                  setActionBarTitleText(nut.name);
                  updateNutUi(nut);
                } else {
                  finish();
                }
              }
            });
  }

  /**
   * Draws the header from the starting Nut and then wires the sliding panel. The panel's collapsed
   * height is 310 dp converted to pixels.
   */
  public final void initViews() {
    updateNutUi(nut);
    debugInfoView = findViewById(R.id.tv_debug_info);
    slidingPanel = findViewById(R.id.sliding_layout);
    slidingPanel.setPanelHeight((int) UIUtils.dpToPx(this, 310f));
    slidingDragView = findViewById(R.id.nsv_slidingup_dragview);
    // Lets the panel measure scrolling in the nested scroll view, which is not its direct child.
    slidingPanel.setScrollableViewHelper(new NestedScrollableViewHelper());
    slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

      @Override
      public void onPanelStateChanged(
          View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
      }

      @Override
      public void onPanelSlide(View panel, float slideOffset) {
      }
    });
    bindSettingViews();
    // A one-time hint, gated by GuidePrefUtils: the panel opens to its anchored position 1200 ms
    // after the screen is built.
    if (GuidePrefUtils.shouldShowGuide(this, "guide_setting_panel_anchored")) {
      slidingPanel.postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  // The Runnable fires later, so the panel is checked again before use.
                  if (slidingPanel != null) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                  }
                }
              },
          1200);
    }
  }

  /**
   * Binds each settings row once from the current Nut. Later changes to individual rows go through
   * onActivityResult, the timer and the temp-silence handlers, not through a second call here.
   */
  public final void bindSettingViews() {
    if (nut == null) {
      return;
    }
    // Owner-only settings
    boolean operatorIsOwner = nut.isOwner;

    // Location history
    findViewById(R.id.tv_setting_location_history).setOnClickListener(this);
    TextView locationHistoryStatus = findViewById(R.id.tv_setting_location_history_status);
    locationHistoryStatus.setText(nut.hasNewLocation ? getString(R.string.home_new_find) : "");

    // Alert mode setting
    findViewById(R.id.fl_setting_alert_mode).setVisibility(operatorIsOwner ? View.VISIBLE : View.GONE);
    findViewById(R.id.tv_setting_alert_mode).setOnClickListener(this);
    ((TextView) findViewById(R.id.tv_setting_alert_mode_open))
        .setText(nut.isAlertModeOn() ? getString(R.string.on) : getString(R.string.off));

    // Help us find your phone
    findViewById(R.id.fl_setting_find_phone).setVisibility(operatorIsOwner ? View.VISIBLE : View.GONE);
    findViewById(R.id.tv_setting_find_phone).setOnClickListener(this);
    ((TextView) findViewById(R.id.tv_setting_find_phone_open))
        .setText(nut.isFindPhoneOn() ? getString(R.string.on) : getString(R.string.off));

    // Temp silent
    findViewById(R.id.fl_setting_temp_silent).setVisibility(operatorIsOwner ? View.VISIBLE : View.GONE);
    findViewById(R.id.tv_setting_temp_silent).setOnClickListener(this);
    ((TextView) findViewById(R.id.tv_setting_temp_silent_time)).setText(nut.getTempSilentText());
    // Resumes the on-screen countdown when the device was already silenced before the screen
    // opened.
    if (nut.isTempSilent()) {
      startTempSilentTimer();
    }

    // Share manage
    findViewById(R.id.tv_setting_share_manage).setOnClickListener(this);
    String numText = "";
    // Owners see how many people the device is shared with, blank for none. A shared user sees the
    // name of the first share entry instead.
    if (this.nut.isOwner) {
      if (this.nut.shareUsers != null) {
        int subUserNum = this.nut.shareUsers.size();
        numText = subUserNum > 0 ? ("" + subUserNum) : "";
      }
    } else {
      if (this.nut.shareUsers != null && this.nut.shareUsers.size() > 0) {
        numText = nut.shareUsers.get(0).nickname;
      }
    }
    ((TextView) findViewById(R.id.tv_setting_share_manage_text)).setText(numText);

    // Firmware update
    findViewById(R.id.tv_setting_dfu).setOnClickListener(this);
    // For devices without DFU support the new-firmware badge keeps whatever visibility the layout
    // gives it.
    if (nut.isDfuSupported()) {
      findViewById(R.id.tv_setting_dfu_new).setVisibility(nut.hasNewFirmware() ? View.VISIBLE : View.GONE);
    }

    // About device
    findViewById(R.id.tv_setting_about_device).setOnClickListener(this);
    // Also refreshed at the end of every updateNutUi call, so the battery icon follows each
    // LiveData emission.
    updateBatteryIcon(nut);

    // Permission
    findViewById(R.id.tv_setting_permission).setOnClickListener(this);
    findViewById(R.id.tv_setting_help).setOnClickListener(this);
  }

  @Override
  public void onServiceMessage(Message message) {
    // Service messages can arrive while the activity is closing. These are dropped before any view
    // is touched.
    if (isFinishing()) {
      return;
    }

    Bundle extra = message.getData();
    if (extra == null) {
      return;
    }

    String deviceId = extra.getString("device_id", null);
    // Codes 21 to 24 carry a device_id and are ignored for other devices. Code 0x3d carries a
    // device command bundle, which handleDeviceCommand filters by device itself.
    switch (message.what) {
        case 23:
      if (isNotCurrentDevice(deviceId)) {
        break;
      }
      // Code 23 moves a device from state 2 back to state 1 and redraws. The error snackbar with
      // status 2 appears only when the extra result flag is true.
      if (nut.state == Nut.STATE_LOST) {
        nut.state = Nut.STATE_CONNECTED;
        updateNutUi(nut);
      }
      boolean extraResult = extra.getBoolean("bluetooth_service_extra_result", false);
      if (extraResult) {
        showConnectErrorSnack(2);
      }
      break;
        case 21:
        case 22:
      if (isNotCurrentDevice(deviceId)) {
        break;
      }
      // Reads the RSSI delivered with the message. updateRssiAndStatus rewrites the status line
      // whatever the state.
      int rssi = extra.getInt("bluetooth_service_extra_value");
      updateRssiAndStatus(rssi);
      break;
        case 24:
      if (isNotCurrentDevice(deviceId)) {
        break;
      }
      // Status 0 makes the snackbar's action open the repair screen.
      showConnectErrorSnack(0);
      break;
        case 0x3d:
      handleDeviceCommand(extra);
      break;
        default:
    }
  }

  public final void handleDeviceCommand(Bundle command) {
    if (command == null) {
      Timber.d("device control callback fail, command is null.");
      return;
    }

    // Only command 0x34, an RSSI read result, is acted on here. Every other code for this device
    // is ignored.
    int cmd = DeviceCmdFactory.getCmdCode(command);
    String deviceId = DeviceCmdFactory.getDeviceId(command);
    if (isNotCurrentDevice(deviceId)) {
      return;
    }
    switch (cmd) {
        case 0x34:
      int rssi = DeviceCmdFactory.readValueResultCopy(command);
            updateRssiText(rssi);
      if (MyUserManager.getInstance().isDebugMode()) {
                // The header is rebuilt only when missing. Each reading is appended to the cached
                // header, not to the displayed text, so the view shows one rssi line that is
                // replaced each time, for example header plus "rssi:-60".
                if (TextUtils.isEmpty(debugInfoText)) {
                    debugInfoText = buildDebugInfo();
                }
        StringBuilder sb = new StringBuilder();
                sb.append(debugInfoText).append("rssi:").append(rssi);
                debugInfoView.setText(sb.toString());
      }
      break;
        default:
      break;
    }
  }

  /**
   * One field per line, separated by CRLF. Battery is included only when above 0, and AD falls
   * back to 9 when ProductDataHelper has no product for the id.
   */
  public final String buildDebugInfo() {
    StringBuilder sb = new StringBuilder();
    sb.append("Mac Address:").append(nut.getMacAddress()).append("\r\n")
        .append("DeviceId:").append(nut.deviceId).append("\r\n")
        .append("Device Info:").append(nut.hardwareVersion).append("-").append(nut.firmwareVersion)
        .append("-").append(nut.softwareVersion).append("\r\n")
        .append("ProductId:").append(nut.productId).append("\r\n");
    if (nut.batteryLevel > 0) {
      sb.append("battery:").append(nut.batteryLevel).append("\r\n");
    }
    Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
    int ad = product != null ? product.adValue : 9;
    sb.append("AD:").append(ad).append("\r\n").append("RF:").append(nut.rfConfig).append("\r\n");
    return sb.toString();
  }

  /**
   * The parameter decides state, text and button, while the avatar image and battery icon are read
   * from the field. Every caller passes the field, so the two agree.
   */
  public final void updateNutUi(Nut nut) {
    if (nut == null) {
      return;
    }

    // Avatar
    avatarView = findViewById(R.id.civ_avatar);
    avatarView.setOnClickListener(this);
    MyImageLoader.showNutImage(avatarView, this.nut);

    // Status and button
    int trickType = 2;
    String statusText = "";
    String btnText = "";
    int btnColor = R.color.btn_text_green_selector;
    int btnBackground = R.drawable.bg_btn_white_selector;
    int btnDrawable = 0;
    boolean btnVisible = false;
    switch (nut.state) {
        // Covers every state except 1 and 2. It shows offline text and the declare-lost button,
        // which is visible to owners only.
        default: {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.home_nut_status_offline));
            String nutDis = nut.getLastDistanceText(this);
            if (!TextUtils.isEmpty(nutDis)) {
          // Separated by a full-width vertical bar. The last-known distance is appended only when
          // getLastDistanceText returns non-empty text.
          sb.append("\uFF5C").append(getString(R.string.nut_detail_status_distance)).append(" ").append(nutDis);
            }
            statusText = sb.toString();

            btnText = getString(R.string.settings_declare_lost);
            btnVisible = this.nut.isOwner;
            break;
        }

        case Nut.STATE_LOST:
            StringBuilder sb = new StringBuilder();
            // In state 2 the title depends on isFound. The button always offers cancelling the
            // lost declaration, and only owners see it.
            if (nut.isFound(this)) {
                trickType = 5;
                sb.append(getString(R.string.nut_state_found_title));
            } else {
          sb.append(getString(R.string.home_nut_status_offline));
            }
            String nutDis = nut.getLastDistanceText(this);
            if (!TextUtils.isEmpty(nutDis)) {
          sb.append("\uFF5C").append(getString(R.string.nut_detail_status_distance)).append(" ").append(nutDis);
            }
            statusText = sb.toString();

            btnText = getString(R.string.settings_cancel_declare_lost);
            btnVisible = this.nut.isOwner;
            break;
        // State 1 is the only state whose button is visible to shared users too. It switches to
        // the green call style with a ring icon.
        case Nut.STATE_CONNECTED:
            trickType = 6;
            statusText = getString(R.string.home_nut_status_online) + "\uFF5C"
                    + getString(R.string.nut_detail_status_distance) + " " + nut.getDistanceText();

            btnText = getString(R.string.home_btn_call_device);
            btnColor = R.color.btn_text_white_selector;
            btnBackground = R.drawable.bg_btn_green_selector;
            btnDrawable = R.drawable.btn_call_ring_white;
            btnVisible = true;
            break;
    }
    avatarView.setTrickType(trickType);
    ((TextView) findViewById(R.id.tv_status)).setText(statusText);
    Button btnAction = findViewById(R.id.bt_action);
    // INVISIBLE rather than GONE, so the button keeps its layout space when hidden.
    btnAction.setVisibility(btnVisible ? View.VISIBLE : View.INVISIBLE);
    btnAction.setText(btnText);
    btnAction.setTextColor(getCompatColor(btnColor));
    btnAction.setBackgroundResource(btnBackground);
    btnAction.setOnClickListener(this);
    if (btnDrawable != 0) {
      UIUtils.setButtonIcon(btnAction, btnDrawable, true);
    }
    updateBatteryIcon(this.nut);
  }

  /**
   * Always stores the reading on the Nut, but rewrites the status line only in state 1, leaving
   * offline and lost texts intact.
   */
  public final void updateRssiText(int rssi) {
    if (nut != null) {
      nut.rssi = rssi;
      if (nut.state == Nut.STATE_CONNECTED) {
        TextView tvStatus = findViewById(R.id.tv_status);
        tvStatus.setText(getString(R.string.home_nut_status_online)
                + "\uFF5C" + getString(R.string.nut_detail_status_distance) + " " + nut.getDistanceText());
      }
    }
  }

  /**
   * Unlike updateRssiText, rewrites the status line for any state, using the nearby text whenever
   * the state is not 1.
   */
  public final void updateRssiAndStatus(int rssi) {
    if (nut != null) {
      nut.rssi = rssi;
      StringBuilder sb = new StringBuilder();
      if (nut.state == Nut.STATE_CONNECTED) {
        sb.append(getString(R.string.home_nut_status_online));
      } else {
        sb.append(getString(R.string.home_nut_status_nearby));
      }
      sb.append("\uFF5C").append(getString(R.string.nut_detail_status_distance)).append(" ").append(nut.getDistanceText());
      ((TextView) findViewById(R.id.tv_status)).setText(sb.toString());
    }
  }

  public final void updateBatteryIcon(Nut nut) {
    if (nut == null) {
      return;
    }

    ImageView ivBattery = findViewById(R.id.iv_setting_about_nut_battery);
    int icon = R.drawable.ic_list_battery_none;
    // Falls back to the no-battery icon when the device reports no battery support or no level.
    if (nut.isBatterySupported() && nut.hasBatteryLevel()) {
      icon = R.drawable.ic_list_battery_full_gray;
      // Levels are tested from full downward and the first match wins. If none of the checks
      // match, the full icon set above stays.
      if (!nut.isBatteryFull()) {
        if (nut.isBatteryUnderFull()) {
          icon = R.drawable.ic_list_battery_under_full_gray;
        } else if (nut.isBatteryHalf()) {
          icon = R.drawable.ic_list_battery_half_gray;
        } else if (nut.isBatteryLow()) {
          icon = R.drawable.ic_list_battery_low_gray;
        } else if (nut.isBatteryCriticallyLow()) {
          icon = R.drawable.ic_list_battery_critically_low_gray;
        }
      }
      if (ivBattery != null) {
        ivBattery.setImageResource(icon);
      }
    } else {
      if (ivBattery != null) {
        ivBattery.setImageResource(icon);
      }
    }
  }

  /**
   * The request the periodic Runnable sends. With no Nut it silently sends nothing.
   */
  public final void requestNutStatus() {
    if (nut != null) {
      Bundle command = DeviceCmdFactory.createReadRssiCommand(nut.deviceId);
      sendRequestWithBundle(command);
    }
  }

  public void openLocationHistory() {
    // remove new find.
    if (nut != null && nut.hasNewLocation) {
      nut.hasNewLocation = false;
      updateNut(nut);
    }
    Intent intent = new Intent(this, MapLocationActivity.class);
    intent.putExtra("nut", nut);
    startActivityWithTransition(intent);
  }

  public void openAlertModeSetting() {
    Intent intent = new Intent(this, AlertModeSettingActivity.class);
    intent.putExtra("nut", nut);
    // Request code 10 must match the alert-mode case in onActivityResult.
    startActivityForResultByDirection(intent, 10);
  }

  public void openFindPhone() {
    Intent intent = new Intent(this, FindPhoneActivity.class);
    intent.putExtra("nut", nut);
    // Request code 11 must match the find-phone case in onActivityResult.
    startActivityForResultByDirection(intent, 11);
  }

  public void openShareManage() {
    Intent intent = new Intent(this, ShareManageActivity.class);
    intent.putExtra("nut", nut);
    // Request code 12 must match the share-list case in onActivityResult.
    startActivityForResultByDirection(intent, 12);
  }

  public void openFindDevice() {
    Intent intent = new Intent(this, FindDeviceActivity.class);
    intent.putExtra("nut", nut);
    startActivityByDirection(intent);
  }

  public final void openDfu() {
    Intent intent = new Intent(this, DfuActivity.class);
    intent.putExtra("nut", nut);
    startActivityByDirection(intent);
  }

  public void openAboutNut() {
    Intent intent = new Intent(this, AboutNutActivity.class);
    intent.putExtra("nut", nut);
    startActivityByDirection(intent);
  }

  public void openPermissionStatus() {
    Intent intent = new Intent(this, PermissionStatusActivity.class);
    startActivityByDirection(intent);
  }

  public void openHelpPage() {
    Intent intent = new Intent(this, JumpWebViewActivity.class);
    // The help page is the introduction URL with the product id as a pid query parameter, for
    // example "?pid=7".
    intent.putExtra("URL", Config.introductionUrl + "?pid=" + nut.productId);
    startActivityByDirection(intent);
  }

  /**
   * First compares the cached product firmware with the device's version as integers. Example:
   * product "12" against device "10" uses the local firmware, either downloading it or going
   * straight to the DFU dialog; otherwise the server is asked. This activity is passed as the
   * listener, and onDialogButtonClick handles the download_failed and dfu tags. A non-numeric
   * version is only logged, so no message reaches the user.
   */
  public final void startFirmwareUpdate() {
    Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
    if (product != null) {
      Firmware firmware = product.firmware;
      if (firmware != null) {
        try {
          int fwVersion = Integer.parseInt(firmware.version);
          int nutVersion = Integer.parseInt(nut.firmwareVersion);
          if (fwVersion > nutVersion) {
            if (TextUtils.isEmpty(product.firmware.localPath) || !new File(product.firmware.localPath).exists()) {
              DfuHelper.downloadFirmware(this, product.id, product.firmware, this);
            } else {
              DfuHelper.showDfuDialog(this, product.firmware.version, this);
            }
          } else {
            requestFirmwareUpdate(String.valueOf(nut.productId), nut.firmwareVersion);
          }
        } catch (NumberFormatException e) {
          Timber.e(e, "format firmware version exception");
        }
      }
    }
  }

  /**
   * The sub_delete_shared tag routes the confirm button to deleteSharedNut. The delete event is
   * tracked when the dialog opens, before the user confirms.
   */
  public final void showDeleteSharedDialog() {
    BaseDialogFragment.Builder builder =
        new BaseDialogFragment.Builder(this)
            .setPositiveButton(R.string.dbtn_confirm, this)
            .setNegativeButton(R.string.dbtn_cancel, null);
    String dialogText = getString(R.string.dmsg_delete_shared_nut);
    DeleteNutDialogFragment.newInstance(nut, dialogText, builder)
        .showWithTag(this, "sub_delete_shared");
    trackDeviceDelete(nut, "value_shared");
  }

  /**
   * The declare_lost tag routes the confirm button to declareLost.
   */
  public final void showDeclareLostDialog() {
    String message = getString(R.string.dmsg_declare_lost);
    BaseDialogFragment.Builder builder =
        new BaseDialogFragment.Builder(this)
            .setNegativeButton(R.string.dbtn_cancel, null)
            .setPositiveButton(R.string.dbtn_confirm, this);
    DeleteNutDialogFragment.newInstance(nut, message, builder)
        .showWithTag(this, "declare_lost");
  }

  /**
   * The declare_revoke tag routes the confirm button to cancelDeclareLost.
   */
  public final void showCancelDeclareLostDialog() {
    String message = getString(R.string.dmsg_cancel_declare_lost);
    BaseDialogFragment.Builder builder =
        new BaseDialogFragment.Builder(this)
            .setNegativeButton(R.string.dbtn_cancel, null)
            .setPositiveButton(R.string.dbtn_confirm, this);
    DeleteNutDialogFragment.newInstance(nut, message, builder)
        .showWithTag(this, "declare_revoke");
  }

  /**
   * Reports the device lost on the server. On success it sets state 2, persists the Nut and tracks
   * the event, and the LiveData emission then redraws the button as "cancel". Error 202 logs the
   * user out and 305 shows the already-losing message.
   */
  public final void declareLost(Nut nut) {
    if (nut == null) {
      return;
    }

    LoadingDialogFragment.showLoading(this);
    AppRetrofit.getNutApi()
        .declareLosing(
            "create",
            new DeclareLosingRequestBody(nut.uuid, null))
        .enqueue(
                new ResultCallback() {
                  @Override
                  public void onSuccess(String result) {
                    ProgressDialogFragment.dismissProgress(NutSettingActivity.this);
                    ToastUtils.showToastResource(
                            NutSettingActivity.this, R.string.settings_declare_lost_success);
                    nut.state = Nut.STATE_LOST;
                    updateNut(nut);
                    trackDeviceEvent("event_device_declare_lost", nut);
                  }

                  @Override
                  public void onError(ApiError error) {
                    ProgressDialogFragment.dismissProgress(NutSettingActivity.this);
                    if (error.errorCode == 202) {
                        startLogoutActivity();
                    } else if (error.errorCode == 305) {
                        ToastUtils.showToastResource(
                                NutSettingActivity.this, R.string.error_device_is_losing);
                    } else {
                        ToastUtils.showToastResource(
                                NutSettingActivity.this, R.string.settings_declare_lost_failure);
                    }
                  }
                });
  }

  /**
   * Revokes the lost status by sending the whole Nut through the update call, with state already
   * set to 0 by the dialog handler. Results arrive on the main thread, where success persists
   * state 0 and tracks the event.
   */
  public final void cancelDeclareLost(Nut nut) {
    if (nut == null) {
      return;
    }

    LoadingDialogFragment.showLoading(this);
    AppRetrofit.getNutApi()
        .bindNut(
            "v3", "update",
            new UpdateNutRequestBody(nut))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new Observer<String>() {
              @Override
              public void onSubscribe(Disposable d) {
              }

              @Override
              public void onNext(String result) {
                ProgressDialogFragment.dismissProgress(NutSettingActivity.this);
                nut.state = Nut.STATE_DISCONNECTED;
                updateNut(nut);
                trackDeviceEvent("event_device_declare_cancel", nut);
              }

              @Override
              public void onError(Throwable e) {
                ProgressDialogFragment.dismissProgress(NutSettingActivity.this);
                ToastUtils.showToastResource(
                        NutSettingActivity.this,
                        R.string.settings_cancel_declare_failure);
              }

              @Override
              public void onComplete() {
              }
            });
  }

  /**
   * Asks the server for the newest firmware for this product. A strictly newer numeric version is
   * saved for the product and downloaded. A missing, equal, older or non-numeric version shows the
   * up-to-date message, and an unparseable response returns quietly.
   */
  public final void requestFirmwareUpdate(String productId, final String nutVersion) {
    LoadingDialogFragment.showLoading(this);
    AppRetrofit.getNutApi()
        .checkFirmwareVersion(
                new CheckFirmwareVersionRequestBody(productId, nutVersion))
        .enqueue(
                new ResultCallback() {
                  @Override
                  public void onSuccess(String result) {
                    // The callback can land after the activity has closed, so dialogs and toasts
                    // are skipped then.
                    if (isFinishing()) {
                      return;
                    }
                    ProgressDialogFragment.dismissProgress(NutSettingActivity.this);
                    JSONObject json = AppRetrofit.parseJson(result);
                    if (json == null) {
                      return;
                    }
                    String fwJson = json.optString("firmware");
                    if (!TextUtils.isEmpty(fwJson)) {
                      Firmware firmware = GsonHelper.fromJson(fwJson, Firmware.class);
                      try {
                        if (firmware != null
                            && Integer.parseInt(firmware.version) > Integer.parseInt(nut.firmwareVersion)) {
                          ProductDataHelper.getInstance().saveFirmware(nut.productId, firmware);
                          DfuHelper.downloadFirmware(
                            NutSettingActivity.this, nut.productId, firmware, NutSettingActivity.this);
                        } else {
                          ToastUtils.showToastResource(NutSettingActivity.this, R.string.settings_firmware_is_new);
                        }
                      } catch (NumberFormatException e) {
                        e.printStackTrace();
                        ToastUtils.showToastResource(NutSettingActivity.this, R.string.settings_firmware_is_new);
                      }
                    } else {
                      ToastUtils.showToastResource(
                              NutSettingActivity.this, R.string.settings_firmware_is_new);
                    }
                  }

                  @Override
                  public void onError(ApiError error) {
                    if (isFinishing()) {
                      return;
                    }
                    ProgressDialogFragment.dismissProgress(NutSettingActivity.this);
                    HandleErrorHelper.showErrorByCode(NutSettingActivity.this, error.errorCode, error.errorMsg);

                  }
                });
  }

  /**
   * The picker reports back through applyTempSilentDuration, and it is shown only while the
   * activity is not finishing.
   */
  public void showTempSilentDialog() {
    BottomListDialog dialog = TempSilentBLDialog.newInstance();
    dialog.setTypeListener(
            (type, list) -> applyTempSilentDuration(type, list));
    if (!isFinishing()) {
      dialog.showBottomSheet(getSupportFragmentManager());
    }
  }

  /**
   * Acts only on the confirm callback with a positive duration. The end time is in seconds: now
   * 1000 plus 3600 gives 4600. It persists the Nut, tells the device to stop alerting with flag
   * false, and starts the countdown.
   */
  private void applyTempSilentDuration(String type, Bundle list) {
    if ("temp_silent_time_confirm" == type && list != null) {
      int duration = list.getInt("temp_silent_duration");
      if (duration > 0 && nut != null) {
        nut.tempSilentEndTime = CalendarUtils.currentTimeSeconds() + duration;
        saveCurrentNut();
        sendRequestWithBundle(DeviceCmdFactory.createDisconnectAlertCommand(nut.deviceId, false));
        TextView viewOpen = findViewById(R.id.tv_setting_temp_silent_time);
        if (viewOpen != null) {
          viewOpen.setText(nut.getTempSilentText());
        }
        ToastUtils.showUpdateWarnToastResource(this, R.string.pop_window_temp_silent_open);
        startTempSilentTimer();
      }
    }
  }

  /**
   * Zeroes the end time and restores the device's alert flag to whatever isAlertEnabled reports,
   * not to a fixed true. The label is cleared even when no Nut is loaded.
   */
  public void cancelTempSilent() {
    if (nut != null) {
      nut.tempSilentEndTime = 0L;
      saveCurrentNut();
      boolean flag = nut.isAlertEnabled(this);
      sendRequestWithBundle(DeviceCmdFactory.createDisconnectAlertCommand(nut.deviceId, flag));
      ToastUtils.showUpdateWarnToastResource(this, R.string.pop_window_temp_silent_close);
      cancelTempSilentTimer();
    }
    TextView viewOpen = findViewById(R.id.tv_setting_temp_silent_time);
    if (viewOpen != null) {
      viewOpen.setText("");
    }
  }

  /**
   * True when there is no Nut or the ids differ. A null deviceId always counts as a different
   * device.
   */
  public final boolean isNotCurrentDevice(String deviceId) {
    return (nut == null || !nut.deviceId.equals(deviceId));
  }

  public final void saveCurrentNut() {
    updateNut(nut);
  }

  /**
   * Holds at most one countdown. startTempSilentTimer cancels any previous one, and onDestroy
   * releases it.
   */
  public CountDownTimer tempSilentTimer;

  public void startTempSilentTimer() {
    cancelTempSilentTimer();
    if (nut != null && nut.isTempSilent()) {
      // The end time and the clock are in seconds and the timer needs milliseconds. Example: end
      // 4600, now 4000 gives 600000 ms.
      long leftMillis = (nut.tempSilentEndTime - CalendarUtils.currentTimeSeconds()) * 1000L;
      tempSilentTimer =
          new CountDownTimer(leftMillis, 1000L) {
            @Override
            public void onTick(long millisUntilFinishied) {
              TextView viewOpen =
                  findViewById(R.id.tv_setting_temp_silent_time);
              if (viewOpen != null) {
                // Each one-second tick redraws from getTempSilentText rather than from the tick
                // value.
                viewOpen.setText(nut.getTempSilentText());
              }
            }

            @Override
            public void onFinish() {
              TextView viewOpen =
                  findViewById(R.id.tv_setting_temp_silent_time);
              if (viewOpen != null) {
                // On expiry only the label is cleared. tempSilentEndTime itself is left unchanged
                // here.
                viewOpen.setText("");
              }
            }
          };
      tempSilentTimer.start();
    }
  }

  public void cancelTempSilentTimer() {
    if (tempSilentTimer != null) {
      tempSilentTimer.cancel();
      tempSilentTimer = null;
    }
  }

  /**
   * Cannot be dismissed by back or outside touch, so the user must choose. The positive button
   * opens the permission status screen.
   */
  public final void showBindSuccessDialog() {
    BaseDialogFragment.Builder builder =
        new BaseDialogFragment.Builder(this);
    builder.setTitle(R.string.toast_bind_success);
    builder.setMessage(R.string.dmsg_open_permission_when_bing_success);
    builder.setCancelable(false);
    builder.setCanceledOnTouchOutside(false);
    builder.setNegativeButton(
            R.string.dbtn_iknow, null);
    builder.setPositiveButton(
            R.string.dbtn_open_permission,
            (fg, which) -> applyPermissionStatusFromDialog(fg, which));
    builder.build().showInActivity(this);
  }

  private void applyPermissionStatusFromDialog(DialogFragment fg, int which) {
    Intent intent = new Intent(NutSettingActivity.this, PermissionStatusActivity.class);
    startActivityByDirection(intent);
  }

  @Override
  public void onDialogButtonClick(DialogFragment fragment, int which) {
    // Every dialog routed here must carry a tag, because a switch on a null String throws.
    String fragTag = fragment.getTag();
    switch (fragTag) {
        case "declare_lost":
      declareLost(nut);
      break;
        case "download_failed":
      // Retries the firmware download with the cached product firmware after a failed download
      // dialog.
      Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
                    if (product != null) {
        Firmware firmware = product.firmware;
        if (firmware != null) {
          DfuHelper.downloadFirmware(this, product.id, firmware, this);
        }
      }
      break;
        case "dfu":
      openDfu();
      break;
        case "declare_revoke":
            if (nut != null) {
        // Sets state 0 before the request so the update body already carries the cancelled state.
        nut.state = Nut.STATE_DISCONNECTED;
        cancelDeclareLost(nut);
      }
      break;
        case "sub_delete_shared":
      deleteSharedNut(nut);
      break;
        default:
      break;
    }
  }

  /**
   * Removes this user's share record on the server, sends flag command 9 false to the device, and
   * leaves the screen. Errors 318 and 316 are handled like success, except that no device command
   * is sent.
   */
  public final void deleteSharedNut(Nut nut) {
    if (nut == null) return;

    LoadingDialogFragment.showLoading(this);
    AppRetrofit.getShareApi()
        .deleteShared(
            new DeleteSharedRequestBody(nut.shareId, ""))
            .enqueue(new ResultCallback() {
              @Override
              public void onSuccess(String result) {
                ProgressDialogFragment.dismissProgress(NutSettingActivity.this);
                refreshNut(nut);
                sendRequestWithBundle(DeviceCmdFactory.createUnbindCommand(nut.deviceId, false));
                onBackPressed();
              }

              @Override
              public void onError(ApiError error) {
                ProgressDialogFragment.dismissProgress(NutSettingActivity.this);
                if (error.errorCode == 318 || error.errorCode == 316) {
                  refreshNut(NutSettingActivity.this.nut);
                  onBackPressed();
                  return;
                }
                HandleErrorHelper.showErrorByCode(NutSettingActivity.this, error.errorCode, error.errorMsg);
              }
            });
  }

  /**
   * Shows a snackbar whose action depends on status. Status 2 reveals the header tip banner with
   * its own close button, status 0 opens RepairActivity, and any other value makes the action do
   * nothing.
   */
  public final void showConnectErrorSnack(final int status) {
    SnackUtils.showSnackbarResources(
        findViewById(R.id.rl_nut_setting_top),
        R.string.repair_connect_error_tips,
        R.string.repair_connect_error_action,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (status == 2) {
              final View viewGroup = findViewById(R.id.fl_header_tips);
              ((TextView) findViewById(R.id.tv_header_tips))
                  .setText(R.string.repair_tips_adapter_error);
              viewGroup.setVisibility(View.VISIBLE);
              findViewById(R.id.btn_header_tips)
                  .setOnClickListener(
                      new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          findViewById(R.id.fl_header_tips).setVisibility(View.GONE);
                        }
                      });
            } else if (status == 0) {
              Intent intent = new Intent(NutSettingActivity.this, RepairActivity.class);
              startActivityWithTransition(intent);
            }
          }
        });
  }

  public final void trackDeviceDelete(Nut nut, String status) {
    Map<String,String> eventValue = new HashMap<>();
    // Missing values are sent as the literal "Null" so every event carries both keys.
    eventValue.put("key_device_id", nut != null ? ( "" + nut.productId) : "Null");
    eventValue.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
    eventValue.put("key_device_status", status);
    NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_delete", eventValue);
  }

  public final void trackDeviceEvent(String eventName, Nut nut) {
    Map<String,String> eventValue = new HashMap<>();
    eventValue.put("key_device_id", nut != null ? ( "" + nut.productId) : "Null");
    eventValue.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
    // Unlike trackDeviceDelete, adds the hour-period value that getStatsApi computes at the time
    // of the event.
    eventValue.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getHourOfDay());
    NutTrackerApplication.getInstance().getStatsApi().trackEvent(eventName, eventValue);
  }
}
