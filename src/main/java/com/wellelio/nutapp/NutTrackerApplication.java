/*
 * Application singleton that starts the app's SDKs, push, analytics and database, and keeps shared
 * runtime state. onCreate publishes the instance and runs setup in a fixed order. Process
 * lifecycle events flip inBackground and send foreground or background actions to
 * NutTrackerService. Activity callbacks keep a stack of screen names and apply the saved locale.
 * The last position is cached in memory, falling back to the newest valid row from the database.
 * setPushToken feeds pushTokenLiveData, whose observer reports the push token again.
 */
package com.wellelio.nutapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bytedance.boost_multidex.BoostMultiDex;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.wellelio.nutapp.analytics.StatsApi;
import com.wellelio.nutapp.analytics.StatsManager;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.AppLocation;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.push.PushClient;
import com.wellelio.nutapp.push.PushClientFactory;
import com.wellelio.nutapp.push.PushClientManager;
import com.wellelio.nutapp.push.PushMsgUtils;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.MultiLanguageUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import java.io.File;
import java.util.Locale;
import java.util.Stack;

public class NutTrackerApplication extends Application implements LifecycleObserver {
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    public static NutTrackerApplication instance;
    /**
     * Starts true, so the first process ON_START counts as a change and sends the foreground
     * action.
     */
    public static volatile boolean inBackground = true;
    public StatsApi statsApi;
    public IWBAPI wbApi;
    /**
     * In-memory cache written by saveLocation and filled lazily from the database by
     * getLastLocation.
     */
    public Position lastPosition;
    public DatabaseManager databaseManager;
    public AppExecutors appExecutors;
    public PushClient pushClient;
    /**
     * Holds activity simple names in creation order; getCurrentPage reads the top entry.
     */
    public Stack<String> activityStack = new Stack<>();
    /**
     * Every change reaches the observer set up in observePushToken, which calls
     * sendPendingPushMessage.
     */
    public MutableLiveData<String> pushTokenLiveData = new MutableLiveData<>();

    public static synchronized NutTrackerApplication getInstance() {
        return instance;
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    /**
     * Returns false when either position is null. Otherwise it is true only when
     * GeneralUtil.getDistance gives more than 160.0.
     */
    public boolean isLocationChanged(Position position) {
        if (position != null && lastPosition != null) {
            double distance = GeneralUtil.getDistance(lastPosition, position);
            return distance > 160.0d;
        }
        return false;
    }

    /**
     * Calls getLastLocation, which may load a row from the database. The validity check is still
     * needed because a cached position can be kept even when it is invalid.
     */
    public boolean hasValidLocation() {
        if (getLastLocation() != null) {
            return getLastLocation().isValid();
        } else {
            return false;
        }
    }

    public final void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if (activityStack != null) {
                    activityStack.push(activity.getClass().getSimpleName());
                }
                // The saved language and country are applied only when both are non-empty and the
                // activity's locale is not applied yet.
                String language = PrefUtils.getAppLanguage(activity);
                String city = PrefUtils.getAppCountry(activity);
                if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(city)) {
                    if (!MultiLanguageUtils.isLocaleApplied(activity)) {
                        Locale locale = new Locale(language, city);
                        MultiLanguageUtils.applyLocale(activity, locale);
                    }
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (activityStack != null) {
                    // Removes the newest entry with the destroyed activity's name.
                    int index = activityStack.lastIndexOf(activity.getClass().getSimpleName());
                    if (index >= 0) {
                        activityStack.remove(index);
                    }
                }
            }
        });
    }

    public final void registerProcessLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(NutTrackerApplication.this);
    }

    /**
     * Returns false when either position is null, including before any position is known. Example:
     * if last.time is 1000 and new time is 1301, the gap of 301 is over 300 and the method returns
     * true without checking distance. With a gap of 300 or less, the distance must be over 160.0.
     */
    public boolean shouldUpdateLocation(Position position) {
        if (position != null && lastPosition != null) {
            // 距离上次定位时间超过300，直接更新
            if (position.time - lastPosition.time > 300L) {
                return true;
            }
            // 上次地址与当前地址， 判断距离
            double distance = GeneralUtil.getDistance(lastPosition, position);
            return distance > 160.0d;
        }
        return false;
    }

    /**
     * The action is sent only for a logged-in user, and goes through startServiceAction.
     */
    public final void sendBackgroundAction() {
        if (MyUserManager.getInstance().isLoggedIn()) {
            startServiceAction("com.wellelio.action.app.background");
        }
    }

    public final void sendForegroundAction() {
        if (MyUserManager.getInstance().isLoggedIn()) {
            startServiceAction("com.wellelio.action.app.foreground");
        }
    }

    /**
     * uploadPushToken gets the push type as its first argument and the token as its second.
     */
    public void sendPendingPushMessage() {
        if (pushClient != null && GeneralUtil.canReportPushToken(this)) {
            String pushType = pushClient.getType();
            String pushToken = pushClient.getPushToken(this);
            PushMsgUtils.uploadPushToken(pushType, pushToken);
        }
    }

    /**
     * Any exception from startService is caught and printed. On newer Android versions, starting a
     * service while the app is in the background can throw. The action is then lost.
     */
    public final void startServiceAction(String action) {
        try {
            Intent intent = new Intent(this, NutTrackerService.class);
            intent.setAction(action);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or invalid positions are ignored. The cache is updated before the row is handed to the
     * DatabaseManager.
     */
    public void saveLocation(Position position) {
        if (position == null || !position.isValid()) {
            return;
        }
        this.lastPosition = position;
        AppLocation appLocation = new AppLocation(position);
        getDatabaseManager().saveAppLocation(appLocation);
    }

    public void updatePushSetting(boolean enabled) {
        if (pushClient != null) {
            pushClient.setPushSynced(this, enabled);
        }
    }

    /**
     * Needs user info. The client is created at most once and reused. The second null check covers
     * createPushClient returning nothing.
     */
    public void initPush() {
        if (!MyUserManager.getInstance().hasUserInfo()) {
            return;
        }
        if (pushClient == null) {
            pushClient = PushClientManager.create(this);
        }
        if (pushClient != null) {
            pushClient.register(this);
        }
    }

    public void stopPush() {
        if (pushClient != null) {
            pushClient.unregister(this);
        }
    }


    /**
     * Reports the push token each time it changes.
     */
    public final void observePushToken() {
        if (pushTokenLiveData == null) {
            return;
        }
        this.pushTokenLiveData.observeForever(new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                sendPendingPushMessage();
            }
        });
    }

    /**
     * Posts to the main looper so callers on any thread can report a token. Empty tokens are
     * ignored. The token is saved and marked unsynced before the value is set, so the observer's
     * sendPendingPushMessage reports this token.
     */
    public void setPushToken(final String token) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pushTokenLiveData != null && !TextUtils.isEmpty(token)) {
                    if (pushClient != null) {
                        pushClient.savePushToken(NutTrackerApplication.this, token);
                        pushClient.setPushSynced(NutTrackerApplication.this, false);
                    }
                    pushTokenLiveData.setValue(token);
                }
            }
        });

    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex is installed before the rest of startup can load classes from secondary dex
        // files. It runs in attachBaseContext, ahead of onCreate.
        BoostMultiDex.install(base);
        PushClientFactory.initAgConnect(base);
    }

    /**
     * Acts only on a real change. Repeated calls with the same state do nothing, so each
     * transition sends one action.
     */
    public final void updateBackgroundState(boolean background) {
        if (background && !inBackground) {
            inBackground = true;
            sendBackgroundAction();
        } else if (!background && inBackground) {
            inBackground = false;
            sendForegroundAction();
        }
    }

    /**
     * Deletes ZoomTables.data once. The "fixed" flag in the "google_bug" preferences marks the
     * work as done. If an exception happens before the flag is written, the deletion is tried
     * again on the next launch.
     */
    public final void clearOldZoomTables() {
        try {
            SharedPreferences sp = getSharedPreferences("google_bug", Context.MODE_PRIVATE);
            if (!sp.contains("fixed")) {
                new File(getFilesDir(), "ZoomTables.data").delete();
                sp.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when external cache storage is unavailable. mkdir creates only the last
     * directory level.
     */
    public final File getExternalCacheSubdir(String subDir) {
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            String cacheDirPath = cacheDir.getPath();
            File subDirFile = new File(cacheDirPath + File.separator + subDir);
            if (!subDirFile.exists()) {
                subDirFile.mkdir();
            }
            return subDirFile;
        }
        return null;
    }

    public AppDatabase getAppDatabase() {
        return AppDatabase.getInstance(this, appExecutors);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so later setup steps and getDatabaseManager can reach getInstance.
        instance = this;
        SdkBuildFlavorUtils.initFirebase(this);
        SdkBuildFlavorUtils.updateAmapPrivacy(this);
        // Must exist before getAppDatabase passes it to AppDatabase.getInstance.
        appExecutors = new AppExecutors();
        statsApi = StatsManager.createStatsApi(this);
        statsApi.init(this);
        AndroidThreeTen.init(this);
        registerProcessLifecycleObserver();
        registerActivityCallbacks();
        observePushToken();
        // Does nothing until a user has user info; later calls can register push then.
        initPush();
        clearOldZoomTables();
    }

    /**
     * Created lazily and without locking. If the constructor throws, this returns null and the
     * next call tries again.
     */
    public final DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return databaseManager;
    }

    /**
     * ProcessLifecycleOwner stops when the app's last activity stops, after a short delay. Start
     * and stop are not sent for each activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackground() {
        updateBackgroundState(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForeground() {
        updateBackgroundState(false);
    }

    /**
     * When the cache is missing or invalid, this queries the newest AppLocation on the calling
     * thread. An invalid row leaves the cache unchanged.
     */
    public Position getLastLocation() {
        if (lastPosition == null || !lastPosition.isValid()) {
            AppLocation appLocation = getDatabaseManager().getAppLocationDao().getLatestLocation();
            if (appLocation != null && appLocation.isValid()) {
                lastPosition = appLocation.toPosition();
            }
        }
        return lastPosition;
    }

    public String getCacheFilePath() {
        File cacheDir = getExternalCacheSubdir("file");
        // An empty string means external cache storage is unavailable.
        return cacheDir != null ? cacheDir.getPath() : "";
    }

    /**
     * Returns null if the lookup fails for any reason; flag 0 asks for no extra fields.
     */
    public PackageInfo getPackageInfo() {
        try {
            PackageManager packageManager = getPackageManager();
            return packageManager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public DataRepository getDataRepository() {
        return DataRepository.getInstance(getAppDatabase());
    }

    public StatsApi getStatsApi() {
        return statsApi;
    }

    /**
     * Returns null when no activity is alive.
     */
    public String getCurrentPage() {
        return activityStack.isEmpty() ? null : activityStack.peek();
    }

    public IWBAPI getWbApi() {
        return wbApi;
    }

    /**
     * init weibo sdk
     */
    public void initWeiboSdk() {
        AuthInfo authInfo = new AuthInfo(this, getString(R.string.auth_key_weibo), "http://www.tracker-vendor.example/weibo/callback",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        wbApi = WBAPIFactory.createWBAPI(this);
        wbApi.registerApp(this, authInfo, new SdkListener() {
            @Override
            public void onInitSuccess() {
            }

            @Override
            public void onInitFailure(Exception e) {
            }
        });
    }

    /**
     * True only when a client exists, its token is not marked synced and the token is non-empty.
     */
    public boolean isPushClientReady() {
        return pushClient != null && !pushClient.isPushSynced(this) && !TextUtils.isEmpty(pushClient.getPushToken(this));
    }
}
