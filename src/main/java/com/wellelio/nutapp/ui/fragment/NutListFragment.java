/*
 * Shows the user's nuts as a list and keeps each row current. An observer on NutListViewModel
 * refills the shared nuts list in place. The adapter chain reads that same list: row adapter, then
 * an empty-view wrapper, then a header wrapper for tips. UpdateReceiver relays broadcasts that
 * change rssi and state per nut and redraw single rows, while refreshRunnable on the main handler
 * pings every nut in turn. Lifecycle hooks come in pairs: onStart/onStop bind the BLE service, and
 * onResume/onPause register the receiver and run the ping cycle.
 */
package com.wellelio.nutapp.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.PrefAddressUtils;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.share.WechatShareUtils;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.account.BindEmailActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.AboutNutActivity;
import com.wellelio.nutapp.ui.device.AlertModeSettingActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.device.MapLocationActivity;
import com.wellelio.nutapp.ui.device.NutSettingActivity;
import com.wellelio.nutapp.ui.device.ScanDeviceActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.settings.BeginnerGuideActivity;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.ui.silent.SilentModeSettingsActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("unchecked")
public class NutListFragment extends BaseFragment implements
        BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

  public static final String TAG = NutListFragment.class.getSimpleName();
  /**
   * Request code for NutSettingActivity; onActivityResult redraws the whole list when that request
   * returns. NutSettingClickListener passes the literal 100, so the two values must stay equal.
   */
  private static final int REQUEST_MORE_SETTING_CODE = 100;
  /**
   * Gap in milliseconds between two consecutive nut pings, and also the unit from which
   * refreshRunnable derives its cycle length.
   */
  private static final int COMMAND_QUERY_INTERVAL = 3500;
  /**
   * Outermost adapter set on the RecyclerView. Positions it reports count the tips header, so they
   * are mapped through getRealPosition before use as indexes into nuts.
   */
  public HeaderAndFooterWrapper<Nut> wrapperAdapter;
  public DatabaseManager databaseManager;
  /**
   * The CommonAdapter built in onCreateView holds this same list instance. It must be changed with
   * clear and addAll, never reassigned, or the adapter keeps drawing the old list.
   */
  public List<Nut> nuts = new ArrayList<>();
  public RecyclerView recyclerView;
  public View rootView;
  // 添加 tips 视图的 view
  public View tipsHeaderView;

  /**
   * Bound to the main looper, so the ping cycle and every queued device ping run on the UI thread,
   * where they can read getActivity and touch views.
   */
  public Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Registered with MainActivity in onResume and unregistered in onPause; it calls back into this
   * fragment for rssi, nearby and pairing broadcasts.
   */
  public final BroadcastReceiver statusReceiver = new UpdateReceiver(this);
  /**
   * Index into nuts of the row tapped last, set by NutSettingClickListener; -1 until a row is
   * tapped. openAlertSettings and onDialogButtonClick both read it.
   */
  public int selectedIndex = -1;
  /**
   * Runnable that pings all nuts regularly.
   */
  public Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      pingAllNutsNow();
      // The cycle lasts one interval per nut, so every queued ping fires before the next cycle
      // starts. With 3 nuts, pings go out at 0, 3500 and 7000 ms and the next cycle begins at
      // 10500 ms. With no nuts the count is taken as 1, and the runnable keeps reposting itself
      // every 3500 ms.
      int size = nuts != null && nuts.size() > 0
              ? nuts.size() : 1;
      handler.postDelayed(refreshRunnable, size * COMMAND_QUERY_INTERVAL);
    }
  };

  public NutListFragment() {
    // Required empty public constructor
  }

  public static NutListFragment newInstance() {
    return new NutListFragment();
  }

  /**
   * Each key names a preference flag. Once a tip is closed or followed, its flag is set and the
   * tip is not offered again, so changing a key string makes that tip appear again.
   */
  public static String alertModeTipKey() {
    return "tips_feature_alert_mode_1";
  }

  public static String permissionTipKey() {
    return "tips_feature_permission_1";
  }

  public static String silentModeTipKey() {
    return "tips_feature_silent_mode_1";
  }

  public static String miniProgramTipKey() {
    return "tips_notification_1";
  }

  public static String releaseNoteTipKey() {
    return "tips_version_v3.11.78";
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Casts the host to MainActivity. The service binding, the nut service and the update check
    // are started only when the fragment already has an activity.
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.initServiceBinding();
      activity.startMonitorService();
      activity.checkAppUpdate(false);
    }
    // Observation starts here, after onCreateView, because observeNuts uses getViewLifecycleOwner,
    // which exists only once the view has been created.
    NutListViewModel viewModel = getNutListViewModel();
    observeNuts(viewModel);
  }

  @SuppressWarnings("SameParameterValue")
  private void applyResolvedAddress(Nut nut, MixAddress address, int code) {
    // Only code 0 is handled. On any other code nothing is cached, so the next bind of that row
    // asks for the address again.
    if (code == 0) {
      // The address is stamped with the record's createTime so that bindStatusTextView accepts the
      // cache as current; without the stamp every bind would start a new lookup.
      address.createTime = nut.lastPosition.createTime;
      PrefAddressUtils.saveAddress(getActivity(), nut.deviceId, address);
      // Redrawing the row makes its next bind read the address just saved instead of the
      // view-on-map placeholder.
      notifyItemChanged(nuts.indexOf(nut));
    }
  }

  public final void startRefreshing() {
    try {
      // Posts the cycle at once, so pinging starts as soon as the fragment resumes. Calling this
      // twice without stopRefreshing in between would run two interleaved cycles.
      handler.post(refreshRunnable);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void stopRefreshing() {
    try {
      // Removes only pending cycle posts. Per-device pings already queued by scheduleDevicePing
      // still fire later, and each one checks for a null activity.
      handler.removeCallbacks(refreshRunnable);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void observeNuts(@Nullable NutListViewModel viewModel) {
    if (viewModel != null) {
      viewModel.getNuts().observe(getViewLifecycleOwner(),
              new Observer<List<Nut>>() {
                @Override
                public void onChanged(@Nullable List<Nut> nuts) {
                  // The list is cleared first, so a null or empty update leaves it empty and the
                  // adapter falls back to its empty view.
                  NutListFragment.this.nuts.clear();
                  if (nuts != null && nuts.size() > 0) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                      // Permissions are checked and the list is passed to MainActivity only when
                      // there is at least one nut.
                      mainActivity.checkPermissions();
                      mainActivity.batchSyncMyNutsSignalStrength(nuts);
                    }
                    NutListFragment.this.nuts.addAll(nuts);
                    // The find guide is offered only when no tip header was shown, so the two
                    // never compete on screen.
                    if (!updateTipsHeader()) {
                      showFindGuideIfNeeded(NutListFragment.this.nuts);
                    }
                  }
                  // Runs in every case, including an empty list. The status bar is recomputed as
                  // well, because its message depends on which nuts are connected.
                  notifyDataSetChanged();
                  updateStatusBar();
                }
              });
    }
  }

  @Override
  public void onDetach() {
    // Empties the list the adapter shares, so binds or pings that happen after detach find no
    // nuts.
    nuts.clear();
    super.onDetach();
  }

  @Override
  public void onPause() {
    // The receiver is unregistered and the ping cycle is stopped before super.onPause, so no rssi
    // broadcast reaches the fragment and no new cycle starts while it is paused.
    notifyHostPaused();
    stopRefreshing();
    super.onPause();
    NutTrackerApplication.getInstance().getStatsApi().trackPageEnd("page_device_list");
  }

  @Override
  public void onResume() {
    super.onResume();
    // Recomputed on every resume, since Bluetooth, location or alert settings can change while
    // another screen is in front.
    updateStatusBar();
    startRefreshing();
    // Pending push messages are sent only once the push client reports that it is ready.
    if (NutTrackerApplication.getInstance().isPushClientReady()) {
      NutTrackerApplication.getInstance().sendPendingPushMessage();
    }
    notifyHostResumed();
    NutTrackerApplication.getInstance().getStatsApi().trackPageStart("page_device_list");
  }

  @Override
  public void onStart() {
    super.onStart();
    notifyHostStarted();
  }

  @Override
  public void onStop() {
    notifyHostStopped();
    super.onStop();
  }

  /**
   * Registers the receiver through MainActivity and is paired with notifyHostPaused. Both do
   * nothing when the fragment has no activity.
   */
  public final void notifyHostResumed() {
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.registerFragmentReceiver(statusReceiver);
    }
  }

  public final void notifyHostPaused() {
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.unregisterFragmentReceiver(statusReceiver);
    }
  }

  public final void notifyHostStarted() {
    // Binding on start and unbinding on stop keeps the BLE service bound for the whole visible
    // period, which is wider than the resume/pause period used for the receiver.
    BaseActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.bindBleService();
    }
  }

  public final void notifyHostStopped() {
    BaseActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.unbindBleService();
    }
  }

  public void onNearbyUpdate(@Nullable String address, int rssi) {
    // Updates at most the first nut whose deviceId matches. A null address matches nothing,
    // because equals(null) returns false.
    if (nuts.isEmpty()) {
      return;
    }

    int count = nuts.size();
    for (int i = 0; i < count; i++) {
      Nut nut = nuts.get(i);
      if (nut.deviceId.equals(address)) {
        // A connected nut (state 1) is not updated from nearby scans.
        if (nut.state != Nut.STATE_CONNECTED) {
          nut.rssi = rssi;
          notifyItemChanged(i);
        }
        break;
      }
    }
  }

  /**
   * Unlike onNearbyUpdate, this always stores the rssi and also promotes the nut to the connected
   * state.
   */
  public void onRssiUpdate(@Nullable String address, int rssi) {
    if (nuts.isEmpty()) {
      return;
    }

    int length = nuts.size();
    for (int i = 0; i < length; i++) {
      Nut nut = nuts.get(i);
      if (nut.deviceId.equals(address)) {
        // An RSSI report means the nut is connected (state 1).
        if (nut.state != Nut.STATE_CONNECTED) {
          // The state goes through updateNut only when it actually changes, so repeated reports
          // for a nut that is already connected do not call it again.
          nut.state = Nut.STATE_CONNECTED;
          BaseActivity activity = (MainActivity) getActivity();
          if (activity != null) {
            activity.updateNut(nut);
          }
        }
        nut.rssi = rssi;
        notifyItemChanged(i);
        break;
      }
    }

    showFirmwareUpdateDialogs();
  }

  /**
   * Picks one message in fixed priority: Bluetooth off, then location off, then inside a smart
   * region, then silent time, then the phone alert mode when some connected nut has alerts on. The
   * first two use the c13 background; the rest keep c4 with c2 text. With no nuts the bar is
   * hidden.
   */
  public void updateStatusBar() {
    TextView btnStatus = rootView.findViewById(R.id.tv_home_status);
    boolean show = false;
    int drawableId = 0;
    int bgColorId = R.color.c4;
    int fontColorId = R.color.c1;
    String message = "";
    if (nuts != null && !nuts.isEmpty()) {
      if (!GeneralUtil.isBluetoothOn(getActivity())) {
        show = true;
        drawableId = R.drawable.ic_list_warning_bluetooth;
        bgColorId = R.color.c13;
        message = getString(R.string.home_subtitle_bluetooth_off);
      } else if (!GeneralUtil.isLocationOn(getActivity())) {
        show = true;
        drawableId = R.drawable.ic_list_warning_location;
        bgColorId = R.color.c13;
        message = getString(R.string.home_subtitle_location_off);
      } else {
        fontColorId = R.color.c2;
        if (MyUserManager.getInstance().isInSmartRegion(getContext())) {
          show = true;
          drawableId = R.drawable.ic_list_warning_disturb_loaction;
          message = getString(R.string.home_subtitle_region_inner);
        } else if (MyUserManager.getInstance().isInSilentTime()) {
          show = true;
          drawableId = R.drawable.ic_list_warning_disturb_sleep;
          message = getString(R.string.home_subtitle_in_silence_time);
        } else {
          // The alert mode appears only if at least one nut is both connected and alert-enabled;
          // otherwise show stays false and the bar is hidden.
          boolean hasConnectedNuts = false;
          for (Nut nut : nuts) {
            if (nut.isConnected() && nut.isAlertEnabled()) {
              hasConnectedNuts = true;
              break;
            }
          }
          if (hasConnectedNuts) {
            boolean smart = MyUserManager.getInstance().isSmartAlertEnabled();
            boolean phoneSound = MyUserManager.getInstance().isPhoneSoundEnabled();
            boolean phoneShake = MyUserManager.getInstance().isPhoneVibrationEnabled();
            String modeStr = getString(R.string.settings_phone_alert);
            String ringStr = getString(R.string.app_setting_phone_alert_sound);
            String shakeStr = getString(R.string.app_setting_phone_alert_vibration);
            // Smart alert wins over the sound and vibration flags. For example, smart off, sound
            // on and vibration off gives "<mode>: <ring>" with the ring icon. With all three off,
            // nothing is shown.
            if (smart) {
              show = true;
              drawableId = R.drawable.ic_list_phone_shake_ring;
              message = getString(R.string.app_setting_phone_smart_alert);
            } else if (phoneSound && phoneShake) {
              show = true;
              drawableId = R.drawable.ic_list_phone_shake_ring;
              message = String.format("%s: %s + %s", modeStr, ringStr, shakeStr);
            } else if (phoneSound) {
              show = true;
              drawableId = R.drawable.ic_list_phone_ring;
              message = String.format("%s: %s", modeStr, ringStr);
            } else if (phoneShake) {
              show = true;
              drawableId = R.drawable.ic_list_phone_shake;
              message = String.format("%s: %s", modeStr, shakeStr);
            }
          }
        }
      }
    }

    if (show) {
      rootView.findViewById(R.id.fl_home_status).setVisibility(show ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.fl_home_status)
              .setBackgroundColor(ContextCompat.getColor(getContext(), bgColorId));
      if (!TextUtils.isEmpty(message)) {
        btnStatus.setText(message);
      }
      btnStatus.setTextColor(ContextCompat.getColor(getContext(), fontColorId));
      UIUtils.setLeftDrawable(btnStatus, drawableId, true);
    } else {
      rootView.findViewById(R.id.fl_home_status).setVisibility(View.GONE);
    }
  }

  /**
   * 尝试更新 TipsHeader 视图，如果成功显示了任意一种 Tips,返回 true，否则返回 false
   */
  public boolean updateTipsHeader() {
    // Without an activity no tip can be built, so the call reports that no tip was shown.
    MainActivity activity = (MainActivity) getActivity();
    if (activity == null) {
      return false;
    }
    // Final so the click lambdas can capture it. It holds the chosen title, and each listener
    // compares it with the title strings to decide which preference flag to set.
    final String titleKey;
    int bgResId;
    String description = "";
    String title = "";
    int type = 0;
    boolean autoHide = false;

    // Tips are tried in a fixed order and only the first one not yet shown is used: permission,
    // silent mode, alert mode, mini program (only where supported), then release note. The first
    // three use feature flags and the last two use notification flags.
    if (!PrefUtils.isHomeTipsFeatureShown(activity, permissionTipKey())) {
      title = getString(R.string.permission_setting_title);
      titleKey = title;
      description = getString(R.string.permission_status_background_desc);
      bgResId = R.drawable.bg_tips_feature_header;
      type = R.drawable.ic_list_tips_feature;
    } else if (!PrefUtils.isHomeTipsFeatureShown(activity, silentModeTipKey())) {
      title = getString(R.string.silent_mode_setting_title);
      titleKey = title;
      description = getString(R.string.silence_tips);
      bgResId = R.drawable.bg_tips_feature_header;
      type = R.drawable.ic_list_tips_feature;
    } else if (!PrefUtils.isHomeTipsFeatureShown(activity, alertModeTipKey())) {
      title = getString(R.string.settings_tab_text_mode_tracker);
      titleKey = title;
      description = getString(R.string.settings_tracker_mode_tips);
      bgResId = R.drawable.bg_tips_feature_header;
      type = R.drawable.ic_list_tips_feature;
    } else if (!PrefUtils.isHomeTipsNotificationShown(activity, miniProgramTipKey())
            && TargetUtils.isMiniProgramSupported(activity)) {
      title = getString(R.string.about_list_wechat_miniprogram);
      titleKey = title;
      description = getString(R.string.wechat_miniprogram_tips);
      bgResId = R.drawable.bg_tips_notification_header;
      type = R.drawable.ic_list_tips_notification;
    } else if (!PrefUtils.isHomeTipsNotificationShown(activity, releaseNoteTipKey())) {
      title = getString(R.string.about_list_release_note);
      titleKey = title;
      // Produces text such as "<app name> v<version name> <release note title>".
      description = String.format("%s v%s %s", getString(R.string.app_name),
              GeneralUtil.getAppVersionName(), title);
      bgResId = R.drawable.bg_tips_notification_header;
      type = R.drawable.ic_list_tips_version;
    } else {
      // Every tip has been shown, so autoHide makes the code below remove the header, and the
      // method returns false.
      titleKey = "";
      bgResId = 0;
      autoHide = true;
    }

    try {
      // bgResId and type are resource ids, and both are non-zero only on the branches that chose a
      // tip.
      if (!autoHide && bgResId != 0 && type != 0) {
        ensureTipsHeaderView();
        Drawable background = ContextCompat.getDrawable(getActivity(), bgResId);
        fillTipsView((FrameLayout) tipsHeaderView, background, type, title, description,
                (view) -> {
                  if (titleKey.equals(getString(R.string.permission_setting_title))) {
                    PrefUtils.setHomeTipsFeatureShown(activity, permissionTipKey());
                  } else if (titleKey.equals(getString(R.string.silent_mode_setting_title))) {
                    PrefUtils.setHomeTipsFeatureShown(activity, silentModeTipKey());
                  } else if (titleKey.equals(getString(R.string.settings_tab_text_mode_tracker))) {
                    PrefUtils.setHomeTipsFeatureShown(activity, alertModeTipKey());
                  } else if (titleKey.equals(getString(R.string.about_list_wechat_miniprogram))) {
                    PrefUtils.setHomeTipsNotificationShown(activity, miniProgramTipKey());
                  } else if (titleKey.equals(getString(R.string.about_list_release_note))) {
                    PrefUtils.setHomeTipsNotificationShown(activity, releaseNoteTipKey());
                  }
                  removeTipsHeaderAndRefresh();
                }, (view) -> {
                  if (titleKey.equals(getString(R.string.permission_setting_title))) {
                    PrefUtils.setHomeTipsFeatureShown(activity, permissionTipKey());
                    openPermissionStatus();
                  } else if (titleKey.equals(getString(R.string.silent_mode_setting_title))) {
                    PrefUtils.setHomeTipsFeatureShown(activity, silentModeTipKey());
                    MyUserManager.getInstance()
                            .setEntrySource(getString(R.string.more_list_silence_time));
                    openSilentModeSettings();
                  } else if (titleKey.equals(getString(R.string.settings_tab_text_mode_tracker))) {
                    PrefUtils.setHomeTipsFeatureShown(activity, alertModeTipKey());
                    openAlertSettings();
                  } else if (titleKey.equals(getString(R.string.about_list_wechat_miniprogram))) {
                    PrefUtils.setHomeTipsNotificationShown(activity, miniProgramTipKey());
                    WechatShareUtils.openMiniProgram(activity, WechatShareUtils.MINI_PROGRAM_ID);
                  } else if (titleKey.equals(getString(R.string.about_list_release_note))) {
                    PrefUtils.setHomeTipsNotificationShown(activity, releaseNoteTipKey());
                    openReleaseNote();
                  }
                  removeTipsHeaderAndRefresh();
                }
        );
        // The header view is created once and only refilled afterwards, so adding it is skipped
        // when the wrapper already holds it.
        addTipsHeaderIfNeeded();
        return true;
      }
      else {
        removeTipsHeaderAndRefresh();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 添加 Tips Header
   */
  public final void addTipsHeaderIfNeeded() {
    // The containsHeaderView check keeps the reused header view from being added twice when tips
    // are refreshed.
    if (wrapperAdapter != null
            && !wrapperAdapter.containsHeaderView(tipsHeaderView)) {
      wrapperAdapter.addHeaderView(tipsHeaderView);
      notifyDataSetChanged();
    }
  }

  /**
   * 移除 Tips Header
   */
  public final void removeTipsHeaderAndRefresh() {
    if (wrapperAdapter != null) {
      wrapperAdapter.removeHeaderView();
      notifyDataSetChanged();
    }
  }

  /**
   * Find Guide Views.
   */
  public final void showFindGuideIfNeeded(List<Nut> nuts) {
    // Only the first nut is checked, and the guide appears only when that nut is connected.
    if (nuts == null || nuts.size() <= 0) {
      return;
    }

    Nut nut = nuts.get(0);
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null && nut.isConnected()) {
      activity.showFindButtonGuide(R.layout.view_guide_nut_list_find);
    }
  }

  @SuppressLint("NotifyDataSetChanged")
  public final void notifyDataSetChanged() {
    // Does nothing before onCreateView has created the adapter; notifyItemChanged below follows
    // the same rule.
    if (wrapperAdapter != null) {
      wrapperAdapter.notifyDataSetChanged();
    }
  }

  public final void notifyItemChanged(int position) {
    if (wrapperAdapter != null) {
      // position indexes nuts; the tips header, when shown, comes before the first nut row.
      wrapperAdapter.notifyItemChanged(wrapperAdapter.getHeadersCount() + position);
    }
  }

  public final DatabaseManager getDatabaseManager() {
    // Created lazily on first use. If the constructor throws, the error is logged and null is
    // returned, and the next call tries again.
    if (databaseManager == null) {
      try {
        databaseManager = new DatabaseManager(
                NutTrackerApplication.getInstance());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return databaseManager;
  }

  /**
   * Pings every nut, spaced COMMAND_QUERY_INTERVAL apart.
   */
  public final void pingAllNutsNow() {
    // The ids are copied up front, so a later change to nuts does not change which device each
    // queued ping targets.
    final List<String> nutIds = getNutIds();
    if (nutIds == null || nutIds.isEmpty()) {
      return;
    }

    for (int i = 0; i < nutIds.size(); i++) {
      final String deviceId = nutIds.get(i);
      // The nut at index i is pinged after i intervals; for example, the third nut is pinged at
      // 7000 ms.
      scheduleDevicePing(deviceId, i * COMMAND_QUERY_INTERVAL);
    }
  }

  public final void scheduleDevicePing(final String deviceId, long delayMillis) {
    if (handler != null) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          BaseActivity activity = (MainActivity) getActivity();
          if (activity != null) {
            // The command is built when the ping fires. If the fragment has lost its activity by
            // then, the ping is dropped.
            activity.sendRequestWithBundle(DeviceCmdFactory.createReadRssiCommand(deviceId));
          }
        }
      }, delayMillis);
    }
  }

  /**
   * Never returns null; returns an empty list when there are no nuts.
   */
  public List<String> getNutIds() {
    List<String> ids = new ArrayList<>();
    if (nuts != null && !nuts.isEmpty()) {
      for (Nut nut : nuts) {
        ids.add(nut.deviceId);
      }
    }
    return ids;
  }

  public final void showFirmwareUpdateDialogs() {
    // Runs only while the DFU preference flag is set. The flag is cleared as soon as any update is
    // found, so the dialogs appear once until the flag is set true again.
    if (nuts.isEmpty() || !PrefUtils.isDeviceShowDfu(getContext())) {
      return;
    }

    // Groups connected nuts that need an update by productId. For example, nuts "A" and "B" of the
    // same product give the text "A"、"B" and a single dialog for that product.
    SparseArray<StringBuilder> updaters = new SparseArray<>();
    for (Nut nut : nuts) {
      if (nut.needsFirmwareUpdate() && nut.canUpdateFirmware()
              && nut.isConnected()) {
        int productId = nut.productId;
        if (updaters.indexOfKey(productId) >= 0) {
          StringBuilder builder = updaters.get(productId);
          builder.append("、\"").append(nut.name).append("\"");
        } else {
          StringBuilder builder = new StringBuilder();
          builder.append("\"").append(nut.name).append("\"");
          updaters.put(productId, builder);
        }
      }
    }

    if (updaters.size() > 0) {
      PrefUtils.setDeviceShowDfu(getContext(), false);

      for (int i = 0, size = updaters.size(); i < size; i++) {
        int productId = updaters.keyAt(i);
        Product product = ProductDataHelper.getInstance().getProduct(productId);
        // A product without firmware info gets no dialog, even though the flag was already cleared
        // above.
        if (product.firmware != null) {
          showFirmwareDialog(product.firmware, updaters.get(productId).toString());
        }
      }
    }
  }

  public void onAddNutClick() {
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.onAddClick();
    }
  }

  public void openScanDevice() {
    Intent intent = new Intent(getActivity(), ScanDeviceActivity.class);
    // Passes a copy of the current list as a parcelable extra for the scan screen.
    intent.putParcelableArrayListExtra("nuts", new ArrayList(nuts));
    startActivityViaMain(intent);
  }

  /**
   * This helper, launchActivity and launchActivityForResultViaMain all start screens through
   * MainActivity's transition methods, and all do nothing when there is no activity.
   */
  public final void startActivityViaMain(Intent intent) {
    BaseActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.startActivityWithTransition(intent);
    }
  }

  public void openReleaseNote() {
    MainActivity activity = (MainActivity) getActivity();
    if (activity == null) {
      return;
    }
    boolean isCn = GeneralUtil.isChineseLanguage(activity);
    // The release note asset is chosen by the app's language: Chinese gets the CN file, every
    // other language gets the EN file.
    String asset = isCn ? "releaseNoteCN.md" : "releaseNoteEN.md";
    Intent intent = new Intent(activity, MarkdownActivity.class);
    intent.putExtra("title_name", getString(R.string.about_list_release_note));
    intent.putExtra("asset_res_name", asset);
    launchActivity(intent);
  }

  public void openSilentModeSettings() {
    Intent intent = new Intent(getActivity(), SilentModeSettingsActivity.class);
    intent.putExtra("home_tips", true);
    launchActivity(intent);
  }

  public void openPermissionStatus() {
    Intent intent = new Intent(getActivity(), PermissionStatusActivity.class);
    intent.putExtra("home_tips", true);
    launchActivity(intent);
  }

  public void openAlertSettings() {
    if (nuts == null || nuts.isEmpty()) {
      return;
    }

    // Falls back to the first nut when no row has been tapped yet (index -1) or when the list has
    // shrunk since the last tap.
    if (selectedIndex < 0 || selectedIndex >= nuts.size()) {
      selectedIndex = 0;
    }

    Nut nut = nuts.get(selectedIndex);
    if (null != nut) {
      Intent intent = new Intent(getActivity(), AlertModeSettingActivity.class);
      intent.putExtra("nut", nut);
      intent.putExtra("home_tips", true);
      launchActivity(intent);
    }
  }

  public void openBeginnerGuide() {
    launchActivity(new Intent(getActivity(), BeginnerGuideActivity.class));
  }

  public final void launchActivity(Intent intent) {
    BaseActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.startActivityByDirection(intent);
    }
  }

  public final void launchActivityForResultViaMain(Intent intent, int code) {
    BaseActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.startActivityForResultByDirection(intent, code);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the more-settings request triggers a full redraw; resultCode and data are not read.
    if (requestCode == REQUEST_MORE_SETTING_CODE) {
      notifyDataSetChanged();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_nut_list, container, false);

    // Initialize the status bar.
    rootView.findViewById(R.id.fl_home_status).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextView textView = rootView.findViewById(R.id.tv_home_status);
        if (null == textView) {
          return;
        }
        MainActivity activity = (MainActivity) NutListFragment.this.getActivity();
        if (null == activity) {
          return;
        }

        // The action is chosen by comparing the displayed text with the message strings, so
        // changing the messages set in updateStatusBar changes which branch runs here.
        String text = textView.getText().toString();
        if (text.equals(getString(R.string.home_subtitle_bluetooth_off))) {
          activity.checkBluetooth();
        } else if (text.equals(getString(R.string.home_subtitle_location_off))) {
          activity.checkLocation();
        } else if (text.equals(getString(R.string.home_email_not_verify))) {
          Intent intent = new Intent();
          intent.setClass(activity, BindEmailActivity.class);
          intent.putExtra("bind_type", 102);
          launchActivity(intent);
        }
      }
    });

    // Initialize the recycler view.
    recyclerView = rootView.findViewById(R.id.rv_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // With no item animator, the frequent notifyItemChanged calls from rssi updates redraw rows
    // without change animations.
    recyclerView.setItemAnimator(null);
    // Row adapter over the shared nuts list. It is wrapped by EmptyWrapper, which shows
    // include_bind_nut when the list is empty, and then by HeaderAndFooterWrapper, which holds the
    // tips header.
    MultiItemTypeAdapter adapter = new CommonAdapter<Nut>(getActivity(),
            R.layout.item_nut_list, nuts) {
      @Override
      public void convert(ViewHolder holder, Nut nut, int position) {
        // Set notice status view.
        bindNoticeStatusView(holder, nut);
        // Set avatar and modes status view.
        bindAvatarAndModesView(holder, nut);
        // Set status text and time view.
        bindStatusTextView(holder, nut);
        // Set more button view.
        bindMoreButtonView(holder, nut);
      }
    };
    adapter.setOnItemClickListener(new NutSettingClickListener(this));

    EmptyWrapper<Nut> emptyWrapper = new EmptyWrapper<>(adapter);
    View emptyView = View.inflate(getActivity(), R.layout.include_bind_nut, null);
    // -1 is MATCH_PARENT for both width and height, so the empty view fills the list area.
    emptyView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
    emptyView.findViewById(R.id.iv_banner).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openBeginnerGuide();
      }
    });
    emptyView.findViewById(R.id.btn_add_nut).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onAddNutClick();
      }
    });
    emptyWrapper.setEmptyView(emptyView);
    wrapperAdapter = new HeaderAndFooterWrapper<>(emptyWrapper);
    recyclerView.setAdapter(wrapperAdapter);
    return rootView;
  }

  /**
   * Low power takes precedence over a firmware update, and both apply only in state 1. The shared
   * notice is set last, so for a nut the user does not own it replaces either of them.
   */
  public final void bindNoticeStatusView(ViewHolder holder, Nut nut) {
    if (holder == null || nut == null) {
      return;
    }
    int textId = 0;
    int iconId = 0;
    boolean show = false;
    // State 1: connected.
    if (nut.state == Nut.STATE_CONNECTED) {
      if (nut.isLowPower()) {
        show = true;
        iconId = R.drawable.ic_list_notice_low_power;
        textId = R.string.nut_detail_status_low_power;
      } else if (nut.needsFirmwareUpdate() && nut.canUpdateFirmware()) {
        show = true;
        iconId = R.drawable.ic_list_notice_update;
        textId = R.string.settings_device_firmware_update;
      }
    }

    if (!nut.isOwner) {
      show = true;
      iconId = R.drawable.ic_list_notice_shared;
      textId = R.string.nut_detail_status_share;
    }

    TextView noticeStatusView = holder.getView(R.id.tv_list_nut_notice_status);
    if (show) {
      noticeStatusView.setText(textId);
      UIUtils.setLeftDrawable(noticeStatusView, iconId, true);
      noticeStatusView.setVisibility(View.VISIBLE);
    } else {
      noticeStatusView.setVisibility(View.GONE);
    }
  }

  public final void bindAvatarAndModesView(ViewHolder holder, Nut nut) {
    if (holder == null || nut == null) {
      return;
    }
    TrickCircleImageView avatarView = holder.getView(R.id.civ_list_nut_avatar);
    MyImageLoader.showNutImage(avatarView, nut);
    // Avatar ring style by state: 1 connected, 2 found, 0 disconnected.
    if (nut.state == Nut.STATE_CONNECTED) {
      avatarView.setTrickType(6);
    } else if (nut.state == Nut.STATE_LOST) {
      if (nut.isFoundRecently(getActivity())) {
        avatarView.setTrickType(5);
      } else {
        avatarView.setTrickType(4);
      }
    } else {
      if (nut.state == Nut.STATE_DISCONNECTED && nut.isNearby()) {
        avatarView.setTrickType(7);
      } else {
        avatarView.setTrickType(4);
      }
    }
    holder.setText(R.id.tv_list_nut_name, nut.name);
    // Mode icons are shown only for owned nuts. Mute excludes all alert icons, and the share icon
    // always comes last, so at most three icons result, matching the three slots in bindModeIcons.
    if (nut.isOwner) {
      List<Integer> modes = new ArrayList<>();
      boolean shared = nut.shareUsers != null && !nut.shareUsers.isEmpty();
      if (nut.isMuted()) {
        modes.add(R.drawable.ic_list_mute);
      } else if (nut.isAlertEnabled()) {
        // Show the phone and nut alert icons that are enabled.
        if (nut.isPhoneAlertEnabled() || nut.isNutAlertEnabled()) {
          if (nut.isPhoneAlertEnabled()) {
            modes.add(R.drawable.ic_list_alert_mode_phone);
          }
          if (nut.isNutAlertEnabled()) {
            modes.add(R.drawable.ic_list_alert_mode_nut);
          }
        } else {
          // Neither is enabled: show the generic alert mode icon.
          modes.add(R.drawable.ic_list_alert_mode);
        }
      }
      if (shared) {
        modes.add(R.drawable.ic_list_share);
      }
      bindModeIcons(holder, modes);
    } else {
      bindModeIcons(holder, null);
    }
  }

  public final void bindStatusTextView(ViewHolder holder, Nut nut) {
    if (holder == null || nut == null) {
      return;
    }
    // Builds two lines per row, a status line and a time line, each split into parts with "｜".
    String status = "";
    String time = "";
    boolean showFind = false;
    PositionRecord record = nut.lastPosition;
    // 根据产品状态 Online Nearby Offline 给出不同的展现形式
    switch (nut.state) {
      case Nut.STATE_CONNECTED:
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.home_nut_status_online));
        builder.append("｜");
        builder.append(getString(R.string.nut_detail_status_distance));
        builder.append(" ");
        builder.append(nut.getNearbyDistanceText());
        status = builder.toString();
        builder = new StringBuilder();
        // For a connected nut the time line uses the current time rather than the position record.
        builder.append(FormatUtils.formatTimestamp(getActivity(), CalendarUtils.currentTimeSeconds()));
        builder.append("｜");
        builder.append(getString(R.string.home_nut_status_withyou));
        time = builder.toString();
        showFind = true;
        break;
      case Nut.STATE_LOST:
        // Found: shows the found title while recently found, otherwise Offline.
        builder = new StringBuilder();
        // A createTime of 0 means the record has no time, so the current time is shown in its
        // place.
        long timeSecs = record.createTime == 0
                ? CalendarUtils.currentTimeSeconds() : record.createTime;
        if (nut.isNearby()) {
          builder.append(getString(R.string.home_nut_status_nearby));
          builder.append("｜");
          builder.append(getString(R.string.nut_detail_status_distance));
          builder.append(" ");
          builder.append(nut.getNearbyDistanceText());
        } else {
          if (nut.isFoundRecently(getActivity())) {
            builder.append(getString(R.string.nut_state_found_title));
          } else {
            builder.append(getString(R.string.home_nut_status_offline));
          }
          String distance = nut.getDistanceText(getActivity());
          if (!TextUtils.isEmpty(distance)) {
            builder.append("｜");
            builder.append(getString(R.string.nut_detail_status_distance));
            builder.append(" ");
            builder.append(distance);
          }
        }
        status = builder.toString();
        builder = new StringBuilder();
        builder.append(FormatUtils.formatTimestamp(getActivity(), timeSecs));
        builder.append("｜");
        MixAddress address = PrefAddressUtils.getAddress(getActivity(), nut.deviceId);
        // The cached address is used only if it was saved for this exact record. Otherwise a
        // lookup starts and the row shows the view-on-map text until applyResolvedAddress redraws
        // it.
        if (address == null
                || address.createTime != record.createTime) {
          resolveAddress(nut);
          builder.append(getString(R.string.location_record_view_on_map));
        } else {
          builder.append(address.getDisplayText());
        }
        time = builder.toString();
        break;
      default:
        // Nearby and Offline
        builder = new StringBuilder();
        timeSecs = record.createTime == 0
                ? CalendarUtils.currentTimeSeconds() : record.createTime;
        if (nut.isNearby()) {
          builder.append(getString(R.string.home_nut_status_nearby));
          builder.append("｜");
          builder.append(getString(R.string.nut_detail_status_distance));
          builder.append(" ");
          builder.append(nut.getNearbyDistanceText());
        } else {
          builder.append(getString(R.string.home_nut_status_offline));
          String distance = nut.getDistanceText(getActivity());
          if (!TextUtils.isEmpty(distance)) {
            builder.append("｜");
            builder.append(getString(R.string.nut_detail_status_distance));
            builder.append(" ");
            builder.append(distance);
          }
        }
        status = builder.toString();
        builder = new StringBuilder();
        DeviceStatus ds = getDatabaseManager().getOrCreateDeviceStatus(nut.deviceId);
        if (ds != null && ds.disconnectedTime > 0
                && ds.disconnectedTime / 1000L - (timeSecs) > 3600) {
          builder.append(getString(R.string.nut_detail_status_last_seen))
                  .append(" ");
        }
        builder.append(FormatUtils.formatTimestamp(getActivity(), timeSecs));
        // 是否需要查询地址?
        builder.append("｜");
        address = PrefAddressUtils.getAddress(getActivity(), nut.deviceId);
        if (address == null
                || address.createTime != record.createTime) {
          resolveAddress(nut);
          builder.append(getString(R.string.location_record_view_on_map));
        } else {
          builder.append(address.getDisplayText());
        }
        time = builder.toString();
        break;
    }

    holder.setText(R.id.tv_list_nut_status, status);
    holder.setText(R.id.tv_list_nut_time, time);
    holder.setVisible(R.id.iv_list_nut_find, showFind);
    // The find listener is cleared first because row views are recycled; this way a reused row
    // never keeps another nut's listener.
    holder.setOnClickListener(R.id.iv_list_nut_find, null);
    if (showFind) {
      holder.setOnClickListener(R.id.iv_list_nut_find, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getContext(), FindDeviceActivity.class);
          intent.putExtra("nut", nut);
          startActivityViaMain(intent);
        }
      });
    }
  }

  /**
   * Resolve for display.
   */
  public final void resolveAddress(Nut nut) {
    try {
      // The coordinates are read before the asynchronous lookup. The callback only caches the
      // result and redraws the row.
      PositionRecord record = nut.lastPosition;
      double lat = record.latitude, lng = record.longitude;
      GeocodeClientManager.createClient(lat, lng)
              .reGeocode(getActivity(), lat, lng,
                      (address, code) -> applyResolvedAddress(nut, address, code));
    } catch (Exception e) {
      // A failure to create the client or start the lookup is only logged. The row keeps its
      // placeholder, and the next bind requests the address again.
      e.printStackTrace();
    }
  }

  public final void bindMoreButtonView(ViewHolder holder, Nut nut) {
    if (holder == null || nut == null) {
      return;
    }
    holder.setVisible(R.id.iv_list_nut_more, true);
    holder.setOnClickListener(R.id.iv_list_nut_more, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Owners get the full menu; nuts shared with the user get the shared menu, whose handler
        // has no alert-mode entry.
        if (nut.isOwner) {
          buildMoreMenu(v, nut);
        } else {
          buildSharedMoreMenu(v, nut);
        }
      }
    });
  }

  public final void bindModeIcons(ViewHolder holder, List<Integer> modes) {
    if (holder == null) {
      return;
    }
    // All three slots are hidden first, so a row that showed more icons in an earlier bind is not
    // left with stale ones. Entries past the third are ignored.
    holder.setVisible(R.id.iv_list_nut_mode_status_1, false);
    holder.setVisible(R.id.iv_list_nut_mode_status_2, false);
    holder.setVisible(R.id.iv_list_nut_mode_status_3, false);
    if (modes == null || modes.isEmpty()) {
      return;
    }

    for (int i = 0; i < modes.size(); i++) {
      switch (i) {
        case 0:
          holder.setImageResource(
                  R.id.iv_list_nut_mode_status_1, modes.get(i));
          holder.setVisible(R.id.iv_list_nut_mode_status_1, true);
          break;
        case 1:
          holder.setImageResource(
                  R.id.iv_list_nut_mode_status_2, modes.get(i));
          holder.setVisible(R.id.iv_list_nut_mode_status_2, true);
          break;
        case 2:
          holder.setImageResource(
                  R.id.iv_list_nut_mode_status_3, modes.get(i));
          holder.setVisible(R.id.iv_list_nut_mode_status_3, true);
          break;
      }
    }
  }

  /**
   * Construct more menu.
   */
  public final void buildMoreMenu(View anchor, Nut nut) {
    PopupMenu popupMenu = new PopupMenu(getActivity(),
            anchor, Gravity.END, 0, R.style.ListPopupMenu);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.action_more_alert_mode: {
            Intent intent = new Intent(NutListFragment.this.getActivity(),
                    AlertModeSettingActivity.class);
            intent.putExtra("nut", nut);
            launchActivity(intent);
            return true;
          }
          case R.id.action_more_location_record: {
            Intent intent = new Intent(NutListFragment.this.getActivity(),
                    MapLocationActivity.class);
            intent.putExtra("nut", nut);
            launchActivity(intent);
            return true;
          }
          case R.id.action_more_about_nut: {
            Intent intent = new Intent(NutListFragment.this.getActivity(),
                    AboutNutActivity.class);
            intent.putExtra("nut", nut);
            launchActivity(intent);
            return true;
          }
          case R.id.action_more_more: {
            Intent intent = new Intent(NutListFragment.this.getActivity(),
                    NutSettingActivity.class);
            intent.putExtra("nut", nut);
            // Started for a result so that onActivityResult can redraw the list when the settings
            // screen returns.
            launchActivityForResultViaMain(intent, REQUEST_MORE_SETTING_CODE);
            return true;
          }
          default:
            return false;
        }
      }
    });
    popupMenu.inflate(R.menu.menu_list_more);
    popupMenu.show();
  }

  /**
   * Construct shared more menu.
   */
  public final void buildSharedMoreMenu(View anchor, Nut nut) {
    PopupMenu popupMenu = new PopupMenu(getActivity(),
            anchor, Gravity.END, 0, R.style.ListPopupMenu);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.action_more_location_record: {
            Intent intent = new Intent(NutListFragment.this.getActivity(),
                    MapLocationActivity.class);
            intent.putExtra("nut", nut);
            launchActivity(intent);
            return true;
          }
          case R.id.action_more_about_nut: {
            Intent intent = new Intent(NutListFragment.this.getActivity(),
                    AboutNutActivity.class);
            intent.putExtra("nut", nut);
            launchActivity(intent);
            return true;
          }
          case R.id.action_more_more: {
            Intent intent = new Intent(NutListFragment.this.getActivity(),
                    NutSettingActivity.class);
            intent.putExtra("nut", nut);
            launchActivityForResultViaMain(intent, REQUEST_MORE_SETTING_CODE);
            return true;
          }
          default:
            return false;
        }
      }
    });
    popupMenu.inflate(R.menu.menu_list_shared_more);
    popupMenu.show();
  }

  public final void ensureTipsHeaderView() {
    // Inflated once and then reused. It fills the width and wraps its content's height.
    if (tipsHeaderView == null) {
      tipsHeaderView = View.inflate(getActivity(), R.layout.view_header_home_tips, null);
      if (tipsHeaderView instanceof FrameLayout) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        tipsHeaderView.setLayoutParams(params);
      }
    }
  }

  /**
   * Fill Tips View
   */
  public final void fillTipsView(FrameLayout tipsView, Drawable bgDrawable,
                            int iconResId, String title, String description,
                            View.OnClickListener closeClickListener,
                            View.OnClickListener gotoBtnClickListener) {
    // Each child view is looked up and filled only if the inflated layout contains it.
    if (tipsView == null) {
      return;
    }
    FrameLayout tipsBg = tipsView.findViewById(R.id.fl_device_list_tips_bg);
    ImageView tipsIcon = tipsView.findViewById(R.id.iv_device_list_tips_icon);
    TextView tipsTitle = tipsView.findViewById(R.id.tv_device_list_tips_title);
    TextView tipsDescription = tipsView.findViewById(R.id.tv_device_list_tips_description);
    ImageView tipsClose = tipsView.findViewById(R.id.iv_device_list_tips_close);
    Button tipsGotoBtn = tipsView.findViewById(R.id.btn_device_list_tips_goto);

    if (tipsBg != null) {
      tipsBg.setBackground(bgDrawable);
    }

    if (tipsIcon != null) {
      tipsIcon.setImageResource(iconResId);
    }

    if (tipsTitle != null) {
      tipsTitle.setText(title);
    }

    if (tipsDescription != null) {
      tipsDescription.setText(description);
    }

    if (tipsClose != null) {
      tipsClose.setOnClickListener(closeClickListener);
    }

    if (tipsGotoBtn != null) {
      tipsGotoBtn.setOnClickListener(gotoBtnClickListener);
    }
  }

  public final void showFirmwareDialog(Firmware firmware, String name) {
    String title = getString(R.string.dfu_title);
    // name is the quoted, joined list of nut names built in showFirmwareUpdateDialogs.
    String content = getString(R.string.dmsg_dfu_update_tips, name,
            firmware.version);
    EasyDialog.newCancelableDialog(getActivity(),
            title, content, R.string.dbtn_iknow, null)
            .showInActivity(getActivity());
  }

  @Override
  public void onDialogButtonClick(DialogFragment dialog, int which) {
    // Acts on the nut at selectedIndex, so the result depends on the row tapped last. Nothing
    // happens when the index is out of range or the product has no firmware.
    if (selectedIndex < 0 || selectedIndex >= nuts.size()) {
      return;
    }

    Nut nut = nuts.get(selectedIndex);
    Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
    if (product != null && product.firmware != null) {
      String tag = dialog.getTag();
      switch (tag) {
        case "dfu":
          openDfuActivity(nut);
          break;
        case "download_failed":
          // A failed download is retried with this fragment as the dialog listener, so a later
          // dialog from it lands back in this method.
          DfuHelper.downloadFirmware(getActivity(),
                  product.id, product.firmware, this);
          break;
      }
    }
  }

  public final void openDfuActivity(Nut nut) {
    Intent intent = new Intent(getContext(), DfuActivity.class);
    intent.putExtra("nut", nut);
    startActivityViaMain(intent);
  }

  /**
   * A non-static inner class, so it can read wrapperAdapter; subclasses therefore need an
   * enclosing fragment instance.
   */
  public abstract class DebouncedItemClickListener implements
          MultiItemTypeAdapter.OnItemClickListener {

    public long lastClickTime = 0;

    public abstract void onNutClicked(View view, int position);

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
      long now = Calendar.getInstance().getTimeInMillis();
      // Clicks within 1000 ms of the last accepted click are dropped. For example, taps at 0 ms
      // and 600 ms open one screen, and a third tap at 1200 ms opens another.
      if (now - lastClickTime > 1000) {
        lastClickTime = now;
        // The adapter position goes through getRealPosition before onNutClicked receives it, and
        // onNutClicked uses the result as an index into nuts.
        position = wrapperAdapter.getRealPosition(position);
        onNutClicked(view, position);
      }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
      // Long clicks are not consumed.
      return false;
    }
  }
}
