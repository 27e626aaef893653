/*
 * A new account: a phone with the code sent to it, or an email address, and a password.
 */
package com.wellelio.nutapp.rxApi.model;

public class RegisterRequestBody {
    public String countryCode;
    public String phone;
    public String captcha;
    public String email;
    public String password;

    public static RegisterRequestBody createWithMobile(String countryCode, String phone, String captcha, String password) {
        RegisterRequestBody body = new RegisterRequestBody();
        body.countryCode = countryCode;
        body.phone = phone;
        body.captcha = captcha;
        body.password = password;
        return body;
    }

    public static RegisterRequestBody createWithEmail(String email, String password) {
        RegisterRequestBody body = new RegisterRequestBody();
        body.email = email;
        body.password = password;
        return body;
    }
}
