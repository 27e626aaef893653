/*
 * A new password for a phone account, proven by the code sent to that phone.
 */
package com.wellelio.nutapp.rxApi.model;

public class ResetPasswordRequestBody {
    public final String countryCode;
    public final String phone;
    public final String captcha;
    public final String password;
    public final String email;

    public ResetPasswordRequestBody(String countryCode, String phone, String captcha, String password, String email) {
        this.countryCode = countryCode;
        this.phone = phone;
        this.captcha = captcha;
        this.password = password;
        this.email = email;
    }
}
