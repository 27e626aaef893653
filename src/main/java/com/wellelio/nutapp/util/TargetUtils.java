/*
 * Which app this build runs as, and what that app shows. The target (nut, find, fusion or lite)
 * and the distribution channel (wellelio, googleplay, huawei, xiaomi, oppo, vivo) are settings in
 * res/values/config.xml (app_target, app_channel; defaults nut and wellelio), so each target's
 * screens are reached by changing the setting alone:
 *  - nut: the anti-loss tracker app (NutListFragment, alerts, pair guide list);
 *  - find: the finder app (FindListFragment, FindSetting, direct pairing);
 *  - fusion: trackers and family members (FusionListFragment, groups, join QR code);
 *  - lite: the tracker app without phone alerts, smart alert and background modes.
 * The China target is every channel except googleplay: SMS phone accounts, WeChat, the shop and
 * vendor push.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.text.TextUtils;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;

public class TargetUtils {
    public static final String TARGET_NUT = "nut";
    public static final String TARGET_FIND = "find";
    public static final String TARGET_FUSION = "fusion";
    public static final String TARGET_LITE = "lite";

    private TargetUtils() {
    }

    public static String getAppTarget(Context context) {
        String target = context != null ? context.getString(R.string.app_target) : null;
        return TextUtils.isEmpty(target) ? TARGET_NUT : target;
    }

    public static String getAppTarget() {
        return getAppTarget(NutTrackerApplication.getInstance());
    }

    public static String getChannel(Context context) {
        String channel = context != null ? context.getString(R.string.app_channel) : null;
        return TextUtils.isEmpty(channel) ? "wellelio" : channel;
    }

    /**
     * App-Client header: target and platform, e.g. "nut-android".
     */
    public static String getAppClient() {
        return getAppTarget() + "-android";
    }

    public static boolean isNutTarget() {
        return TARGET_NUT.equals(getAppTarget());
    }

    public static boolean isFindTarget() {
        return TARGET_FIND.equals(getAppTarget());
    }

    public static boolean isFusionTarget(Context context) {
        return TARGET_FUSION.equals(getAppTarget(context));
    }

    public static boolean isLiteTarget() {
        return TARGET_LITE.equals(getAppTarget());
    }

    public static boolean isChinaTarget(Context context) {
        return !"googleplay".equalsIgnoreCase(getChannel(context));
    }

    // -----
    // What each target shows
    // -----

    /**
     * The finder pairs straight away; the others pick the product in the pair guide first.
     */
    public static boolean usePairGuideList() {
        return !isFindTarget();
    }

    public static boolean showGuideMenus() {
        return !isFindTarget();
    }

    public static boolean isGroupEnabled(Context context) {
        return isFusionTarget(context);
    }

    public static boolean isQrCodeEnabled(Context context) {
        return isGroupEnabled(context);
    }

    public static boolean showAddUserMenu(Context context) {
        return isGroupEnabled(context);
    }

    public static boolean isBackgroundRunRestricted() {
        return isLiteTarget();
    }

    public static boolean supportsBackgroundLocation() {
        return !isLiteTarget();
    }

    public static boolean isFindPhoneUnsupported() {
        return isLiteTarget();
    }

    public static boolean isUpdateCheckSupported() {
        return true;
    }

    public static boolean isReleaseNoteSupported() {
        return true;
    }

    public static boolean isContactSupported() {
        return true;
    }

    public static boolean supportsVendorPush() {
        return isChinaTarget(NutTrackerApplication.getInstance());
    }

    public static boolean isWechatSupported(Context context) {
        return isChinaTarget(context);
    }

    public static boolean isMiniProgramSupported(Context context) {
        return isChinaTarget(context);
    }

    public static boolean isPhoneRegisterEnabled(Context context) {
        return isChinaTarget(context);
    }

    public static boolean shouldShowPhoneSwitch(Context context) {
        return isPhoneRegisterEnabled(context);
    }

    public static boolean showBuyMenu(Context context) {
        return isChinaTarget(context) && !isFindTarget();
    }

    /**
     * The shop page, signed in with the user's token when there is one.
     */
    public static String getBuyUrl(Context context) {
        User user = MyUserManager.getInstance().getUser();
        return Config.shopUrl + (user != null && user.accessToken != null ? user.accessToken : "");
    }

    /**
     * The support number the pair guide footer texts; "" (no footer) when none is set.
     */
    public static String getSmsNumber(Context context) {
        return context.getString(R.string.sms_service_number);
    }

    public static boolean showPairGuideFooter(Context context) {
        return isChinaTarget(context) && !TextUtils.isEmpty(getSmsNumber(context));
    }

    public static String getUseAgreementUrl() {
        return Config.useAgreementUrl + "?app=" + getAppTarget();
    }

    public static String getPrivacyPolicyUrl() {
        return Config.privacyPolicyUrl + "?app=" + getAppTarget();
    }
}
