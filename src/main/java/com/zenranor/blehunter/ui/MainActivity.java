/*
 * Hosts the main screen of the tracker app: a navigation drawer, a home fragment and a bottom
 * login banner, with most behaviour split by isGuestMode() between a LoadingDialog-tagged fragment
 * and a HomeFragment. onCreate builds the drawer header before anything reads avatarView and
 * nameView, then adds the mode's home fragment, then sets up the banner. Child pages are started
 * with fixed request codes, and onActivityResult, onRequestPermissionsResult, onNewIntent and
 * handleMessage route their outcomes back to the same fragment, looked up by tag. Follow-up
 * screens are opened through 600 ms posts on the shared handler, and the handler's runnables catch
 * and print any exception.
 */
package com.zenranor.blehunter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.findthing.R;
import com.zenranor.blehunter.service.NutTrackerService;
import com.zenranor.blehunter.ui.findthing.AccountActivity;
import com.zenranor.blehunter.ui.findthing.FindBeginnerGuideActivity;
import com.zenranor.blehunter.ui.findthing.FindSettingActivity;
import com.zenranor.blehunter.ui.widget.CircleImageView;

import app.tracker.core.AppConstants;
import app.tracker.core.AvatarLoader;
import app.tracker.core.action.ActionFactory;
import app.tracker.core.session.SessionManager;
import app.tracker.core.api.ApiClient;
import app.tracker.core.ui.find.HomeFragment;
import app.tracker.core.ui.home.LoadingDialog;
import app.tracker.core.ui.home.dialog.DialogUtils;
import app.tracker.core.ui.home.dialog.LoginDialogs;
import app.tracker.core.ui.home.dialog.CommonDialog.DialogBuilder;
import app.tracker.core.util.AppUtils;
import app.tracker.core.util.ContextUtils;
import app.tracker.core.util.PermissionUtils;
import app.tracker.core.util.SnackbarUtils;
import app.tracker.core.util.ToastUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built during field initialisation on the thread that constructs the activity, so posted
     * runnables run on that thread's looper; every post* method and the drawer navigation delay
     * use it.
     */
    public Handler handler = new Handler();
    public CircleImageView avatarView;
    public TextView nameView;
    /**
     * Makes checkPermissionGuide act once; it is set to false again after a successful login
     * result, so the guide can run once more for the new user.
     */
    public boolean permissionGuideShown;
    /**
     * Counts messages with what 24 in handleMessage; only its parity is used.
     */
    public int clickCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        registerSyncReceiver();
        setupDrawer();
        showHomeFragment();
        setupLoginTips();

        // When both extras are true, only login is posted.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("show_login_activity", false)) {
                postStartLogin();
            } else if (intent.getBooleanExtra("show_register_activity", false)) {
                postShowRegister();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        unregisterSyncReceiver();
        removeCurrentFragment();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // A logout broadcast first resets the drawer header and banner to the logged-out state,
        // then queues the login or account screen.
        if ("com.wellelio.action.logout".equals(action)) {
            //用户注销
            refreshLoginState();
            postStartLogin();
        } else if ("com.wellelio.action.resume.main".equals(action)) {
            Nut nut = intent.getParcelableExtra("show_nut_detail");
            if (nut != null) {
                hideLoading();
                // The nut's settings are opened after the loading view is hidden; passing true
                // asks the guest-mode settings page to show its bind guide.
                postOpenNutSettings(nut, true);
            } if (intent.getBooleanExtra("restart_service", false)) {
                startTrackerService();
            }
        } else if ("com.wellelio.action.back.launcher".equals(action)) {
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            onAddAction();
        }
        // The add action is handled here, yet the superclass result is still returned, so other
        // handlers also see the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 104, issued by ensureBluetoothPermissions when asking for location, is
        // handled here; a scan starts only when every requested permission was granted.
        if (requestCode == 104) {
            if (ContextUtils.isAllGranted(grantResults)) {
                startScan();
            } else {
                ContextUtils.showPermissionDenied(this);
            }
        }
    }

    private boolean handleNavigationItem(MenuItem item) {
        // The drawer is closed at once and the page is opened 100 ms later, so the close runs
        // before the new activity starts; the listener always returns true.
        closeDrawer();
        final int menuItemId = item.getItemId();
        if (handler != null) {
            handler.postDelayed(() -> dispatchNavigationId(menuItemId), 100);
        }
        return true;
    }

    private void dispatchNavigationId(int menuItemId) {
        navigateTo(menuItemId);
    }

    /**
     * Positive-button callback of the service-terminated dialog; the dialog and button index are
     * ignored.
     */
    private void onPermissionDialogConfirm(b.m.a.c_2 dialog, int which) {
        launchPage(new Intent(this, PermissionStatusActivity.class));
    }

    /**
     * Static forwarders used by the delayed runnables below, which call them with
     * MainActivity.this.
     */
    public static void runAddAction(MainActivity activity) {
        activity.onAddAction();
    }

    public static void runRefreshFragment(MainActivity activity) {
        activity.refreshCurrentFragment();
    }

    public static void runOpenNutSettings(MainActivity activity, Nut nut, boolean forResult) {
        activity.openNutSettingsPage(nut, forResult);
    }

    public final void closeDrawer() {
        final DrawerLayout drawer = findViewById(R.id.main_drawer_layout);
        if (drawer.C(GravityCompat.START)) {
            drawer.d(GravityCompat.START);
        }
    }

    /**
     * The post* methods below share one pattern: wait 600 ms, run one action, and print rather
     * than propagate any exception it throws, so a failure cannot crash the posted run.
     */
    public final void postAddAction() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runAddAction(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    public final void postStartLogin() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        startLoginOrAccount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    public final void postOpenNutSettings(Nut nut, boolean forResult) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runOpenNutSettings(MainActivity.this, nut, forResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    public final void postRefreshFragment() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runRefreshFragment(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    public final void postShowRegister() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        startRegister();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    /**
     * Returns null for a null or empty tag without asking the FragmentManager, and null when no
     * fragment carries the tag.
     */
    public final Fragment findFragment(String fragmentTag) {
        Fragment fragment = null;
        if (!TextUtils.isEmpty(fragmentTag)) {
            FragmentManager fm = getSupportFragmentManager();
            fragment = fm.findFragmentByTag(fragmentTag);
        }
        return fragment;
    }

    public final void launchActivity(int requestCode, Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        // Only the help page (request code 24, set in navigateTo) gets the help URL extra; other
        // codes launch the class with no extras.
        if (requestCode == 24) {
            intent.putExtra("URL", AppConstants.STORE_HELP_URL);
        }
        startActivityForResultKeepPage(intent, requestCode);
    }

    /**
     * With Bluetooth off only a toast is shown. Otherwise the add flow goes to the current mode's
     * home fragment; if that fragment is not attached yet, the login or account screen opens
     * instead.
     */
    public final void onAddAction() {
        if (ContextUtils.isBluetoothEnabled()) {
            String fragmentTag = isGuestMode() ? LoadingDialog.TAG : HomeFragment.TAG;
            Fragment fragment = findFragment(fragmentTag);
            if (fragment != null) {
                if (isGuestMode()) {
                    ((LoadingDialog)fragment).startAdd();
                } else {
                    ((HomeFragment)fragment).startAdd();
                }
            } else {
                startLoginOrAccount();
            }
        } else {
            ToastUtil.show(this, R.string.home_bluetooth_is_off);
        }
    }

    /**
     * Guest mode is the inverse of the find-version flag; it chooses the fragment tag, login
     * target, settings page, drawer menu and guide page throughout this class.
     */
    public final boolean isGuestMode() {
        return !AppUtils.isFindVersion();
    }

    public void startLoginOrAccount() {
        // ApiClient is reset before either screen opens. Guest mode expects a result under 101 and
        // find mode under 106, and onActivityResult treats both codes the same way.
        ApiClient.reset();
        if (isGuestMode()) {
            Intent showLoginActivity = new Intent(this, LoginActivity.class);
            startForResult(showLoginActivity, 101);
        } else {
            Intent accountActivity = new Intent(this, AccountActivity.class);
            startForResult(accountActivity, 106);
        }
    }

    /**
     * In find mode forResult is not used and no bind-guide extra is sent; both branches start the
     * page through openActivity.
     */
    public final void openNutSettingsPage(Nut nut, boolean forResult) {
        if (isGuestMode()) {
            Intent intent = new Intent(this, NutSettingActivity.class);
            intent.putExtra("nut", nut);
            intent.putExtra("show_bind_guide", forResult);
            openActivity(intent);
        } else {
            Intent intent = new Intent(this, FindSettingActivity.class);
            intent.putExtra("nut", nut);
            openActivity(intent);
        }
    }

    /**
     * Silently does nothing when the mode's fragment is absent.
     */
    public final void refreshCurrentFragment() {
        if (isGuestMode()) {
            LoadingDialog fragment = (LoadingDialog)findFragment(LoadingDialog.TAG);
            if (fragment != null) {
                fragment.refresh();
            }
        } else {
            HomeFragment fragment = (HomeFragment)findFragment(HomeFragment.TAG);
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    public void openPairGuide() {
        Intent guideIntent = new Intent(this, PairGuideListActivity.class);
        // Request 102: on RESULT_OK with data, onActivityResult refreshes the home fragment after
        // 600 ms.
        startActivityForResultKeepPage(guideIntent, 102);
    }

    /**
     * Same targets and request codes as startLoginOrAccount, with the register flag added so the
     * opened screen can show registration.
     */
    public void startRegister() {
        ApiClient.reset();
        Intent intent;
        if (isGuestMode()) {
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("show_register_activity", true);
            startForResult(intent, 101);
        } else {
            intent = new Intent(this, AccountActivity.class);
            intent.putExtra("show_register_activity", true);
            startForResult(intent, 106);
        }
    }

    /**
     * Maps a drawer item to an activity class and request code; for example, the help item selects
     * JumpWebViewActivity with code 24, and launchActivity then adds the help URL. Unknown ids
     * leave clazz null and nothing launches.
     */
    public final void navigateTo(final int menuItemId) {
        Class<?> clazz = null;
        int requestCode = -1;
        switch (menuItemId) {
            case R.id.nav_menu_disturb: {
                clazz = SilentModeSettingsActivity.class;
                requestCode = 21;
                break;
            }
            case R.id.nav_menu_message: {
                clazz = NotificationCenterActivity.class;
                requestCode = 22;
                break;
            }
            case R.id.nav_menu_permission: {
                clazz = PermissionStatusActivity.class;
                requestCode = 23;
                break;
            }
            case R.id.nav_menu_help: {
                clazz = JumpWebViewActivity.class;
                requestCode = 24;
                break;
            }
            case R.id.nav_menu_buy: {
                // The store item opens a browser when the store URL is non-empty; clazz stays
                // null, so code 25 is never passed to launchActivity.
                String shopUrl = AppUtils.getStoreUrl(this);
                if (!TextUtils.isEmpty(shopUrl)) {
                    ContextUtils.openBrowser(this, shopUrl);
                }
                requestCode = 25;
                break;
            }
            case R.id.nav_menu_about: {
                clazz = AboutUsActivity.class;
                requestCode = 26;
                break;
            }
            case R.id.nav_menu_beginner_guide: {
                // The beginner guide page depends on the mode, under the same request code.
                clazz = isGuestMode() ? BeginnerGuideListActivity.class : FindBeginnerGuideActivity.class;
                requestCode = 27;
                break;
            }
            case R.id.nav_menu_setting: {
                clazz = SettingActivity.class;
                requestCode = 28;
                break;
            }
            default:
                break;
        }
        if (null != clazz) {
            launchActivity(requestCode, clazz);
        }
    }

    public final void showHomeFragment() {
        FragmentManager fm;
        String fragmentTag;
        // A new fragment is created only when none with the mode's tag exists, so calling this
        // again after login does not stack duplicates; it is placed in fl_frame_container under
        // that tag.
        if (isGuestMode()) {
            fragmentTag = LoadingDialog.TAG;
            LoadingDialog homeFragment = (LoadingDialog)findFragment(fragmentTag);
            if (homeFragment == null) {
                FragmentTransaction trs;
                fm = getSupportFragmentManager();
                trs = fm.beginTransaction();
                homeFragment = LoadingDialog.newInstance();
                trs.c(R.id.fl_frame_container, homeFragment, fragmentTag);
                trs.h();
            }
        } else {
            fragmentTag = HomeFragment.TAG;
            HomeFragment homeFragment = (HomeFragment)findFragment(fragmentTag);
            if (homeFragment == null) {
                FragmentTransaction trs;
                fm = getSupportFragmentManager();
                trs = fm.beginTransaction();
                homeFragment = HomeFragment.newInstance();
                trs.c(R.id.fl_frame_container, homeFragment, fragmentTag);
                trs.h();
            }
        }
    }

    /**
     * Called from onDestroy; looks up the fragment by the current mode's tag and passes it to the
     * transaction only when found.
     */
    public void removeCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (null != transaction ) {
            String tag = isGuestMode() ? LoadingDialog.TAG : HomeFragment.TAG;
            Fragment fragment = findFragment(tag);
            if (null != fragment) {
                transaction.p(fragment);
            }
            transaction.i();
        }
    }

    public final void setupLoginTips() {
        FrameLayout tvTips = (FrameLayout)findViewById(R.id.fl_frame_bottom);
        // The banner is hidden when a session is logged in and shown otherwise;
        // updateLoginTipsVisibility applies the same rule later.
        tvTips.setVisibility(SessionManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
        TextView title = (TextView)findViewById(R.id.tv_login_tips_title);
        if (title != null) {
            // The app name is formatted into the banner title string.
            String tips = getString(R.string.home_login_tips_title, getString(R.string.app_name));
            title.setText(tips);
        }
        Button loginTips = (Button)findViewById(R.id.btn_login_tips);
        if (loginTips != null) {
            loginTips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoginOrAccount();
                }
            });
        }
    }

    /**
     * Reads the session user: a logged-in user's avatar URL and nickname go to the header, with a
     * null or empty nickname shown as an empty string; with no user the default portrait and the
     * not-logged-in text are set.
     */
    public final void refreshUserInfo() {
        final User user = SessionManager.getInstance().getUser();
        String avatar;
        String nickname;
        if (user != null) {
            avatar = user.avatarUrl;
            if (avatarView != null) {
                AvatarLoader.load(avatarView, avatar);
            }
            nickname = user.nickname;
            if (nameView != null) {
                nameView.setText(TextUtils.isEmpty(nickname) ? "" : nickname);
            }
        } else {
            avatarView.setImageResource(R.drawable.img_default_portrait);
            nameView.setText(R.string.home_user_not_login);
        }
    }

    public final void setupDrawer() {
        // API 21 and above get a status bar colour; older versions get a translucent status bar
        // flag.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#20111111"));
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        final DrawerLayout drawer = (DrawerLayout)findViewById(R.id.main_drawer_layout);
        Toolbar toolbar = getActionBarToolbar();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.a(toggle);
        toggle.i();
        final NavigationView navigationView = (NavigationView)findViewById(R.id.main_nav_view);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(item -> handleNavigationItem(item));
        navigationView.h(R.layout.nav_header_main);
        // The header views are looked up here and assigned to the fields that refreshUserInfo and
        // onClick rely on; both get this activity as click listener.
        View headerView = navigationView.f(0);
        if (headerView != null) {
            avatarView = (CircleImageView) headerView.findViewById(R.id.civ_avatar);
            if (avatarView != null) {
                avatarView.setOnClickListener(this);
            }

            nameView = (TextView) headerView.findViewById(R.id.tv_name);
            if (nameView != null) {
                nameView.setOnClickListener(this);
            }
            refreshUserInfo();
        }
        // Guest mode and find mode inflate different drawer menus.
        if (isGuestMode()) {
            navigationView.i(R.menu.nav_main_drawer);
        } else {
            navigationView.i(R.menu.nav_main_drawer_for_find);
        }
        Menu navMenu = navigationView.getMenu();
        // Message centre and store items are shown only when their feature flags are on; the
        // beginner guide item follows the message centre flag.
        boolean enableMessageCenter = AppUtils.isMessageCenterEnabled();
        navMenu.findItem(R.id.nav_menu_message).setVisible(enableMessageCenter);
        boolean enableStore = AppUtils.isStoreEnabled(this);
        navMenu.findItem(R.id.nav_menu_buy).setVisible(enableStore);
        navMenu.findItem(R.id.nav_menu_beginner_guide).setVisible(AppUtils.isMessageCenterEnabled());
    }

    /**
     * The action string must equal the one checked in syncFinishReceiver; the receiver is
     * registered on the local broadcast manager in onCreate and unregistered in onDestroy.
     */
    public final void registerSyncReceiver() {
        String actionFinish = "com.wellelio.action.sync.nut.finish";
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionFinish);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncFinishReceiver, filter);
    }

    /**
     * With location on, a scan starts if permissions are already held, else permissions are
     * requested under 103 and onActivityResult starts the scan. With location off, location is
     * requested under 104 when allowed, otherwise the location settings page opens.
     */
    public void ensureBluetoothPermissions() {
        if (ContextUtils.isLocationEnabled(this)) {
            if (PermissionUtils.hasPermissions(this)) {
                startScan();
            } else {
                requestPermission(103);
            }
        } else {
            if (ContextUtils.shouldRequestLocation(this)) {
                ContextUtils.requestLocation(this, 104);
            } else {
                ContextUtils.openLocationSettings(this);
            }
        }
    }

    public void sendNutUpdate(Nut nut) {
        // Nothing is sent for a null nut or one with an empty device id; the name index is stored
        // as an int under the device_name key, and the bundle goes to the service as message 6.
        if (nut != null && !TextUtils.isEmpty(nut.deviceId)) {
            Bundle bundle = new Bundle();
            bundle.putString("device_id", nut.deviceId);
            bundle.putInt("device_name", nut.nameIndex);
            bundle.putLong("device_update_time", nut.updateTime);
            sendMessageToService(6, bundle);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; the negative button has no
     * callback, and the positive button opens the permission status page.
     */
    public final void showServiceTerminatedDialog() {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.dmsg_monitor_service_terminated);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_confirm, this::onPermissionDialogConfirm);
        builder.build().show(this);
    }

    public void showGuideList(int where) {
        f.c.a.a.a_2.a(this)
                .c("guide_list_find_button_v1")
                .d(1)
                .a(f.c.a.a.e.a_2.j().k(where))
                .e();
    }

    /**
     * The snackbar always appears, but its action opens the repair page only when what is 0.
     */
    public final void showRepairTips(final int what) {
        View parentView = findViewById(R.id.fl_frame_container);
        SnackbarUtils.showAction(parentView, R.string.repair_connect_error_tips,
                R.string.repair_connect_error_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (what == 0) {
                            Intent repairIntent = new Intent(MainActivity.this,
                                    RepairActivity.class);
                            startActivityForResultRepair(repairIntent);
                        }
                    }
                });
    }

    public void startTrackerService() {
        Intent intent = new Intent(this, NutTrackerService.class);
        intent.setAction("com.wellelio.action.start.service");
        intent.putExtra("is_active", true);
        // startService can throw, for example when the app may not start a service at that moment;
        // the exception is printed and the service is not started.
        try {
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPermissionGuide() {
        // With Bluetooth and location both on, only the background-running check is made;
        // otherwise the permission guide opens under 105. Either way the flag is set, so later
        // calls do nothing until a login resets it.
        if (!permissionGuideShown) {
            if (ContextUtils.isBluetoothEnabled()
                    && ContextUtils.isLocationEnabled(this)) {
                ContextUtils.checkBackgroundRunning(this);
            } else {
                Intent guideIntent = new Intent(this, PermissionGuideActivity.class);
                startForResult(guideIntent, 105);
            }
            permissionGuideShown = true;
        }
    }

    /**
     * Initialised with the activity, so it exists before registerSyncReceiver registers it in
     * onCreate; only the sync-finished action triggers the dialog helper.
     */
    public final BroadcastReceiver syncFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String actionFinish = "com.wellelio.action.sync.nut.finish";
            if (actionFinish.equals(action)) {
                DialogUtils.onSyncFinished(MainActivity.this);
            }
        }
    };

    public final void unregisterSyncReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncFinishReceiver);
    }

    public final void updateLoginTipsVisibility() {
        FrameLayout tvTips = (FrameLayout)findViewById(R.id.fl_frame_bottom);
        tvTips.setVisibility(SessionManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes the drawer, then refreshes the header and banner from the current session; used after
     * logout, login and profile edits.
     */
    public final void refreshLoginState() {
        closeDrawer();
        refreshUserInfo();
        updateLoginTipsVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 results are forwarded unchanged to the current mode's home fragment, if
        // attached.
        if (requestCode == 100) {
            if (isGuestMode()) {
                String fragmentTag = LoadingDialog.TAG;
                LoadingDialog fragment = (LoadingDialog)findFragment(fragmentTag);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                String fragmentTag = HomeFragment.TAG;
                HomeFragment fragment = (HomeFragment)findFragment(fragmentTag);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 101 || requestCode == 106) {
            // A login or account result changes state only when a session now exists: the UI is
            // refreshed, the home fragment is ensured, the permission guide is re-armed, dialogs
            // are shown and a login broadcast is sent.
            if (SessionManager.getInstance().isLoggedIn()) {
                refreshLoginState();
                showHomeFragment();
                permissionGuideShown = false;
                LoginDialogs.showAfterLogin(this);

                sendBroadcast("com.wellelio.action.login");

                // The flag is true only when data exists and isEmpty is true or missing; for
                // example, null data gives false, and data without the extra gives true.
                boolean empty = data != null && data.getBooleanExtra("isEmpty", true);
                if (empty) {
                    //如果登录用户没有任何nut则开启扫描
                    postAddAction();
                } else if (NutTrackerApplication.getInstance() != null) {
                    NutTrackerApplication.getInstance().onUserLogin();
                }
            }
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK && data != null) {
                String type = data.getStringExtra("pair_type");
                // The pair type is read but the refresh is the same for every type.
                postRefreshFragment();
            }
        } else if (requestCode == 103) {
            // Request 103 starts a scan whatever the result code.
            startScan();
        } else if (requestCode == 20) {
            refreshLoginState();
        } else if (requestCode == 105) {
            // Message 8 is sent only when the monitor can start; the background-running check runs
            // regardless.
            if (ContextUtils.canStartMonitor(this)) {
                sendMessage(8);
            }
            ContextUtils.checkBackgroundRunning(this);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Avatar and name taps open profile editing under 20 when logged in, whose result
        // refreshes login state, otherwise login or account; the drawer closes in both cases.
        if (viewId == R.id.civ_avatar || viewId == R.id.tv_name) {
            if (SessionManager.getInstance().isLoggedIn()) {
                launchActivity(20, MeEditActivity.class);
            } else {
                startLoginOrAccount();
            }
            closeDrawer();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Messages that arrive while the activity is finishing are dropped.
        if (isFinishing()) {
            return;
        }
        final int what = message.what;
        final Bundle bundle = message.getData();
        // Messages 21 and 22 carry a device id and an int value, both passed to the current mode's
        // home fragment.
        if (what == 21 || what == 22) {
            final String id = bundle.getString("device_id", null);
            final int value = bundle.getInt("bluetooth_service_extra_value");
            if (isGuestMode()) {
                LoadingDialog fragment = (LoadingDialog)findFragment(LoadingDialog.TAG);
                if (fragment != null) {
                    fragment.onDeviceStateChanged(id, value);
                }
            } else {
                HomeFragment fragment = (HomeFragment)findFragment(HomeFragment.TAG);
                if (fragment != null) {
                    fragment.onDeviceStateChanged(id, value);
                }
            }
        } else if (what == 61) {
            final int actionType = ActionFactory.getActionType(bundle);
            final String deviceId = ActionFactory.getDeviceId(bundle);
            // Of action messages (61) only action type 52 is handled, passing its device id and
            // value to the fragment as a signal-strength reading.
            if (actionType == 52) {
                final int value = ActionFactory.getValue(bundle);
                if (isGuestMode()) {
                    LoadingDialog fragment = (LoadingDialog)findFragment(LoadingDialog.TAG);
                    if (fragment != null) {
                        fragment.onSignalStrengthRead(deviceId, value);
                    }
                } else {
                    HomeFragment fragment = (HomeFragment)findFragment(HomeFragment.TAG);
                    if (fragment != null) {
                        fragment.onSignalStrengthRead(deviceId, value);
                    }
                }
            }
        } else if (what == 24) {
            final String deviceId = bundle.getString("device_id", null);
            // The count is pre-incremented, so the first message makes it 1 and shows nothing, and
            // the second makes it 2 and shows the repair tips; every second message after that
            // does the same.
            if (++clickCount % 2 == 0) {
                showRepairTips(0);
            }
        } else if (what == 101) {
            final boolean checkLocation = bundle.getBoolean("bluetooth_service_extra_result");
            // The terminated-service dialog appears only in guest mode and only when the result
            // flag is true.
            if (checkLocation && isGuestMode()) {
                showServiceTerminatedDialog();
            }
        }
    }
}
