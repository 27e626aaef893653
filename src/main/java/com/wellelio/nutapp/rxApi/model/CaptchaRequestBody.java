/*
 * Asks for a verification code for a phone account, for one scene (NUT_REGISTER_ACCOUNT,
 * NUT_RESET_PASSWORD). noticeType says how the code travels: "sms", "tts" (a voice call) or
 * "email" (mailed to the given address when no text arrives; a mailed code names no scene, as the
 * mail screen serves both registering and resetting a password).
 */
package com.wellelio.nutapp.rxApi.model;

public class CaptchaRequestBody {
    public String countryCode;
    public String phone;
    public String scene;
    public String noticeType;
    public String email;

    public static CaptchaRequestBody createWithMobile(String countryCode, String phone, String scene) {
        return createWithMobile(countryCode, phone, scene, "sms");
    }

    public static CaptchaRequestBody createWithMobile(String countryCode, String phone, String scene, String noticeType) {
        CaptchaRequestBody body = new CaptchaRequestBody();
        body.countryCode = countryCode;
        body.phone = phone;
        body.scene = scene;
        body.noticeType = noticeType;
        return body;
    }

    public static CaptchaRequestBody createWithEmail(String countryCode, String phone, String email) {
        CaptchaRequestBody body = createWithMobile(countryCode, phone, null, "email");
        body.email = email;
        return body;
    }
}
