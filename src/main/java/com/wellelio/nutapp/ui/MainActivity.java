/*
 * Runs the app's home screen: a navigation drawer, a device list fragment chosen by build target,
 * and a login bar shown only to logged-out users. It also relays events between the tracker
 * service, local broadcasts and child pages. Service messages come in through onServiceMessage
 * and go out again as local broadcasts, which list fragments receive once they register through
 * registerFragmentReceiver. Drawer items, header views and the add button start child activities
 * with fixed request codes, and onActivityResult picks its follow-up work by those codes. Work
 * that follows a drawer close or a returning page is posted on the main-thread handler with short
 * delays. The main receiver is registered in onCreate and unregistered in onDestroy, so its
 * callbacks only run between those two calls.
 */
package com.wellelio.nutapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.google.android.material.navigation.NavigationView;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.account.LoginActivity;
import com.wellelio.nutapp.ui.account.UserEditActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.device.NutSettingActivity;
import com.wellelio.nutapp.ui.device.PairGuideListActivity;
import com.wellelio.nutapp.ui.findthing.FindListFragment;
import com.wellelio.nutapp.ui.findthing.FindSettingActivity;
import com.wellelio.nutapp.ui.fragment.FusionListFragment;
import com.wellelio.nutapp.ui.fragment.NutListFragment;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.settings.AboutUsActivity;
import com.wellelio.nutapp.ui.settings.BeginnerGuideActivity;
import com.wellelio.nutapp.ui.settings.NotificationCenterActivity;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.ui.settings.RepairActivity;
import com.wellelio.nutapp.ui.settings.SettingActivity;
import com.wellelio.nutapp.ui.silent.SilentModeSettingsActivity;
import com.wellelio.nutapp.util.GPSUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.SnackUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.List;

/**
 * Implements View.OnClickListener for the avatar and name views in the drawer header, which
 * initDrawer wires to this activity.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound to the main looper, so every delayed runnable posted below (dialogs, page launches,
     * pairing) runs on the UI thread where touching views is allowed.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Makes checkPermissions run only once. It is set to true on the first call and cleared after
     * a successful login (request 101), so the next call checks again for the new session.
     */
    public boolean permissionChecked;

    /**
     * Header avatar, assigned in initDrawer. It stays null if the header has no view with that id,
     * which is why updateUserInfo checks it before loading an image.
     */
    public CircleImageView avatarView;

    public TextView nameView;

    /**
     * Counts connection-error messages (what 24). It is incremented before the modulo test, so
     * errors 1, 2, 3, 4 give counts 1, 2, 3, 4 and the snackbar appears on the 2nd and 4th. This
     * class never resets it.
     */
    public int tapCount = 0;

    /**
     * Handles the three app-wide local actions listed in registerMainReceiver; any other action
     * falls through every branch and does nothing.
     */
    public final BroadcastReceiver mainReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Closes the progress dialog when a device sync reports it has finished.
            if ("com.wellelio.action.sync.nut.finish".equals(action)) {
                ProgressDialogFragment.dismissProgress(MainActivity.this);
            } else if ("com.wellelio.action.enable.member.feature".equals(action)) {
                // The persisted flag limits the member-feature offer to one showing. It is set
                // before the delayed post, so a second broadcast arriving during the 5000 ms wait
                // returns here and cannot queue a second dialog.
                if (PrefUtils.isMemberFeatureRequested(MainActivity.this)) {
                    return;
                }
                PrefUtils.setMemberFeatureRequested(MainActivity.this, true);
                // The dialog appears 5000 ms after the broadcast, not at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delayedMemberFeatureDialog();
                    }
                }, 5000);
            } else if ("com.wellelio.action.wifi_region.permission".equals(action)) {
                // Offers a shortcut to the app settings so the Wi-Fi scanning permission can be
                // granted.
                showWifiScanPermissionDialog();
            }
        }

        private void delayedMemberFeatureDialog() {
            showMemberFeatureDialog();
        }

    };

    /**
     * Forwards an RSSI reading as a local "update.rssi" broadcast with device_id and device_rssi
     * extras. Fragments registered through registerFragmentReceiver receive it;
     * onServiceMessage calls this only for command 52 responses.
     */
    public final void refreshMyNut(String deviceId, int rssi) {
        Intent data = new Intent("com.wellelio.action.fragment.update.rssi");
        data.putExtra("device_id", deviceId);
        data.putExtra("device_rssi", rssi);
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);
    }

    /**
     * Flattens the nuts into three parallel arrays, where index i of each array describes the same
     * nut. For example, nuts A (product 3, time 100) and B (product 5, time 200) give ["A","B"],
     * [3,5] and [100,200]. These are sent to the service as command 6. A null or empty list sends
     * nothing.
     */
    public void batchSyncMyNutsSignalStrength(List<Nut> nuts) {
        if (nuts == null || nuts.isEmpty()) {
            return;
        }
        Bundle params = new Bundle();
        String[] deviceIds = new String[nuts.size()];
        int[] deviceProductIds = new int[nuts.size()];
        long[] deviceUpdateTimeArray = new long[nuts.size()];
        for (int i = 0; i < nuts.size(); i++) {
            deviceIds[i] = nuts.get(i).deviceId;
            deviceProductIds[i] = nuts.get(i).productId;
            deviceUpdateTimeArray[i] = nuts.get(i).updateTime;
        }
        params.putStringArray("device_id_array", deviceIds);
        params.putIntArray("device_product_id_array", deviceProductIds);
        params.putLongArray("device_update_time_array", deviceUpdateTimeArray);
        sendMessageWithData(6, params);
    }

    /**
     * Wrapper for the posted runnable: an exception from addDevice is printed, so it does not
     * propagate out of a main-looper callback.
     */
    private void addDeviceSafely() {
        try {
            addDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the drawer item handling once the delay set in handleNavigationItemSelected has passed.
     */
    private void onNavigationItemDelayed(int itemId) {
        onNavigationItemClick(itemId);
    }

    /**
     * Closes the drawer first and opens the target page 100 ms later, so the launch comes after
     * the close has started. Returning true tells NavigationView the selection was handled.
     */
    private boolean handleNavigationItemSelected(@NonNull MenuItem item) {
        closeDrawer();
        final int itemId = item.getItemId();
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onNavigationItemDelayed(itemId);
                }
            }, 100);
        }
        return true;
    }

    /**
     * Negative action of the member-feature dialog. The receiver has already set the requested
     * flag, so postponing means the dialog is not offered again.
     */
    public static void onMemberFeaturePutOff(DialogFragment dialogFragment, int which) {
        // DO NOTHING
    }

    /**
     * Positive action of the service-terminated dialog: it opens the permission status page.
     */
    private void onServiceTerminatedConfirm(DialogFragment dialogFragment, int which) {
        Intent permissionStatus = new Intent(this, PermissionStatusActivity.class);
        startActivitySimple(permissionStatus);
    }

    /**
     * Enables the feature, then marks the cached user as a member by changing status 0 to 1 and
     * saving. A null user, or any status other than 0, is left untouched.
     */
    private void onMemberFeatureConfirm(DialogFragment dialog, int which) {
        sendCreateGroupBroadcast();
        User user = MyUserManager.getInstance().getUser();
        if (user != null && user.supportMemberOpen == 0) {
            user.supportMemberOpen = 1;
            MyUserManager.getInstance().saveUser(user);
        }
    }

    /**
     * Positive action of the Wi-Fi permission dialog: it opens the system settings page for this
     * app.
     */
    private void onWifiPermissionConfirm(DialogFragment dialog, int which) {
        GeneralUtil.openAppSettings(this);
    }

    public final boolean isFindTarget() {
        return TargetUtils.isFindTarget();
    }

    public void showFindButtonGuide(int layoutId) {
        NewbieGuide.with(this).setLabel("guide_list_find_button_v1").setShowCounts(1)
                .addGuidePage(GuidePage.newInstance().setLayoutRes(layoutId))
                .show();
    }

    /**
     * Shows a snackbar on the main frame container. Its action opens RepairActivity only when type
     * is 0, which is the value onServiceMessage always passes.
     */
    public final void showRepairSnack(final int type) {
        SnackUtils.showSnackbarResources(findViewById(R.id.fl_frame_container),
                R.string.repair_connect_error_tips,
                R.string.repair_connect_error_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 0) {
                            Intent repair = new Intent(MainActivity.this, RepairActivity.class);
                            startActivityByDirection(repair);
                        }
                    }
                });
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so only its two buttons close
     * it. Only the positive button has a listener, and it opens the app settings.
     */
    public final void showWifiScanPermissionDialog() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(getString(R.string.more_list_scene_mode));
        builder.setMessage(R.string.permission_status_silent_region_open_tips);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_confirm, (dialog, which) -> onWifiPermissionConfirm(dialog, which));
        builder.build().showInActivity(this);
    }

    /**
     * Starts the tracker service with the start action and is_active set to true. startService can
     * throw, for example when the platform refuses a background start, so the call is wrapped and
     * the error printed.
     */
    public void startMonitorService() {
        Intent startMonitor = new Intent(this, NutTrackerService.class);
        startMonitor.setAction("com.wellelio.action.start.service");
        startMonitor.putExtra("is_active", true);
        try {
            startService(startMonitor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns service messages into UI updates. Messages are dropped while the activity is
     * finishing, since the dialogs and snackbars below would target a closing window.
     */
    @Override
    public void onServiceMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        Bundle params = msg.getData();
        int status;
        int requestCommand;
        String requestDeviceId;
        switch (msg.what) {
            // Codes 21 and 22 are handled the same way: the status value is forwarded as a nearby
            // update, carried in the device_rssi slot.
            case 21:
            case 22:
                requestDeviceId = params.getString("device_id", null);
                status = params.getInt("bluetooth_service_extra_value");
                refreshNearbyNut(requestDeviceId, status);
                break;
            case 61:
                // Code 61 carries a command response. Only command 52 is forwarded, and its
                // response value goes out as the device's RSSI.
                requestCommand = DeviceCmdFactory.getCmdCode(params);
                requestDeviceId = DeviceCmdFactory.getDeviceId(params);
                if (requestCommand == 52) {
                    refreshMyNut(requestDeviceId, DeviceCmdFactory.getResultValue(params));
                }
                break;
            case 24:
                params.getString("device_id", null);
                // only every second connection error offers the repair hint
                if (++tapCount % 2 == 0) {
                    showRepairSnack(0);
                }
                break;
            case 101:
                // The terminated dialog needs both a true result flag and a build that is not the
                // find target.
                if (params.getBoolean("bluetooth_service_extra_result")) {
                    if (!isFindTarget()) {
                        showServiceTerminatedDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Non-cancellable notice that the monitor service stopped. Confirming leads to the permission
     * status page through onServiceTerminatedConfirm.
     */
    public final void showServiceTerminatedDialog() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.dmsg_monitor_service_terminated);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_confirm, (dialog, which) -> onServiceTerminatedConfirm(dialog, which));
        builder.build().showInActivity(this);
    }

    /**
     * Non-cancellable member-feature offer. Confirming enables the feature and updates the saved
     * user; putting it off does nothing further.
     */
    public final void showMemberFeatureDialog() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(getString(R.string.global_people));
        builder.setMessage(R.string.request_enable_member_feature);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setNegativeButton(R.string.dbtn_putoff_download, (dialog, which) -> onMemberFeaturePutOff(dialog, which));
        builder.setPositiveButton(R.string.dbtn_confirm, (dialog, which) -> onMemberFeatureConfirm(dialog, which));
        builder.build().showInActivity(this);
    }

    /**
     * Counterpart of registerMainReceiver; called from onDestroy.
     */
    public final void unregisterMainReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiver);
    }

    /**
     * Fragments must pass the same receiver instance they gave to registerFragmentReceiver, or it
     * stays registered.
     */
    public void unregisterFragmentReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Shows the bottom login bar only while no user is logged in; this is the same rule
     * initLoginTips applies at startup.
     */
    public final void updateBottomFrame() {
        FrameLayout bottomFrameLayout = findViewById(R.id.fl_frame_bottom);
        bottomFrameLayout.setVisibility(MyUserManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes the drawer, then refreshes the header and the login bar. Used after login, logout and
     * a return from user editing.
     */
    public final void refreshUserViews() {
        closeDrawer();
        updateUserInfo();
        updateBottomFrame();
    }

    /**
     * Runs its checks once per permissionChecked cycle. With Bluetooth on and location granted it
     * goes to the advanced check. With Bluetooth off or required permissions missing it opens the
     * guide for result 105. If Bluetooth is on and required permissions are granted but location
     * is not, neither branch runs, yet the flag is still set.
     */
    public void checkPermissions() {
        if (!permissionChecked) {
            if (GeneralUtil.isBluetoothEnabled(this) && GeneralUtil.hasLocationPermission(this)) {
                GeneralUtil.checkAdvancedPermissions(this);
            } else if (!GeneralUtil.isBluetoothEnabled(this) || !GeneralUtil.hasRequiredPermissions(this)) {
                Intent permissionGuide = new Intent(this, PermissionGuideActivity.class);
                startActivityForResultByDirection(permissionGuide, 105);
            }
            permissionChecked = true;
        }
    }

    /**
     * Finds the list fragment by the tag for the current target, using the same rule as
     * getListFragmentTag. Called from onDestroy before the superclass teardown.
     */
    public void removeListFragment() {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (null != tx) {
            String tag = getListFragmentTag();
            Fragment fragment = findFragment(tag);
            if (fragment != null) {
                tx.remove(fragment);
            }
            tx.commitAllowingStateLoss();
        }
    }

    /**
     * Acts on the start-edge drawer of main_drawer_layout. Called before page launches and
     * user-view refreshes.
     */
    public final void closeDrawer() {
        DrawerLayout drawerLayout = findViewById(R.id.main_drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The delay is in milliseconds: callers pass 3000 after a login with no devices and 600 after
     * the permission guide. Errors are swallowed by addDeviceSafely.
     */
    public final void postAddDevice(int delay) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addDeviceSafely();
                }
            }, delay);
        }
    }

    /**
     * Opens login 600 ms later. Used from onCreate and after a logout intent; an exception while
     * launching is printed, not thrown.
     */
    public final void postShowLogin() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showLogin();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    /**
     * The nut and bindGuide values are captured for the delayed call. onNewIntent passes true, so
     * the settings page opens with its bind guide.
     */
    public final void postShowNutSetting(final Nut nut, final boolean bindGuide) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showNutSetting(nut, bindGuide);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    /**
     * Sends the pair broadcast 600 ms after the pair guide returns OK (request 102).
     */
    public final void postPairDevice() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        pairDevice();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    /**
     * Same 600 ms delayed pattern as postShowLogin, but opens the register variant of
     * LoginActivity.
     */
    public final void postShowRegister() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showRegister();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    /**
     * A null or empty tag returns null without asking the fragment manager.
     */
    public final Fragment findFragment(String tag) {
        return TextUtils.isEmpty(tag) ? null : getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Picks one of three list fragment classes by target, in priority order find, then fusion,
     * then the default list. An instance already held under the matching tag is reused, so showing
     * the list again does not create a duplicate.
     */
    public final Fragment getListFragment() {
        if (isFindTarget()) {
            Fragment fragment = findFragment(FindListFragment.TAG);
            if (fragment == null) {
                fragment = FindListFragment.newInstance();
            }
            return fragment;
        } else if (TargetUtils.isFusionTarget(this)) {
            Fragment fragment = findFragment(FusionListFragment.TAG);
            if (fragment == null) {
                fragment = FusionListFragment.newInstance();
            }
            return fragment;
        } else {
            Fragment fragment = findFragment(NutListFragment.TAG);
            if (fragment == null) {
                fragment = NutListFragment.newInstance();
            }
            return fragment;
        }
    }

    /**
     * Must use the same priority as getListFragment, because this tag is the key later lookups use
     * to find that fragment.
     */
    public final String getListFragmentTag() {
        return isFindTarget() ? FindListFragment.TAG : TargetUtils.isFusionTarget(this) ? FusionListFragment.TAG : NutListFragment.TAG;
    }

    /**
     * Request code 24 is the help page, so only it gets the introduction URL in the "URL" extra
     * for the web view.
     */
    public final void startPage(int requestCode, Class target) {
        Intent intent = new Intent(this, target);
        if (requestCode == 24) {
            intent.putExtra("URL", Config.introductionUrl);
        }
        startActivityForResultByDirection(intent, requestCode);
    }

    /**
     * With Bluetooth off it only shows a toast. With Bluetooth on, targets that use the pair guide
     * list open that guide and others broadcast a pair request to the list fragment. Login is
     * shown only if no list fragment can be obtained.
     */
    public final void addDevice() {
        if (GeneralUtil.isBluetoothEnabled(this)) {
            Fragment nutListFragment = getListFragment();
            if (nutListFragment != null) {
                if (TargetUtils.usePairGuideList()) {
                    showPairGuide();
                } else {
                    pairDevice();
                }
            } else {
                showLogin();
            }
        } else {
            ToastUtils.showToastResource(this, R.string.home_bluetooth_is_off);
        }
    }

    /**
     * Resets the Retrofit client before showing login. Request code 101 leads to the post-login
     * handling in onActivityResult.
     */
    public void showLogin() {
        AppRetrofit.reset();
        Intent login = new Intent(this, LoginActivity.class);
        startActivityForResultByDirection(login, 101);
    }

    /**
     * The find target opens FindSettingActivity without the bind-guide extra; other targets open
     * NutSettingActivity with show_bind_guide set.
     */
    public final void showNutSetting(Nut nut, boolean bindGuide) {
        if (isFindTarget()) {
            Intent intent = new Intent(this, FindSettingActivity.class);
            intent.putExtra("nut", nut);
            startActivityByDirection(intent);
        } else {
            Intent intent = new Intent(this, NutSettingActivity.class);
            intent.putExtra("nut", nut);
            intent.putExtra("show_bind_guide", bindGuide);
            startActivityByDirection(intent);
        }
    }

    /**
     * Asks a registered list fragment to start pairing, through the "pair.device" action in
     * registerFragmentReceiver's filter.
     */
    public final void pairDevice() {
        Intent data = new Intent("com.wellelio.action.fragment.pair.device");
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);
    }

    /**
     * Request code 102: an OK result with data triggers postPairDevice.
     */
    public void showPairGuide() {
        Intent pairGuide = new Intent(this, PairGuideListActivity.class);
        startActivityForResultByDirection(pairGuide, 102);
    }

    /**
     * Opens the same LoginActivity with show_register_activity set, and uses the same code 101, so
     * it gets the same post-login handling as showLogin.
     */
    public void showRegister() {
        AppRetrofit.reset();
        Intent register = new Intent(this, LoginActivity.class);
        register.putExtra("show_register_activity", true);
        startActivityForResultByDirection(register, 101);
    }

    /**
     * Maps a drawer item to a page class and request code for startPage. The buy item opens its
     * URL directly and leaves target null, so no page is started. Unknown ids leave target null
     * and do nothing.
     */
    public final void onNavigationItemClick(int itemId) {
        int requestCode = -1;
        Class target = null;
        switch (itemId) {
            case R.id.nav_menu_message:
                target = NotificationCenterActivity.class;
                requestCode = 22;
                break;
            case R.id.nav_menu_permission:
                target = PermissionStatusActivity.class;
                requestCode = 23;
                break;
            case R.id.nav_menu_disturb:
                target = SilentModeSettingsActivity.class;
                requestCode = 21;
                break;
            case R.id.nav_menu_help:
                target = JumpWebViewActivity.class;
                requestCode = 24;
                break;
            case R.id.nav_menu_buy:
                String url = TargetUtils.getBuyUrl(this);
                if (!TextUtils.isEmpty(url)) {
                    GeneralUtil.openUrl(this, url);
                }
                requestCode = 25;
                break;
            case R.id.nav_menu_about:
                target = AboutUsActivity.class;
                requestCode = 26;
                break;
            case R.id.nav_menu_setting:
                target = SettingActivity.class;
                requestCode = 28;
                break;
            case R.id.nav_menu_beginner_guide:
                target = BeginnerGuideActivity.class;
                requestCode = 27;
                break;
            default:
                break;
        }
        if (target != null) {
            startPage(requestCode, target);
        }
    }

    /**
     * Adds the list fragment under its target tag, so later findFragment lookups and result
     * forwarding find it.
     */
    public final void showListFragment() {
        Fragment nutListFragment = getListFragment();
        showFragment(R.id.fl_frame_container, nutListFragment, getListFragmentTag());
    }

    /**
     * Sets the login bar's visibility, puts the app name into its title and makes its button open
     * login. A missing title or button is skipped.
     */
    public final void initLoginTips() {
        FrameLayout bottomFrameLayout = findViewById(R.id.fl_frame_bottom);
        bottomFrameLayout.setVisibility(MyUserManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);

        TextView titleView = findViewById(R.id.tv_login_tips_title);
        if (titleView != null) {
            titleView.setText(getString(R.string.home_login_tips_title, getString(R.string.app_name)));
        }

        Button loginView = findViewById(R.id.btn_login_tips);
        if (loginView != null) {
            loginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogin();
                }
            });
        }
    }

    /**
     * Logged in: loads the avatar through the image loader and shows the nickname, or a blank when
     * it is empty. Logged out: shows the default portrait and the not-logged-in text.
     */
    public final void updateUserInfo() {
        User current = MyUserManager.getInstance().getUser();
        if (null != current) {
            String avatarUrl = current.avatarUrl;
            if (avatarView != null) {
                MyImageLoader.loadPortrait(avatarView, avatarUrl);
            }

            if (nameView != null) {
                nameView.setText(TextUtils.isEmpty(current.userName) ? "" : current.userName);
            }
        } else {
            avatarView.setImageResource(R.drawable.img_default_portrait);
            nameView.setText(R.string.home_user_not_login);
        }
    }

    /**
     * Ties the drawer toggle to the toolbar and sends item selections through
     * handleNavigationItemSelected. It stores the header's avatar and name views, points their
     * clicks at onClick, fills them through updateUserInfo, and loads the drawer menu resource
     * that matches the target.
     */
    public final void initDrawer() {
        getWindow().setStatusBarColor(Color.parseColor("#20111111"));

        DrawerLayout drawer = findViewById(R.id.main_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, getToolbar(),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.main_nav_view);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return handleNavigationItemSelected(item);
            }
        });
        navigationView.inflateHeaderView(R.layout.nav_header_main);
        View header = navigationView.getHeaderView(0);

        if (header != null) {
            avatarView = header.findViewById(R.id.civ_avatar);
            if (avatarView != null) {
                avatarView.setOnClickListener(this);
            }
            nameView = header.findViewById(R.id.tv_name);
            if (nameView != null) {
                nameView.setOnClickListener(this);
            }
            updateUserInfo();
        }

        if (isFindTarget()) {
            navigationView.inflateMenu(R.menu.nav_main_drawer_for_find);
        } else {
            navigationView.inflateMenu(R.menu.nav_main_drawer);
        }

        // Runs only after the menu resource is set, so that the items exist. Both menu resources
        // must contain these three ids, because the results of findItem are used without a null
        // check.
        Menu menu = navigationView.getMenu();
        MenuItem messageItem = menu.findItem(R.id.nav_menu_message);
        messageItem.setVisible(TargetUtils.showGuideMenus());

        MenuItem buyItem = menu.findItem(R.id.nav_menu_buy);
        buyItem.setVisible(TargetUtils.showBuyMenu(this));

        MenuItem beginnerItem = menu.findItem(R.id.nav_menu_beginner_guide);
        beginnerItem.setVisible(TargetUtils.showGuideMenus());
    }

    /**
     * Dispatches on the request codes this activity used when starting child pages.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 100 is passed on to the list fragment of the current target.
            case 100:
                Fragment fragment = findFragment(getListFragmentTag());
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 101:
                // After a successful login it refreshes the header and login bar, shows the list
                // again, re-arms checkPermissions, hides the loading dialog and broadcasts the
                // login action.
                if (MyUserManager.getInstance().isLoggedIn()) {
                    refreshUserViews();
                    showListFragment();
                    permissionChecked = false;
                    LoadingDialogFragment.dismissProgress(this);
                    startTrackerService("com.wellelio.action.login");

                    // True only when data is present and isEmpty is true or missing, since the
                    // default is true. Null data counts as "has devices" and triggers a sync; an
                    // empty account schedules adding a device after 3000 ms.
                    boolean emptyNuts = data != null && data.getBooleanExtra("isEmpty", true);
                    if (emptyNuts) {
                        postAddDevice(3000);
                    } else {
                        if (NutTrackerApplication.getInstance() != null) {
                            broadcastSyncNut();
                        }
                    }
                }
                break;
            case 102:
                // Only an OK result with data triggers pairing. The pair_type value is read but
                // not used.
                if (resultCode == RESULT_OK && data != null) {
                    data.getStringExtra("pair_type");
                    postPairDevice();
                }
                break;
            // Code 20 means the user edit page returned, so the header and login bar are redrawn.
            case 20:
                refreshUserViews();
                break;
            // Code 105 comes from the permission guide. If the guide is done, service command 8 is
            // sent; otherwise the skip is recorded. The advanced permission check runs in both
            // cases.
            case 105:
                if (GeneralUtil.isPermissionGuideDone(this)) {
                    sendSimpleMessage(8);
                } else {
                    PrefUtils.setPermissionGuideSkipped(this, true);
                }
                GeneralUtil.checkAdvancedPermissions(this);
                break;
            // Code 106 comes from the guide opened by onAddClick. A finished guide resumes adding
            // a device after 600 ms; otherwise the skip is recorded.
            case 106:
                if (GeneralUtil.isPermissionGuideDone(this)) {
                    postAddDevice(600);
                } else {
                    PrefUtils.setPermissionGuideSkipped(this, true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * The avatar and the name behave the same: logged-in users go to profile editing (code 20),
     * others go to login. The drawer closes in both cases.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_avatar:
            case R.id.tv_name:
                if (MyUserManager.getInstance().isLoggedIn()) {
                    startPage(20, UserEditActivity.class);
                } else {
                    showLogin();
                }
                closeDrawer();
                break;
            default:
                break;
        }
    }

    /**
     * The receiver is registered and the drawer built before the list fragment is shown. If the
     * launching intent asks for login, that takes precedence over register; either page opens
     * after the 600 ms delay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        registerMainReceiver();
        initDrawer();
        showListFragment();
        initLoginTips();

        Intent intent = getIntent();
        if (intent != null) {
            boolean showLoginActivity = intent.getBooleanExtra("show_login_activity", false);
            if (showLoginActivity) {
                postShowLogin();
            } else {
                boolean showRegisterActivity = intent.getBooleanExtra("show_register_activity", false);
                if (showRegisterActivity) {
                    postShowRegister();
                } else if ("com.wellelio.action.appwidget.DEVICE_WIDGET_ADD_DEVICE".equals(intent.getAction())) {
                    postAddDevice(600);
                }
            }
        }
    }

    /**
     * Inflates the add action, which onOptionsItemSelected sends to onAddClick.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    /**
     * Unregisters the receiver and removes the list fragment before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        unregisterMainReceiver();
        removeListFragment();
        super.onDestroy();
    }

    /**
     * Logout refreshes the views, then shows login. "resume.main" can open a nut's settings with
     * the bind guide and restart the service. "back.launcher" behaves like a back press. The
     * widget's add-device action takes the same path as the add button, 600 ms later.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        if ("com.wellelio.action.logout".equals(action)) {
            refreshUserViews();
            postShowLogin();
        } else if ("com.wellelio.action.resume.main".equals(action)) {
            Nut showNut = intent.getParcelableExtra("show_nut_detail");
            if (showNut != null) {
                closeDrawer();
                postShowNutSetting(showNut, true);
            }
            if (intent.getBooleanExtra("restart_service", false)) {
                startMonitorService();
            }
        } else if ("com.wellelio.action.back.launcher".equals(action)) {
            onBackPressed();
        } else if ("com.wellelio.action.appwidget.DEVICE_WIDGET_ADD_DEVICE".equals(action)) {
            postAddDevice(600);
        }
    }

    /**
     * Returns the superclass result even after handling the add action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                onAddClick();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Code 104 is the location request from checkLocation: all granted continues with
     * startDeviceLocation, anything else opens the app settings. Code 106 follows the same rule as in
     * onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 104) {
            if (GeneralUtil.isAllGranted(grantResults)) {
                startDeviceLocation();
            } else {
                GeneralUtil.openAppSettings(this);
            }
        } else if (requestCode == 106) {
            if (GeneralUtil.isPermissionGuideDone(this)) {
                postAddDevice(600);
            } else {
                PrefUtils.setPermissionGuideSkipped(this, true);
            }
        }
    }

    /**
     * Sends the user through the permission guide (code 106) when it is still needed. The add flow
     * then resumes from the result; otherwise the device is added at once.
     */
    public void onAddClick() {
        if (GeneralUtil.needsPermissionGuide(this)) {
            Intent permissionStrict = new Intent(this, PermissionGuideActivity.class);
            startActivityForResultByDirection(permissionStrict, 106);
        } else {
            addDevice();
        }
    }

    /**
     * These three actions match the branches in mainReceiver; adding one here without a branch
     * there would have no effect.
     */
    public final void registerMainReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellelio.action.sync.nut.finish");
        filter.addAction("com.wellelio.action.enable.member.feature");
        filter.addAction("com.wellelio.action.wifi_region.permission");
        LocalBroadcastManager.getInstance(this).registerReceiver(mainReceiver, filter);
    }

    /**
     * The filter covers the broadcasts sent by pairDevice, refreshNearbyNut and refreshMyNut, so
     * one fragment receiver gets all three.
     */
    public void registerFragmentReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellelio.action.fragment.pair.device");
        filter.addAction("com.wellelio.action.fragment.update.nearby");
        filter.addAction("com.wellelio.action.fragment.update.rssi");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * With permission granted but Bluetooth off, it asks to enable Bluetooth (code 103). Without
     * permission it opens the guide (code 105) when a request is still allowed, and otherwise the
     * Bluetooth permission settings.
     */
    public void checkBluetooth() {
        if (GeneralUtil.hasBluetoothPermission(this)) {
            if (!GeneralUtil.isBluetoothEnabled(this)) {
                GeneralUtil.requestEnableBluetooth(this, 103);
            }
        } else {
            if (GeneralUtil.shouldRequestBluetoothPermission(this)) {
                Intent permissionStrict = new Intent(this, PermissionGuideActivity.class);
                startActivityForResultByDirection(permissionStrict, 105);
            } else {
                GeneralUtil.openBluetoothPermissionSettings(this);
            }
        }
    }

    /**
     * Permission granted and GPS on leads to startDeviceLocation; GPS off opens the GPS settings (code
     * 103). Without permission it requests location (code 104, answered in
     * onRequestPermissionsResult) or opens the location permission settings.
     */
    public void checkLocation() {
        if (GeneralUtil.hasLocationPermission(this)) {
            if (GPSUtils.isGpsEnabled(this)) {
                startDeviceLocation();
            } else {
                showLocationSettingDialog(103);
            }
        } else {
            if (GeneralUtil.shouldRequestLocationPermission(this)) {
                GeneralUtil.requestLocationPermission(this, 104);
            } else {
                GeneralUtil.openLocationPermissionSettings(this);
            }
        }
    }

    /**
     * Same extras as refreshMyNut but a different action, so a fragment receiver can tell nearby
     * status updates from RSSI readings.
     */
    public final void refreshNearbyNut(String deviceId, int rssi) {
        Intent data = new Intent("com.wellelio.action.fragment.update.nearby");
        data.putExtra("device_id", deviceId);
        data.putExtra("device_rssi", rssi);
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);
    }


}
