/*
 * Base activity for the app's screens. After a layout id is set, it finds and configures the
 * toolbar. It applies a scene transition chosen by an intent extra that its own start helpers
 * write. It also builds view models scoped to the activity. It talks to BLEService through two
 * Messengers: initServiceBinding must run before bindBleService, the connection callback stores
 * the service messenger and sends the first message, and replies come back through MessageHandler
 * into onServiceMessage. Other helpers post local broadcasts, start NutTrackerService with an
 * action, and run the update check, which caches the server reply in preferences and reads it back
 * to build the new-version dialog.
 */
package com.wellelio.nutapp.ui.common;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.DownloadAsyncTask;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.SdkBuildFlavorUtils;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.DeviceLocationCallback;
import com.wellelio.nutapp.location.DeviceLocationManager;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.viewmodel.GroupListViewModel;
import com.wellelio.nutapp.viewmodel.MemberLocationViewModel;
import com.wellelio.nutapp.viewmodel.MemberViewModel;
import com.wellelio.nutapp.viewmodel.NutListViewModel;
import com.wellelio.nutapp.viewmodel.NutViewModel;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Subclasses hook in by overriding onServiceMessage, onServiceBound and getNavigationIconRes.
 * Every field is public and mutable, so code outside the class can replace the connection,
 * messengers or toolbar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Filled on first use by obtainFragmentManager and null until then, so read it through that
     * method rather than directly.
     */
    public FragmentManager fragmentManager;

    /**
     * Wraps the BLEService binder. It is set in onServiceConnected and cleared on disconnect or
     * when a send throws RemoteException; while it is null, every outgoing message is dropped.
     */
    public Messenger serviceMessenger;
    /**
     * Holds a MessageHandler and goes into each outgoing message's replyTo so the service can
     * answer this activity. It is null until initServiceBinding runs.
     */
    public Messenger clientMessenger;

    /**
     * Null until initServiceBinding runs; bindBleService does nothing while it is null.
     */
    public Intent serviceIntent;

    /**
     * Found lazily by getToolbar. On layouts without R.id.toolbar it stays null, and every later
     * call searches the view tree again.
     */
    public Toolbar toolbar;

    /**
     * The factory runs only when the activity's ViewModelProvider has no MemberLocationViewModel
     * yet. A second call with another member code or group id returns the first instance, because
     * the instance is keyed by class alone.
     */
    public MemberLocationViewModel obtainMemberLocationViewModel(String memberCode, int groupId) {
        MemberLocationViewModel.Factory factory = new MemberLocationViewModel.Factory(
                getApplication(),
                memberCode,
                groupId
        );
        return new ViewModelProvider(this, factory)
                .get(MemberLocationViewModel.class);
    }

    /**
     * Builds the dialog entirely from the JSON that checkAppUpdate cached under "version_info".
     * When isNewVer is true, the dialog cannot be dismissed by back or by an outside touch, and it
     * has only the download button.
     */
    public void showNewVersionDialog(boolean isNewVer, boolean hasGooglePlay) {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        // The empty default makes the JSONObject constructor throw; the catch below handles it,
        // all four fields stay empty, and the check further down returns without showing anything.
        String json = PrefUtils.getString(this, "version_info", "");

        String versionName = "";
        String description = "";
        String downloadUrl = "";
        String appType = "";

        // getString throws at the first missing key, so every later field keeps "". JSON without
        // "appType" therefore skips the dialog entirely. JSON without only "downloadUrl" still
        // shows it, with an empty download target.
        try {
            JSONObject jsonObject = new JSONObject(json);
            appType = jsonObject.getString("appType");
            versionName = jsonObject.getString("versionName");
            description = jsonObject.getString("description");
            downloadUrl = jsonObject.getString("downloadUrl");
        } catch (JSONException e) {
            Timber.e(e, "dialog download new version");
        }

        // Effectively final copy so the button lambda can capture it.
        final String linkOrStoreUri = downloadUrl;

        // Title and body both need text; an empty download URL is not checked here.
        if (TextUtils.isEmpty(versionName) || TextUtils.isEmpty(description)) {
            Timber.d("versionName or description is null.");
            return;
        }

        // Only the exact string "Beta" counts. For "2.1.0" the title is the beta label + ":" +
        // "2.1.0"; otherwise it is the new-version label followed directly by "2.1.0" with no
        // separator.
        final boolean isBeta = !TextUtils.isEmpty(appType) && appType.equals("Beta");
        String title = (isBeta ? getString(R.string.about_list_beta_version) + ":" : getString(R.string.have_new_ver)) +
                versionName;
        builder.setTitle(title);
        builder.setMessage(description);

        builder.setCancelable(!isNewVer);
        builder.setCanceledOnTouchOutside(!isNewVer);
        // The lambda captures isBeta, hasGooglePlay and the URI, so the choice of download route
        // is made at click time in downloadNewVersion.
        builder.setPositiveButton(R.string.dbtn_download, (dialog, which) ->
                downloadNewVersion(isBeta, hasGooglePlay, BaseActivity.this, linkOrStoreUri, dialog, which));
        // The put-off button exists only for optional updates. It records today's day of year,
        // which checkAppUpdate then uses to hold back the next automatic check.
        if (!isNewVer) {
            builder.setNegativeButton(R.string.dbtn_putoff_download, (dialog, which) ->
                    deferNewVersionUpdate(BaseActivity.this, dialog, which));
        }
        builder.build().showInActivity(this);
    }

    /**
     * Same caching rule as the other factories: the first memberCode used in this activity decides
     * which member the returned model holds.
     */
    public MemberViewModel obtainMemberViewModel(String memberCode) {
        MemberViewModel.Factory factory = new MemberViewModel.Factory(getApplication(), memberCode);
        return new ViewModelProvider(this, factory).get(MemberViewModel.class);
    }

    /**
     * Null members are ignored. Otherwise the member is saved through the model for its own
     * memberCode, subject to the single-instance rule above.
     */
    public void updateMember(Member member) {
        if (member == null) return;
        MemberViewModel memberViewModel = obtainMemberViewModel(member.memberCode);
        if (memberViewModel == null) return;
        memberViewModel.saveMember(member);
    }

    /**
     * Default factory, so one shared instance per activity. saveNut adds to this same model.
     */
    public NutListViewModel obtainNutListViewModel() {
        return new ViewModelProvider(this).get(NutListViewModel.class);
    }

    /**
     * Writes through NutViewModel.saveNut; refreshNut below takes the same path but calls addNut
     * instead.
     */
    public void updateNut(Nut nut) {
        if (nut == null) return;
        NutViewModel nutViewModel = obtainNutViewModel(nut.deviceId);
        if (nutViewModel == null) return;
        nutViewModel.saveNut(nut);
    }

    public NutViewModel obtainNutViewModel(String nutCode) {
        NutViewModel.Factory factory = new NutViewModel.Factory(getApplication(), nutCode);
        return new ViewModelProvider(this, factory).get(NutViewModel.class);
    }

    /**
     * The location manager is a singleton. Each call re-runs init with this activity and replaces
     * the callback, so the callback of the most recent caller is the one that runs. Any exception
     * during setup is printed and swallowed.
     */
    public void startDeviceLocation() {
        try {
            DeviceLocationManager locationManager = DeviceLocationManager.getInstance();
            locationManager.init(this);
            locationManager.setCallback(
                    new DeviceLocationCallback() {

                        @Override
                        public void onLocationResult(Location result) {
                            // Null results are ignored; a fix passes its time, latitude and
                            // longitude to MyUserManager.
                            if (result != null) {
                                MyUserManager.getInstance().updateLocation(
                                        result.getTime(),
                                        result.getLatitude(),
                                        result.getLongitude()
                                );
                            }

                        }
                    }
            );
            locationManager.requestSingleLocation(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public int getCompatColor(@ColorRes int id) {
        return ContextCompat.getColor(this, id);
    }

    public Drawable getCompatDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(this, id);
    }

    /**
     * setupToolbar runs only when the lookup first succeeds, because later calls return the cached
     * field. setContentView calls this right after inflation, so the toolbar is ready before
     * subclass code uses it.
     */
    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setupToolbar(toolbar);
            }
        }

        return toolbar;
    }

    /**
     * Same as showFragment with a null tag.
     */
    public void addFragment(int layoutId, Fragment frag) {
        showFragment(layoutId, frag, null);
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible, so callers must check for null.
     */
    public Fragment getVisibleFragment(){
        List<Fragment> fragments = obtainFragmentManager().getFragments();
        for(Fragment frag : fragments){
            if(frag.isVisible()){
                return frag;
            }
        }
        return null;
    }

    /**
     * The fixed logout action tells MainActivity which path to take; the intent carries no flags
     * or extras.
     */
    public void startLogoutActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.wellelio.action.logout");
        startActivity(intent);
    }

    /**
     * The window token comes from the focused view, so when nothing has focus there is no window
     * to hide the keyboard from.
     */
    public void hideKeyboard() {
        final View focusedView = getCurrentFocus();
        if (focusedView == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(
                    focusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
    }

    /**
     * Must run before bindBleService. The Handler constructor with no arguments attaches to the
     * calling thread's Looper, so this must be called on a thread that has one, normally the main
     * thread.
     */
    public void initServiceBinding() {
        this.clientMessenger = new Messenger(new MessageHandler(this));
        this.serviceIntent = new Intent(this, BLEService.class);
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The messenger is stored before sending because sendMessageWithData drops messages
            // while serviceMessenger is null.
            BaseActivity.this.serviceMessenger = new Messenger(service);
            // register this client with the service
            sendSimpleMessage(1);

            // Runs after the first message has been sent, so any request a subclass sends from
            // onServiceBound follows it.
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service reconnects, sends are dropped silently.
            BaseActivity.this.serviceMessenger = null;
        }
    };

    /**
     * subclass activity that needs to process service message, override this method.
     *
     */
    public void onServiceMessage(Message msg) {}

    /**
     * subclass activity that need to request something immediatly after BLEService is bound,
     * override this method
     */
    public void onServiceBound() {}

    /**
     * The display name is reset to the raw name before the nut is added to the list model; null is
     * ignored.
     */
    public void saveNut(Nut nut) {
        if (nut != null) {
            nut.setDisplayName(nut.name);
            obtainNutListViewModel().addNut(nut);
        }
    }

    /**
     * Reads the current configuration's layout direction. It is true only for RTL, which the
     * direction-based start helpers use to pick transition type 3 or 4.
     */
    public boolean isLayoutRtl() {
        Configuration config = getResources().getConfiguration();
        return config != null
                && config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

    }

    /**
     * The logout action always goes to NutTrackerService. The flag only decides whether
     * MainActivity is opened as well.
     */
    public void logoutLocally(boolean skipStartActivity) {
        startTrackerService("com.wellelio.action.logout");
        if (!skipStartActivity) {
            startLogoutActivity();
        }
    }

    /**
     * Transition type 2, the bottom slide handled in applySceneTransitionAnimation.
     */
    public void startActivityWithTransition(Intent intent) {
        startActivityWithAnimationType(intent, 2);
    }

    public void startActivityForResultWithTransition(Intent intent, int requestCode) {
        startActivityForResultWithAnimation(intent, 2, requestCode);
    }

    /**
     * Nothing is shown once the activity is finishing. The settings screen is opened with
     * requestCode, so the outcome arrives in onActivityResult.
     */
    public void showLocationSettingDialog(final int requestCode) {
        if (isFinishing()) return;
        EasyDialog.newNonCancelableDialog(
                this,
                R.string.app_name,
                R.string.request_location_setting,
                R.string.dbtn_confirm,
                (dialog, which) -> openLocationSettings(requestCode, dialog, which)
        ).showInActivity(this);
    }

    /**
     * Confirm dialog whose button opens this app's details page in system settings through
     * openAppSettings.
     */
    public void showLocationPermissionDialog() {
        EasyDialog.newConfirmDialog(
                this,
                R.string.app_name,
                R.string.request_grant_location_setting,
                R.string.dbtn_confirm,
                (dialog, which) -> openAppSettings(dialog, which)
        ).showInActivity(this);
    }

    /**
     * The action tells the service what to do; any failure to start it is printed and otherwise
     * ignored.
     */
    public void startTrackerService(String action) {
        try {
            Intent intent = new Intent(this, NutTrackerService.class);
            intent.setAction(action);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the bundle as the data of a message of type 60.
     */
    public void sendRequestWithBundle(Bundle extras) {
        sendMessageWithData(60, extras);
    }

    public void sendSimpleMessage(int msgType) {
        sendMessageWithData(msgType, null);
    }

    /**
     * Builds every outgoing message from the pool with replyTo set, so the service can answer
     * through MessageHandler. With no connection, the message is built and then simply dropped.
     */
    public void sendMessageWithData(int msgType, Bundle bundle) {

        try {
            Message msg = Message.obtain(null, msgType);
            if (msg == null) return;

            if (bundle != null) {
                msg.setData(bundle);
            }
            msg.replyTo = clientMessenger;

            if (null == serviceMessenger) {
                return;
            }

            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            this.serviceMessenger = null;
        }
    }

    /**
     * Sends message type 2 when there is a messenger, and always calls unbindService in the
     * finally block, whether or not there was a messenger or the send succeeded.
     */
    public void unbindBleService() {
        try {
            // unregister this client from the service
            Message msg = Message.obtain(null, 2);
            if (msg == null) return;

            msg.replyTo = clientMessenger;

            if (null == serviceMessenger) {
                return;
            }

            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            this.serviceMessenger = null;
        } finally {
            try {
                unbindService(serviceConnection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. The connection arrives later, asynchronously,
     * through serviceConnection, so serviceMessenger is still null when this returns.
     */
    public void bindBleService() {
        if (serviceIntent == null) return;

        try {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The intent has no extras, so receivers can only match on the action string.
     */
    public void sendCreateGroupBroadcast() {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.wellelio.action.request.create.group"));
    }

    public void sendSyncGroupBroadcast() {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.wellelio.action.sync.group"));
    }

    /**
     * Type 1 is set before isValid runs. When the position is invalid, no intent is built.
     */
    public void broadcastLatestLocation(long time, double latitude, double longitude) {
        Position myLatestLocation = new Position(time, latitude, longitude);
        myLatestLocation.type = 1;
        if (myLatestLocation.isValid()) {
            Intent intent = new Intent("com.wellelio.action.sync.latest.location");
            // The Position goes into the intent as an extra under "latest_location", which
            // receivers read back by that key.
            intent.putExtra("latest_location", myLatestLocation);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Null is ignored; receivers read the member from the "member" extra.
     */
    public void broadcastMemberLocation(Member member) {
        if (member != null) {
            Intent intent = new Intent("com.wellelio.action.sync.member.location");
            intent.putExtra("member", member);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void broadcastSyncMember() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.wellelio.action.sync.member"));

    }

    public void broadcastSyncNut() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.wellelio.action.sync.nut"));
    }

    public void broadcastSyncUser() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.sync.user"));
    }

    /**
     * Reads the type that the start helpers wrote into the launching intent. Activities started
     * any other way get 0, which matches no case and leaves the window transitions unchanged. The
     * method is final, and onCreate calls it after super.onCreate.
     */
    public final void applySceneTransitionAnimation() {
        Intent intent = getIntent();
        if (null == intent) return;

        int animType = intent.getIntExtra(
                "activity_scene_transition_animation_type",
                0);
        // 2: enter from bottom, 3: enter from left, 4: enter from right
        switch(animType) {
            case 2:
                applyTransitions(R.transition.slide_from_bottom, R.transition.fade);
                break;
            case 4:
                applyTransitions(R.transition.slide_from_right, R.transition.fade);
                break;
            case 3:
                applyTransitions(R.transition.slide_from_left, R.transition.fade);
                break;

        }
    }

    public void setActionBarTitleRes(@StringRes int titleRes) {
        setActionBarTitleText(getString(titleRes));
    }

    /**
     * The toolbar layout must contain R.id.actionbar_title; otherwise findViewById returns null
     * and setText throws. Nothing happens when the layout has no toolbar.
     */
    public void setActionBarTitleText(String titleText) {
        Toolbar tb = getToolbar();
        if (tb != null) {
            TextView title = tb.findViewById(R.id.actionbar_title);
            title.setText(titleText);
        }
    }

    /**
     * Same rule as setActionBarTitleText: the title view must exist inside the toolbar.
     */
    public void setActionBarTitleColor(@ColorInt int color) {
        Toolbar tb = getToolbar();
        if (tb != null) {
            TextView title = tb.findViewById(R.id.actionbar_title);
            title.setTextColor(color);
        }
    }

    /**
     * Each call inflates new Transition objects for enter and exit. On devices where GeneralUtil
     * reports no scene-transition support, the window keeps its defaults.
     */
    public final void applyTransitions(int enterRes, int exitRes) {
        if (GeneralUtil.supportsSceneTransitions()) {
            Transition enterTransition = TransitionInflater.from(this)
                    .inflateTransition(enterRes);
            getWindow().setEnterTransition(enterTransition);

            Transition exitTransition = TransitionInflater.from(this)
                    .inflateTransition(exitRes);
            getWindow().setExitTransition(exitTransition);
        }

    }

    /**
     * Because the transitions are set here, before a subclass's own onCreate inflates content,
     * they are in place when the window first shows.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySceneTransitionAnimation();
    }

    /**
     * Static and holding the activity only weakly, so queued service replies do not keep a
     * destroyed activity alive.
     */
    public static class MessageHandler extends Handler {

        public final WeakReference<BaseActivity> activityRef;

        public MessageHandler(BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BaseActivity base = activityRef.get();

            // Replies that arrive after the activity has been collected are dropped.
            if (null != base) {
                base.onServiceMessage(msg);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and never reaches the superclass; every other key passes
        // through.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * setSupportActionBar must come first, because the getSupportActionBar check below throws when
     * no action bar was installed.
     */
    public final void setupToolbar(Toolbar toolbar) {

        setSupportActionBar(toolbar);

        int navigationIcon = getNavigationIconRes();
        // A positive resource id sets the icon; 0, or any value up to 0 returned by a subclass,
        // removes it. Clearing the color filter keeps the drawable's own colors.
        if (navigationIcon > 0) {
            toolbar.setNavigationIcon(navigationIcon);
        } else {
            toolbar.setNavigationIcon(null);
        }
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().clearColorFilter();
        }

        // The navigation button acts like the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) {
            throw new RuntimeException("actionbar not found, have you called setSupportActionBar method");
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

    }

    /**
     * Subclasses override this to change the icon, or return 0 to remove it.
     */
    @DrawableRes
    public int getNavigationIconRes() {
        return R.drawable.ic_actionbar_back_dark;
    }

    public void startActivitySimple(@NonNull Intent intent) {
        startActivityWithOptions(intent, null);
    }

    /**
     * Example: in an RTL layout the new screen uses type 3, a slide from the left; otherwise it
     * uses type 4, from the right.
     */
    public void startActivityByDirection(Intent intent) {
        startActivityWithAnimationType(intent,
                isLayoutRtl() ? 3 : 4);
    }

    public void startActivityForResultByDirection(Intent intent, int requestCode) {
        startActivityForResultWithAnimation(intent,
                isLayoutRtl() ? 3 : 4,
                requestCode);
    }

    /**
     * Returns obj unchanged. When obj is null the activity is also finished, so callers should
     * return right after receiving null.
     */
    public <T> T finishIfNull(@Nullable T obj) {
        if (obj == null) {
            finish();
        }
        return obj;
    }

    /**
     * When the user is not logged in, MainActivity is opened with the logout action, and false is
     * returned so the caller can stop.
     */
    public boolean ensureLoggedIn() {
        boolean loggedIn = MyUserManager.getInstance().isLoggedIn();
        if (!loggedIn) {
            startLogoutActivity();
        }
        return loggedIn;
    }

    /**
     * Unlike updateNut, this uses the model's addNut; null nuts are ignored.
     */
    public void refreshNut(Nut nut) {
        if (nut == null) return;
        NutViewModel nutViewModel = obtainNutViewModel(nut.deviceId);
        if (nutViewModel == null) return;
        nutViewModel.addNut(nut);
    }

    /**
     * A null intent throws. The type extra is added only when scene transitions are supported, so
     * otherwise the target reads 0. If building the options or starting fails, the exception is
     * printed and no activity is started.
     */
    public void startActivityForResultWithAnimation(Intent intent, int transitionType, int requestCode) {
        if (intent == null) {
            throw new IllegalArgumentException("Invalid intent.");
        }
        if (GeneralUtil.supportsSceneTransitions()) {
            try {
                intent.putExtra("activity_scene_transition_animation_type",
                        transitionType);
                Bundle options = ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
                startActivityForResultWithOptions(intent, requestCode, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    public void startActivityForResultWithOptions(@NonNull Intent intent, int requestCode,
                                                  @Nullable Bundle options) {
        ActivityCompat.startActivityForResult(this, intent, requestCode, options);
    }

    /**
     * true means a user-requested check: it shows a loading dialog, errors and an already-latest
     * toast. false means an automatic check: it is gated by GeneralUtil and a five-day throttle,
     * and it stays silent unless there is an update.
     */
    public void checkAppUpdate(boolean showDialogWhenLatest) {
        if (!TargetUtils.isUpdateCheckSupported()) return;
        if (!showDialogWhenLatest) {
            //auto update
            if (!GeneralUtil.canCheckUpdateAutomatically(this)) {
                return;
            }
        }
        // Example: put off on day 100; today is day 103, |103 - 100| = 3 < 5, so the automatic
        // check stops. On day 106 the difference is 6 and it goes ahead. Manual checks skip this
        // test.
        int oldDay = PrefUtils.getInt(this, "update_new_version_time", 0);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (!showDialogWhenLatest && oldDay != 0 && Math.abs(currentDay - oldDay) < 5) {
            return;
        }

        if (showDialogWhenLatest) {
            LoadingDialogFragment.showLoading(this);
        }
        AppRetrofit.getApiService().appVersion().enqueue(new ResultCallback() {
            @Override
            public void onError(ApiError apiError) {
                if (showDialogWhenLatest) {
                    ProgressDialogFragment.dismissProgress(BaseActivity.this);
                    HandleErrorHelper.showErrorByCode(
                            BaseActivity.this,
                            apiError.errorCode,
                            apiError.errorMsg
                    );
                }
            }

            @Override
            public void onSuccess(String data) {
                if (showDialogWhenLatest) {
                    ProgressDialogFragment.dismissProgress(BaseActivity.this);
                }
                try {
                    // A parse failure, or any other exception in this block, is printed and
                    // nothing is shown.
                    JSONObject jsonObject = AppRetrofit.parseJson(data);
                    String versionName = jsonObject.optString("versionName");
                    int versionCode = jsonObject.optInt("versionCode", 0);
                    boolean forceUpdate = jsonObject.optBoolean("forceUpdate");
                    boolean noticeEnable = jsonObject.optBoolean("noticeEnable");
                    int curCode = GeneralUtil.getVersionCode();
                    // Example: server versionCode 120, installed 118, noticeEnable true → the raw
                    // reply is stored and the dialog is shown. With noticeEnable false, or a code
                    // of 118 or less, only a manual check shows the toast.
                    if (!noticeEnable || versionCode <= curCode) {
                        if (showDialogWhenLatest) {
                            //show latest version message
                            ToastUtils.showToastResource(BaseActivity.this, R.string.is_new_version);
                        }
                    } else {
                        Timber.i("versionName is %s Code is %s", versionName, versionCode);
                        // Must come before showNewVersionDialog, which reads this preference back
                        // instead of taking the parsed values. forceUpdate becomes isNewVer, which
                        // makes the dialog non-cancelable.
                        PrefUtils.saveString(BaseActivity.this, "version_info", data);
                        showNewVersionDialog(forceUpdate, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }
        });
    }

    /**
     * Mirrors startActivityForResultWithAnimation without a request code: a null intent throws,
     * the extra is added only when transitions are supported, and failures are printed.
     */
    public void startActivityWithAnimationType(Intent intent, int transitionType) {
        if (intent == null) {
            throw new IllegalArgumentException("Invalid intent.");
        }
        if (GeneralUtil.supportsSceneTransitions()) {
            try {
                intent.putExtra("activity_scene_transition_animation_type",
                        transitionType);
                Bundle options = ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
                startActivityWithOptions(intent, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivity(intent);
        }

    }

    /**
     * Obtains the support fragment manager once and caches it for later calls.
     */
    public FragmentManager obtainFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        return fragmentManager;
    }

    public void startActivityWithOptions(@NonNull Intent intent, @Nullable Bundle options) {
        ContextCompat.startActivity(this, intent, options);
    }

    /**
     * isAdded picks the transaction path. layoutId and tag are used only when the fragment has not
     * been added yet, and the tag may be null.
     */
    public void showFragment(int layoutId, Fragment frag, String tag) {
        if (frag.isAdded()) {
            obtainFragmentManager()
                    .beginTransaction()
                    .show(frag)
                    .commit();
        } else {
            obtainFragmentManager()
                    .beginTransaction()
                    .add(layoutId, frag, tag)
                    .commit();
        }

    }

    /**
     * The settings screen result comes back to onActivityResult with requestCode; a failure to
     * open it is printed.
     */
    private void openLocationSettings(int requestCode, DialogFragment f, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from opening the app details page is printed and ignored.
     */
    private void openAppSettings(DialogFragment f, int which) {
        try {
            GeneralUtil.openAppDetailsSettings(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the app market for the new version, or downloads it by async task
     *
     * @param linkOrStoreUri URL address of direct download or URI of app's website
     */
    private void downloadNewVersion(boolean isBeta, boolean hasGooglePlay, Context context,
                                    final String linkOrStoreUri, DialogFragment f, int which) {
        // The app market opens only for a non-beta build when hasGooglePlay is true and the app's
        // channel matches one of the checked names; for "googleplay", Play Services must also be
        // available. Every other case downloads linkOrStoreUri through DownloadAsyncTask.
        boolean canUseInAppStore = GeneralUtil.isGooglePlayServicesAvailable(BaseActivity.this)
                && GeneralUtil.isChannel(BaseActivity.this, "googleplay");
        boolean canUseHmsStore = GeneralUtil.isChannel(BaseActivity.this, "huawei");
        boolean canUseMiStore = GeneralUtil.isChannel(BaseActivity.this, "xiaomi");
        boolean canUseOppoStore = GeneralUtil.isChannel(BaseActivity.this, "oppo");
        boolean canUseVivoStore = GeneralUtil.isChannel(BaseActivity.this, "vivo");
        if (!isBeta && hasGooglePlay &&
                (canUseInAppStore || canUseHmsStore || canUseMiStore || canUseOppoStore || canUseVivoStore)) {
            GeneralUtil.openAppMarket(BaseActivity.this);
        } else {
            new DownloadAsyncTask(context).execute(linkOrStoreUri);
        }
    }

    /**
     * Static with a listener-shaped signature so it can be passed as the negative button callback.
     * It stores today's day of year for the throttle in checkAppUpdate.
     */
    public static void deferNewVersionUpdate(Context context, DialogFragment f, int which) {
        PrefUtils.saveInt(
                context,
                "update_new_version_time",
                Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Every other fragment that is not hidden gets its own transaction with the left/right
     * animations, and the target gets the opposite pair. On the not-added path, the layout must
     * contain R.id.fl_frame_container.
     */
    public void showOnlyFragment(Fragment frag) {
        for (Fragment f : obtainFragmentManager().getFragments()) {
            if (!f.equals(frag) && !f.isHidden()) {
                obtainFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                        .hide(f)
                        .commit();
            }
        }

        if (frag.isAdded()) {
            obtainFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                    .show(frag)
                    .commit();
        } else {
            obtainFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                    .add(R.id.fl_frame_container, frag)
                    .commit();
        }
    }

    /**
     * When both GeneralUtil checks pass, it calls SdkBuildFlavorUtils.requestReview; otherwise it
     * calls showRatingDialog with the support fragment manager.
     */
    public void initSdkBuildFlavor() {
        if (GeneralUtil.isReviewSupported(this)
                && GeneralUtil.isGooglePlayServicesAvailable(this)) {
            SdkBuildFlavorUtils.requestReview(this);
        } else {
            SdkBuildFlavorUtils.showRatingDialog(getSupportFragmentManager());
        }
    }

    /**
     * Default factory, so one shared instance per activity.
     */
    public GroupListViewModel obtainGroupListViewModel() {
        return new ViewModelProvider(this).get(GroupListViewModel.class);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        getToolbar();
    }
}
