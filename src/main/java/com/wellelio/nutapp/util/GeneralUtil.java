/*
 * Phone-side helpers shared by the screens and the service: app and device identity, channel and
 * brand checks, permission and switch checks with their requests and settings pages, network and
 * Wi-Fi state, phone-number rules, text download, distances and small formatting. Several names
 * are kept side by side because callers use them for the same check (isBluetoothOn and
 * isBluetoothEnabled, isNetworkConnected and isNetworkAvailable...); the second one delegates.
 */
package com.wellelio.nutapp.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import timber.log.Timber;

/**
 * Every member is static and the private constructor keeps the class from being created; many
 * checks answer false, "" or 0 rather than throwing when a system service or package entry is
 * missing.
 */
public class GeneralUtil {
    /**
     * Mean earth radius in metres used by the distance helpers.
     */
    public static final double EARTH_RADIUS = 6371000.0d;
    /**
     * Taps needed before a hidden multi-tap action opens.
     */
    public static final int MULTI_CLICK_COUNT = 5;
    /**
     * Noise of one battery reading and drift between two readings, for filterBatteryLevel.
     */
    public static final float BATTERY_MEASURE_NOISE = 4.0f;
    /**
     * Added to the error at each step, so the filter never stops listening: with 0.1 here and 4.0
     * measurement noise the error settles near 0.58 and each new reading then moves the level
     * about 15% of the way towards it.
     */
    public static final float BATTERY_PROCESS_NOISE = 0.1f;

    private GeneralUtil() {
    }

    // -----
    // App and device identity
    // -----

    public static String getVersionName() {
        PackageInfo info = getPackageInfo(NutTrackerApplication.getInstance());
        // The application instance is used, so this works without a caller's context; "" when the
        // package info or its versionName is missing, which lets callers join it into text without
        // a null check.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static String getAppVersionName() {
        return getVersionName();
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(NutTrackerApplication.getInstance());
        // 0 when the package info cannot be read.
        return info != null ? info.versionCode : 0;
    }

    /**
     * Null for a null context; a NameNotFoundException for the app's own package is only logged,
     * and the caller gets null.
     */
    public static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "getPackageInfo");
        }
        return null;
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getOsType() {
        return getPlatform();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * App name and version first, then the system and model, e.g. "NutTracker/3.2.0 (Android 14;
     * Pixel 7)". Only ASCII is kept, since OkHttp rejects other characters in header values.
     */
    public static String getUserAgent() {
        String agent = String.format(Locale.US, "NutTracker/%s (Android %s; %s)",
                getVersionName(), Build.VERSION.RELEASE, Build.MODEL);
        // The class keeps the printable ASCII range, space to tilde, so tabs and line breaks go as
        // well as accented or CJK letters in a model name or version.
        return agent.replaceAll("[^\\x20-\\x7e]", "");
    }

    public static String getDeviceName(Context context) {
        // The name the user gave the phone, read from global settings; when the system keeps none
        // it falls back to manufacturer and model joined by a space.
        String name = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (TextUtils.isEmpty(name)) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return name;
    }

    /**
     * A stable code of this phone: ANDROID_ID, or a random id kept in preferences when the system
     * gives none.
     */
    public static String getDeviceCode(Context context) {
        String code = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(code)) {
            code = PrefUtils.getString(context, "device_code", "");
            if (TextUtils.isEmpty(code)) {
                // A UUID without hyphens, 32 hex digits; stored under "device_code", so later
                // calls on a phone without ANDROID_ID return the same value as long as the
                // preferences are kept.
                code = UUID.randomUUID().toString().replace("-", "");
                PrefUtils.saveString(context, "device_code", code);
            }
        }
        return code;
    }

    public static String getDeviceId(Context context) {
        return getDeviceCode(context);
    }

    public static int getBatteryLevel(Context context) {
        // With a null receiver the call only returns the last sticky ACTION_BATTERY_CHANGED
        // intent, so nothing is registered and nothing has to be unregistered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scaled to percent with integer division, e.g. level 45 of scale 50 gives 90; missing
        // extras (-1) give 0, the same as no broadcast.
        return level >= 0 && scale > 0 ? level * 100 / scale : 0;
    }

    // -----
    // Channel, brand and locale
    // -----

    /**
     * The distribution channel (googleplay, huawei, xiaomi, oppo, vivo, wellelio) is a setting,
     * see TargetUtils.getChannel.
     */
    public static boolean isChannel(Context context, String channel) {
        // Case is ignored, so "GooglePlay" matches "googleplay"; a null channel is never matched.
        return channel != null && channel.equalsIgnoreCase(TargetUtils.getChannel(context));
    }

    public static boolean isBrand(String brand) {
        return brand != null && brand.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isManufacturer(String manufacturer) {
        return manufacturer != null && manufacturer.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Any result other than SUCCESS (missing, out of date, disabled) counts as
            // unavailable, and so does a runtime exception from the check, which is logged.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            Timber.e(e, "isGooglePlayServicesAvailable");
        }
        return false;
    }

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static boolean isChineseLocale(Context context) {
        // Only the language code is compared, so both "zh-CN" and "zh-TW" count as Chinese.
        return "zh".equals(getLocale(context).getLanguage());
    }

    public static boolean isChineseLanguage(Context context) {
        return isChineseLocale(context);
    }

    /**
     * Accept-Language value, e.g. "zh-CN" or "en".
     */
    public static String getLanguage(Context context) {
        Locale locale = getLocale(context);
        // A locale with a country gives language-country, a bare language gives only the language,
        // e.g. "en".
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage()
                : locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * The region of the SIM, else of the network, else of the locale, upper case, e.g. "CN".
     */
    public static String getRegionCode(Context context) {
        String region = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The SIM's code comes lower case, e.g. "cn"; upper casing with Locale.US below gives
            // "CN" on any phone language.
            region = tm.getSimCountryIso();
            if (TextUtils.isEmpty(region)) {
                region = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(region)) {
            region = getLocale(context).getCountry();
        }
        return region == null ? "" : region.toUpperCase(Locale.US);
    }

    public static String getCountry(Context context) {
        return getRegionCode(context);
    }

    /**
     * The calling code of the phone's region without "+", e.g. "86"; "86" when the region is
     * unknown.
     */
    public static String getDefaultRegion(Context context) {
        String region = getRegionCode(context);
        // Scans CALLING_CODES in order and the first match wins; "US" and "CA" both give "1",
        // while "" or a region not listed, e.g. "NL", falls through to "86".
        for (String[] entry : CALLING_CODES) {
            if (entry[0].equals(region)) {
                return entry[1];
            }
        }
        return "86";
    }

    public static String getDefaultCountryCode(Context context) {
        // The same code with a plus, e.g. "+852" for a phone whose region is HK.
        return "+" + getDefaultRegion(context);
    }

    /**
     * Region and calling code of the markets the app is sold in.
     */
    public static final String[][] CALLING_CODES = {
            {"CN", "86"}, {"HK", "852"}, {"MO", "853"}, {"TW", "886"}, {"US", "1"}, {"CA", "1"},
            {"GB", "44"}, {"DE", "49"}, {"FR", "33"}, {"IT", "39"}, {"ES", "34"}, {"PT", "351"},
            {"RU", "7"}, {"JP", "81"}, {"KR", "82"}, {"IL", "972"}, {"TR", "90"}, {"ID", "62"},
            {"SA", "966"}, {"AE", "971"}, {"AU", "61"}, {"SG", "65"}, {"MY", "60"}, {"IN", "91"}};

    /**
     * Drops the leading "+" and anything that is not a digit: "+86" and " 86" both give "86".
     */
    public static String formatCountryCode(String countryCode) {
        // Null gives "", which isValidPhone then treats as a non-mainland code.
        return countryCode == null ? "" : countryCode.replaceAll("[^0-9]", "");
    }

    // -----
    // Phone numbers
    // -----

    /**
     * Mainland numbers (code 86) have 11 digits starting with 1; others 5 to 15 digits. The
     * country code may carry a "+".
     */
    public static boolean isValidPhone(String countryCode, String phone) {
        // The digits-only check comes first, so a number with spaces, hyphens or a leading plus
        // fails before any country rule.
        if (TextUtils.isEmpty(phone) || !phone.matches("[0-9]+")) {
            return false;
        }
        if ("86".equals(formatCountryCode(countryCode))) {
            // E.g. "13812345678" passes, while "23812345678" or a 10-digit number fails.
            return phone.matches("1[0-9]{10}");
        }
        // Any other code only bounds the length: "12345" passes, "1234" and 16 digits fail.
        return phone.length() >= 5 && phone.length() <= 15;
    }

    public static boolean isValidPhone(TextView countryView, TextView phoneView) {
        if (countryView == null || phoneView == null) {
            return false;
        }
        // Only the phone text is trimmed; blanks or a plus in the country text are dropped by
        // formatCountryCode anyway.
        return isValidPhone(countryView.getText().toString(), phoneView.getText().toString().trim());
    }

    public static boolean isPhoneValid(TextView countryView, TextView phoneView) {
        return isValidPhone(countryView, phoneView);
    }

    public static boolean isPhoneNumberValid(TextView countryView, TextView phoneView) {
        return isValidPhone(countryView, phoneView);
    }

    /**
     * Phone sign-in and sign-up come first where SMS captchas are served, that is for the China
     * target.
     */
    public static boolean isPhoneLoginPreferred(Context context) {
        return TargetUtils.isChinaTarget(context);
    }

    public static boolean isPhoneRegisterDefault(Context context) {
        return isPhoneLoginPreferred(context);
    }

    // -----
    // Permissions
    // -----

    public static boolean isGranted(Context context, String permission) {
        // A null context answers false instead of reaching the permission check.
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String[] getBluetoothPermissions() {
        // From Android 12 scanning and connecting need the runtime permissions BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; earlier versions use the install-time BLUETOOTH and BLUETOOTH_ADMIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    }

    public static String[] getLocationPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public static String[] getPhotoPermissions() {
        // From Android 13 image access is READ_MEDIA_IMAGES instead of the storage permissions;
        // the camera is needed in both sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static boolean isAllGranted(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array gives true.
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty result (the request was interrupted) counts as not granted.
     */
    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        // E.g. {GRANTED, DENIED} gives false: every entry must be granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean allPermissionsGranted(int[] grantResults) {
        return isAllGranted(grantResults);
    }

    public static boolean isAllPermissionsGranted(int[] grantResults) {
        return isAllGranted(grantResults);
    }

    public static boolean isPermissionGranted(int[] grantResults) {
        return isAllGranted(grantResults);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return isAllGranted(context, getBluetoothPermissions());
    }

    public static boolean isBluetoothPermissionGranted(Context context) {
        return hasBluetoothPermission(context);
    }

    /**
     * Fine location is what BLE scans and the location records need.
     */
    public static boolean hasLocationPermission(Context context) {
        // A grant of coarse location only, which Android 12 offers as approximate location, counts
        // as missing.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isLocationPermissionGranted(Context context) {
        return hasLocationPermission(context);
    }

    public static boolean hasPhotoPermission(Context context) {
        return isAllGranted(context, getPhotoPermissions());
    }

    public static boolean hasCameraAndStoragePermission(Context context) {
        return hasPhotoPermission(context);
    }

    public static boolean checkPickPhotoPermission(Context context) {
        return hasPhotoPermission(context);
    }

    /**
     * Bluetooth and location: without both the app cannot find its trackers.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return hasBluetoothPermission(context) && hasLocationPermission(context);
    }

    public static boolean getPermissionState(Context context) {
        return hasRequiredPermissions(context);
    }

    public static boolean isPermissionGuideDone(Context context) {
        // Beyond the permissions the Bluetooth switch must be on too.
        return hasRequiredPermissions(context) && isBluetoothEnabled(context);
    }

    /**
     * The guide is shown until it is done or the user has skipped it once.
     */
    public static boolean needsPermissionGuide(Context context) {
        return !isPermissionGuideDone(context) && !PrefUtils.isPermissionGuideSkipped(context);
    }

    public static boolean needPermissionGuide(Context context) {
        return needsPermissionGuide(context);
    }

    /**
     * Phone alerts on disconnect need notifications to be allowed.
     */
    public static boolean checkPhoneAlertPermission(Context context) {
        // Before Android 13 notifications need no runtime permission, so this is true; whether the
        // user has turned them off is checkSelfPermission's business only from 13 on and
        // checkPhoneAlertSetting's on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    public static boolean checkPhoneAlertSetting(Context context) {
        // Reads the app's notification switch in the system settings.
        return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Asks for what the app still lacks beyond the required set: background location, then
     * notifications.
     */
    public static void checkAdvancedPermissions(Activity activity) {
        // At most one request per call: background location first, and notifications only when
        // background location is not needed or not supported by the target; the answers arrive in
        // the activity's onRequestPermissionsResult with codes 107 and 108.
        if (shouldAskBackgroundLocation() && TargetUtils.supportsBackgroundLocation()) {
            requestBackgroundLocationPermission(activity, 107);
        } else if (!checkPhoneAlertPermission(activity)) {
            requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 108);
        }
    }

    public static boolean shouldAskBackgroundLocation() {
        // Background location is a separate permission only from Android 10, so earlier versions
        // answer false; it is checked against the application instance.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !isGranted(NutTrackerApplication.getInstance(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * True while the system still shows its dialog: never asked yet, or denied once without
     * "don't ask again".
     */
    public static boolean canRequest(Activity activity, String permission) {
        // The flag, e.g. "permission_requested_android.permission.ACCESS_FINE_LOCATION", is
        // written by requestPermissions; before it exists the answer is true. Afterwards the
        // rationale flag decides: true after a plain denial, false after "don't ask again" and
        // also once the permission is granted.
        return !PrefUtils.getBoolean(activity, "permission_requested_" + permission, false)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean canRequestBluetoothPermission(Activity activity) {
        // Only the first permission of the set is looked at: BLUETOOTH_SCAN from Android 12,
        // BLUETOOTH before.
        return canRequest(activity, getBluetoothPermissions()[0]);
    }

    public static boolean shouldRequestBluetoothPermission(Activity activity) {
        return canRequestBluetoothPermission(activity);
    }

    public static boolean canRequestLocationPermission(Activity activity) {
        return canRequest(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean shouldRequestLocationPermission(Activity activity) {
        return canRequestLocationPermission(activity);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            // The flags are stored before the system call so canRequest can tell a never-asked
            // permission from a permanently denied one, since both report no rationale.
            PrefUtils.saveBoolean(activity, "permission_requested_" + permission, true);
        }
        // Asynchronous: the answer comes later through the activity's onRequestPermissionsResult
        // with requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestBluetoothPermission(Activity activity, int requestCode) {
        requestPermissions(activity, getBluetoothPermissions(), requestCode);
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        requestPermissions(activity, getLocationPermissions(), requestCode);
    }

    public static void requestLocationPermissionFor(Activity activity, int requestCode) {
        requestLocationPermission(activity, requestCode);
    }

    public static void requestBackgroundLocationPermission(Activity activity, int requestCode) {
        // Below Android 10 nothing is requested, so no result callback arrives for requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requestCode);
        }
    }

    public static void requestPhotoPermission(Activity activity, int requestCode) {
        requestPermissions(activity, getPhotoPermissions(), requestCode);
    }

    public static void requestPickPhotoPermission(Activity activity, int requestCode) {
        requestPhotoPermission(activity, requestCode);
    }

    public static void requestCameraAndStoragePermission(Activity activity, int requestCode) {
        requestPhotoPermission(activity, requestCode);
    }

    // -----
    // Bluetooth, location, network and Wi-Fi state
    // -----

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null on a phone without a Bluetooth service, which callers here treat as Bluetooth off.
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        if (context == null) {
            return false;
        }
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isBluetoothOn(Context context) {
        return isBluetoothEnabled(context);
    }

    @SuppressWarnings("MissingPermission")
    public static void requestEnableBluetooth(Activity activity, int requestCode) {
        try {
            // Shows the system dialog to turn Bluetooth on; the answer comes to onActivityResult
            // with requestCode.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            Timber.e(e, "requestEnableBluetooth");
        }
    }

    public static void requestBluetoothEnable(Activity activity, int requestCode) {
        requestEnableBluetooth(activity, requestCode);
    }

    /**
     * The paired step of the repair guide is shown while the phone keeps any bonded device.
     */
    @SuppressWarnings("MissingPermission")
    public static boolean shouldShowPairedStep() {
        BluetoothAdapter adapter = getBluetoothAdapter(NutTrackerApplication.getInstance());
        try {
            // Reading bonded devices needs the connect permission from Android 12; without it the
            // exception is logged and the step is hidden.
            return adapter != null && adapter.getBondedDevices() != null && !adapter.getBondedDevices().isEmpty();
        } catch (SecurityException e) {
            Timber.e(e, "shouldShowPairedStep");
        }
        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // From Android 9 there is one system location switch; before that location counts as on
        // when either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isLocationOn(Context context) {
        return isLocationEnabled(context);
    }

    /**
     * Location can be used: permission granted and the location switch on.
     */
    public static boolean isLocationAvailable(Context context) {
        return hasLocationPermission(context) && isLocationEnabled(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Only the active network is looked at; no network or one still connecting gives false.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // True only when the active network is Wi-Fi, so a phone on mobile data with Wi-Fi
        // switched on but not connected gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The SSID without quotes, "" when not on Wi-Fi. Without location permission Android 8.1 and
     * later answer "&lt;unknown ssid&gt;", which is returned as is (see isWifiSsidRestricted).
     */
    @SuppressWarnings("deprecation")
    public static String getWifiSsid(Context context) {
        // Checking the connection first means a phone on mobile data returns "" instead of asking
        // the Wi-Fi manager.
        if (context == null || !isWifiConnected(context)) {
            return "";
        }
        // The application context is used for the Wi-Fi service.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        if (info == null || info.getSSID() == null) {
            return "";
        }
        // The system wraps a readable SSID in double quotes, e.g. "\"Home\"" becomes "Home"; every
        // quote is removed, including any inside the name.
        return info.getSSID().replace("\"", "");
    }

    public static String getWifiName(Context context) {
        return getWifiSsid(context);
    }

    public static boolean isWifiSsidRestricted() {
        // Android 8.1 is API 27, where the SSID started to depend on location permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    // -----
    // Android versions
    // -----

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean supportsSceneTransitions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isBatteryWhitelistSupported() {
        return isMarshmallowOrLater();
    }

    /**
     * From Android 8 a background service must run in the foreground with a notification.
     */
    public static boolean needsForegroundNotification() {
        return isAtLeastAndroidO();
    }

    // -----
    // Features by channel
    // -----

    public static boolean isReviewSupported(Context context) {
        return isChannel(context, "googleplay");
    }

    /**
     * Firebase push is used on the Play build and on the site build when Play services exist.
     */
    public static boolean isPushSupported(Context context) {
        // Both a matching channel and working Play services are needed; a googleplay build on a
        // phone without Play services gets no push.
        return (isChannel(context, "googleplay") || isChannel(context, "wellelio"))
                && isGooglePlayServicesAvailable(context);
    }

    public static boolean isVendorPushSupported(Context context) {
        // Brands are matched ignoring case, so "Huawei" and "xiaomi" as reported by the phone both
        // count.
        return TargetUtils.supportsVendorPush()
                && (isBrand("HUAWEI") || isBrand("OPPO") || isBrand("VIVO") || isBrand("Xiaomi"));
    }

    public static boolean shouldInitFirebase(Context context) {
        return isGooglePlayServicesAvailable(context);
    }

    /**
     * Laws in China ask for consent before analytics start.
     */
    public static boolean needsPrivacyConsent(Context context) {
        return TargetUtils.isChinaTarget(context);
    }

    /**
     * A push token is reported for a signed-in user while the network is up.
     */
    public static boolean canReportPushToken(Context context) {
        // Reporting needs both a signed-in user and a connected network at the moment of the call.
        return MyUserManager.getInstance().isLoggedIn() && isNetworkAvailable(context);
    }

    public static boolean canCheckUpdateAutomatically(Context context) {
        return isNetworkAvailable(context);
    }

    // -----
    // Settings pages and other apps
    // -----

    public static boolean startSafely(Context context, Intent intent) {
        if (context == null) {
            return false;
        }
        // Starting an activity from a non-activity context (service, application) needs a new
        // task; the flag is added to the caller's intent object itself.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Timber.e(e, "start %s", intent);
        }
        return false;
    }

    public static void openAppDetailsSettings(Context context) {
        // A "package:" URI of this app opens its system details page, where permissions refused
        // with "don't ask again" can still be changed.
        startSafely(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    public static void openAppSettings(Context context) {
        openAppDetailsSettings(context);
    }

    public static void openBluetoothPermissionSettings(Context context) {
        openAppDetailsSettings(context);
    }

    public static void openLocationPermissionSettings(Context context) {
        openAppDetailsSettings(context);
    }

    public static void openLocationPermission(Context context) {
        openAppDetailsSettings(context);
    }

    public static void openBluetoothSettings(Context context) {
        startSafely(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public static void openLocationSettings(Context context) {
        startSafely(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openLocationService(Context context) {
        openLocationSettings(context);
    }

    public static void openNetworkSettings(Context context) {
        startSafely(context, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public static void openWhitelistSettings(Context context) {
        if (isBatteryWhitelistSupported()) {
            // The battery optimization list exists from Android 6; on older phones nothing opens.
            startSafely(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    public static void openUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            startSafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * The store page of this app in the phone's market app, else in the browser.
     */
    public static void openAppMarket(Context context) {
        String packageName = context.getPackageName();
        // A market URI is handled by whichever store app is installed; with none, startSafely
        // answers false and the web page of the store opens instead.
        if (!startSafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openAppStore(Context context) {
        openAppMarket(context);
    }

    public static void openAppRating(Context context) {
        openAppMarket(context);
    }

    public static void sendSms(Context context, String number) {
        // Opens the messaging app addressed to number, with no text filled in.
        startSafely(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    /**
     * An e-mail address opens the mail app, a phone number the dialler; anything else (a WeChat
     * account...) is copied under the title.
     */
    public static void callContact(Context context, String title, String detail) {
        if (TextUtils.isEmpty(detail)) {
            return;
        }
        // Checked in order: e-mail first, so an address made of digits with an @ still opens mail.
        if (PatternUtils.isEmail(detail)) {
            startSafely(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + detail)));
        } else if (detail.matches("[0-9+\\- ]{5,}")) {
            startSafely(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + detail.replace(" ", ""))));
        } else {
            copyToClipboard(context, title, detail);
            // The toast shows the copied text.
            ToastUtils.showToast(context, detail);
        }
    }

    /**
     * Empty text is not copied.
     */
    public static void copyToClipboard(Context context, String label, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    // -----
    // Text from assets and the network
    // -----

    public static String readStream(InputStream in) throws IOException {
        // The stream is read to its end but not closed; each caller here closes it with
        // try-with-resources.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decoding once at the end keeps a multi-byte UTF-8 character whole even when a 4096-byte
        // read splits it.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * "" when the asset is missing.
     */
    public static String readAssetText(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return readStream(in);
        } catch (IOException e) {
            Timber.e(e, "readAssetText %s", assetName);
        }
        return "";
    }

    /**
     * Downloads the text behind url; "" on any failure. Runs on the caller's (background) thread.
     */
    public static String readUrlContent(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds to connect and 15 seconds between reads; an expired timeout throws an
            // IOException and ends as "".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", getUserAgent());
            // Any status outside 200 to 299, e.g. 304 or 404, returns "" without reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                return readStream(in);
            }
        } catch (IOException e) {
            Timber.e(e, "readUrlContent %s", url);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                connection.disconnect();
            }
        }
        return "";
    }

    public static String downloadText(String url) {
        return readUrlContent(url);
    }

    /**
     * The help index behind url as text, without a byte order mark or surrounding blanks.
     */
    public static String normalize(String url) {
        String text = readUrlContent(url);
        // A byte order mark at the start would otherwise stay in front of the first character,
        // since trim does not remove it.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        return text.trim();
    }

    // -----
    // Numbers and bytes
    // -----

    /**
     * Great-circle distance in metres (haversine).
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine with a sphere of EARTH_RADIUS: one degree of latitude comes to about 111195 m.
        // The min keeps the asin argument at most 1 when rounding pushes it a little above, e.g.
        // for points on opposite sides of the earth.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0d, Math.sqrt(a)));
    }

    public static double getDistance(Position from, Position to) {
        // Uses the positions' latitude and longitude fields with the same formula.
        return distance(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    public static float distanceBetween(Location from, Location to) {
        // Location.distanceTo works on the WGS84 ellipsoid, so its metres can differ slightly from
        // distance() for the same points.
        return from.distanceTo(to);
    }

    /**
     * One step of a scalar Kalman filter over battery readings: returns the new level and its
     * error. An error of 0 means no estimate yet, so the reading is taken as it is.
     */
    public static float[] filterBatteryLevel(float level, int reading, float error) {
        if (error <= 0) {
            // First reading: the level is taken as it is and the error starts at the measurement
            // noise, 4.0.
            return new float[]{reading, BATTERY_MEASURE_NOISE};
        }
        float predicted = error + BATTERY_PROCESS_NOISE;
        float gain = predicted / (predicted + BATTERY_MEASURE_NOISE);
        // E.g. level 50, reading 54, error 4: predicted 4.1, gain 4.1/8.1 ≈ 0.506, new level ≈
        // 52.02 and new error ≈ 2.02, so a single jump in the reading only moves the level part of
        // the way.
        return new float[]{level + gain * (reading - level), (1 - gain) * predicted};
    }

    public static boolean isMultiClick(int count) {
        // The fifth tap and every tap after it count.
        return count >= MULTI_CLICK_COUNT;
    }

    public static boolean isDebugTapCountReached(int count) {
        return isMultiClick(count);
    }

    public static byte[] toBytes(String text) {
        // Null gives an empty array instead of throwing.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToHex(byte[] bytes) {
        return TypeConvertUtils.bytesToHexString(bytes);
    }
}
