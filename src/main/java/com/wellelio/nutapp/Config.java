/*
 * Static settings: a test-mode label, two base web addresses, page addresses built by appending
 * paths and query strings to those bases, and the alert sound resources.
 */
package com.wellelio.nutapp;

public class Config {
    public static String testModeLabel = "开启测试模式";
    public static String h5BaseUrl = "https://h5.app.example/";
    public static String htmlBaseUrl = "https://html.app.example/";

    /**
     * Ends with an empty token parameter, so the caller appends the access token.
     */
    public static String feedbackUrl = h5BaseUrl + "feedback?accessToken=";
    public static String htmlFeedbackUrl = htmlBaseUrl + "feedback?accessToken=";
    /**
     * Format string for String.format with two placeholders, content first and access token
     * second.
     */
    public static String feedbackContentUrl = Config.h5BaseUrl + "feedback?content=%s&accessToken=%s";
    public static String doctorFeedbackUrl = Config.htmlBaseUrl + "app/doctor?content=%s&accessToken=%s";
    /**
     * All derived fields are computed once during class initialisation in declaration order; since
     * the bases are not final, assigning a new base later does not change these values.
     */
    public static String useAgreementUrl = h5BaseUrl + "useAgreement";
    public static String privacyPolicyUrl = h5BaseUrl + "privacyPolicy";
    public static String introductionUrl = h5BaseUrl + "introduction";
    /**
     * Built from introductionUrl, which must be declared above it for the value to be set in time.
     */
    public static String precautionUrl = introductionUrl + "/precaution";
    public static String shopUrl = h5BaseUrl + "shop?accessToken=";
    public static String bindingIntroductionUrl = h5BaseUrl + "binding/introduction";
    public static String noticesUrl = h5BaseUrl + "notices?accessToken=";
    public static String nutGuidesUrl = h5BaseUrl + "app/nutGuides";
    public static String openPermissionUrl = introductionUrl + "/openPermission";
    public static String noUserRecordUrl = introductionUrl + "/noUserRecord";
    public static String noGpsRecordUrl = introductionUrl + "/noGPSRecord";

    /**
     * Index 0 is the default sound as marked; the array reference is final but its elements can
     * still be replaced.
     */
    public static final int[] alertSounds = {
            R.raw.alert_defualt_1s,//默认声音
            R.raw.alert1_5s,
            R.raw.alert2_5s,
            R.raw.alert3_5s,
            R.raw.alert4_5s,
            R.raw.alert5_5s,
            R.raw.alert6_5s,
            R.raw.alert7_5s,
            R.raw.alert8_5s,
            R.raw.alert9_5s};

}
