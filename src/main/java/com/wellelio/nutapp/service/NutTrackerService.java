/*
 * Runs as a sticky background service that links the bound BLE service, the local database, the
 * REST API, the MQTT push channel, location and geofence clients, alerts, notifications and
 * home-screen widgets. Events arrive four ways: start intents in onStartCommand, local broadcasts
 * in actionReceiver, system broadcasts in systemReceiver, and Messenger messages from BLEService
 * that ServiceHandler hands to handleClientMessage. Most handlers read or update Nut rows through
 * DatabaseManager, send commands back over clientMessenger, call the server, and raise alerts or
 * notifications depending on silent region, silent time and whether the app is in the background.
 * Managers, executors and clients are built lazily by getters and kept in shared fields. The
 * isBackground flag set by start intents steers location accuracy, MQTT connection and
 * scan-restart work.
 */
package com.wellelio.nutapp.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import cn.bingerz.flipble.central.CentralManager;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.login.LoginManager;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.appwidget.WidgetGridService;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.BatteryListDBCallback;
import com.wellelio.nutapp.db.FoundDeviceListDBCallback;
import com.wellelio.nutapp.db.GroupListDBCallback;
import com.wellelio.nutapp.db.NutListDBCallback;
import com.wellelio.nutapp.db.SilentSceneListDBCallback;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.NutConfig;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DownloadFirmwareAsyncTask;
import com.wellelio.nutapp.entity.CommonPushMsg;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.location.DeviceLocationCallback;
import com.wellelio.nutapp.location.DeviceLocationManager;
import com.wellelio.nutapp.location.GeoFenceClientManager;
import com.wellelio.nutapp.location.RecognitionClientManager;
import com.wellelio.nutapp.location.geofence.AddOnCompleteListener;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.recognition.OnResultListener;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.mqtt.Connection;
import com.wellelio.nutapp.mqtt.IReceivedMessageListener;
import com.wellelio.nutapp.mqtt.MQTTManager;
import com.wellelio.nutapp.mqtt.ReceivedMessage;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.OSSPutCallback;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.FoundLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberDeviceRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.ModifyUserRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.DialogBoxForPushActivity;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.device.BindDeviceActivity;
import com.wellelio.nutapp.ui.device.ScanDeviceActivity;
import com.wellelio.nutapp.ui.findthing.PairFindActivity;
import com.wellelio.nutapp.ui.findthing.ScanFindActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.CompatibilityUtils;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.work.ScanRestartWorker;
import com.wellelio.nutapp.work.WatchdogWorker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements DeviceLocationCallback so fixes from DeviceLocationManager arrive in
 * onLocationResult; getDeviceLocationManager registers this instance as the callback again on
 * every call.
 */
public class NutTrackerService extends Service implements DeviceLocationCallback {

    /**
     * Created by getMqttManager only while logged in, and set back to null by closeMqtt, so a
     * later login builds a new manager with the new user's uuid.
     */
    public MQTTManager mqttManager;
    /**
     * Built once by getCentralManager; isBluetoothEnabled delegates to it.
     */
    public CentralManager centralManager;

    public AlertManager alertManager;
    public AlertNotificationManager alertNotificationManager;
    public NutNotificationManager nutNotificationManager;

    /**
     * threadPool is the three-thread pool behind runOnWorker. scheduledExecutor holds the single
     * thread that runs the repeat-alert cycle, whose two handles are repeatFuture and
     * timeoutFuture; cancelAlertFutures cancels both, so only one cycle is live at a time.
     */
    public ExecutorService threadPool;
    public ScheduledExecutorService scheduledExecutor;
    public ScheduledFuture repeatFuture;
    public ScheduledFuture timeoutFuture;
    /**
     * Cached so scheduleWatchdog and scheduleScanRestart reuse one request object;
     * cancelScanRestart clears scanRestartRequest after cancelling it.
     */
    public OneTimeWorkRequest watchdogRequest;
    public PeriodicWorkRequest scanRestartRequest;

    public DeviceLocationManager deviceLocationManager;
    public GeoFenceClientApi geoFenceClient;
    public RecognitionClientApi recognitionClient;

    /**
     * appWidgetIds comes from the widget update intent, or from saved preferences in updateWidgets
     * when the array is null or empty.
     */
    public AppWidgetManager appWidgetManager;
    public RemoteViews remoteViews;
    public int[] appWidgetIds;

    /**
     * isForeground turns true only after startForeground succeeds and is cleared by
     * stopForegroundService; updateForegroundNotification uses it to choose between starting
     * foreground and just updating the text. isBackground changes only through the background,
     * foreground and watchdog start intents, so repeated intents do not rerun a transition.
     */
    public boolean isForeground = false;
    public boolean isBackground = false;
    /**
     * isPowerSaveMode is refreshed by checkPowerState and, together with isBackground, picks the
     * location request mode in refreshLocationPolicy. isSilentState caches the last combined
     * silent result, so updateSilentState resends monitor commands only when it changes.
     */
    public boolean isPowerSaveMode = false;
    public boolean isSilentState = false;

    /**
     * serviceMessenger wraps a ServiceHandler and goes out as replyTo on every message.
     * clientMessenger is BLEService's Messenger: null until bound, and reset to null when a send
     * fails or the binding drops, after which sendMessage skips silently.
     */
    public Messenger serviceMessenger;
    public Messenger clientMessenger;

    public DatabaseManager databaseManager;

    /**
     * Holds connection events that happened while silent, keyed by device id: TRUE for a
     * suppressed disconnect, FALSE for a suppressed reconnect, with a later event overwriting an
     * earlier one. handleRegionChange replays only the TRUE entries once silence ends, then clears
     * the map.
     */
    public Map<String, Boolean> pendingRegionAlerts = new HashMap<>();

    /**
     * Holds the last saved LocationRecord per device id; isDuplicateLocationRecord compares
     * against it.
     */
    public Map<String, LocationRecord> lastLocationRecords = new HashMap<>();

    /**
     * Observed forever from onCreate; each non-empty value refreshes the foreground notification
     * and all widgets.
     */
    public final MutableLiveData<String> notificationText = new MutableLiveData<>();

    /**
     * Observed forever from onCreate; each SSID posted by the connectivity branch of
     * systemReceiver runs handleWifiChange.
     */
    public final MutableLiveData<String> wifiChangeText = new MutableLiveData<>();

    /**
     * Handles the app's own local broadcasts listed in registerActionReceiver;
     * LocalBroadcastManager delivers them on the main thread.
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellelio.action.background.rescan".equals(action)) {
                // Rescan tells BLEService with code 8, re-arms the watchdog work, re-evaluates
                // silent state, and checks whether a significant-location watch is needed.
                sendMessageToClient(8);
                scheduleWatchdog();
                updateSilentState();
                monitorSignificantChange();

            }
            else if ("com.wellelio.action.cancel.scheduled.alert.disconnect".equals(action)) {
                // systemReceiver sends this broadcast on USER_PRESENT, so unlocking the screen
                // stops a playing alert and its repeat cycle when a user is logged in.
                if (MyUserManager.getInstance().isLogin()) {
                    stopAlertPlayback();
                    cancelAlertFutures();
                }

            }
            else if ("com.wellelio.action.play.alert.completion".equals(action)) {
                writeLogDebug("PlayAlert Completion");

            }
            else if ("com.wellelio.action.stop.play.sound".equals(action)) {
                stopAlertPlayback();

            }
            else if ("com.wellelio.action.region.change".equals(action)) {
                handleRegionChange();

            }
            else if ("com.wellelio.action.silence.time.change".equals(action)) {
                // A change of silence time or alert period resends monitor commands to every
                // connected nut; false means each nut's own isMonitorEnabled value is used, not
                // forced off.
                setNutMonitoring(false);

            }
            else if ("com.wellelio.action.alert.period.change".equals(action)) {
                setNutMonitoring(false);

            }
            else if ("com.wellelio.action.push.message".equals(action)) {
                // The extra is the raw JSON push string; handlePushMessage dispatches on its event
                // field, the same path MQTT messages take in subscribeMqttMessages.
                String msg = intent.getStringExtra("message");
                handlePushMessage(msg);

            }
            else if ("com.wellelio.action.sync.nut".equals(action)) {
                syncNutsToServer();

            }
            else if ("com.wellelio.action.sync.user".equals(action)) {
                modifyUserInfo();

            }
            else if ("com.wellelio.action.request.create.group".equals(action)) {
                createDefaultGroup();

            }
            else if ("com.wellelio.action.sync.group".equals(action)) {
                syncGroupList();

            }
            else if ("com.wellelio.action.sync.member".equals(action)) {
                syncGroups();

            }
            else if ("com.wellelio.action.sync.member.location".equals(action)) {
                Member member = intent.getParcelableExtra("member");
                fetchMemberLocation(member);

            }
            else if ("com.wellelio.action.sync.latest.location".equals(action)) {
                // The new position goes through the significant-change logic and is also uploaded
                // as this user's member location, without refreshing the member list.
                Position location = intent.getParcelableExtra("latest_location");
                handleLocationUpdate(location);
                syncMemberLocation(false, location);

            }
            else if ("com.wellelio.action.request.current.location".equals(action)) {
                // requestCurrentLocation in this class sends this same broadcast. True asks the
                // manager for a coarse fix; false lets refreshLocationPolicy choose from
                // power-save and background state.
                boolean requestLowAccuracy = intent.getBooleanExtra("request_low_accuracy", false);
                if (requestLowAccuracy) {
                    requestLowAccuracyLocation();
                }
                else {
                    refreshLocationPolicy();
                }

            }
            else if ("com.wellelio.action.notification.status".equals(action)) {
                refreshOngoingNotification();

            }
            else if ("com.wellelio.action.geofence.broadcast".equals(action)) {
                // Status 1 and 2 are the cases logged as enter and exit; any other status is
                // ignored. The notification id is the current time in seconds, so each event gets
                // its own notification.
                Bundle bundle = intent.getExtras();
                String regionId = bundle.getString("key_geofence_id", "");
                int status = bundle.getInt("key_geofence_status");
                switch (status) {
                    case 1:
                        writeLogInfo("GeoFence Enter");
                        showNutNotification((int) CalendarUtils.currentTimeSeconds(), "地理围栏通知", "进入地理围栏:" + regionId);
                        break;
                    case 2:
                        writeLogInfo("GeoFence Exit");
                        showNutNotification((int) CalendarUtils.currentTimeSeconds(), "地理围栏通知", "退出地理围栏:" + regionId);
                        break;
                }
            }
            else if ("com.wellelio.action.recognition.broadcast".equals(action)) {
                // The recognition status string is shown as is, in a notification keyed by the
                // current second.
                String status = intent.getExtras().getString("key_recognition_status");
                writeLogInfo("Recognition " + status);
                showNutNotification((int) CalendarUtils.currentTimeSeconds(), "活动识别通知", "活动识别:" + status);
            }
        }
    };


    /**
     * Handles the system actions listed in registerSystemReceiver; nothing is handled while logged
     * out.
     */
    public final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!MyUserManager.getInstance().isLogin()) {
                return;
            }
            String action = intent.getAction();
            // Idle and power-save changes only refresh isPowerSaveMode and log it; the new value
            // takes effect at the next refreshLocationPolicy call.
            if ("android.os.action.DEVICE_IDLE_MODE_CHANGED".equals(action) || "android.os.action.POWER_SAVE_MODE_CHANGED".equals(action)) {
                checkPowerState();
            }
            else if ("android.media.RINGER_MODE_CHANGED".equals(action)) {
                checkRingerMode();
            }
            else if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                // AlertManager.headsetPlugged is a static flag that AlertManager reads. An intent
                // without a state extra leaves it unchanged.
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", 0);
                    if (state == 1) {
                        //插入线控设备
                        AlertManager.headsetPlugged = true;
                    }
                    else if (state == 0) {
                        //拔出线控设备
                        AlertManager.headsetPlugged = false;
                    }
                }

            }
            else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                // 10 and 12 are BluetoothAdapter.STATE_OFF and STATE_ON; the transitional states
                // are ignored. Both branches use notification id 1000, so turning Bluetooth back
                // on cancels the off notice. Each branch then reports the state to BLEService with
                // code 4 and asks it to refresh with code 9.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                //蓝牙已关闭
                if (state == 10) {
                    showNutNotification(1000, getString(R.string.app_name), getString(R.string.notification_bluetooth_off));
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bluetooth_service_extra_state", false);
                    sendMessage(4, bundle);
                    sendRefreshRequest();
                }
                //蓝牙已打开
                else if (state == 12) {
                    cancelNutNotification(1000);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bluetooth_service_extra_state", true);
                    sendMessage(4, bundle);
                    sendRefreshRequest();
                }
            }
            else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                // The SSID is posted into wifiChangeText instead of being handled here; the
                // observer from observeWifiChange does the work.
                String ssid = GeneralUtil.getWifiSsid(context);
                postWifiChange(ssid);
            }
            else if ("android.intent.action.USER_PRESENT".equals(action)) {
                // Unlocking reuses the cancel broadcast, which actionReceiver turns into stopping
                // the alert and its repeat futures.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.wellelio.action.cancel.scheduled.alert.disconnect"));
            }
        }
    };

    /**
     * The binding to BLEService supplies the Messenger this service sends commands through.
     */
    public final ServiceConnection bleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each time the service connects, BLEService gets codes 1 and 8, the current nut list
            // and the smart-alert flag, so every rebind starts from the same state.
            clientMessenger = new Messenger(service);
            sendMessageToClient(1);
            sendMessageToClient(8);
            notifyNutsChanged();
            sendSmartAlertState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            clientMessenger = null;
        }
    };

    /**
     * No binder is returned, so other components reach this service only through start intents and
     * broadcasts. BLEService answers through the replyTo Messenger instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both receivers are registered first. serviceMessenger must exist before bindService,
        // because onServiceConnected sends messages that carry it as replyTo.
        registerSystemReceiver();
        registerActionReceiver();
        serviceMessenger = new Messenger(new ServiceHandler(this));
        bindService(new Intent(this, BLEService.class), bleServiceConnection, BIND_AUTO_CREATE);
        // observeDatabase and registerGeoFences both go through getDatabaseManager, which creates
        // the manager on first use.
        observeDatabase();
        registerGeoFences();
        observeNotificationText();  //观察通知文本
        setNotificationText(getString(R.string.notification_protecting_item));
        observeWifiChange();  //观察WiFi变化
    }

    @Override
    public void onDestroy() {
        // Teardown roughly mirrors onCreate: both receivers are removed, cancelAllWork runs,
        // BLEService gets a final message and is unbound, foreground state is left, and MQTT is
        // closed with its persistence kept, unlike logout, which clears it.
        unregisterReceiver(systemReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        cancelAllWork();
        unbindBle();
        stopForegroundService();
        closeMqtt(false);
        cancelAlertFutures();
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts may deliver a null intent, which falls through to the return and
        // does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.wellelio.action.app.background".equals(action)) {
                // The isBackground guard makes repeated background intents a no-op.
                // handleBackgroundStart runs before the flag is set, and scan-restart work is
                // scheduled only on the transition.
                if (!isBackground) {
                    handleBackgroundStart(intent);
                    isBackground = true;
                    scheduleScanRestartIfNeeded();
                }
            }
            else if ("com.wellelio.action.app.foreground".equals(action)) {
                // This mirrors the background case: the foreground transition runs only when the
                // service is currently in background, and it cancels the periodic scan-restart
                // work.
                if (isBackground) {
                    handleForegroundStart();
                    isBackground = false;
                    cancelScanRestart();
                }
            }
            else if ("com.wellelio.action.login".equals(action)) {
                syncNutList();
                if (TargetUtils.isGroupEnabled(this)) {
                    syncGroupList();
                }
            }
            else if ("com.wellelio.action.appwidget.DEVICE_WIDGET_UPDATE".equals(action)) {
                // Widget ids from the intent replace the cached ones; updateWidgets falls back to
                // saved ids only when this array is null or empty.
                appWidgetIds = intent.getIntArrayExtra("app_widget_ids");
                updateWidgets();
            }
            else if ("com.wellelio.action.appwidget.DEVICE_WIDGET_FIND_DEVICE".equals(action)) {
                // This action is the one set as the grid's PendingIntent template in
                // updateWidgetGrid; nothing happens unless action_find_device is true.
                String nutId = intent.getStringExtra("device_id");
                boolean findDevice = intent.getBooleanExtra("action_find_device", false);
                if (findDevice) {
                    findDevice(nutId);
                }

            }
            else if ("com.wellelio.action.logout".equals(action)) {
                // Logout order: BLEService is told first (code 3), while clientMessenger is still
                // set. Then the social login, user, API client and local tables are cleared, the
                // product version is reset to 0 so the next getDevices call sends lastVersion 0,
                // MQTT is closed with its persistence cleared, alert futures and work are
                // cancelled, and the service stops.
                sendMessageToClient(3);
                // A failure in the social-login logout is only printed, so the rest of the logout
                // still runs.
                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MyUserManager.getInstance().logout();
                AppRetrofit.reset();
                getDatabaseManager().clearNuts();
                getDatabaseManager().clearGroups();
                getDatabaseManager().clearMembers();
                PrefUtils.setProductVersion(this, 0);
                if (NutTrackerApplication.getInstance() != null) {
                    NutTrackerApplication.getInstance().stopPush();
                    NutTrackerApplication.getInstance().updatePushSetting(false);
                }
                closeMqtt(true);
                cancelAlertFutures();
                cancelAllWork();
                stopServiceSelf();
            }
            else if ("com.wellelio.action.start.service".equals(action)) {
                // When is_active is true, the foreground transition runs directly without touching
                // isBackground. Device, product and firmware sync runs either way.
                boolean isActive = intent.getBooleanExtra("is_active", false);
                if (isActive) {
                    handleForegroundStart();
                }
                syncDeviceAndFirmware();
            }
            else if ("com.wellelio.action.worker.watchdog".equals(action)) {
                // Watchdog work lands here. It forces the background transition if it has not
                // happened yet and, when GeneralUtil requires a foreground notification, starts or
                // refreshes it.
                if (!isBackground) {
                    handleBackgroundStart(intent);
                    isBackground = true;
                    scheduleScanRestartIfNeeded();
                }
                if (GeneralUtil.needsForegroundNotification()) {
                    updateForegroundNotification(getString(R.string.notification_protecting_item));
                }

            }
            else if ("com.wellelio.action.geofence.refresh".equals(action)) {
                registerGeoFences();

            }
            else if ("com.wellelio.action.recognition.enable".equals(action)) {
                createRecognition();

            }
            else if ("com.wellelio.action.recognition.disable".equals(action)) {
                removeRecognition();

            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public void handleClientMessage(Message msg) {
        Bundle data = msg.getData();
        // Code 36 is the only message not tied to a stored nut. It carries a flag and a list of
        // device ids, which go straight to handleBluetoothResult.
        if (data != null && msg.what == 36) {
            handleBluetoothResult(data.getBoolean("bluetooth_service_extra_result"),
                    data.getStringArrayList("bluetooth_service_extra_value"));
            return;
        }
        // Every other message is looked up by its device_id; when no stored nut matches, the
        // message is dropped.
        String deviceId = data == null ? null : data.getString("device_id");
        Nut nut = getDatabaseManager().findNutByIdentifier(deviceId);
        if (nut == null) {
            return;
        }
        switch (msg.what) {
            case 20:
                if (data != null) {
                    // The boolean result becomes connectState 1 or 0, but a nut in state 2 keeps
                    // its state, so in this method only codes 23 and 30 move a nut out of 2. The
                    // row is written only when the value changes.
                    int connectState = data.getBoolean("bluetooth_service_extra_result", false) ? Nut.STATE_CONNECTED : Nut.STATE_DISCONNECTED;
                    if (nut.state != connectState && nut.state != Nut.STATE_LOST) {
                        nut.state = connectState;
                        getDatabaseManager().saveNut(nut);
                    }
                    // The status broadcast is sent even when nothing changed; actionReceiver
                    // answers it with refreshOngoingNotification.
                    broadcastNotificationStatus();
                }
                break;
            case 50:
                // Code 50 rings the phone. Any running alert is stopped first, volume is maximised
                // only when the force stream is already active, and the dialog or notification
                // comes from notifyNutState with state 6.
                if (nut.isFindPhoneEnabled()) {
                    stopAlertPlayback();
                    AlertManager manager = getAlertManager();
                    if (manager != null) {
                        if (manager.isStreamActive(AlertManager.STREAM_FORCE)) {
                            manager.maximizeVolume();
                        }
                        manager.onAlertStarted();
                    }
                    logFindPhone(nut);
                    notifyNutState(DialogContainerActivity.ACTION_CALL_PHONE, nut.id, nut);
                }
                break;
            case 61:
                // Only a successful command result of type 51 refreshes the widgets; other command
                // results are ignored.
                if (DeviceCmdFactory.getCmdCode(data) == 51 && DeviceCmdFactory.getResultFlag(data)) {
                    updateWidgets();
                }
                break;
            case 23: {
                // Code 23 (reconnect) first stops any disconnect alert and its repeat cycle,
                // whatever the nut's settings are.
                stopAlertPlayback();
                cancelAlertFutures();
                if (nut.isAlertEnabled()) {
                    // In a silent region or silent time, reconnect feedback is suppressed and
                    // FALSE is stored in pendingRegionAlerts. This overwrites a pending TRUE, so
                    // handleRegionChange will not replay that disconnect.
                    boolean silentRegion = MyUserManager.getInstance().isInSilentRegion(this);
                    boolean silentTime = MyUserManager.getInstance().isInSilentTime();
                    writeLogDebug("ConnectInSilent<R:%s,T:%s>", silentRegion, silentTime);
                    String connectAlert = "value_no";
                    if (!silentRegion && !silentTime) {
                        // Branch order matters. Temporary nuts get nothing. A nut in state 2 moves
                        // to 1 and gets the state 4 message. Otherwise the reconnect-alert setting
                        // chooses between state 1 and cancelling the old alert notification. Only
                        // that alert branch marks connectAlert as value_yes.
                        if (nut.isTemporary()) {
                            writeLogDebug("Reconnect(Temp):%s", nut.getLogName());
                        } else if (nut.state == Nut.STATE_LOST) {
                            writeLogDebug("Reconnect(Found):%s", nut.getLogName());
                            nut.state = Nut.STATE_CONNECTED;
                            getDatabaseManager().saveNut(nut);
                            resetAlertManager();
                            notifyNutState(DialogContainerActivity.ACTION_LOST_RECONNECT, nut.id, nut);
                            logDeclareFound(nut);
                        } else if (nut.isReconnectAlertEnabled()) {
                            writeLogDebug("Reconnect(Alert):%s", nut.getLogName());
                            resetAlertManager();
                            notifyNutState(DialogContainerActivity.ACTION_RECONNECT, nut.id, nut);
                            connectAlert = "value_yes";
                        } else {
                            cancelAlertNotification(nut.id);
                        }
                    } else {
                        writeLogDebug("Reconnect(Silent):%s", nut.getLogName());
                        pendingRegionAlerts.put(nut.deviceId, Boolean.FALSE);
                    }
                    // device_scanned_time is the start of the connect-duration event. A missing
                    // value gives 0, which logConnectEvent's one-minute window then excludes.
                    logConnectEvent("value_yes", nut, connectAlert,
                            data != null ? data.getLong("device_scanned_time", 0L) : 0L);
                }
                break;
            }
            case 24: {
                // Code 24 (connect failure) only logs analytics. Error 71 is reported as
                // value_timeout; any other code is formatted, for example as
                // value_connect_error(5). Without data the code stays -1.
                int errorCode = -1;
                if (data != null) {
                    errorCode = data.getInt("bluetooth_service_extra_value");
                }
                logConnectEvent(errorCode == 71 ? "value_timeout"
                        : String.format(Locale.getDefault(), "%s(%d)", "value_connect_error", errorCode),
                        nut, "value_no", 0L);
                break;
            }
            case 25:
                // Code 25 resends the monitor command, with the nut's current setting, only when
                // the result flag is true.
                if (data != null && data.getBoolean("bluetooth_service_extra_result", false)) {
                    sendMonitorCommand(nut.deviceId, nut.isMonitorEnabled(this));
                }
                break;
            case 26: {
                // Code 26 (disconnect) is ignored entirely while the adapter is off, so
                // disconnects reported then raise no alert and log no analytics event.
                if (!isBluetoothEnabled()) {
                    writeLogDebug("Disconnect(BTDisable):%s", nut.getLogName());
                    return;
                }
                if (nut.isAlertEnabled()) {
                    boolean silentRegion = MyUserManager.getInstance().isInSilentRegion(this);
                    boolean silentTime = MyUserManager.getInstance().isInSilentTime();
                    writeLogDebug("DisconnectInSilent<R:%s,T:%s>", silentRegion, silentTime);
                    String disconnectAlert = "value_yes";
                    if (!silentRegion && !silentTime) {
                        if (nut.isTemporary()) {
                            writeLogDebug("Disconnect(Temp):%s", nut.getLogName());
                            disconnectAlert = "value_no";
                        } else if (nut.isDisconnectAlertEnabled() && nut.state != 7) {
                            writeLogDebug("Disconnect(Alert):%s", nut.getLogName());
                            int alertLevel = data != null ? data.getInt("bluetooth_service_extra_value") : 0;
                            boolean forceAlert = MyUserManager.getInstance().isForceAlertEnabled();
                            if (forceAlert) {
                                alertLevel = 0;
                            }
                            writeLogDebug("AlertLevel(%s)Time(%s):%s", alertLevel, nut.phoneAlertSeconds, nut.getLogName());
                            triggerAlert(alertLevel, nut.alertSound, nut.phoneAlertSeconds, forceAlert);
                            notifyNutState(alertLevel != 0 ? DialogContainerActivity.ACTION_DISCONNECT_SMART_ALERT
                                    : DialogContainerActivity.ACTION_DISCONNECT, nut.id, nut);
                        } else {
                            cancelAlertNotification(nut.id);
                            disconnectAlert = "value_no";
                        }
                    } else {
                        // While silent, the disconnect is stored as TRUE, so handleRegionChange
                        // can replay it when silence ends.
                        writeLogDebug("Disconnect(Silent):%s", nut.getLogName());
                        pendingRegionAlerts.put(nut.deviceId, Boolean.TRUE);
                        disconnectAlert = "value_no";
                    }
                    // device_connected_time is when the link came up; logDisconnectEvent reports
                    // the online duration only when it falls within a week.
                    logDisconnectEvent(nut, disconnectAlert,
                            data != null ? data.getLong("device_connected_time", 0L) : 0L);
                }
                break;
            }
            case 30:
                if (data != null) {
                    // Code 30 sets connectState directly from the int value, including 2, and
                    // saves only when it changes.
                    int connectState = data.getInt("bluetooth_service_extra_value");
                    if (nut.state != connectState) {
                        nut.state = connectState;
                        getDatabaseManager().saveNut(nut);
                    }
                }
                break;
            // Codes 31, 32, 33 and 35 update hardware revision, firmware version, manufacturer
            // name and serial number in the same way: null or empty values are ignored, and the
            // row is saved only when the value differs.
            case 31:
                if (data != null) {
                    String value = data.getString("bluetooth_service_extra_value");
                    if (value != null && !value.equals("")) {
                        if (nut.hardwareVersion == null || !nut.hardwareVersion.equals(value)) {
                            nut.hardwareVersion = value;
                            getDatabaseManager().saveNut(nut);
                        }
                    }
                }
                break;
            case 32:
                if (data != null) {
                    String value = data.getString("bluetooth_service_extra_value");
                    if (value != null && !value.equals("")) {
                        if (nut.firmwareVersion == null || !nut.firmwareVersion.equals(value)) {
                            nut.firmwareVersion = value;
                            getDatabaseManager().saveNut(nut);
                        }
                    }
                }
                break;
            case 33:
                if (data != null) {
                    String value = data.getString("bluetooth_service_extra_value");
                    if (value != null && !value.equals("")) {
                        if (nut.manufacturerName == null || !nut.manufacturerName.equals(value)) {
                            nut.manufacturerName = value;
                            getDatabaseManager().saveNut(nut);
                        }
                    }
                }
                break;
            case 34:
                if (data != null) {
                    // A missing extra reads as -1.
                    int level = data.getInt("bluetooth_service_extra_value", -1);
                    Timber.i("device %s battery is %s", nut.name, level);
                    //绑定14天内电量低于90按满电处理
                    if (level < 90 && CalendarUtils.currentTimeSeconds() - nut.createTime <= 1209600L) {
                        level = 100;
                    }
                    // The 1..100 range check decides whether a record is written. For example, a
                    // nut bound 3 days ago that reports 70 stores 100, and even a missing reading
                    // (-1) inside that window becomes 100; a nut bound 20 days ago that reports -1
                    // stores nothing.
                    if (level > 0 && level <= 100) {
                        BatteryRecord record = new BatteryRecord();
                        record.createTime = CalendarUtils.currentTimeSeconds();
                        record.deviceId = nut.deviceId;
                        record.batteryLevel = level;
                        getDatabaseManager().saveBatteryRecord(record);
                    }
                    // updateBatteryLevel recomputes the displayed level from stored history even
                    // when no record was added.
                    updateBatteryLevel(nut);
                }
                break;
            case 35:
                if (data != null) {
                    String value = data.getString("bluetooth_service_extra_value");
                    if (value != null && !value.equals("")) {
                        if (nut.serialNumber == null || !nut.serialNumber.equals(value)) {
                            nut.serialNumber = value;
                            getDatabaseManager().saveNut(nut);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when there is no manager (logged out) or it is not connected. Otherwise it
     * registers a listener that builds a String from each message and passes it to
     * handlePushMessage.
     */
    public final boolean subscribeMqttMessages() {
        MQTTManager manager = getMqttManager();
        if (manager != null && manager.isConnected()) {
            manager.subscribe(new IReceivedMessageListener() {
                @Override
                public void onMessageReceived(ReceivedMessage message) {
                    if (message != null && message.getMessage() != null) {
                        String msgStr = new String(message.getMessage().getPayload());
                        handlePushMessage(msgStr);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * DeviceLocationManager delivers fixes here once getDeviceLocationManager has set this service
     * as its callback.
     */
    @Override
    public void onLocationResult(Location location) {
        handleDeviceLocation(location);
    }

    /**
     * The fix is wrapped as a Position with source 1 and goes through the shared
     * significant-change handling. Then the disconnected nuts tracked by the location manager are
     * moved to it.
     */
    public final void handleDeviceLocation(Location location) {
        Position position = new Position(location);
        position.locationSource = 1;
        handleLocationUpdate(position);
        updateDisconnectedNutLocation(position);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public final void syncDeviceAndFirmware() {
        // When the product table is empty, the bundled productIdList.json seeds it, including its
        // lastVersion, so the firmware checks below have data even if the server steps fail.
        if (ProductDataHelper.getInstance().isEmpty()) {
            loadLocalProductList();
        }
        User user = MyUserManager.getInstance().getUser();
        // Nothing is requested without a logged-in user with a token. The chain runs user, then
        // products, then nuts, then firmware. Each step checks its response with checkResponseOk;
        // on failure it passes that same response on, so the next step fails its check too, and
        // the final step runs without parsing anything.
        if (user != null && !TextUtils.isEmpty(user.accessToken)) {
            String token = "Basic " + user.accessToken;
            AppRetrofit.getApiService().getUser(token).subscribeOn(Schedulers.io())
                    .flatMap(new Function<String, Observable<String>>() {
                        @Override
                        public Observable<String> apply(@NonNull String response) {
                            if (checkResponseOk(response)) {
                                JSONObject userJson = AppRetrofit.toJson(response);
                                handleUserResponse(userJson);
                                // The stored product version goes out as lastVersion;
                                // handleProductResponse then stores the version the server
                                // returns.
                                HashMap<String, String> args = AppRetrofit.params("lastVersion",
                                        String.valueOf(PrefUtils.getProductVersion(NutTrackerService.this)));
                                return AppRetrofit.getUserApi().getDevices(args);
                            }
                            else {
                                return Observable.just(response);
                            }
                        }
                    })
                    .flatMap(new Function<String, Observable<String>>() {
                        @Override
                        public Observable<String> apply(@NonNull String response) {
                            if (checkResponseOk(response)) {
                                handleProductResponse(response);
                                return AppRetrofit.getNutApi().getNuts();
                            }
                            else {
                                return Observable.just(response);
                            }
                        }
                    })
                    .flatMap(new Function<String, Observable<Product>>() {
                        @Override
                        public Observable<Product> apply(@NonNull String response) {
                            if (checkResponseOk(response)) {
                                JSONObject nutJson = AppRetrofit.toJson(response);
                                handleNutResponse(nutJson);
                            }
                            // This runs after every outcome of the earlier steps and works from
                            // the local nut table. A nut in state 2 fetches found locations with
                            // code 50 when found sync is on; otherwise a nut not yet fetched uses
                            // code 1. A DFU-capable nut whose product has newer firmware emits
                            // that product.
                            return Observable.create(new ObservableOnSubscribe<Product>() {
                                @Override
                                public void subscribe(@NonNull ObservableEmitter<Product> emitter) {
                                    List<Product> productList = new ArrayList<>();
                                    List<Nut> nutList = getDatabaseManager().getAllNuts();
                                    if (nutList != null && !nutList.isEmpty()) {
                                        boolean foundSyncEnabled = PrefUtils.isFoundSyncEnabled(NutTrackerService.this);
                                        for (Nut nut : nutList) {
                                            boolean isLost = nut.state == Nut.STATE_LOST;
                                            if (foundSyncEnabled && isLost) {
                                                fetchFoundLocation(nut.deviceId, 50);
                                            }
                                            else if (!nut.foundFetched) {
                                                fetchFoundLocation(nut.deviceId, 1);
                                            }
                                            if (nut.supportsDfu()) {
                                                Product product = ProductDataHelper.getInstance().getProduct(nut.productId);
                                                Firmware newFirmware = product.firmware;
                                                if (newFirmware != null) {
                                                    try {
                                                        // Versions are compared as integers: product
                                                        // firmware 12 against nut firmware 11 queues a
                                                        // download. A null or non-numeric version on either
                                                        // side throws NumberFormatException, and that nut is
                                                        // skipped.
                                                        int newVersion = Integer.parseInt(newFirmware.version);
                                                        int currentVersion = Integer.parseInt(nut.firmwareVersion);
                                                        if (newVersion > currentVersion) {
                                                            productList.add(product);
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        Timber.e(e, "format firmware version exception");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    for (Product p : productList) {
                                        emitter.onNext(p);
                                    }
                                    emitter.onComplete();
                                }
                            });
                        }
                    }).subscribe(new Observer<Product>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {
                }

                @Override
                public void onNext(@NonNull Product product) {
                    // Each emitted product downloads its firmware; errors anywhere in the chain
                    // end in the empty onError.
                    downloadFirmware(product.id, product.firmware);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    //处理位置变化
    public final void handleLocationUpdate(Position location) {
        NutTrackerApplication application = NutTrackerApplication.getInstance();
        // The very first position is only stored. Later positions count only when isNewPosition
        // accepts them; they are then uploaded. A significant change also updates connected nuts
        // and passes true as isNetChanged, which adds the member and connected-device bodies in
        // uploadSyncMessages.
        if (!application.hasValidLocation()) {
            application.saveLocation(location);
        } else if (application.shouldUpdateLocation(location)) {
            boolean significant = false;
            if (application.isLocationChanged(location)) {
                writeLogInfo("Handle Significant Location");
                significant = true;
                updateConnectedNutLocation(location);
            }
            syncLocationToServer(location, significant);
            // The stored last position advances only for accepted positions, so later comparisons
            // are made against the last accepted one.
            application.saveLocation(location);
        }
    }

    //更新连接的位置
    public final void updateConnectedNutLocation(Position location) {
        getDatabaseManager().queryNuts(new NutListDBCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList != null && !nutList.isEmpty()) {
                    String missingAlertNames = "";
                    for (int i = 0; i < nutList.size(); i++) {
                        Nut nut = nutList.get(i);
                        // Each connected nut takes the phone's position as its last position, is
                        // marked modified and saved, and gets a connected location record.
                        if (nut.isConnected()) {
                            if (nut.lastPosition == null) {
                                nut.lastPosition = new PositionRecord();
                            }
                            nut.markModified();
                            nut.updateTime = location.time;
                            nut.lastPosition.createTime = nut.updateTime;
                            nut.lastPosition.latitude = location.latitude;
                            nut.lastPosition.longitude = location.longitude;
                            Timber.d("Update %s Latest Connected Location: %s", nut.name, location);
                            getDatabaseManager().saveNut(nut);
                            saveLocationRecord(nut.deviceId, location, true);
                        }
                        else if ((TargetUtils.isNutTarget() && nut.isAlertEnabled()) || TargetUtils.isFindTarget()) {
                            DeviceStatus status = getDatabaseManager().getOrCreateDeviceStatus(nut.deviceId);
                            if (status != null && !status.isLeftBehindAlertNotDue()) {
                                status.leftBehindAlertTime = CalendarUtils.currentTimeMillis();
                                getDatabaseManager().saveDeviceStatus(status);
                                if (TextUtils.isEmpty(missingAlertNames)) {
                                    missingAlertNames = nut.name;
                                }
                                else {
                                    missingAlertNames += ("," + nut.name);
                                }
                            }
                        }
                    }
                    // All qualifying names go into one notification, for example "Keys,Wallet".
                    // Its id is the string resource id, so a later notice replaces the earlier
                    // one.
                    if (!TextUtils.isEmpty(missingAlertNames)) {
                        String title = getString(R.string.notification_nut_title);
                        String message = getString(R.string.nut_state_left_behind, missingAlertNames);
                        showNutNotification(R.string.nut_state_left_behind, title, message);
                    }
                }
            }
        });
    }

    //刷新前台活动的Nuts
    public final void refreshForegroundNuts() {
        getDatabaseManager().queryNuts(new NutListDBCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList != null && !nutList.isEmpty()) {
                    //发送给Client更新
                    sendNutsToClient(nutList);
                    for (int i = 0; i < nutList.size(); i++) {
                        final Nut nut = nutList.get(i);
                        // Connected nuts have their battery history compacted and their monitor
                        // command resent; every nut's displayed battery level is then recomputed.
                        if (nut.isConnected()) {
                            processBatteryHistory(nut);
                            sendMonitorCommand(nut.deviceId, nut.isMonitorEnabled(NutTrackerService.this));
                        }
                        updateBatteryLevel(nut);
                    }
                }
            }
        });
    }

    /**
     * Prints the records that processBatteryHistory is about to save.
     */
    public final void logBatteryRecords(List<BatteryRecord> batteryRecords) {
        if (batteryRecords != null && !batteryRecords.isEmpty()) {
            for (BatteryRecord r : batteryRecords) {
                Timber.d("Print Id %d, createTime: %d, level: %s", r.getRecordId(), r.createTime, r.batteryLevel);
            }
        }
    }

    /**
     * Loads up to 500 records and compacts them to at most one averaged record per hour key.
     * Records closer than 240 s are deleted, today's records are left stored untouched, and for
     * each older hour only readings in the most frequent 5-point band are averaged. On failure, a
     * nut without battery support is shown as 100.
     */
    public final void processBatteryHistory(final Nut nut) {
        getDatabaseManager().queryBatteryRecords(nut.deviceId, 500, new BatteryListDBCallback() {
            @Override
            public void onFailure() {
                if (!nut.supportsBatteryLevel()) {
                    nut.batteryLevel = 100;
                    getDatabaseManager().saveNut(nut);
                }
            }

            @Override
            public void onBatteryRecordsLoaded(List<BatteryRecord> batteryRecords) {
                //删除间隔过近的电量数据
                List<BatteryRecord> denseRecords = filterDenseBatteryRecords(batteryRecords);
                getDatabaseManager().deleteBatteryRecords(denseRecords);
                //去掉同一天的电量数据
                removeTodayBattery(batteryRecords);
                //以小时为单位格式化
                Map<String, Map<Integer, Integer>> batteryLevelStats = countBatteryLevels(batteryRecords);
                //取最多出现次数的电量
                Map<String, Map<Integer, Integer>> statStats = sortAndKeepTopLevel(batteryLevelStats);
                //再根据筛选过的batteryLevelStats次数去筛选
                Map<String, List<BatteryRecord>> batteryLevels = filterBatteryByLevel(batteryRecords, statStats);
                List<BatteryRecord> saveBatteries = averageBatteryRecords(batteryLevels);
                logBatteryRecords(saveBatteries);
                // The original rows of past days are deleted before the averaged ones are saved.
                // Today's rows were removed from the list earlier, so they stay stored.
                getDatabaseManager().deleteBatteryRecords(batteryRecords);
                getDatabaseManager().saveBatteryRecords(saveBatteries);
            }
        });
    }

    public final void updateBatteryLevel(final Nut nut) {
        if (nut == null) {
            return;
        }
        // The previous level is kept so the nut is saved only when the computed level differs.
        final int previousLevel = nut.batteryLevel;
        getDatabaseManager().queryBatteryRecords(nut.deviceId, 50, new BatteryListDBCallback() {
            @Override
            public void onFailure() {
                if (!nut.supportsBatteryLevel()) {
                    nut.batteryLevel = 100;
                    getDatabaseManager().saveNut(nut);
                }
            }

            @Override
            public void onBatteryRecordsLoaded(List<BatteryRecord> records) {
                int lowCount = 0;
                float level = 0.0F;
                // With fewer than 2 records, level stays 0, and the stored battery level is left
                // as it was.
                if (records != null && !records.isEmpty() && records.size() >= 2) {
                    // Low-battery counting needs at least 20 records and looks at the first 20.
                    // Only when all 20 are at or below 10 does lowCount reach 20 and allow a
                    // notice.
                    if (records.size() >= 20) {
                        for (int i = 0; i < 20; i++) {
                            if (records.get(i).batteryLevel <= 10) {
                                lowCount++;
                            }
                        }
                    }
                    //从最早的记录开始平滑电量
                    float error = 0.0F;
                    // Each step feeds the previous smoothed level and error, together with the
                    // next reading, into GeneralUtil.filterBatteryLevel. A result that is null or
                    // not exactly two values leaves both unchanged.
                    for (int i = records.size() - 1; i >= 0; i--) {
                        float[] result = GeneralUtil.filterBatteryLevel(level, records.get(i).batteryLevel, error);
                        if (result != null && result.length == 2) {
                            level = result[0];
                            error = result[1];
                        }
                    }
                    // A smoothed value under 60 is overridden to 100 when the three newest
                    // readings are all 100. For example, readings 100, 100, 100, 40, 35 give 100.
                    // This needs more than three records.
                    if (level < 60.0F && records.size() > 3) {
                        int first = records.get(0).batteryLevel;
                        int second = records.get(1).batteryLevel;
                        int third = records.get(2).batteryLevel;
                        if (first == 100 && second == first && third == first) {
                            level = 100.0F;
                        }
                    }
                }
                // A computed 0 never overwrites the stored level.
                if (level > 0.0F) {
                    nut.batteryLevel = (int) level;
                }
                if (nut.supportsBatteryLevel()) {
                    if (nut.batteryLevel != previousLevel) {
                        getDatabaseManager().saveNut(nut);
                    }
                    // The notice is sent only when DeviceStatus does not report it as already
                    // notified. The notify time written below is in milliseconds.
                    DeviceStatus status = getDatabaseManager().getOrCreateDeviceStatus(nut.deviceId);
                    boolean notified = status != null && status.isLowBatteryAlertedWithinDay();
                    if (nut.isLowBatteryAlertEnabled() && 20 == lowCount && !notified) {
                        notifyNutState(DialogContainerActivity.ACTION_LOW_BATTERY, nut.id, nut);
                        if (status != null) {
                            status.lowBatteryAlertTime = CalendarUtils.currentTimeMillis();
                            getDatabaseManager().saveDeviceStatus(status);
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes from the list, and returns, every record less than 240 s older than the last kept
     * one. The difference is taken as kept minus record, so the list is expected newest first, as
     * the reverse loop in updateBatteryLevel also assumes. For example, times 1000, 900, 700 keep
     * 1000, drop 900 (100 s) and keep 700 (300 s).
     */
    public final List<BatteryRecord> filterDenseBatteryRecords(List<BatteryRecord> batteryRecords) {
        List<BatteryRecord> removed = new ArrayList<>();
        Iterator<BatteryRecord> iterator = batteryRecords.iterator();
        BatteryRecord kept = null;
        while (iterator.hasNext()) {
            BatteryRecord record = iterator.next();
            if (kept == null || kept.createTime - record.createTime >= 240L) {
                kept = record;
                continue;
            }
            removed.add(record);
            iterator.remove();
        }
        return removed;
    }

    /**
     * Produces one record per hour key. A lone record is reused unchanged; several are averaged
     * with rounding. For example, 85, 86 and 88 give 259 / 3 = 86.33, stored on the first record
     * as 86.
     */
    public final List<BatteryRecord> averageBatteryRecords(Map<String, List<BatteryRecord>> batteryLevels) {
        List<BatteryRecord> result = new ArrayList<>();
        for (String key : batteryLevels.keySet()) {
            double total = 0.0;
            List<BatteryRecord> records = batteryLevels.get(key);
            if (records != null && !records.isEmpty()) {
                if (records.size() == 1) {
                    result.add(records.get(0));
                    continue;
                }
                for (BatteryRecord record : records) {
                    total += record.batteryLevel;
                }
                int average = (int) Math.round(total / records.size());
                BatteryRecord first = records.get(0);
                // The id is reset because processBatteryHistory deletes the original rows and then
                // saves this list.
                first.setRecordId(0);
                first.batteryLevel = average;
                result.add(first);
            }
        }
        return result;
    }

    /**
     * Builds a map from hour key to (level rounded down to a multiple of 5, mapped to its count).
     * For example, readings 87, 86 and 91 in one hour give {85: 2, 90: 1}.
     */
    public final Map<String, Map<Integer, Integer>> countBatteryLevels(List<BatteryRecord> batteryRecords) {
        Map<String, Map<Integer, Integer>> levelStats = new HashMap<>();
        for (BatteryRecord record : batteryRecords) {
            String hourKey = formatHourKey(record.createTime);
            int level = roundBatteryLevel(record.batteryLevel);
            Map<Integer, Integer> levelCount = levelStats.get(hourKey);
            // When the hour is absent, a new inner map is created; the put below stores it in
            // either case.
            if (levelCount != null && !levelCount.isEmpty()) {
                Integer count = levelCount.get(level);
                if (count != null) {
                    levelCount.put(level, count + 1);
                } else {
                    levelCount.put(level, 1);
                }
            } else {
                levelCount = new HashMap<>();
                levelCount.put(level, 1);
            }
            levelStats.put(hourKey, levelCount);
        }
        return levelStats;
    }

    /**
     * Shrinks each hour's inner map, in place, to its single most frequent level. On a tie the
     * survivor is whichever entry the HashMap iterates first, because the sort is stable.
     */
    public final Map<String, Map<Integer, Integer>> sortAndKeepTopLevel(Map<String, Map<Integer, Integer>> batteryLevels) {
        if (batteryLevels != null && !batteryLevels.isEmpty()) {
            for (String key : batteryLevels.keySet()) {
                Map<Integer, Integer> levelCount = batteryLevels.get(key);
                if (levelCount != null) {
                    Set<Map.Entry<Integer, Integer>> entrySet = levelCount.entrySet();
                    List<Map.Entry<Integer, Integer>> entryList = new ArrayList<>(entrySet);
                    Collections.sort(entryList, new Comparator<Map.Entry<Integer, Integer>>() {
                        @Override
                        public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                            return o2.getValue().compareTo(o1.getValue());
                        }
                    });
                    // The same inner map is cleared and refilled, so the reference held by the
                    // outer map stays valid.
                    levelCount.clear();
                    levelCount.put(entryList.get(0).getKey(), entryList.get(0).getValue());
                }
                batteryLevels.put(key, levelCount);
            }
        }
        return batteryLevels;
    }

    /**
     * Rounds down to a step of 5: 87 becomes 85, and 4 becomes 0.
     */
    public final int roundBatteryLevel(int batteryLevel) {
        return batteryLevel / 5 * 5;
    }

    /**
     * Records that format to the same FormatUtils.HOUR_FORMAT key are grouped and averaged
     * together.
     */
    public final String formatHourKey(long timeSeconds) {
        return FormatUtils.HOUR_FORMAT.format(new Date(timeSeconds * 1000L));
    }

    //去掉同一天的电量数据
    public final void removeTodayBattery(List<BatteryRecord> batteryRecords) {
        // Days are whole 86400-second periods of the stored time, so createTime 172800 and 200000
        // both fall on day 2.
        int currentDay = (int) (CalendarUtils.currentTimeSeconds() / FormatUtils.SECONDS_OF_DAY);
        Iterator<BatteryRecord> iterator = batteryRecords.iterator();
        while (iterator.hasNext()) {
            if ((int) (iterator.next().createTime / FormatUtils.SECONDS_OF_DAY) == currentDay) {
                iterator.remove();
            }
        }
    }

    //过滤电量
    public final Map<String, List<BatteryRecord>> filterBatteryByLevel(List<BatteryRecord> batteryRecords,
                                                                       Map<String, Map<Integer, Integer>> statBatteries) {
        // Keeps a record only if its reading lies in the 5-point band starting at its hour's
        // winning level. For example, winning level 85 keeps 85 to 89 and drops 90. Hours without
        // statistics lose all their records.
        Map<String, List<BatteryRecord>> batteryLevels = new HashMap<>();
        for (BatteryRecord record : batteryRecords) {
            String hourKey = formatHourKey(record.createTime);
            Map<Integer, Integer> levelCount = statBatteries.get(hourKey);
            if (levelCount != null) {
                Map.Entry<Integer, Integer> entry = levelCount.entrySet().iterator().next();
                Integer level = entry.getKey();
                if (level != null) {
                    int range = record.batteryLevel - level;
                    if (range >= 0 && range < 5) {
                        List<BatteryRecord> batteries = batteryLevels.get(hourKey);
                        if (batteries == null) {
                            batteries = new ArrayList<>();
                        }
                        batteries.add(record);
                        batteryLevels.put(hourKey, batteries);
                    }
                }
            }
        }
        return batteryLevels;
    }

    //更新自己成员的设备和位置
    public final void postMemberUpdate(final MemberDevice md, final MemberLocation ml) {
        // Runs on the worker pool. applyMemberUpdate writes the default member only when at least
        // one of the two parts is non-null.
        runOnWorker(() -> applyMemberUpdate(md, ml));
    }

    private void applyMemberUpdate(final MemberDevice md, final MemberLocation ml) {
        Member member = getDatabaseManager().getDefaultMember();
        if (member != null) {
            boolean needSync = false;
            if (md != null) {
                member.device = md;
                needSync = true;
            }
            if (ml != null) {
                member.location = ml;
                needSync = true;
            }
            if (needSync) {
                List<Member> members = new ArrayList<>();
                members.add(member);
                getDatabaseManager().saveMember(members);
            }
        }
    }

    /**
     * Leaves foreground first, so the ongoing notification is removed, then stops the service.
     */
    public final void stopServiceSelf() {
        stopForegroundService();
        stopSelf();
    }

    /**
     * Builds a fresh notification and posts it through OngoingNotificationManager.update, under
     * the same id that startForegroundNotification uses.
     */
    public final void showOngoingNotification(String title, String message) {
        OngoingNotificationManager ongoingNotificationManager = new OngoingNotificationManager(this);
        Notification notification = ongoingNotificationManager.build(title, message);
        if (notification != null) {
            ongoingNotificationManager.update(20180409, notification);
        }
    }

    /**
     * If startForeground throws, the exception is only printed and isForeground stays false, so
     * the next updateForegroundNotification tries to start foreground again.
     */
    public final void startForegroundNotification(String title, String message) {
        Notification notification = new OngoingNotificationManager(this).build(title, message);
        if (notification != null) {
            try {
                startForeground(20180409, notification);
                isForeground = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void updateForegroundNotification(String message) {
        if (isForeground) {
            showOngoingNotification(getString(R.string.app_name), message);
        } else {
            startForegroundNotification(getString(R.string.app_name), message);
        }
    }

    /**
     * Downloads owned and shared nuts and queues them for the database. Owned nuts get ownType 1
     * and the owner flag, shared ones are marked not owned, LOSING nuts get applyLostState, and
     * the find target sets default indexes. The finish broadcast is sent from onComplete, which
     * RxJava does not call after onError, so a failed request sends no finish broadcast.
     */
    public final void syncNutList() {
        AppRetrofit.getNutApi().getNuts()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull String result) {
                        if (checkResponseOk(result)) {
                            JSONObject jsonObject = AppRetrofit.toJson(result);
                            ArrayList<Nut> nuts = new ArrayList<>();
                            if (jsonObject != null) {
                                String nutsOwnString = jsonObject.optString("nutsOwn");
                                String nutsSubString = jsonObject.optString("nutsSub");
                                List<Nut> nutsOwn = GsonHelper.parseNuts(nutsOwnString);
                                List<Nut> nutsSub = GsonHelper.parseNuts(nutsSubString);
                                if (nutsOwn != null && !nutsOwn.isEmpty()) {
                                    for (Nut nut : nutsOwn) {
                                        nut.ownType = 1;
                                        nut.setOwner(true);
                                    }
                                    nuts.addAll(nutsOwn);
                                }
                                if (nutsSub != null && !nutsSub.isEmpty()) {
                                    for (Nut nut : nutsSub) {
                                        nut.setOwner(false);
                                    }
                                    nuts.addAll(nutsSub);
                                }
                            }
                            for (Nut nut : nuts) {
                                if (nut.status.equals("LOSING")) {
                                    nut.applyLostState();
                                }
                                if (TargetUtils.isFindTarget()) {
                                    nut.setDefaultIndex();
                                }
                            }
                            getDatabaseManager().queueNuts(nuts);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        Intent intent = new Intent("com.wellelio.action.sync.nut.finish");
                        LocalBroadcastManager.getInstance(NutTrackerService.this).sendBroadcast(intent);
                    }
                });
    }

    /**
     * Pushes every nut from queryNutsFiltered: syncState 1 goes to deleteNutRemote, and any other
     * state to updateNutRemote. A nut without a tagId first gets one made of the user's uuid, an
     * underscore and a random UUID, plus the user's device password, and is saved before the
     * upload.
     */
    public final void syncNutsToServer() {
        getDatabaseManager().queryNutsFiltered(new NutListDBCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList != null && nutList.size() > 0) {
                    User user;
                    for (final Nut nut : nutList) {
                        if (nut.syncState == Nut.SYNC_DELETE) {
                            deleteNutRemote(nut);
                            continue;
                        }
                        if (TextUtils.isEmpty(nut.tagId)) {
                            user = MyUserManager.getInstance().getUser();
                            if (user != null) {
                                nut.tagId = user.uuid + "_" + UUID.randomUUID().toString();
                                nut.setDevicePassword(user.devicePasswordMsb, user.devicePasswordLsb);
                                getDatabaseManager().saveNut(nut);
                            }
                        }
                        updateNutRemote(nut);
                    }
                }
            }
        });
    }

    /**
     * Uploads this phone's position as the current user's member location. Only after the server
     * accepts it is the location saved to the database, merged into the default member on a worker
     * thread, and cached in preferences; when refreshMembers is true, a member refresh follows.
     */
    public final void syncMemberLocation(final boolean refreshMembers, final Position location) {
        if (location != null && MyUserManager.getInstance().isLogin()) {
            final String deviceId = GeneralUtil.getDeviceId(this);
            if (!TextUtils.isEmpty(deviceId)) {
                MemberLocationRequestBody requestBody = new MemberLocationRequestBody(deviceId, location);
                List<MemberLocationRequestBody> bodies = new ArrayList<>();
                bodies.add(requestBody);
                AppRetrofit.getMemberApi().uploadLocation(bodies).enqueue(new ResultCallback() {
                    @Override
                    public void onError(ApiError error) {
                        Timber.w("Sync Member Location fail, error %s", error.toString());
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (AppRetrofit.isSuccess(result)) {
                            Timber.i("Sync Myself Member Location success");
                            User user = MyUserManager.getInstance().getUser();
                            if (user != null && !TextUtils.isEmpty(user.uuid)) {
                                MemberLocation memberLocation = new MemberLocation(user.uuid, deviceId, location);
                                getDatabaseManager().saveMemberLocation(memberLocation);
                                postMemberUpdate(null, memberLocation);
                                PrefUtils.setMemberLatestLocation(NutTrackerService.this, deviceId,
                                        GsonHelper.getGson().toJson(memberLocation));
                                if (refreshMembers) {
                                    syncGroups();
                                }
                            }
                        }
                    }
                });
            }
            return;
        }
        Timber.w("Sync Member Location fail, position is null.");
    }

    /**
     * Uploads this phone's device info. With updateLocation true, a success also stores the device
     * on the default member and uploads the last known position with a member refresh;
     * applyMemberList takes this path when the member has no device yet.
     */
    public final void syncMemberDevice(final boolean updateLocation) {
        final MemberDevice device = new MemberDevice().populate(this, "");
        MemberDeviceRequestBody requestBody = new MemberDeviceRequestBody(device);
        AppRetrofit.getMemberApi().bindAndUpdateDevice(requestBody).enqueue(new ResultCallback() {
            @Override
            public void onError(ApiError error) {
                Timber.w("Sync Member Status fail, error %s", error.toString());
            }

            @Override
            public void onSuccess(String result) {
                if (AppRetrofit.isSuccess(result)) {
                    Timber.i("Sync Member Status success");
                    if (updateLocation) {
                        postMemberUpdate(device, null);
                        syncMemberLocation(true, NutTrackerApplication.getInstance().getLastLocation());
                    }
                }
            }
        });
    }

    /**
     * Runs uploadSyncMessages on the worker pool, and only while logged in. isNetChanged is true
     * when handleLocationUpdate saw a significant change.
     */
    public final void syncLocationToServer(Position location, boolean isNetChanged) {
        if (!MyUserManager.getInstance().isLogin()) {
            return;
        }
        runOnWorker(() -> uploadSyncMessages(location, isNetChanged));
    }

    /**
     * Builds up to three bodies for one request: a found body for the location manager's
     * continuous tags and, on a significant change, a member body plus a connect body listing
     * connected nuts, for example "A,B". Nothing is sent when no body was built.
     */
    private void uploadSyncMessages(Position location, boolean isNetChanged) {
        String userUuid = MyUserManager.getInstance().getUser().uuid;
        List<UploadSyncMsgReqBody> bodies = new ArrayList<>();
        String continuousDeviceIds = getDeviceLocationManager().joinContinuousTags();
        if (!TextUtils.isEmpty(continuousDeviceIds)) {
            UploadSyncMsgReqBody synBody = UploadSyncMsgReqBody.createFoundReqBody(userUuid, continuousDeviceIds, location);
            bodies.add(synBody);
        }
        if (isNetChanged) {
            UploadSyncMsgReqBody reqBody = UploadSyncMsgReqBody.createMemberReqBody(this, userUuid, location);
            bodies.add(reqBody);
            // The whole nut table is read, and only connected nuts are listed.
            List<Nut> connectedNuts = getDatabaseManager().getNutDao().getUnsyncedNutList();
            if (connectedNuts != null && !connectedNuts.isEmpty()) {
                String connectedDeviceIds = "";
                for (Nut nut : connectedNuts) {
                    if (nut.isConnected()) {
                        if (TextUtils.isEmpty(connectedDeviceIds)) {
                            connectedDeviceIds += nut.deviceId;
                        } else {
                            connectedDeviceIds += ("," + nut.deviceId);
                        }
                    }
                }
                if (!TextUtils.isEmpty(connectedDeviceIds)) {
                    UploadSyncMsgReqBody connectedBody = UploadSyncMsgReqBody.createConnectReqBody(userUuid, connectedDeviceIds, location);
                    bodies.add(connectedBody);
                }
            }
        }
        if (!bodies.isEmpty()) {
            AppRetrofit.getSyncApi().uploadSyncMsg(bodies).enqueue(new ResultCallback() {
                @Override
                public void onError(ApiError error) {
                    Timber.w("Upload sync Msg fail, error %s", error.toString());
                }

                @Override
                public void onSuccess(String result) {
                    Timber.i("Upload sync msg success");
                }
            });
        }
    }

    /**
     * Asks the server for found-location records of one device. Callers pass 50 for a lost nut
     * with found sync on or after a found push, and 1 for a first fetch. An unsuccessful server
     * response goes to handleError; transport errors are ignored.
     */
    public final void fetchFoundLocation(String deviceId, int versionCode) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        FoundLocationRequestBody requestBody = new FoundLocationRequestBody(deviceId, versionCode);
        AppRetrofit.getNutApi().fetchFoundNut(requestBody).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (!AppRetrofit.isSuccess(result)) {
                    AppRetrofit.handleError(result, true);
                    return;
                }
                handleFoundLocationResponse(AppRetrofit.toJson(result));
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * A null member does nothing; a successful reply is stored through handleLatestMemberLocation.
     */
    public final void fetchMemberLocation(Member member) {
        if (member != null) {
            AppRetrofit.getMemberApi().fetchLocation(member.groupCode, member.userCode, 1, 1)
                    .enqueue(new ResultCallback() {
                        @Override
                        public void onError(ApiError error) {
                            Timber.w("Fetch Member Location fail, error %s", error.toString());
                        }

                        @Override
                        public void onSuccess(String result) {
                            if (AppRetrofit.isSuccess(result)) {
                                Timber.i("Fetch Member Location success");
                                handleLatestMemberLocation(result);
                            }
                        }
                    });
        }
    }

    /**
     * Downloads the group list. handleGroupResponse replaces the stored groups, or treats data
     * that is not a list as a single group uuid.
     */
    public final void syncGroupList() {
        AppRetrofit.getMemberApi().getGroupList().subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull String result) {
                        if (AppRetrofit.isSuccess(result)) {
                            handleGroupResponse(result);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Refreshes members for every stored group. When no group is stored or the query fails, it
     * downloads the group list instead, and members are not refreshed in this call.
     */
    public final void syncGroups() {
        getDatabaseManager().queryGroups(new GroupListDBCallback() {
            @Override
            public void onFailure() {
                syncGroupList();
            }

            @Override
            public void onGroupsLoaded(List<Group> groupList) {
                if (groupList != null && !groupList.isEmpty()) {
                    for (Group group : groupList) {
                        syncMemberList(group.groupCode);
                    }
                }
                else {
                    syncGroupList();
                }
            }
        });
    }

    /**
     * Results are observed on the main thread, but handleMemberResponse moves the member writes to
     * the worker pool.
     */
    public final void syncMemberList(String groupId) {
        AppRetrofit.getMemberApi().getMemberList(groupId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull String result) {
                        if (AppRetrofit.isSuccess(result)) {
                            handleMemberResponse(result);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The local file is the URL's last path segment inside the firmware directory. If that file
     * already exists, it is attached to the product without downloading. Otherwise the downloading
     * flag is set, the AsyncTask downloads to that path, and the product gets the local path only
     * if the file exists afterwards.
     */
    public final void downloadFirmware(final int productId, final Firmware newFirmware) {
        Uri url = Uri.parse(newFirmware.url);
        String fileName = url.getLastPathSegment();
        final String tmpFirmwareFile = FileUtils.getFirmwareDir(this) + "/" + fileName;
        final File file = new File(tmpFirmwareFile);
        if (file.exists()) {
            newFirmware.localPath = tmpFirmwareFile;
            ProductDataHelper.getInstance().updateFirmware(productId, newFirmware);
            return;
        }
        PrefUtils.setFirmwareDownloading(this, true);
        new DownloadFirmwareAsyncTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                //更新新固件文件路径
                File newFile = new File(result);
                if (newFile.exists()) {
                    newFirmware.localPath = result;
                    ProductDataHelper.getInstance().updateFirmware(productId, newFirmware);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                newFirmware.url, tmpFirmwareFile);
    }

    /**
     * Reads the bundled asset line by line, stores its lastVersion as the product version, and
     * saves the products parsed from data.items. I/O and JSON errors are only printed, and the
     * reader is closed in finally.
     */
    public final void loadLocalProductList() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("productIdList.json"),
                    StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            JSONObject jsonObject = new JSONObject(sb.toString());
            int lastVersion = jsonObject.optInt("lastVersion");
            Timber.d("insert local product, lastVersion=%d", lastVersion);
            PrefUtils.setProductVersion(this, lastVersion);
            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (dataObject != null) {
                String items = dataObject.optString("items");
                if (!TextUtils.isEmpty(items)) {
                    List<Product> afterProducts = GsonHelper.parseProducts(items);
                    if (afterProducts != null && afterProducts.size() > 0) {
                        ProductDataHelper.getInstance().saveProducts(afterProducts);
                    }
                }
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Creates a group with the default name and an empty second field. A successful reply goes
     * through handleGroupResponse, whose single-uuid branch saves the group locally under the same
     * default name.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public final void createDefaultGroup() {
        String groupName = getString(R.string.user_group_default_name);
        GroupCreateRequestBody requestBody = new GroupCreateRequestBody(groupName, "");
        AppRetrofit.getMemberApi().createGroup(requestBody)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull String result) {
                        if (AppRetrofit.isSuccess(result)) {
                            handleGroupResponse(result);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Uploads the user profile. Only after success, and only when the avatar is still a local
     * file, is that file uploaded to OSS and the returned URL saved as avatarUrl.
     */
    public final void modifyUserInfo() {
        final User user = MyUserManager.getInstance().getUser();
        if (user == null) {
            return;
        }
        ModifyUserRequestBody requestBody = ModifyUserRequestBody.createModifyUserRequestBody(user);
        AppRetrofit.getUserApi().modifyUser(requestBody).enqueue(new ResultCallback() {

            @Override
            public void onSuccess(String result) {
                if (AppRetrofit.isSuccess(result) && user.isAvatarLocal()) {
                    uploadFileToOss("AVATAR", user.avatarUrl, new OSSPutCallback() {
                        @Override
                        public void onUploaded(String url) {
                            if (!TextUtils.isEmpty(url)) {
                                user.avatarUrl = url;
                                MyUserManager.getInstance().saveUser(user);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    public final void uploadFileToOss(final String category, String path, final OSSPutCallback callback) {
        final File file = new File(path);
        AppRetrofit.getOssApi().getSecurityToken("nut-app", category).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject dataObject = new JSONObject(result).getJSONObject("data");
                    if (!TextUtils.isEmpty(dataObject.optString("token"))) {
                        String bucketName = dataObject.optString("bucket");
                        String endPoint = dataObject.optString("endPoint");
                        final String accessDomain = dataObject.optString("bucketAccessDomain");
                        String userUuid = MyUserManager.getInstance().getUser().uuid;
                        final String objectKey = String.format("%s/%s/%s/%s", "nut-app", userUuid, category, file.getName());
                        PutObjectRequest task = new PutObjectRequest(bucketName, objectKey, file.getAbsolutePath());
                        OSS oss = createOssClient(endPoint, parseOssToken(dataObject));
                        if (oss != null) {
                            oss.asyncPutObject(task, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                @Override
                                public void onSuccess(PutObjectRequest request, PutObjectResult putResult) {
                                    if (callback != null) {
                                        callback.onUploaded(String.format("%s/%s", accessDomain, objectKey));
                                    }
                                }

                                @Override
                                public void onFailure(PutObjectRequest request, ClientException clientException,
                                                      ServiceException serviceException) {
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Returning false keeps this request from showing an error toast.
            @Override
            public boolean isErrorCheckEnabled() {
                return false;
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * Collects the four token fields into an OSSFederationToken; optString turns missing fields
     * into empty strings.
     */
    public final OSSFederationToken parseOssToken(JSONObject dataObject) {
        if (dataObject != null) {
            String keyId = dataObject.optString("accessKeyId");
            String keySecret = dataObject.optString("accessKeySecret");
            String token = dataObject.optString("token");
            String expireTime = dataObject.optString("expireTime");
            return new OSSFederationToken(keyId, keySecret, token, expireTime);
        }
        return null;
    }

    /**
     * Returns null without an endpoint or token, which makes uploadFileToOss skip the upload. The
     * client uses 15-second connection and socket timeouts, at most 5 concurrent requests and 2
     * error retries.
     */
    public final OSS createOssClient(String endPoint, OSSFederationToken token) {
        if (TextUtils.isEmpty(endPoint) || token == null) {
            return null;
        }
        OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(token);
        ClientConfiguration config = new ClientConfiguration();
        config.setConnectionTimeout(15000);
        config.setSocketTimeout(15000);
        config.setMaxConcurrentRequest(5);
        config.setMaxErrorRetry(2);
        return new OSSClient(this, endPoint, provider, config);
    }

    /**
     * syncState 3 is sent as a v2 bind and anything else as a v3 update. prepareSync runs before
     * the request body is built from the nut.
     */
    public final void updateNutRemote(final Nut nut) {
        if (nut == null) {
            Timber.w("update nut info data is null.");
            return;
        }
        String version = "v3";
        String action = "update";
        if (nut.syncState == Nut.SYNC_BIND) {
            version = "v2";
            action = "bind";
        }
        nut.prepareSync();
        AppRetrofit.getNutApi().bindNut(version, action,
                        new UpdateNutRequestBody(nut)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull String result) {
                        if (AppRetrofit.isSuccess(result)) {
                            // An articleUuid from the server is copied only when the local one is
                            // empty.
                            if (TextUtils.isEmpty(nut.uuid)) {
                                JSONObject jsonObject = AppRetrofit.toJson(result);
                                if (jsonObject != null) {
                                    String nutStr = jsonObject.optString("nut");
                                    Nut serverNut = GsonHelper.fromJson(nutStr, Nut.class);
                                    if (serverNut != null && !TextUtils.isEmpty(serverNut.uuid)) {
                                        nut.uuid = serverNut.uuid;
                                    }
                                }
                            }
                            // A nut with a local image stays marked modified until the OSS upload
                            // returns a URL; only then is it marked synced. A failed upload leaves
                            // it marked modified.
                            if (nut.isImageLocal()) {
                                nut.markModified();
                                getDatabaseManager().saveNut(nut);
                                uploadFileToOss("ARTICLE_IMG", nut.imageUrl, new OSSPutCallback() {
                                    @Override
                                    public void onUploaded(String url) {
                                        if (!TextUtils.isEmpty(url)) {
                                            nut.imageUrl = url;
                                            nut.markSynced();
                                            getDatabaseManager().saveNut(nut);
                                        }
                                    }
                                });
                            } else {
                                nut.markSynced();
                                getDatabaseManager().saveNut(nut);
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Deletes by tagId. The local row is deleted on success or when the server answers with error
     * code 304; otherwise it stays for the next syncNutsToServer.
     */
    public final void deleteNutRemote(final Nut nut) {
        if (nut == null) {
            Timber.w("delete nut info data is null.");
            return;
        }
        HashMap<String, String> args = AppRetrofit.params("tagId", nut.tagId);
        AppRetrofit.getNutApi().deleteNut(args).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                getDatabaseManager().replaceNut(nut);
            }

            @Override
            public void onError(ApiError error) {
                if (error.errorCode == 304) {
                    getDatabaseManager().replaceNut(nut);
                }
            }
        });
    }

    /**
     * Replaces the share-user list of the nut found by article uuid with the server's
     * shareRecords. A missing or empty shareRecords field leaves the stored list untouched.
     */
    public final void fetchSharedUsers(final String articleUuid) {
        HashMap<String, String> params = AppRetrofit.params("articleUUID", articleUuid);
        AppRetrofit.getShareApi().getSharedUsers(params).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = AppRetrofit.toJson(result);
                if (jsonObject != null) {
                    String shareRecords = jsonObject.optString("shareRecords");
                    if (!TextUtils.isEmpty(shareRecords)) {
                        List<ShareUserInfo> shareUsers = GsonHelper.parseShareUserInfos(shareRecords);
                        Nut realNut = getDatabaseManager().findNutByAddress(articleUuid);
                        if (realNut != null) {
                            realNut.setShareUsers(shareUsers);
                            getDatabaseManager().saveNut(realNut);
                        }
                    }
                }
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * Device idle mode is queried only on Marshmallow or later, where isDeviceIdleMode exists;
     * older versions log false.
     */
    public final void checkPowerState() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            try {
                isPowerSaveMode = powerManager.isPowerSaveMode();
                powerManager.isInteractive();
                writeLog("PowerManager Idle:%s Save:%s",
                        GeneralUtil.isMarshmallowOrLater() ? powerManager.isDeviceIdleMode() : false, isPowerSaveMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Silent or vibrate mode forces monitoring off on every connected nut; normal mode restores
     * each nut's own setting. Other ringer modes change nothing.
     */
    public final void checkRingerMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            try {
                int ringerMode = audioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    setNutMonitoring(true);
                } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    setNutMonitoring(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Silent means inside a silent region or silent time. Monitor commands are resent only when
     * that combined value flips, so entering a silent region while already in silent time sends
     * nothing.
     */
    public final void updateSilentState() {
        boolean silentRegion = MyUserManager.getInstance().isInSilentRegion(this);
        boolean silentTime = MyUserManager.getInstance().isInSilentTime();
        boolean isSilentState = silentRegion || silentTime;
        if (this.isSilentState != isSilentState) {
            this.isSilentState = isSilentState;
            setNutMonitoring(false);
            writeLogDebug("Monitor SilentState Changed %s", isSilentState);
        }
    }

    /**
     * isForce true sends monitor off to every connected nut; false sends each nut's own
     * isMonitorEnabled value. Disconnected nuts are skipped.
     */
    public final void setNutMonitoring(final boolean isForce) {
        getDatabaseManager().queryNuts(new NutListDBCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList == null || nutList.isEmpty()) {
                    return;
                }
                for (Nut nut : nutList) {
                    if (nut.isConnected()) {
                        boolean monitorState = !isForce && (nut.isMonitorEnabled(NutTrackerService.this));
                        sendMonitorCommand(nut.deviceId, monitorState);
                    }
                }
            }
        });
    }

    /**
     * An empty SSID is not saved, but the region and significant-change checks still run.
     */
    private void handleWifiChange(String ssid) {
        writeLogDebug("WifiChange:%s", ssid);
        if (!TextUtils.isEmpty(ssid)) {
            PrefUtils.setUserLatestWifiName(this, ssid);
        }
        handleRegionChange();
        monitorSignificantChange();
    }

    /**
     * Silence is read before updateSilentState. For each TRUE entry in pendingRegionAlerts, a
     * non-temporary nut gets a vibration-only alert through policy 1 and is announced as state 2,
     * or state 7 when the user has region alerts. Afterwards the whole map is cleared, FALSE
     * entries included.
     */
    public final void handleRegionChange() {
        boolean silentRegion = MyUserManager.getInstance().isInSilentRegion(this);
        boolean silentTime = MyUserManager.getInstance().isInSilentTime();
        updateSilentState();
        if (!silentRegion && !silentTime) {
            if (pendingRegionAlerts != null) {
                //离开静默状态后补发静默期间断开的提醒
                for (String deviceId : pendingRegionAlerts.keySet()) {
                    // A FALSE entry skips the nut, so reconnects suppressed while silent are never
                    // replayed.
                    if (pendingRegionAlerts.get(deviceId)) {
                        Nut nut = getDatabaseManager().findNutByIdentifier(deviceId);
                        User user = MyUserManager.getInstance().getUser();
                        if (user != null && nut != null && !nut.isTemporary()) {
                            int state = 2;
                            writeLogDebug("WifiRegionAlert Time(%s):%s", nut.phoneAlertSeconds, nut.getLogName());
                            boolean forceAlert = MyUserManager.getInstance().isForceAlertEnabled();
                            triggerAlert(1, nut.alertSound, nut.phoneAlertSeconds, forceAlert);
                            if (user.isRegionOpen()) {
                                state = 7;
                            }
                            notifyNutState(state, nut.id, nut);
                        }
                    }
                }
                pendingRegionAlerts.clear();
            }
        }
    }

    /**
     * Looks for one disconnected nut that would qualify for a left-behind notice in
     * updateConnectedNutLocation. If one exists, it broadcasts a current-location request with low
     * accuracy off, which actionReceiver turns into refreshLocationPolicy.
     */
    public final void monitorSignificantChange() {
        getDatabaseManager().queryNuts(new NutListDBCallback() {
            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList != null && !nutList.isEmpty()) {
                    boolean needMonitor = false;
                    for (Nut nut : nutList) {
                        if (!nut.isConnected() && (TargetUtils.isNutTarget() && nut.isAlertEnabled() || TargetUtils.isFindTarget())) {
                            DeviceStatus status = getDatabaseManager().getOrCreateDeviceStatus(nut.deviceId);
                            if (status != null && !status.isLeftBehindAlertNotDue()) {
                                needMonitor = true;
                                break;
                            }
                        }
                    }
                    if (needMonitor) {
                        writeLogInfo("Need Monitor Significant");
                        requestCurrentLocation(false);
                    }
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Monitor and beep commands both go to BLEService as code 60, with a bundle built by
     * DeviceCmdFactory.
     */
    public final void sendMonitorCommand(String deviceId, boolean monitorState) {
        sendMessage(60, DeviceCmdFactory.createDisconnectAlertCommand(deviceId, monitorState));
    }

    public final void sendDeviceAlertCommand(String deviceId, boolean alertOn) {
        sendMessage(60, DeviceCmdFactory.createRingCommand(deviceId, alertOn));
    }

    /**
     * Sends code 7 with the device id for each nut the user does not own, and resends the monitor
     * command for connected nuts.
     */
    public final void sendNutBindStatus() {
        getDatabaseManager().queryNuts(new NutListDBCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList != null && !nutList.isEmpty()) {
                    for (Nut nut : nutList) {
                        if (!nut.isOwner) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("device_id", nut.deviceId);
                            sendMessage(7, bundle);
                        }
                        if (nut.isConnected()) {
                            sendMonitorCommand(nut.deviceId, nut.isMonitorEnabled(NutTrackerService.this));
                        }
                    }
                }
            }
        });
    }

    /**
     * Toggles ringing: a nut whose status says it is ringing gets beep off, and any other nut gets
     * beep on.
     */
    public final void findDevice(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            DeviceStatus status = getDatabaseManager().getOrCreateDeviceStatus(deviceId);
            if (status != null) {
                sendDeviceAlertCommand(deviceId, !status.isRinging());
            }
        }
    }

    /**
     * Policy 0 plays a tone for computeAlertPeriod's duration, maximises volume when the alert is
     * forced and playing started, and also vibrates if vibration is enabled. Policy 1 only
     * vibrates, and only if vibration is enabled. Any other policy does nothing.
     */
    public final void triggerAlert(int policyType, int toneType, int toneTime, boolean isForce) {
        AlertManager alertManager = getAlertManager();
        if (alertManager == null) {
            return;
        }
        boolean soundEnabled = MyUserManager.getInstance().isSoundEnabled();
        boolean vibrationEnabled = MyUserManager.getInstance().isVibrationEnabled();

        //0:响铃 1:振动
        if (!soundEnabled && policyType == 0) {
            policyType = 1;
        }
        int duration = computeAlertPeriod(toneType, toneTime);
        // Forced alerts play on AlertManager.STREAM_FORCE; all others play on STREAM_NORMAL.
        int streamType = isForce ? AlertManager.STREAM_FORCE : AlertManager.STREAM_NORMAL;

        if (policyType == 0) {
            int alertSound = 0;
            // An out-of-range tone type keeps alertSound at 0, which plays the default tone.
            if (Config.alertSounds.length > toneType && toneType >= 0) {
                alertSound = Config.alertSounds[toneType];
            }
            boolean success;
            if (alertSound == 0) {
                success = alertManager.playDefault(duration, streamType);
            } else {
                success = alertManager.play(duration, alertSound, streamType);
            }
            if (success && isForce) {
                alertManager.maximizeVolume();
            }
            if (vibrationEnabled) {
                alertManager.vibrate();
            }
            alertManager.onAlertStarted();

        } else if (policyType == 1 && vibrationEnabled) {
            alertManager.vibrate();
        }
    }

    /**
     * A time of 0 or less becomes 5. Tone type 0 returns the time unchanged; any other type
     * divides it by 5 and rounds up, so 12 gives 3, 10 gives 2, and the default 5 gives 1.
     */
    public int computeAlertPeriod(int toneType, int toneTime) {
        if (toneTime <= 0) {
            toneTime = 5;
        }
        if (toneType != 0) {
            if (toneTime % 5 == 0) {
                toneTime /= 5;
            } else {
                toneTime = toneTime / 5 + 1;
            }
        }
        return toneTime;
    }

    /**
     * Any earlier cycle is cancelled first, so only one pair of futures exists. RepeatAlertTask
     * runs every 60 s starting at 60 s, and the timeout cancels it at 240 s. That gives runs at
     * 60, 120 and 180 s, and possibly 240 s, since both tasks fall due then on the single
     * scheduler thread.
     */
    public final void startRepeatAlert(Nut nut) {
        cancelAlertFutures();
        RepeatAlertTask task = new RepeatAlertTask(nut);
        ScheduledExecutorService executor = getScheduledExecutor();
        repeatFuture = executor.scheduleAtFixedRate(task, 60L, 60L, TimeUnit.SECONDS);
        //4分钟后停止重复提醒
        timeoutFuture = getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                // Cancels only the repeat; the timeout future has already run by this point.
                repeatFuture.cancel(true);
            }
        }, 240L, TimeUnit.SECONDS);
    }

    public final void cancelAlertFutures() {
        if (repeatFuture != null) {
            repeatFuture.cancel(true);
        }
        if (timeoutFuture != null) {
            timeoutFuture.cancel(true);
        }
    }

    /**
     * Plays the reconnect tone; called from the reconnect branches of code 23.
     */
    public final void resetAlertManager() {
        AlertManager alertManager = getAlertManager();
        if (alertManager != null) {
            alertManager.playReconnectTone();
        }
    }

    public final void stopAlertPlayback() {
        AlertManager alertManager = getAlertManager();
        if (alertManager != null) {
            alertManager.stop();
            writeLogDebug("PlayAlert Stop");
        }
    }

    /**
     * The Future returned by submit is not kept, so the task cannot be cancelled and any exception
     * it throws stays inside that Future.
     */
    public final void runOnWorker(Runnable task) {
        getExecutor().submit(task);
    }

    /**
     * Created on first use with three threads, so at most three worker tasks run at once and the
     * rest queue.
     */
    public final ExecutorService getExecutor() {
        if (threadPool == null) {
            threadPool = Executors.newFixedThreadPool(3);
        }
        return threadPool;
    }

    /**
     * If the app went to background from a scan or pairing screen, the matching scan command is
     * sent with an empty device id: false for the scan screens, true for the bind or pair screens,
     * with the find target checking its own screens. Then nuts are pushed to the server,
     * BLEService learns it is in background, MQTT disconnects, and bind status and monitor
     * commands are resent.
     */
    public final void handleBackgroundStart(Intent intent) {
        Timber.i("Nut is running background");
        String lastActivity = intent.getStringExtra("last_activity");
        if (!TextUtils.isEmpty(lastActivity)) {
            if (TargetUtils.isFindTarget()) {
                if (ScanFindActivity.class.getSimpleName().equals(lastActivity)) {
                    sendMessage(60, DeviceCmdFactory.createCancelPairCommand("", false));
                } else if (PairFindActivity.class.getSimpleName().equals(lastActivity)) {
                    sendMessage(60, DeviceCmdFactory.createCancelPairCommand("", true));
                }
            } else if (ScanDeviceActivity.class.getSimpleName().equals(lastActivity)) {
                sendMessage(60, DeviceCmdFactory.createCancelPairCommand("", false));
            } else if (BindDeviceActivity.class.getSimpleName().equals(lastActivity)) {
                sendMessage(60, DeviceCmdFactory.createCancelPairCommand("", true));
            }
        }
        syncNutsToServer();
        sendBackgroundState(true);
        setMqttConnected(false);
        sendNutBindStatus();
    }

    /**
     * Going to foreground reconnects MQTT, silences any alert and repeat cycle, tells BLEService
     * it is in foreground and to refresh, reloads nuts and battery levels, refreshes the database,
     * and checks the Wi-Fi permission hint.
     */
    public final void handleForegroundStart() {
        Timber.i("Nut is running foreground");
        setMqttConnected(true);
        stopAlertPlayback();
        cancelAlertFutures();
        sendBackgroundState(false);
        sendRefreshRequest();
        refreshForegroundNuts();
        getDatabaseManager().getDatabase().markReady();
        checkWifiPermission();
    }

    /**
     * Code 5 carries the background flag under the shared state key.
     */
    public final void sendBackgroundState(boolean background) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("bluetooth_service_extra_state", background);
        sendMessage(5, bundle);
    }

    /**
     * When GeneralUtil reports SSID access as restricted and the saved SSID is the platform's
     * "<unknown ssid>" placeholder, broadcasts a request for the Wi-Fi region permission.
     */
    public final void checkWifiPermission() {
        String ssid = PrefUtils.getUserLatestWifiName(this);
        if (GeneralUtil.isWifiSsidRestricted() && "<unknown ssid>".equals(ssid)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.wifi_region.permission"));
        }
    }

    public final boolean isBluetoothEnabled() {
        return getCentralManager().isBluetoothEnabled();
    }

    /**
     * Power-save mode matters only in background: the flag passed is true only when both hold.
     */
    public final void refreshLocationPolicy() {
        DeviceLocationManager manager = getDeviceLocationManager();
        if (manager != null) {
            manager.requestSingleLocation(isPowerSaveMode && isBackground);
        }
    }

    public final void requestLowAccuracyLocation() {
        DeviceLocationManager manager = getDeviceLocationManager();
        if (manager != null) {
            manager.requestLowPowerLocation();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so actionReceiver handles it: true goes to
     * requestLowAccuracyLocation, and false to refreshLocationPolicy.
     */
    public final void requestCurrentLocation(boolean lowAccuracy) {
        Intent intent = new Intent("com.wellelio.action.request.current.location");
        intent.putExtra("request_low_accuracy", lowAccuracy);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Lists disconnected nut names separated by spaces, for example "Keys Wallet", or uses the
     * running-normal text when all nuts are connected, and sets it as the notification text. If no
     * nut has alerts enabled, or there are no nuts, the service leaves foreground instead.
     */
    public final void refreshOngoingNotification() {
        getDatabaseManager().queryNuts(new NutListDBCallback() {
            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList != null && !nutList.isEmpty()) {
                    StringBuilder disconnectedNames = new StringBuilder();
                    boolean anyAlertEnabled = false;
                    for (int i = 0; i < nutList.size(); i++) {
                        if (nutList.get(i).isAlertEnabled()) {
                            anyAlertEnabled = true;
                        }
                        if (!nutList.get(i).isConnected()) {
                            if (disconnectedNames.length() > 0) {
                                disconnectedNames.append(" ");
                            }
                            disconnectedNames.append(nutList.get(i).name);
                        }
                    }
                    String text = disconnectedNames.length() <= 0
                            ? getString(R.string.notification_ongoing_running_normal)
                            : getString(R.string.notification_ongoing_disconnect, disconnectedNames.toString());
                    if (anyAlertEnabled) {
                        setNotificationText(text);
                    } else {
                        stopForegroundService();
                    }
                } else {
                    stopForegroundService();
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Starts activity recognition through the lazily built client and logs whether it succeeded;
     * nothing happens when the client could not be created.
     */
    public final void createRecognition() {
        RecognitionClientApi recognitionClient = getRecognitionClient();
        if (recognitionClient != null) {
            recognitionClient.startRecognition(new OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        Timber.d("创建活动识别服务成功!!");
                        writeLogInfo("Create Recognition Success!!");
                    } else {
                        Timber.d("创建活动识别服务失败!!");
                        writeLogInfo("Create Recognition Failure!!");
                    }
                }
            });
        }
    }

    public final void removeRecognition() {
        RecognitionClientApi recognitionClient = getRecognitionClient();
        if (recognitionClient != null) {
            recognitionClient.stopRecognition(new OnResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        Timber.d("删除活动识别服务成功!!");
                        writeLogInfo("Remove Recognition Success!!");
                    } else {
                        Timber.d("删除活动识别服务失败!!");
                        writeLogInfo("Remove Recognition Failure!!");
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the fences from enabled silent scenes with a valid GPS region, each keyed by its
     * scene uuid. An empty or failed query leaves the fences already registered untouched.
     */
    public final void registerGeoFences() {
        getDatabaseManager().querySilentScenes(new SilentSceneListDBCallback() {
            @Override
            public void onSilentScenesLoaded(List<SilentScene> sceneList) {
                if (sceneList != null && !sceneList.isEmpty()) {
                    clearGeoFences();
                    for (SilentScene silentScene : sceneList) {
                        SilentGPSRegion gpsRegion = silentScene.gpsRegion;
                        if (silentScene.isEnabled() && gpsRegion != null && gpsRegion.isValid()) {
                            writeLogInfo("Add GeoFence:%s", gpsRegion.name);
                            addGeoFence(silentScene.uuid, gpsRegion.longitude, gpsRegion.latitude, gpsRegion.radius);
                        }
                    }
                    // All fences are added first and then started together.
                    applyGeoFences();
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    public final void clearGeoFences() {
        GeoFenceClientApi geoFenceClient = getGeoFenceClient();
        if (geoFenceClient != null) {
            geoFenceClient.removeGeoFences();
        }
    }

    public final void applyGeoFences() {
        GeoFenceClientApi geoFenceClient = getGeoFenceClient();
        if (geoFenceClient != null) {
            geoFenceClient.createGeoFences();
        }
    }

    public final void addGeoFence(String id, double longitude, double latitude, float radius) {
        GeoFenceClientApi geoFenceClient = getGeoFenceClient();
        if (geoFenceClient != null) {
            geoFenceClient.addGeoFence(id, latitude, longitude, radius);
        }
    }

    /**
     * Compares scanned device ids with stored found-device reports. Without any stored report, or
     * when the query fails, every id is located.
     */
    public final void handleFoundDevices(final List<String> deviceIds) {
        if (deviceIds != null && !deviceIds.isEmpty()) {
            getDatabaseManager().queryFoundDevices(new FoundDeviceListDBCallback() {
                @Override
                public void onFailure() {
                    startDeviceLocating(false, deviceIds);
                }

                @Override
                public void onFoundDevicesLoaded(List<FoundDevice> list) {
                    if (list != null && !list.isEmpty()) {
                        Map<String, FoundDevice> foundMap = new HashMap<>();
                        for (FoundDevice device : list) {
                            foundMap.put(device.deviceId, device);
                        }
                        Position position = NutTrackerApplication.getInstance().getLastLocation();
                        filterFoundDevices(foundMap, deviceIds, position);
                        return;
                    }
                    startDeviceLocating(false, deviceIds);
                }
            });
        }
    }

    //过滤15分钟内且距离不超过50米已上报过的设备
    public final void filterFoundDevices(Map<String, FoundDevice> foundMap, List<String> deviceIds, Position position) {
        // An id with no report is always located. A report younger than 900 s skips the id. An
        // older report locates it when the last position is unknown or more than 50 m away. For
        // example, reported 20 minutes ago and 80 m away means located; reported 5 minutes ago
        // means skipped.
        long now = CalendarUtils.currentTimeSeconds();
        List<String> locateIds = new ArrayList<>();
        for (String deviceId : deviceIds) {
            FoundDevice device;
            if (foundMap.containsKey(deviceId)) {
                device = foundMap.get(deviceId);
            } else {
                device = null;
            }
            if (device != null) {
                if (now - device.updateTime >= 900L) {
                    if (position != null) {
                        if (GeneralUtil.distance(device.latitude, device.longitude, position.latitude, position.longitude) > 50.0) {
                            locateIds.add(deviceId);
                        }
                        continue;
                    }
                    locateIds.add(deviceId);
                }
                continue;
            }
            locateIds.add(deviceId);
        }
        if (!locateIds.isEmpty()) {
            startDeviceLocating(false, locateIds);
        }
    }

    /**
     * requestLocation true skips the found-device filter and locates every id with the normal
     * policy. False goes through handleFoundDevices, whose located ids then request a low-accuracy
     * fix.
     */
    public final void handleBluetoothResult(boolean requestLocation, List<String> deviceIds) {
        if (deviceIds != null && !deviceIds.isEmpty()) {
            if (requestLocation) {
                startDeviceLocating(requestLocation, deviceIds);

            } else {
                handleFoundDevices(deviceIds);
            }
        }
    }

    /**
     * Adds the ids as tags on the location manager and requests a fix. ignoreFilter true asks for
     * the normal policy; false asks for low accuracy.
     */
    public final void startDeviceLocating(boolean ignoreFilter, List<String> deviceIds) {
        DeviceLocationManager deviceLocationManager = getDeviceLocationManager();
        if (deviceLocationManager != null) {
            deviceLocationManager.addTags(deviceIds, ignoreFilter);
            if (!deviceIds.isEmpty()) {
                requestCurrentLocation(!ignoreFilter);
            }
        }
    }

    /**
     * For each tag the manager lists as disconnected, a nut more than 50 m from its stored
     * position is moved there and marked modified; within 50 m only the timestamp is refreshed.
     * Either way the nut is saved and a disconnected location record is written.
     */
    public final void updateDisconnectedNutLocation(Position position) {
        if (position != null && position.isValid()) {
            List<String> deviceIds = getDeviceLocationManager().takeSingleTags();
            if (deviceIds != null && !deviceIds.isEmpty()) {
                for (String deviceId : deviceIds) {
                    Nut nut = getDatabaseManager().findNutByIdentifier(deviceId);
                    if (nut != null) {
                        if (nut.lastPosition == null) {
                            nut.lastPosition = new PositionRecord();
                        }
                        if (GeneralUtil.distance(position.latitude, position.longitude,
                                nut.lastPosition.latitude, nut.lastPosition.longitude) > 50.0) {
                            nut.markModified();
                            nut.updateTime = position.time;
                            nut.lastPosition.createTime = nut.updateTime;
                            nut.lastPosition.latitude = position.latitude;
                            nut.lastPosition.longitude = position.longitude;
                            Timber.d("Update %s Latest Disconnected Location: %s", nut.name, position);
                        } else {
                            nut.lastPosition.createTime = position.time;
                        }
                        getDatabaseManager().saveNut(nut);
                        saveLocationRecord(deviceId, position, false);
                    }
                }
            }
        }
    }

    /**
     * State 1 marks a connected record and 0 a disconnected one. Duplicates are neither saved nor
     * cached, but a disconnected position still adds a smart region when smart alert is on and
     * still updates DeviceStatus.
     */
    public final void saveLocationRecord(String deviceId, Position position, boolean connected) {
        if (!TextUtils.isEmpty(deviceId) && position != null) {
            LocationRecord locationRecord = new LocationRecord(connected ? 1 : 0, deviceId, position);
            if (!isDuplicateLocationRecord(locationRecord)) {
                getDatabaseManager().saveLocationRecord(locationRecord);
                cacheLocationRecord(locationRecord);
            }
            if (!connected) {
                if (MyUserManager.getInstance().isSmartAlertEnabled()) {
                    saveSmartRegion(0, position.latitude, position.longitude);
                }
                updateDeviceStatusLocation(deviceId, position);
            }
        }
    }

    public final boolean isDuplicateLocationRecord(LocationRecord locationRecord) {
        boolean duplicate = false;
        if (locationRecord != null && !TextUtils.isEmpty(locationRecord.deviceId)) {
            if (lastLocationRecords != null && !lastLocationRecords.isEmpty()
                    && lastLocationRecords.containsKey(locationRecord.deviceId)) {
                LocationRecord lastRecord = lastLocationRecords.get(locationRecord.deviceId);
                // A record with the same state within 15 of createTime counts as a duplicate: last
                // at 100 and new at 112 is dropped, while new at 116 is saved.
                if (lastRecord != null && lastRecord.type == locationRecord.type
                        && locationRecord.createTime - lastRecord.createTime <= 15L) {
                    duplicate = true;
                }
            }
        }
        return duplicate;
    }

    public final void cacheLocationRecord(LocationRecord locationRecord) {
        if (locationRecord != null) {
            if (lastLocationRecords == null) {
                lastLocationRecords = new HashMap<>();
            }
            lastLocationRecords.put(locationRecord.deviceId, locationRecord);
        }
    }

    /**
     * Saves the point as a SmartRegionGPS with an empty name; saveLocationRecord passes type 0.
     */
    public final void saveSmartRegion(int type, double latitude, double longitude) {
        getDatabaseManager().getSmartRegionGpsDao().insert(new SmartRegionGPS(type, "", latitude, longitude));
    }

    /**
     * Moves the current coordinates and time into the previous fields before writing the new ones.
     * The time is stored as position.time multiplied by 1000, while Nut.locationTime elsewhere
     * keeps position.time as is.
     */
    public final void updateDeviceStatusLocation(String deviceId, Position position) {
        if (!TextUtils.isEmpty(deviceId)) {
            DeviceStatus status = getDatabaseManager().getOrCreateDeviceStatus(deviceId);
            if (status != null) {
                status.previousLocationTime = status.locationTime;
                status.previousLatitude = status.latitude;
                status.previousLongitude = status.longitude;
                status.latitude = position.latitude;
                status.longitude = position.longitude;
                status.locationTime = position.time * 1000L;
                getDatabaseManager().saveDeviceStatus(status);
            }
        }
    }

    /**
     * Sends code 6 with three parallel arrays, where index i describes the same nut: device id,
     * product id and locationTime.
     */
    public final void sendNutsToClient(final List<Nut> nutList) {
        if (nutList != null && !nutList.isEmpty()) {
            Bundle bundle = new Bundle();
            String[] deviceIds = new String[nutList.size()];
            int[] productIds = new int[nutList.size()];
            long[] updateTimes = new long[nutList.size()];
            for (int i = 0; i < nutList.size(); i++) {
                deviceIds[i] = nutList.get(i).deviceId;
                productIds[i] = nutList.get(i).productId;
                updateTimes[i] = nutList.get(i).updateTime;
            }
            bundle.putStringArray("device_id_array", deviceIds);
            bundle.putIntArray("device_product_id_array", productIds);
            bundle.putLongArray("device_update_time_array", updateTimes);
            sendMessage(6, bundle);
        }
    }

    public final void notifyNutsChanged() {
        getDatabaseManager().queryNuts(new NutListDBCallback() {
            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList != null && !nutList.isEmpty()) {
                    sendNutsToClient(nutList);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Invalid JSON leaves event empty and json null, so handlePushEvent returns at once; the debug
     * toast shows the event either way.
     */
    public final void handlePushMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            Timber.w("Push message is null.");
            return;
        }
        JSONObject json = null;
        String event = "";
        try {
            json = new JSONObject(msg);
            event = json.optString("event");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ToastUtils.showDebugToast(this, "push event:" + event);
        handlePushEvent(event, json);
    }

    /**
     * A message without a msgId is only logged. Events that need pushMsg return when it failed to
     * parse, while logout, email_active and notification work without it.
     */
    public final void handlePushEvent(String event, JSONObject json) {
        if (TextUtils.isEmpty(event) || json == null) {
            return;
        }
        CommonPushMsg pushMsg = GsonHelper.parseCommonPushMsg(json.toString());
        if (pushMsg == null || TextUtils.isEmpty(pushMsg.msgId)) {
            Timber.w("parsePushMsg Exception, msg=%s", json);
        }
        Nut nut;
        switch (event) {
            case "accept_share": {
                if (pushMsg == null) {
                    return;
                }
                // Share events look nuts up by article uuid through findNutByAddress; beep looks
                // them up by device id.
                nut = getDatabaseManager().findNutByAddress(pushMsg.articleUuid);
                if (nut != null) {
                    showPushDialog(DialogBoxForPushActivity.TYPE_SHARE_ACCEPTED, pushMsg);
                    ShareUserInfo shareUserInfo = new ShareUserInfo();
                    shareUserInfo.name = pushMsg.fromUserName;
                    shareUserInfo.email = pushMsg.fromUserEmail;
                    nut.addShareUser(shareUserInfo);
                    // The sharer is added locally at once, and the full list is refreshed from the
                    // server afterwards.
                    nut.shareStatus = 1;
                    getDatabaseManager().saveNut(nut);
                    fetchSharedUsers(pushMsg.articleUuid);
                }
            }
            break;
            case "group_member_join": {
                if (pushMsg == null) {
                    return;
                }
                if (pushMsg.group != null) {
                    syncGroups();
                    showPushDialog(DialogBoxForPushActivity.TYPE_GROUP_JOIN, pushMsg);
                }
            }
            break;
            case "cancel_share":
                if (pushMsg == null) {
                    return;
                }
                nut = getDatabaseManager().findNutByAddress(pushMsg.articleUuid);
                if (nut != null) {
                    // For the owner, a cancelled share only refreshes the share list; for a
                    // sharee, the shared nut is deleted locally.
                    if (nut.isOwner) {
                        fetchSharedUsers(pushMsg.articleUuid);
                    } else {
                        getDatabaseManager().replaceNut(nut);
                    }
                    showPushDialog(DialogBoxForPushActivity.TYPE_SHARE_CANCELLED, pushMsg);
                }
                break;
            case "logout": {
                showPushDialog(DialogBoxForPushActivity.TYPE_LOGOUT, new CommonPushMsg());
            }
            break;
            case "email_active": {
                showPushDialog(DialogBoxForPushActivity.TYPE_EMAIL_ACTIVE, new CommonPushMsg());
            }
            break;
            case "beep": {
                if (pushMsg == null) {
                    return;
                }
                nut = getDatabaseManager().findNutByIdentifier(pushMsg.deviceId);
                if (nut != null) {
                    sendDeviceAlertCommand(nut.deviceId, true);
                }
            }
            break;
            case "found": {
                if (pushMsg == null) {
                    return;
                }
                nut = getDatabaseManager().findNutByAddress(pushMsg.articleUuid);
                if (nut != null) {
                    fetchFoundLocation(nut.deviceId, 50);
                }
            }
            break;
            case "notification": {
                // Without a url, the notification opens MainActivity; with one, it opens
                // JumpWebViewActivity with the URL as a new task. The notification id is the
                // current second.
                String title = json.optString("title");
                String text = json.optString("text");
                String msgUrl = json.optString("url");
                Intent url;
                if (TextUtils.isEmpty(msgUrl)) {
                    url = new Intent(this, MainActivity.class);
                } else {
                    url = new Intent(this, JumpWebViewActivity.class);
                    url.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    url.putExtra("URL", msgUrl);
                }
                NutNotificationManager manager = getNutNotificationManager();
                if (manager != null) {
                    manager.showWithIntent((int) CalendarUtils.currentTimeSeconds(), title, text, url);
                }
            }
            break;
            case "group_member_remove": {
                if (pushMsg == null) {
                    return;
                }
                if (pushMsg.group != null) {
                    syncGroups();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * No dialog is shown while DfuActivity is on top, so the push dialog never covers a firmware
     * update; in that case the dialog is dropped.
     */
    public final void showPushDialog(int type, CommonPushMsg pushMsg) {
        if (DfuActivity.class.getSimpleName().equals(NutTrackerApplication.getInstance().getCurrentPage())) {
            return;
        }
        Intent intent = new Intent(this, DialogBoxForPushActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", type);
        intent.putExtra("push_msg", pushMsg);
        ContextCompat.startActivity(this, intent, null);
    }

    /**
     * Follows the same DfuActivity rule as showPushDialog, passing the nut and the state as the
     * dialog type.
     */
    public final void showNutDialog(int type, Nut nut) {
        if (DfuActivity.class.getSimpleName().equals(NutTrackerApplication.getInstance().getCurrentPage())) {
            return;
        }
        Intent intent = new Intent(this, DialogContainerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("nut", nut);
        intent.putExtra("type", type);
        ContextCompat.startActivity(this, intent, null);
    }

    /**
     * Analytics events put productId under key_device_id, and "Null" for a missing nut or device
     * type.
     */
    public final void logFindPhone(Nut nut) {
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? "" + nut.productId : "Null");
        String deviceType = "Null";
        if (nut != null && nut.category != null) {
            deviceType = nut.category;
        }
        map.put("key_device_type", deviceType);
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getHourOfDay());
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_find_phone", map);
    }

    public final void logDeclareFound(Nut nut) {
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? "" + nut.productId : "Null");
        String deviceType = "Null";
        if (nut != null && nut.category != null) {
            deviceType = nut.category;
        }
        map.put("key_device_type", deviceType);
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getHourOfDay());
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_declare_found", map);
    }

    /**
     * The duration event is logged only when startTime lies within the last minute. A startTime of
     * 0 from a missing extra gives a huge interval and is skipped.
     */
    public final void logConnectEvent(String result, Nut nut, String connectAlert, long startTime) {
        long endTime = CalendarUtils.currentTimeMillis();
        Map<String, String> map = new HashMap<>();
        map.put("key_result", result);
        map.put("key_device_id", nut != null ? "" + nut.productId : "Null");
        String deviceType = "Null";
        if (nut != null && nut.category != null) {
            deviceType = nut.category;
        }
        map.put("key_device_type", deviceType);
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getHourOfDay());
        map.put("key_connect_alert", connectAlert);
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_connect", map);
        long interval = endTime - startTime;
        if (interval > 0L && interval <= 60000L) {
            NutTrackerApplication.getInstance().getStatsApi().trackEventDuration("event_device_connect_duration", map,
                    startTime, endTime);
        }
    }

    /**
     * The online duration is logged only when the connect time lies within 604800000 ms, one week;
     * a connect time of 0 means unknown and is skipped.
     */
    public final void logDisconnectEvent(Nut nut, String disconnectAlert, long connectedTime) {
        long now = CalendarUtils.currentTimeMillis();
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? "" + nut.productId : "Null");
        String deviceType = "Null";
        if (nut != null && nut.category != null) {
            deviceType = nut.category;
        }
        map.put("key_device_type", deviceType);
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getHourOfDay());
        map.put("key_disconnect_alert", disconnectAlert);
        NutTrackerApplication.getInstance().getStatsApi().trackEvent("event_device_disconnect", map);
        long onlineDuration = now - connectedTime;
        if (connectedTime > 0L && onlineDuration > 0L && onlineDuration <= 604800000L) {
            NutTrackerApplication.getInstance().getStatsApi().trackEventDuration("event_device_disconnect_duration", map,
                    connectedTime, now);
        }
    }

    /**
     * Saves all payload records, then treats the first one as the latest. If it is newer than the
     * last time shown for that device, the nut is marked foundFetched and the show time stored; a
     * nut in state 2 also gets state 8. A repeated fetch with the same latest record stays silent.
     */
    public final void handleFoundLocationResponse(JSONObject jsonObject) {
        try {
            JSONObject obj = jsonObject.getJSONObject("data");
            JSONArray array = obj.getJSONArray("payload");
            List<LocationRecord> records = GsonHelper.parseLocationRecords(array.toString());
            getDatabaseManager().saveLocationRecords(records);
            if (records != null && records.size() > 0) {
                LocationRecord last = records.get(0);
                long lastShowTime = PrefUtils.getDeviceLatestFoundTime(this, last.deviceId);
                if (last.createTime > lastShowTime) {
                    Nut realNut = getDatabaseManager().findNutByIdentifier(last.deviceId);
                    if (realNut != null) {
                        realNut.foundFetched = true;
                        getDatabaseManager().saveNut(realNut);
                        PrefUtils.saveDeviceLatestFoundTime(this, realNut.deviceId, last.createTime);
                        if (realNut.state == Nut.STATE_LOST) {
                            notifyNutState(DialogContainerActivity.ACTION_OTHER_FOUND, realNut.id, realNut);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the state to a message. In background, states 5 and 8 give a general notification;
     * states 2, 9 and 7 with alertType 1 give a ringing notification plus the repeat-alert cycle;
     * other states give an alert notification. In foreground the nut dialog opens instead. Unknown
     * states give an empty message, which shows nothing in background.
     */
    public final void notifyNutState(int state, int notifyId, Nut nut) {
        boolean generalNotification = false;
        boolean ringAlert;
        String message;
        switch (state) {
            case 1:
                message = getString(R.string.nut_state_reconnect, nut.name);
                ringAlert = false;
                break;
            case 2:
            case 9:
                ringAlert = nut.phoneAlertRepeat == 1;
                message = getString(R.string.nut_state_disconnect, nut.name);
                break;
            case 4:
                message = getString(R.string.nut_state_lost_reconnect, nut.name);
                ringAlert = false;
                break;
            case 5:
                message = getString(R.string.nut_state_low_battery, nut.name);
                generalNotification = true;
                ringAlert = false;
                break;
            case 6:
                message = getString(R.string.nut_state_call_phone, nut.name);
                ringAlert = false;
                break;
            case 7:
                ringAlert = nut.phoneAlertRepeat == 1;
                message = getString(R.string.dmsg_disconn_in_region, nut.name);
                break;
            case 8:
                message = getString(R.string.nut_state_other_found, nut.name);
                generalNotification = true;
                ringAlert = false;
                break;
            default:
                message = "";
                ringAlert = false;
                break;
        }
        if (NutTrackerApplication.isInBackground()) {
            String title = getString(R.string.notification_nut_title);
            if (state == 9) {
                title = getString(R.string.notification_smart_alert_title);
            }
            if (!TextUtils.isEmpty(message)) {
                if (generalNotification) {
                    showNutNotification(notifyId, title, message);
                } else if (ringAlert) {
                    showRingingNotification(notifyId, title, message);
                    startRepeatAlert(nut);
                } else {
                    showAlertNotification(notifyId, title, message);
                }
            }
        }
        else {
            showNutDialog(state, nut);
        }
    }

    public final void showNutNotification(int id, String title, String message) {
        NutNotificationManager manager = getNutNotificationManager();
        if (manager != null) {
            manager.show(id, title, message);
        }
    }

    /**
     * A creation error is only printed and leaves the field null, so callers check for null and
     * the next call tries again.
     */
    public final NutNotificationManager getNutNotificationManager() {
        if (nutNotificationManager == null) {
            try {
                nutNotificationManager = new NutNotificationManager(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nutNotificationManager;
    }

    public final void showRingingNotification(int id, String title, String message) {
        AlertNotificationManager manager = getAlertNotificationManager();
        if (manager != null) {
            manager.showAlert(id, title, message);
        }
    }

    public final void showAlertNotification(int id, String title, String message) {
        AlertNotificationManager manager = getAlertNotificationManager();
        if (manager != null) {
            manager.show(id, title, message);
        }
    }

    public final void cancelNutNotification(int id) {
        NutNotificationManager manager = getNutNotificationManager();
        if (manager != null) {
            manager.cancel(id);
        }
    }

    public final void cancelAlertNotification(int id) {
        AlertNotificationManager manager = getAlertNotificationManager();
        if (manager != null) {
            manager.cancel(id);
        }
    }

    /**
     * Members are deduplicated first. When the stored count differs from a non-empty server list,
     * stored members are cleared before saving, so removed members disappear. The rest runs on the
     * worker pool.
     */
    public final void handleMemberResponse(String result) {
        JSONObject jsonObject = AppRetrofit.toJson(result);
        if (jsonObject != null) {
            String memberArray = jsonObject.optString("data");
            if (!TextUtils.isEmpty(memberArray)) {
                final List<Member> members = dedupeMembers(GsonHelper.parseMembers(memberArray));
                int memberSize = members.size();
                int currentSize = getDatabaseManager().getMemberDao().getCount();
                if (currentSize > 0 && memberSize > 0 && currentSize != memberSize) {
                    getDatabaseManager().clearMembers();
                }
                runOnWorker(() -> applyMemberList(members));
            }
        }
    }

    /**
     * For the current user, a missing device uploads both device and location, a changed device
     * uploads the device only, and a missing location uploads the last position. Other members
     * keep their locally set remark. Server location times go through toLocalSeconds before all
     * members are saved in one call.
     */
    private void applyMemberList(List<Member> members) {
        for (Member member : members) {
            if (member.isMyself()) {
                MemberDevice device = member.device;
                if (device == null) {
                    syncMemberDevice(true);
                } else if (device.hasChanged(this)) {
                    syncMemberDevice(false);
                }
                if (member.location == null) {
                    syncMemberLocation(false, NutTrackerApplication.getInstance().getLastLocation());
                }
            } else {
                Member dbSavedMember = getDatabaseManager().findMemberById(member.memberCode);
                if (dbSavedMember != null) {
                    member.remark = dbSavedMember.remark;
                }
            }
            MemberLocation location = member.location;
            if (location != null) {
                location.createTime = CalendarUtils.toLocalSeconds(location.createTime);
            }
        }
        getDatabaseManager().saveMember(members);
    }

    //同一成员只保留设备信息最新的一条，并按序号排序
    public final List<Member> dedupeMembers(List<Member> members) {
        // When either copy lacks a device, the first one seen stays. The sort parses sortOrder as
        // an int, and a failed parse leaves that order at 0, so "3" against "x" compares 3 with 0.
        ArrayList<Member> result = new ArrayList<>();
        Map<String, Member> memberMap = new HashMap<>();
        if (members != null && !members.isEmpty()) {
            for (Member member : members) {
                Member existing = memberMap.get(member.memberCode);
                if (existing != null) {
                    MemberDevice device = member.device;
                    MemberDevice existingDevice = existing.device;
                    if (existingDevice != null && device != null && existingDevice.bindTime < device.bindTime) {
                        memberMap.put(member.memberCode, member);
                    }
                    continue;
                }
                memberMap.put(member.memberCode, member);
            }
            result = new ArrayList<>(memberMap.values());
            Collections.sort(result, new Comparator<Member>() {
                @Override
                public int compare(Member member1, Member member2) {
                    int order2 = 0;
                    int order1 = 0;
                    try {
                        order1 = Integer.parseInt(member1.type);
                        order2 = Integer.parseInt(member2.type);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return order1 - order2;
                }
            });
        }
        return result;
    }

    /**
     * Stores lastVersion, which is 0 when absent, and saves the products parsed from data.items
     * when there are any.
     */
    public final void handleProductResponse(String result) {
        if (AppRetrofit.isSuccess(result)) {
            JSONObject jsonObject = AppRetrofit.toJson(result);
            if (jsonObject != null) {
                PrefUtils.setProductVersion(this, jsonObject.optInt("lastVersion"));
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null) {
                    List<Product> afterProducts = GsonHelper.parseProducts(dataObject.optString("items"));
                    if (afterProducts != null && afterProducts.size() > 0) {
                        ProductDataHelper.getInstance().saveProducts(afterProducts);
                    }
                }
            }
        }
    }

    /**
     * Only unreadMessageCount is taken from the server's user; every other field of the local user
     * is kept.
     */
    public final void handleUserResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            Timber.w("parse user data is null.");
            return;
        }
        String userJson = jsonObject.optString("user");
        User dbUser = GsonHelper.fromJson(userJson, User.class);
        if (dbUser != null) {
            User localUser = MyUserManager.getInstance().getUser();
            localUser.unreadMessageCount = dbUser.unreadMessageCount;
            MyUserManager.getInstance().saveUser(localUser);
        }
    }

    /**
     * Merges owned server nuts into stored ones: share users always, lastPosition only when the
     * server's is newer, articleUuid only when missing locally, LOSING state with applyLostState,
     * and ownType. Without a custom silent period, the nut takes the first period from its config,
     * or the fixed defaults 25200 and 79200. Unknown owned nuts are saved as new; shared nuts are
     * saved with isOwner false.
     */
    public final void handleNutResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            Timber.w("parse nut data is null.");
            return;
        }
        String nutsOwnString = jsonObject.optString("nutsOwn");
        String nutsSubString = jsonObject.optString("nutsSub");
        List<Nut> nutsOwn = GsonHelper.parseNuts(nutsOwnString);
        List<Nut> nutsSub = GsonHelper.parseNuts(nutsSubString);
        //从服务器查询到的App的设备列表
        if (nutsOwn != null && !nutsOwn.isEmpty()) {
            for (Nut nut : nutsOwn) {
                Nut realNut = getDatabaseManager().findNutByIdentifier(nut.deviceId);
                if (realNut != null) {
                    realNut.setShareUsers(nut.shareUsers);
                    if (nut.lastPosition != null && (realNut.lastPosition == null
                            || realNut.lastPosition.createTime < nut.lastPosition.createTime)) {
                        realNut.lastPosition = nut.lastPosition;
                    }
                    if (TextUtils.isEmpty(realNut.uuid)) {
                        realNut.uuid = nut.uuid;
                    }
                    if (nut.status.equals("LOSING")) {
                        realNut.status = nut.status;
                        realNut.applyLostState();
                    }
                    if (nut.ownType != realNut.ownType) {
                        realNut.ownType = nut.ownType;
                    }
                    if (TargetUtils.isFindTarget()) {
                        realNut.setDefaultIndex();
                    }
                    if (!realNut.hasCustomSilentPeriod()) {
                        NutConfig config = nut.getConfig();
                        if (config != null && config.hasValidDeviceAlertPeriod()) {
                            realNut.alertPeriodStart = config.deviceAlertPeriod.get(0).get(0).intValue();
                            realNut.alertPeriodEnd = config.deviceAlertPeriod.get(0).get(1).intValue();
                        } else {
                            realNut.alertPeriodStart = Nut.DEFAULT_PERIOD_START;
                            realNut.alertPeriodEnd = Nut.DEFAULT_PERIOD_END;
                        }
                    }
                    getDatabaseManager().saveNut(realNut);
                } else {
                    nut.applyLostState();
                    if (TargetUtils.isFindTarget()) {
                        nut.setDefaultIndex();
                    }
                    nut.markFromServer();
                    getDatabaseManager().saveNut(nut);
                }
            }
        }
        if (nutsSub != null && !nutsSub.isEmpty()) {
            for (Nut nut : nutsSub) {
                nut.isOwner = false;
                getDatabaseManager().saveNutEntity(nut);
            }
        }
    }

    /**
     * data is either an array of groups, which replaces all stored groups, or a plain string. A
     * string longer than 5 characters is saved as one group uuid with the default name; anything
     * else broadcasts enable.member.feature.
     */
    public final void handleGroupResponse(String result) {
        JSONObject jsonObject = AppRetrofit.toJson(result);
        if (jsonObject != null) {
            JSONArray groupArray = null;
            try {
                groupArray = jsonObject.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (groupArray != null && groupArray.length() > 0) {
                getDatabaseManager().clearGroups();
                List<Group> groupList = GsonHelper.parseGroups(jsonObject.optString("data"));
                getDatabaseManager().saveGroups(groupList);
            } else {
                String groupUuid = jsonObject.optString("data");
                if (!TextUtils.isEmpty(groupUuid) && groupUuid.length() > 5) {
                    Group group = new Group();
                    group.groupCode = groupUuid;
                    group.name = getString(R.string.user_group_default_name);
                    getDatabaseManager().saveGroup(group);
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.enable.member.feature"));
                }
            }
        }
    }

    /**
     * Saves only the first entry of data.records, with its time converted to local seconds, and
     * caches its JSON under its deviceCode; any parse error is only printed.
     */
    public final void handleLatestMemberLocation(String result) {
        try {
            JSONArray recordArray = AppRetrofit.toJson(result).getJSONObject("data").getJSONArray("records");
            if (recordArray != null && recordArray.length() > 0) {
                JSONObject recordObject = (JSONObject) recordArray.get(0);
                MemberLocation location = GsonHelper.fromJson(recordObject.toString(), MemberLocation.class);
                location.createTime = CalendarUtils.toLocalSeconds(location.createTime);
                getDatabaseManager().saveMemberLocation(location);
                PrefUtils.setMemberLatestLocation(this, location.deviceCode, recordObject.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopForeground(true) also removes the ongoing notification.
     */
    public final void stopForegroundService() {
        stopForeground(true);
        isForeground = false;
    }

    /**
     * Sends code 2 before unbinding. unbindService runs after the send attempt, so it happens even
     * when the send fails or the messenger is already gone.
     */
    public final void unbindBle() {
        if (clientMessenger != null) {
            try {
                Message msg = Message.obtain(null, 2);
                if (msg != null) {
                    msg.replyTo = serviceMessenger;
                    Messenger messenger = clientMessenger;
                    if (messenger != null) {
                        messenger.send(msg);
                    }
                }
            } catch (RemoteException e) {
                clientMessenger = null;
            }
        }
        unbindService(bleServiceConnection);
    }

    public void sendMessageToClient(int what) {
        sendMessage(what, null);
    }

    /**
     * Every message carries serviceMessenger as replyTo, so BLEService can answer through
     * ServiceHandler. A RemoteException drops clientMessenger, and later sends do nothing until
     * onServiceConnected sets it again.
     */
    public void sendMessage(int what, Bundle bundle) {
        try {
            Message msg = Message.obtain(null, what);
            if (msg != null) {
                if (bundle != null) {
                    msg.setData(bundle);
                }
                msg.replyTo = serviceMessenger;
                Messenger messenger = clientMessenger;
                if (messenger != null) {
                    messenger.send(msg);
                }
            }
        } catch (RemoteException e) {
            clientMessenger = null;
        }
    }

    public final void sendRefreshRequest() {
        sendMessageToClient(9);
    }

    /**
     * Code 10 carries the smart-alert switch; it is sent on every BLEService connection.
     */
    public final void sendSmartAlertState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("bluetooth_service_extra_state", MyUserManager.getInstance().isSmartAlertEnabled());
        sendMessage(10, bundle);
    }

    /**
     * actionReceiver answers this broadcast with refreshOngoingNotification.
     */
    public final void broadcastNotificationStatus() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.notification.status"));
    }

    /**
     * Each widget gets a click intent to MainActivity for adding a device, plus the grid adapter,
     * and then all listed widgets are told their grid data changed. Every PendingIntent uses
     * request code 0 with FLAG_UPDATE_CURRENT, so they resolve to one PendingIntent whose extras
     * are overwritten each pass.
     */
    public final void updateWidgets() {
        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            appWidgetIds = PrefUtils.getDeviceAppWidgetIdList(this);
        }
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_ADD_DEVICE");
                intent.putExtra("app_widget_ids", appWidgetIds);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        CompatibilityUtils.immutableFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                getRemoteViews().setOnClickPendingIntent(R.id.ll_widget_add_device, pendingIntent);
                updateWidgetGrid();
                getAppWidgetManager().updateAppWidget(appWidgetId, getRemoteViews());
            }
        }
        getAppWidgetManager().notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_grid);
    }

    /**
     * Points the grid at WidgetGridService with the widget id array and shows the add-device view
     * while the grid is empty. It also sets a template PendingIntent back to this service with the
     * find-device action that onStartCommand handles.
     */
    public final void updateWidgetGrid() {
        Intent intent = new Intent(this, WidgetGridService.class);
        intent.putExtra("appWidgetId", appWidgetIds);
        getRemoteViews().setRemoteAdapter(R.id.widget_grid, intent);
        getRemoteViews().setEmptyView(R.id.widget_grid, R.id.ll_widget_add_device);
        Intent findIntent = new Intent(this, NutTrackerService.class);
        findIntent.setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_FIND_DEVICE");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, findIntent,
                CompatibilityUtils.addFlagIfNeeded(PendingIntent.FLAG_UPDATE_CURRENT));
        getRemoteViews().setPendingIntentTemplate(R.id.widget_grid, pendingIntent);
        getAppWidgetManager().updateAppWidget(appWidgetIds, getRemoteViews());
    }

    public final CentralManager getCentralManager() {
        if (centralManager == null) {
            centralManager = CentralManager.getInstance();
            centralManager.init(NutTrackerApplication.getInstance());
        }
        return centralManager;
    }

    public final DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return databaseManager;
    }

    public final AlertManager getAlertManager() {
        if (alertManager == null) {
            try {
                alertManager = new AlertManager(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return alertManager;
    }

    public final AlertNotificationManager getAlertNotificationManager() {
        if (alertNotificationManager == null) {
            try {
                alertNotificationManager = new AlertNotificationManager(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return alertNotificationManager;
    }

    /**
     * Initialised once. The callback is reset to this service on every call, so fixes always reach
     * onLocationResult.
     */
    public final DeviceLocationManager getDeviceLocationManager() {
        if (deviceLocationManager == null) {
            try {
                deviceLocationManager = DeviceLocationManager.getInstance();
                deviceLocationManager.init(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deviceLocationManager.setCallback(this);
        return deviceLocationManager;
    }

    /**
     * On first creation the client is initialised, gets a listener that logs add results (errno 0
     * counts as success), and loads the fences right away. registerGeoFences then finds this field
     * already set, so no second client is made.
     */
    public final GeoFenceClientApi getGeoFenceClient() {
        if (geoFenceClient == null) {
            try {
                geoFenceClient = GeoFenceClientManager.createClient(this);
                geoFenceClient.init(getApplicationContext(), 3);
                geoFenceClient.setListener(new AddOnCompleteListener() {
                    @Override
                    public void onAddComplete(List<String> glist, int errno) {
                        if (errno == 0) {
                            Timber.d("添加围栏成功!!");
                            writeLogInfo("Add GeoFence Success!!");
                        } else {
                            Timber.d("添加围栏失败!!");
                            writeLogInfo("Add GeoFence Failure!!");
                        }
                    }
                });
                registerGeoFences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return geoFenceClient;
    }

    public final RecognitionClientApi getRecognitionClient() {
        if (recognitionClient == null) {
            try {
                recognitionClient = RecognitionClientManager.createClient(this);
                recognitionClient.init(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return recognitionClient;
    }

    public final AppWidgetManager getAppWidgetManager() {
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }
        return appWidgetManager;
    }

    public final RemoteViews getRemoteViews() {
        if (remoteViews == null) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.widget_device_list);
        }
        return remoteViews;
    }

    /**
     * One thread, so the repeat task and its timeout never run at the same time.
     */
    public final ScheduledExecutorService getScheduledExecutor() {
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newScheduledThreadPool(1);
        }
        return scheduledExecutor;
    }

    /**
     * Returns null while logged out; otherwise it is created once per login with the user's uuid.
     */
    public final MQTTManager getMqttManager() {
        if (mqttManager == null && MyUserManager.getInstance().isLogin()) {
            String userUuid = MyUserManager.getInstance().getUser().uuid;
            mqttManager = new MQTTManager(this, userUuid);
            Timber.d("MQTTManager Init");
        }
        return mqttManager;
    }

    /**
     * Connects with a new MqttStatusListener only when not connected, and disconnects only when
     * connected.
     */
    public final void setMqttConnected(boolean connect) {
        MQTTManager manager = getMqttManager();
        if (manager != null) {
            Timber.d("MQTTManager %s server ", connect ? "connect" : "disconnect");
            if (connect) {
                if (!manager.isConnected()) {
                    manager.connect(new MqttStatusListener());
                }
            } else if (manager.isConnected()) {
                manager.disconnect();
            }
        }
    }

    /**
     * clearPersistence true, as used by logout, also wipes the stored MQTT state. The field is
     * nulled so getMqttManager builds a new manager.
     */
    public final void closeMqtt(boolean clearPersistence) {
        if (mqttManager != null) {
            Timber.d("MQTTManager close server ");
            mqttManager.close();
            if (clearPersistence) {
                mqttManager.clearPersistence(this);
            }
            mqttManager = null;
        }
    }

    public final void setNotificationText(String text) {
        notificationText.postValue(text);
    }

    /**
     * observeForever keeps this observer for the service's lifetime; updateNotificationAndWidgets
     * ignores empty texts.
     */
    public final void observeNotificationText() {
        notificationText.observeForever(text -> updateNotificationAndWidgets(text));
    }

    private void updateNotificationAndWidgets(String text) {
        if (!TextUtils.isEmpty(text)) {
            updateForegroundNotification(text);
            updateWidgets();
        }
    }

    public final void postWifiChange(String ssid) {
        wifiChangeText.postValue(ssid);
    }

    public final void observeWifiChange() {
        wifiChangeText.observeForever(wifi -> handleWifiChange(wifi));
    }

    /**
     * The observer runs on each value of the database ready state; only true broadcasts a
     * notification status refresh.
     */
    public final void observeDatabase() {
        AppDatabase db = getDatabaseManager().getDatabase();
        if (db != null) {
            db.getReadyState().observeForever(ready -> onNotificationFlagChanged(ready));
        }
    }

    private void onNotificationFlagChanged(Boolean flag) {
        if (flag) {
            broadcastNotificationStatus();
        }
    }

    /**
     * Registers systemReceiver on the service context for the system actions it handles.
     */
    public final void registerSystemReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.media.RINGER_MODE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
        registerReceiver(systemReceiver, filter);
    }

    public final void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellelio.action.play.alert.completion");
        filter.addAction("com.wellelio.action.stop.play.sound");
        filter.addAction("com.wellelio.action.background.rescan");
        filter.addAction("com.wellelio.action.cancel.scheduled.alert.disconnect");
        filter.addAction("com.wellelio.action.region.change");
        filter.addAction("com.wellelio.action.silence.time.change");
        filter.addAction("com.wellelio.action.alert.period.change");
        filter.addAction("com.wellelio.action.push.message");
        filter.addAction("com.wellelio.action.sync.nut");
        filter.addAction("com.wellelio.action.sync.user");
        filter.addAction("com.wellelio.action.request.create.group");
        filter.addAction("com.wellelio.action.sync.group");
        filter.addAction("com.wellelio.action.sync.member");
        filter.addAction("com.wellelio.action.sync.member.location");
        filter.addAction("com.wellelio.action.sync.latest.location");
        filter.addAction("com.wellelio.action.request.current.location");
        filter.addAction("com.wellelio.action.notification.status");
        filter.addAction("com.wellelio.action.geofence.broadcast");
        filter.addAction("com.wellelio.action.recognition.broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
    }

    /**
     * Skipped in the find target. Scan-restart work is scheduled only if at least one nut has
     * alerts enabled.
     */
    public final void scheduleScanRestartIfNeeded() {
        if (TargetUtils.isFindTarget()) {
            return;
        }
        getDatabaseManager().queryNuts(new NutListDBCallback() {
            @Override
            public void onNutsLoaded(List<Nut> nutList) {
                if (nutList != null && !nutList.isEmpty()) {
                    boolean anyAlertEnabled = false;
                    for (Nut nut : nutList) {
                        if (nut.isAlertEnabled()) {
                            anyAlertEnabled = true;
                        }
                    }
                    if (anyAlertEnabled) {
                        scheduleScanRestart();
                    }
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    public final void cancelScanRestart() {
        if (scanRestartRequest != null) {
            WorkManager.getInstance(this).cancelWorkById(scanRestartRequest.getId());
            scanRestartRequest = null;
        }
    }

    /**
     * REPLACE swaps any existing periodic work with this unique name for this request.
     */
    public final void scheduleScanRestart() {
        if (scanRestartRequest == null) {
            scanRestartRequest = createScanRestartRequest();
        }
        WorkManager.getInstance(this)
                .enqueueUniquePeriodicWork("WORKER_NAME_SCAN_RESTART", ExistingPeriodicWorkPolicy.REPLACE, scanRestartRequest);
    }

    public final void cancelAllWork() {
        WorkManager.getInstance(this).cancelAllWork();
    }

    /**
     * Skipped in the find target. REPLACE swaps any pending watchdog for this request, so repeated
     * rescans keep a single one.
     */
    public final void scheduleWatchdog() {
        if (TargetUtils.isFindTarget()) {
            return;
        }
        if (watchdogRequest == null) {
            watchdogRequest = createWatchdogRequest();
        }
        WorkManager.getInstance(this)
                .enqueueUniqueWork("WORKER_NAME_WATCHDOG", ExistingWorkPolicy.REPLACE, watchdogRequest);
    }

    /**
     * Repeats every 900000 ms, which is 15 minutes and also WorkManager's minimum periodic
     * interval.
     */
    public final PeriodicWorkRequest createScanRestartRequest() {
        return new PeriodicWorkRequest.Builder(ScanRestartWorker.class,
                900000L,
                TimeUnit.MILLISECONDS)
                .build();
    }

    public final OneTimeWorkRequest createWatchdogRequest() {
        return new OneTimeWorkRequest.Builder(WatchdogWorker.class).setInitialDelay(1500000L, TimeUnit.MILLISECONDS)
                .build();
    }

    public final void writeLog(String format, Object... args) {
        FileUtils.writeLog(this, format, args);
    }

    public final void writeLogDebug(String format, Object... args) {
        FileUtils.writeDebugLog(this, format, args);
    }

    public final void writeLogInfo(String message, Object... args) {
        FileUtils.writeInfoLog(this, message, args);
    }

    /**
     * A failed response is passed to AppRetrofit.handleError, with true as the second argument,
     * before false is returned.
     */
    public final boolean checkResponseOk(String result) {
        if (!AppRetrofit.isSuccess(result)) {
            AppRetrofit.handleError(result, true);
            return false;
        }
        return true;
    }

    //断开后重复提醒
    public class RepeatAlertTask implements Runnable {
        public final Nut nut;

        public RepeatAlertTask(Nut nut) {
            this.nut = nut;
        }

        @Override
        public void run() {
            // Each run re-reads the nut by device id and cancels the whole cycle once the nut is
            // gone. Otherwise it sounds a policy 0 alert with the nut's tone and time and the
            // current force setting.
            if (nut != null) {
                if (getDatabaseManager().findNutByIdentifier(nut.deviceId) == null) {
                    cancelAlertFutures();
                    return;
                }
                boolean forceAlert = MyUserManager.getInstance().isForceAlertEnabled();
                triggerAlert(0, nut.alertSound, nut.phoneAlertSeconds, forceAlert);
                Timber.d("repeatAlertDisconnect:%s", nut.name);
                writeLogDebug("RepeatAlert:%s", nut.getLogName());
            }
        }
    }

    public class MqttStatusListener implements PropertyChangeListener {
        public MqttStatusListener() {
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Every connectionStatus change logs the new status and calls subscribeMqttMessages,
            // which subscribes only when the manager reports connected.
            if (event.getPropertyName().equals("connectionStatus")) {
                Timber.d("MQTT Connect Server Status: %s", ((Connection.ConnectionStatus) event.getNewValue()).name());
                subscribeMqttMessages();
            } else {
                event.getPropertyName().equals("history");
            }
        }
    }

    /**
     * Holds the service through a WeakReference, so queued messages do not keep a destroyed
     * service reachable; messages arriving after it is collected are dropped.
     */
    public static class ServiceHandler extends Handler {
        public final WeakReference<NutTrackerService> serviceReference;

        public ServiceHandler(NutTrackerService service) {
            serviceReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            NutTrackerService service = serviceReference.get();
            if (service != null) {
                service.handleClientMessage(message);
            }
        }
    }
}
