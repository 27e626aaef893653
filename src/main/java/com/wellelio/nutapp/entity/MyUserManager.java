/*
 * The signed-in user. The User is kept in the user table (UserDataHelper), so the signed-in state
 * survives a restart of the app's process: the single instance loads the stored user on first use.
 * Setting, saving and clearing go to the table and to the cached copy together. The alert and
 * silence questions the screens and the service ask are answered from that user's settings.
 */
package com.wellelio.nutapp.entity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.provider.UserDataHelper;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class MyUserManager {
    public static MyUserManager sInstance;

    public User user;
    public boolean userLoaded;
    /**
     * Where the user opened the silent-mode settings from, for the analytics of that screen.
     */
    public String entrySource;

    public static synchronized MyUserManager getInstance() {
        if (sInstance == null) {
            sInstance = new MyUserManager();
        }
        return sInstance;
    }

    /**
     * The signed-in user, read from the user table the first time; null when nobody is signed in.
     */
    public synchronized User getUser() {
        if (!userLoaded) {
            user = UserDataHelper.getInstance().getFirstUser();
            userLoaded = true;
        }
        return user;
    }

    public User getCurrentUser() {
        return getUser();
    }

    /**
     * Signs the user in: the table then holds this user only.
     */
    public synchronized void setUser(User user) {
        UserDataHelper.getInstance().clearAll();
        saveUser(user);
    }

    /**
     * Stores the user's changes; a user without uuid is not stored.
     */
    public synchronized void saveUser(User user) {
        if (user == null || TextUtils.isEmpty(user.uuid)) {
            return;
        }
        UserDataHelper.getInstance().saveUser(user);
        this.user = user;
        userLoaded = true;
    }

    public void updateUser(User user) {
        saveUser(user);
    }

    /**
     * Stores the settings and asks the service to upload the profile.
     */
    public void saveUserSettings(User user) {
        saveUser(user);
        Context context = NutTrackerApplication.getInstance();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.wellelio.action.sync.user"));
        }
    }

    public synchronized void clearUser() {
        UserDataHelper.getInstance().clearAll();
        user = null;
        userLoaded = true;
    }

    public void logout() {
        clearUser();
    }

    public boolean hasUserInfo() {
        User current = getUser();
        return current != null && !TextUtils.isEmpty(current.uuid);
    }

    public boolean isLoggedIn() {
        return hasUserInfo();
    }

    public boolean isLogin() {
        return isLoggedIn();
    }

    /**
     * Signed in on this phone without a server token, so nothing is synced.
     */
    public boolean isOfflineMode() {
        User current = getUser();
        return current != null && TextUtils.isEmpty(current.accessToken);
    }

    /**
     * Keeps the phone's latest fix (time in milliseconds) as the user's last position.
     */
    public void updateLocation(long timeMillis, double latitude, double longitude) {
        User current = getUser();
        Position position = new Position(timeMillis / 1000L, latitude, longitude);
        if (current != null && position.isValid()) {
            current.lastPosition = position;
            saveUser(current);
        }
    }

    public void setEntrySource(String entrySource) {
        this.entrySource = entrySource;
    }

    // -----
    // Alert settings of the user
    // -----

    public boolean isSmartAlertEnabled() {
        User current = getUser();
        return current != null && current.smartAlertOpen == 1;
    }

    public boolean isSmartAlertOn() {
        return isSmartAlertEnabled();
    }

    /**
     * Phone alerts ring unless the user turned the sound off; without a user they do.
     */
    public boolean isAlertSoundEnabled() {
        User current = getUser();
        return current == null || current.phoneAlertSoundOpen == 1;
    }

    public boolean isAlertSoundOn() {
        return isAlertSoundEnabled();
    }

    public boolean isSoundEnabled() {
        return isAlertSoundEnabled();
    }

    public boolean isPhoneSoundEnabled() {
        return isAlertSoundEnabled();
    }

    public boolean isAlertVibrationEnabled() {
        User current = getUser();
        return current == null || current.phoneAlertVibrationOpen == 1;
    }

    public boolean isAlertVibrationOn() {
        return isAlertVibrationEnabled();
    }

    public boolean isVibrationEnabled() {
        return isAlertVibrationEnabled();
    }

    public boolean isPhoneVibrationEnabled() {
        return isAlertVibrationEnabled();
    }

    /**
     * Alerts ring even with the phone on silent.
     */
    public boolean isAlertOnSilent() {
        User current = getUser();
        return current != null && current.phoneAlertOnSilentOpen == 1;
    }

    public boolean isForceAlertEnabled() {
        return isAlertOnSilent();
    }

    public boolean isMemberOn() {
        User current = getUser();
        return current != null && current.supportMemberOpen == 1;
    }

    public boolean isAppPushEnabled() {
        User current = getUser();
        return current != null && current.appPushOpen == 1;
    }

    public boolean isPersonalizedPushEnabled() {
        User current = getUser();
        return current != null && current.personalizedPushOpen == 1;
    }

    // -----
    // Silence: Wi-Fi regions and time periods
    // -----

    /**
     * On a Wi-Fi the user listed as home, company or other, with the Wi-Fi regions switched on.
     */
    public boolean isInSilentRegion(Context context) {
        User current = getUser();
        if (current == null || !current.hasWifiRegion() || !current.isRegionOpen()) {
            return false;
        }
        String ssid = GeneralUtil.getWifiSsid(context);
        ArrayList<String> regions = current.getAllWifiRegions();
        return !TextUtils.isEmpty(ssid) && regions.contains(ssid);
    }

    public boolean isInSafeRegion(Context context) {
        return isInSilentRegion(context);
    }

    public boolean isInSmartRegion(Context context) {
        return isInSilentRegion(context);
    }

    public boolean isInSilentTime() {
        User current = getUser();
        if (current == null || current.silenceTime == null || current.silenceTime.enabled != 1
                || current.isSilenceListEmpty()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        for (Silence silence : current.silenceTime.silences) {
            if (isInSilence(silence, now)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInSilenceTime() {
        return isInSilentTime();
    }

    /**
     * Whether the time lies in the period on one of its repeat days. A period passing midnight
     * belongs to the day it starts on; a period without repeat days applies every day.
     */
    public static boolean isInSilence(Silence silence, Calendar time) {
        if (silence == null || silence.startTime == silence.endTime) {
            return false;
        }
        int seconds = time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND);
        // Monday is bit 0, Sunday bit 6.
        int day = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        boolean inPeriod;
        if (silence.startTime < silence.endTime) {
            inPeriod = seconds >= silence.startTime && seconds < silence.endTime;
        } else if (seconds >= silence.startTime) {
            inPeriod = true;
        } else {
            inPeriod = seconds < silence.endTime;
            day = (day + 6) % 7;
        }
        if (!inPeriod) {
            return false;
        }
        int days = silence.repeatTimes == null || silence.repeatTimes.isEmpty() ? 0 : silence.repeatTimes.get(0).value;
        return days == 0 || (days & (1 << day)) != 0;
    }

    // -----
    // Services and debugging
    // -----

    public boolean isGoogleServiceEnabled() {
        return GeneralUtil.isGooglePlayServicesAvailable(NutTrackerApplication.getInstance());
    }

    public boolean shouldUseFcm() {
        return isGoogleServiceEnabled();
    }

    /**
     * Analytics run where no consent is needed, or once it is given.
     */
    public boolean isEventReportEnabled() {
        Context context = NutTrackerApplication.getInstance();
        return !GeneralUtil.needsPrivacyConsent(context) || PrefUtils.isPrivacyAuthorized(context);
    }

    /**
     * A debuggable build: test tools, debug toasts and logs, build numbers and location sources
     * are shown.
     */
    public boolean isDebugMode() {
        Context context = NutTrackerApplication.getInstance();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isDebugEnabled() {
        return isDebugMode();
    }

    public boolean isDebugUser() {
        return isDebugMode();
    }

    public boolean shouldShowBuildNumber() {
        return isDebugMode();
    }

    public boolean isSourceVisible() {
        return isDebugMode();
    }
}
